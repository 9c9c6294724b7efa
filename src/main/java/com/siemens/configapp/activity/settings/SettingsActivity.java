/*
 * Hosts a preference screen on the platform PreferenceActivity, routing content views, the action
 * bar, menus and lifecycle events through an AppCompatDelegate so that a Toolbar can act as the
 * action bar. onCreate overlays the toolbar, loads the preference XML, pads the list below the
 * toolbar, and then binds listeners that write to the application-wide SharedPreferences and to
 * Prefs. The server list and the URL field share the PREF_KEY_DEFAULT_SERVER and PREF_KEY_MSPH_URL
 * keys. Each of them copies the first key into the second and refreshes the URL field from Prefs.
 */
package com.siemens.configapp.activity.settings;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.util.TypedValue;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.siemens.configapp.MyApplication;
import com.siemens.configapp.R;

import app.util2.Prefs;

public class SettingsActivity 
	
	extends PreferenceActivity

	{
	
    /**
     * Created lazily by getDelegate. The overrides below forward to it so that AppCompat toolbar
     * and theming work on an activity that does not extend AppCompatActivity.
     */
    private AppCompatDelegate delegate;

    /**
     * Kept as a field because the server list listener, which is declared before this is assigned,
     * refreshes this preference's text and summary when it fires.
     */
    private EditTextPreference mspUrlPreference;

    /**
     * Application-wide preferences, fetched in onCreate and fetched again in onResume. The change
     * listeners and getDefaultServer read and write through this field.
     */
    private SharedPreferences preferences;

	@SuppressWarnings("unused")
	private static final String TAG = "SettingsActivity";

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    /**
     * The delegate is created on first use with no callback. onCreate's first call comes before
     * super.onCreate, as installViewFactory requires.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null)
            delegate = AppCompatDelegate.create(this, null);

        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * Forwarded so the delegate can update its resources and night mode for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        getDelegate().onConfigurationChanged(config);
    }

    @SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Installing the view factory before super.onCreate lets the delegate supply AppCompat
        // versions of widgets when layouts are inflated.
        getDelegate().installViewFactory();
        super.onCreate(savedInstanceState);
        // The toolbar layout is added to android.R.id.content on top of the preference list, which
        // is why the list gets extra top padding further down.
        this.getLayoutInflater().inflate(R.layout.settings_toolbar, (ViewGroup)findViewById(android.R.id.content));
		Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.action_settings);
        actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        addPreferencesFromResource(R.xml.settings);
        
        // Left and right padding are 2 dp converted to pixels. The right value is also reused as
        // the bottom padding.
        int toolbarMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
            this.getResources().getDisplayMetrics());
        int toolbarMarginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
            this.getResources().getDisplayMetrics());
        // getDimension returns pixels; they are divided by the density to get dp, 30 is added, and
        // the sum is converted to pixels. Example: 16 dp at density 2.0 gives 32 px, so heightDp is
        // 46 and the top padding is 92 px.
        float heightDp = this.getResources().getDimension(R.dimen.activity_vertical_margin)
            / this.getResources().getDisplayMetrics().density + 30;
        int toolbarMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, 
            this.getResources().getDisplayMetrics());

        // The top padding pushes the first preference out from under the overlaid toolbar.
        this.getListView().setPadding(toolbarMarginLeft, toolbarMarginTop, toolbarMarginRight, toolbarMarginRight);
                
        this.preferences = MyApplication.getInstance().getPreferences();
        
        // This checkbox is driven by Prefs rather than only by its own key: the listener forwards
        // each change, and setChecked shows the stored state when the screen opens.
        CheckBoxPreference setSmaboLocationPref = (CheckBoxPreference) this.findPreference("set_smabo_location_after_login");
        setSmaboLocationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Prefs.setSmaboLocationAfterLogin((boolean)newValue);
                return true;
            }
        });
        setSmaboLocationPref.setChecked(Prefs.shouldSetSmaboLocation());

        // Declared final so that the anonymous listener can retitle it after a valid change.
        final EditTextPreference scanDurationPreference = (EditTextPreference) this.findPreference("PREF_KEY_SCAN_DURATION");
        scanDurationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValueObject) {
                String newValue = (String)newValueObject;
                int newDuration;
                try {
                    newDuration = Integer.parseInt(newValue);
                } catch (NumberFormatException e) {
                    // Reject input that is not a number
                    return false;
                }
                // Only whole numbers of 2 or more are accepted, and 1, 0 or negatives are
                // rejected. The value is stored in milliseconds, so entering 30 stores 30000 and
                // the title shows "30 s".
                if (newDuration > 1) {
                    scanDurationPreference.setTitle(getString(R.string.settings_scan_duration_title) + ": " + newDuration + " s");
                    preferences.edit().putInt("PREF_KEY_SCAN_DURATION", newDuration * 1000).apply();
                    return true;
                } else {
                    return false;
                }
            }
        });
        // The stored value is in milliseconds with a default of 60000, so an unset preference
        // shows 60 s. Integer division drops any fraction of a second.
        int scanDurationInSeconds = this.preferences.getInt("PREF_KEY_SCAN_DURATION", 60000) / 1000;
        scanDurationPreference.setTitle(getString(R.string.settings_scan_duration_title) + ": " + scanDurationInSeconds + " s");

        ListPreference defaultServerPreference = (ListPreference) this.findPreference("PREF_KEY_DEFAULT_SERVER");
        defaultServerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The chosen server is copied into PREF_KEY_MSPH_URL, and the field and summary
                // are refreshed from Prefs.getMsphUrl. mspUrlPreference is assigned below, before
                // any change can fire.
                preferences.edit().putString("PREF_KEY_DEFAULT_SERVER", (String)newValue).apply();
                preferences.edit().putString("PREF_KEY_MSPH_URL", getDefaultServer()).apply();
            	mspUrlPreference.getEditText().setText(Prefs.getMsphUrl());
            	mspUrlPreference.setSummary(Prefs.getMsphUrl());
                return true;
            }
        });

        mspUrlPreference = (EditTextPreference) this.findPreference("PREF_KEY_MSPH_URL");
        mspUrlPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
            	// Null or blank input falls back to the last entry of the ms_server array, so
            	// entering only spaces stores that last URL.
            	if (value == null || ((String)value).trim().isEmpty()) {
                    String[] server_urls = getResources().getStringArray(R.array.ms_server);
                    value = server_urls[server_urls.length-1];
            	}
                // The typed URL becomes the default server and is then copied into
                // PREF_KEY_MSPH_URL through getDefaultServer, so both keys end up holding the same
                // text.
                preferences.edit().putString("PREF_KEY_DEFAULT_SERVER", (String)value).apply();
                preferences.edit().putString("PREF_KEY_MSPH_URL", getDefaultServer()).apply();
            	mspUrlPreference.getEditText().setText(Prefs.getMsphUrl());
            	mspUrlPreference.setSummary(Prefs.getMsphUrl());
                return true;
            }
        });
        mspUrlPreference.setDefaultValue("");
    	// The initial text, the dialog's edit field and the summary all come from
    	// Prefs.getMsphUrl.
    	mspUrlPreference.setText(Prefs.getMsphUrl());
    	mspUrlPreference.getEditText().setText(Prefs.getMsphUrl());
    	mspUrlPreference.setSummary(Prefs.getMsphUrl());
        mspUrlPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	// On click, the dialog's edit field is preloaded with the stored default server,
            	// or with an empty string if none is stored.
            	String tmp = preferences.getString("PREF_KEY_DEFAULT_SERVER", "");
            	mspUrlPreference.getEditText().setText(tmp);
                mspUrlPreference.getDialog();
                return true;
            }
        });
        
        // When no default server is stored, both keys are seeded with the last ms_server entry.
        if (getDefaultServer().isEmpty()) {
            String[] server_urls = getResources().getStringArray(R.array.ms_server);
            preferences.edit().putString("PREF_KEY_DEFAULT_SERVER", server_urls[server_urls.length-1]).apply();
            preferences.edit().putString("PREF_KEY_MSPH_URL", getDefaultServer()).apply();
        }
                
        // The debug category declared in the XML is removed whenever it is present, so it is never
        // shown.
        PreferenceGroup debugCategory = (PreferenceGroup) this.findPreference("PREF_KEY_CAT_DEBUG");
        if (debugCategory != null) {
        	this.getPreferenceScreen().removePreference(debugCategory);
        }        
    }
    
	/**
	 * Returns an empty string when the key is absent; onCreate relies on this to detect that
	 * nothing has been stored yet.
	 */
	private String getDefaultServer() {
    	return preferences.getString("PREF_KEY_DEFAULT_SERVER", "");
    }

	@Override
	protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
	}
    
    /**
     * For the home item, the activity finishes if super did not handle the item, and the item
     * always counts as handled. Other items return whatever super returned.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        boolean result = super.onMenuItemSelected(featureId, item);
        if (id == android.R.id.home) {
            if (!result)
            {
                finish();
            }
            result = true;
        }
        return result;
    }	

	@Override
	protected void onPause() {
		super.onPause();
	}
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

	@Override
	protected void onResume() {
		super.onResume();
    	// The preferences object is fetched again on every resume, so the listeners use the
    	// application's current instance.
    	preferences = MyApplication.getInstance().getPreferences();
	}

	
	@Override
	protected void onStop() {
        super.onStop();
        getDelegate().onStop();
	}

	@Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Passes the title to the delegate so the AppCompat toolbar shows the same title as the
        // activity.
        getDelegate().setTitle(title);
	}

}
