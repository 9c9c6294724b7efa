/*
 * Shows one legal or license page from the app's assets in a WebView. onCreate reads PAGE_ID from
 * the intent extras and uses it to choose the toolbar title and to index pageFiles. The asset path
 * is built from a language folder picked from the default locale. A WebChromeClient shows a
 * progress bar and label while the page loads, and forced dark rendering is switched off unless
 * the system is in night mode.
 */
package com.siemens.configapp.activity.splash;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.siemens.configapp.R;

import java.util.Locale;

import app.util2.AppUtils;
import webview.WebDarkMode;
import webview.WebFeatures;

public class AboutContentActivity 
	
	extends AppCompatActivity {
	
	/**
	 * Indexed by PAGE_ID. The order must match the numbers AboutActivity sends, and every language
	 * folder is expected to contain these file names.
	 */
	private static final String[] pageFiles = {
		"Imprint.htm",
		"Privacy_Policy.htm",
		"Terms_of_Use.htm",
		"ReadMe_OSS.htm"
	};
	
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_content);

        this.setTitle(R.string.side_menu_about_title);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back button
        getSupportActionBar().setHomeButtonEnabled(true);

        final TextView tV1 = findViewById(R.id.tV1);
        final ProgressBar pB1 = findViewById(R.id.pB1);
        webView = findViewById(R.id.webView);

        WebSettings webviewSettings = webView.getSettings();
        webviewSettings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The bar and label appear when loading starts while they are hidden, the bar
                // follows each progress callback, and both hide again at 100.
                if (progress < 100 && pB1.getVisibility() == ProgressBar.GONE) {
                    pB1.setVisibility(ProgressBar.VISIBLE);
                    tV1.setVisibility(TextView.VISIBLE);
                }
                pB1.setProgress(progress);
                if (progress == 100) {
                    pB1.setVisibility(ProgressBar.GONE);
                    tV1.setVisibility(TextView.GONE);
                }
            }
        });
        if (WebFeatures.isEnabled("FORCE_DARK")) {
            // Masking uiMode keeps only the night-mode bits, so the switch sees YES, NO or
            // UNDEFINED.
            int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    // Dark mode active, nothing to change.
                    break;

                case Configuration.UI_MODE_NIGHT_NO:
                    // Light mode active, turn forced dark off.
                    WebDarkMode.setForceDark(webviewSettings, WebSettings.FORCE_DARK_OFF);
                    break;

                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    // Mode unknown, turn forced dark off.
                    WebDarkMode.setForceDark(webviewSettings, WebSettings.FORCE_DARK_OFF);
                    break;
            }
        }

        Bundle b = getIntent().getExtras();
        // Bundle.getInt returns 0 when the key is missing, which selects the imprint page.
        int pageId = b.getInt("PAGE_ID");

        // Ids 0 to 2 get their own titles, and any other value gets the open source title.
        switch (pageId) {
            case 0:
                getSupportActionBar().setTitle(getString(R.string.about_btn_imprint));
                break;
            case 1:
                getSupportActionBar().setTitle(getString(R.string.about_btn_privacy));
                break;
            case 2:
                getSupportActionBar().setTitle(getString(R.string.about_btn_terms_of_use));
                break;
            default:
                getSupportActionBar().setTitle(getString(R.string.about_btn_open_source_software));
                break;
        }

        // The first two letters of the locale language pick the folder: German gives "de", Chinese
        // gives "zh", and anything else gives "en". A French locale on page 1 therefore loads
        // about/en/Privacy_Policy.htm.
        String language = Locale.getDefault().getLanguage().substring(0, 2);
        String URLPrefix;
        if ("DE".equalsIgnoreCase(language))
        	URLPrefix = "de";
        else if("ZH".equalsIgnoreCase(language))
        	URLPrefix = "zh";
        else
        	URLPrefix = "en";

        if (!URLPrefix.equals("de") &&
            !URLPrefix.equals("en") &&
            !URLPrefix.equals("zh")) {
        	URLPrefix = "default";
        }
        
        AppUtils.getVersionParts(this);
        webView.loadUrl("file:///android_asset/about/" + URLPrefix + "/" + pageFiles[pageId]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back to the previous screen through onBackPressed. Every other item is passed to
        // super.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
