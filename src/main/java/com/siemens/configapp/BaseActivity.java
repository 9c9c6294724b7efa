/*
 * Provides a shared base for the app's screens. It sets up the toolbar, navigation drawer and
 * options menu, listens for Bluetooth, Wi-Fi supplicant and connectivity broadcasts, and resolves
 * a country code from the device location. A subclass calls initViews() during setup, which
 * creates the broadcast receiver, starts the inactivity timer, takes a 10-minute screen wake lock
 * and fills the drawer header. initViews() must run before the first onResume(), because
 * onResume() registers the receiver that initViews() creates and also takes a Wi-Fi lock.
 * onPause() unregisters the receivers, and onDestroy() releases the locks, location updates and
 * inactivity listener. Progress dialogs are created and dismissed through runOnUiThread, so
 * callers on any thread can use them.
 */
package com.siemens.configapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.siemens.configapp.activity.settings.SettingsActivity;
import com.siemens.configapp.activity.splash.AboutActivity;
import com.siemens.configapp.activity.splash.AboutContentActivity;
import com.siemens.lib_ble_v2.BleDevice;
import com.siemens.lib_ble_v2.BleScanner;
import app.dialog.InfoDialog;
import app.helper.DialogHelper;
import dialog.LoadingDialog;
import regulatory.CountryCode;
import regulatory.InactivityTimer;
import regulatory.LocationData;
import regulatory.LocationListener2;
import app.util2.AppUtils;
import app.util2.Prefs;
import wifi.WifiApManager;

import java.util.Locale;

/**
 * Implements the drawer listener so menu taps arrive here, the platform LocationListener so the
 * activity can be passed to requestLocationUpdates, and the inactivity callback that closes the
 * screen.
 */
public abstract class BaseActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, LocationListener, InactivityTimer.InactivityListener {

    /**
     * Created in initViews(); it stays null until then, and registerBroadcastReceiver() passes
     * whatever value it holds.
     */
    private BroadcastReceiver broadcastReceiver;
    public static final int RC_ONBOARDING_ACTIVITY = 601;
    public static final int RC_OFFBOARDING_ACTIVITY = 602;

    protected NavigationView navigationView;
    protected DrawerLayout drawerLayout;

    /**
     * Simple name of the runtime subclass, used as the tag for the Wi-Fi lock and the wake lock.
     */
    protected final String className = getClass().getSimpleName();

    /**
     * Refreshed in onStart() from the application's connected device, so a device connected on
     * another screen is seen after returning here.
     */
    protected BleDevice bleManager;

    protected SharedPreferences preferences;

    /**
     * Looks up drawer_layout again on each call instead of using the field, so the current layout
     * must contain that view.
     */
    protected void closeDrawer() {
        DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Holds at most one loading dialog at a time. The show methods replace it, and
     * dismissProgressDialog() and onDestroy() clear it.
     */
    private Dialog progressDialog;

    protected boolean initialized;

    protected TextView versionText;

    /**
     * Created in initViews() with a 10-minute timeout, so it releases itself even when nothing
     * calls releaseWakeLock().
     */
    protected PowerManager.WakeLock wakeLock;

    /**
     * Also releases the Wi-Fi lock, so one call ends both locks. The field is cleared only when
     * the lock is still held; a lock that already timed out keeps its reference.
     */
    public void releaseWakeLock() {
        releaseWifiLock();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Hook for subclasses. The receiver calls it with true on STATE_ON and false on STATE_OFF; the
     * default does nothing.
     */
    protected void onBluetoothStateChanged(boolean isOn) {
    }

    public static final int RC_SETTINGS_SCREEN = 505;
    /**
     * When true, onPrepareOptionsMenu() shows the refresh item while Bluetooth is enabled and
     * spins it during a BLE scan.
     */
    protected boolean refreshable = false;
    protected MenuItem menuRefresh;
    private Animation rotateAnimation;
    private ImageView refreshButton;
    /**
     * A Handler built without a Looper binds to the thread that creates the activity, normally the
     * main thread.
     */
    protected Handler handler = new Handler();
    /**
     * Fetched lazily on a background thread in onResume(); all access to it is guarded by the
     * activity's monitor, together with paused.
     */
    private WifiApManager sessionManager;

    /**
     * Called with the connected-or-connecting state of the active network on CONNECTIVITY_ACTION,
     * and with EXTRA_SUPPLICANT_CONNECTED on supplicant changes.
     */
    protected abstract void onConnectivityChanged(boolean isConnected);

    /**
     * When both location permissions are granted, runs detectLocationCountry() synchronously on
     * the caller's thread and hands the result to the callback; a null callback then returns
     * before any lookup.
     */
    public void fetchCountryCode(LocationListener2 callback) {
        LocationData result;
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED)) {
            if (callback == null) {
                return;
            }
            result = detectLocationCountry();
        } else { // default if no permission to access the location
            // Unlike the results of detectLocationCountry(), this code string is passed on raw,
            // without conversion to the packed form.
            result = new LocationData(0d, 0d, "DE");
        }

        callback.onLocationDetected(result);
    }

    /**
     * Returns LocationData.DEFAULT when a permission is missing or both providers are disabled.
     * The network provider is tried first, and GPS only when the network has no last known fix.
     * The update registrations made here stay active until onDestroy() removes them.
     */
    @SuppressLint("MissingPermission")
    public LocationData detectLocationCountry() {
        LocationData result = null;

        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED)) {

            LocationManager manager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
            boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean gsmEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (gpsEnabled || gsmEnabled) {

                double latitude = 0;
                double longitude = 0;
                Location locationData = null;

                // The coordinates stay 0 when a provider is enabled but has no last known fix.
                if (gsmEnabled) {
                    manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            60000L,
                            10.0F,
                            this);
                    locationData = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (locationData != null) {
                        latitude = locationData.getLatitude();
                        longitude = locationData.getLongitude();
                    }
                }

                if (gpsEnabled && (locationData == null)) {
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            60000L,
                            10.0F,
                            this);
                    locationData = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (locationData != null) {
                        latitude = locationData.getLatitude();
                        longitude = locationData.getLongitude();
                    }
                }

                // The country is resolved in this order: lookup from the coordinates, then the
                // phone's country ISO, then the default locale. The result is converted to the
                // packed code as a decimal string; if CountryCode.fromCode throws, the unconverted
                // string is kept.
                if (locationData != null) {

                    String countryCode = AppUtils.getCountryCode2(this, latitude, longitude);
                    if (countryCode == null) {
                        // lookup failed: the phone's country is used as backup
                        countryCode = AppUtils.getCountryIso(this);
                    }
                    if (countryCode == null) {
                        Log.w("xxx", "failed to fetch country code: set to phone cc " + Locale.getDefault().getCountry());
                        countryCode = Locale.getDefault().getCountry();
                    }

                    if (countryCode != null) {
                        try {
                            countryCode = "" + CountryCode.fromCode(countryCode).getPackedCode();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The code holds either the packed form or, when conversion failed, the raw
                    // string.
                    result = new LocationData(latitude, longitude, countryCode);
                } else { // fallback: take default
                    // Reached when neither provider has a last known fix. The country comes from
                    // the phone, or the default locale when that is unknown, and is converted the
                    // same way; if conversion fails it stays the raw string.
                    String countryCode;
                    // AppUtils.getCountryIso() is called twice here, once to test and once to
                    // read.
                    if (AppUtils.getCountryIso(this) == null) {
                        Log.w("xxx", "failed to fetch phone-country code: set to phone cc " + Locale.getDefault().getCountry());
                        countryCode = Locale.getDefault().getCountry();
                    } else {
                        countryCode = AppUtils.getCountryIso(this);
                    }
                    try {
                        countryCode = "" + CountryCode.fromCode(countryCode).getPackedCode();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.w("xxx", "failed to convert countrycode '" + countryCode + "' to smabo cc version!");
                    }
                    result = new LocationData(latitude, longitude, countryCode); // set backup country code
                }
            }
        }
        // A null result means permissions were missing or no provider was enabled; the caller then
        // gets the shared default.
        return (result != null) ? result : LocationData.DEFAULT;
    }

    /**
     * The four LocationListener callbacks are empty. Registration with requestLocationUpdates
     * still delivers updates, but they are ignored.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Subclass hook, called from onOptionsItemSelected() for the refresh item, including taps on
     * its rotating action view.
     */
    protected void onRefreshRequested() {

    }

    // ----------------- WIFI MANAGER ---------------

    protected boolean noTimer = false;
    /**
     * Checked under the same lock as sessionManager. If onPause() runs before the background task
     * from onResume(), the task sees true and skips registering the receiver.
     */
    private boolean paused = false;

    /**
     * Created once and marked not reference-counted, so a single release() frees it however many
     * times acquire() ran.
     */
    WifiManager.WifiLock wifiLock = null;

    /**
     * While this is false, checkLocationEnabled() runs on every resume.
     */
    private boolean locationChecked = false;

    /**
     * Returns true when the network or GPS provider is enabled. Otherwise it shows a dialog whose
     * OK button opens the location settings and whose Cancel button shows a toast and finishes the
     * activity.
     */
    private boolean checkLocationEnabled() {

        LocationManager manager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        boolean gsm = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!(gsm || gps)) {
            Resources resources = this.getResources();
            final InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(this);
            builder.setMessage(resources.getString(R.string.enable_position_service));
            builder.setTitle(R.string.dlg_information_title);
            builder.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(BaseActivity.this, R.string.toast_text_location_not_enabled, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.build().show();
                }
            });
        }
        return (gsm || gps);
    }

    /**
     * Creates a high-performance Wi-Fi lock from the application context on first use. The
     * isHeld() check keeps repeated resumes from acquiring it again.
     */
    private void acquireWifiLock() {
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if ((wifiLock == null) && (manager != null)) {
            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, className);
        }
        if (wifiLock != null) {
            wifiLock.setReferenceCounted(false);
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        }
    }

    /**
     * Keeps the lock object, so the next acquireWifiLock() reuses it.
     */
    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * The Wi-Fi AP receiver and the broadcast receiver are registered again on every resume. The
     * Wi-Fi lock stays active while paused and is released only in onDestroy().
     */
    @Override
    protected void onPause() {
        // Removing the action view stops the rotating refresh button; onCreateOptionsMenu()
        // attaches a new one.
        super.onPause();
        if (menuRefresh != null) {
            menuRefresh.setActionView(null);
        }
        // Setting paused and unregistering happen under one lock, so they cannot interleave with
        // the registration task started in onResume().
        synchronized (this) {
            paused = true;
            if (sessionManager != null) {
                sessionManager.unregisterReceiver();
            }
        }
        // Pairs with the registration in onResume(), so the receiver is registered only while the
        // screen is resumed.
        unregisterBroadcastReceiver();
    }

    /**
     * Opens the about content screen with PAGE_ID set to the page index: 0 imprint, 1 privacy, 2
     * terms of use, 3 open-source notices, matching the menu handlers below.
     */
    private void openAboutPage(int pageType) {
        Intent intent = new Intent(this, AboutContentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("PAGE_ID", pageType);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Called by the shared InactivityTimer when it expires; each registered screen then closes
     * itself.
     */
    @Override
    public void onInactivity() {
        this.finish();
    }

    /**
     * Every touch or key event resets the shared timer unless noTimer is set. noTimer must be set
     * before initViews() for the listener registration to be skipped as well.
     */
    @Override
    public void onUserInteraction() {
        if (BuildConfig.DEBUG)
            Log.w("xxx", "noTimer is " + noTimer);
        if (!noTimer) {
            InactivityTimer.getInstance().reset();
        }
    }

    /**
     * Returns at once when finishing. Otherwise the dismissal runs on the UI thread; if the
     * activity began finishing in between, only the reference is dropped.
     */
    public void dismissProgressDialog() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    if (!isFinishing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                }
            }

        });
    }

    public void showProgressDialog(final int messageResourceId) {
        showProgressDialogWithMessage(getString(messageResourceId));
    }

    /**
     * A dialog that is showing is dismissed first. In every case a new LoadingDialog is created
     * and shown, so the field always points to the visible one.
     */
    public void showProgressDialogWithMessage(final String message) {
        if (isFinishing()) {
            return;
        }
        if (BuildConfig.DEBUG)
            Log.w("xxx", "showing Progress Dialog with message " + message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = new LoadingDialog(BaseActivity.this, message);
                } else {
                    progressDialog = new LoadingDialog(BaseActivity.this, message);
                }
                progressDialog.show();
            }
        });
    }

    /**
     * The inner showProgressDialogWithMessage() call already runs on the UI thread, where
     * runOnUiThread executes immediately. progressDialog is therefore set before setCancelable()
     * reads it.
     */
    public void showCancelableProgressDialog(final String message, final boolean cancelable, final boolean finishOnCancel) {
        if (isFinishing()) {
            return;
        }
        if (BuildConfig.DEBUG)
            Log.w("xxx", "showing Progress Dialog with message " + message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialogWithMessage(message);
                progressDialog.setCancelable(cancelable);
                progressDialog.setCanceledOnTouchOutside(false);
                // Touches outside never cancel the dialog. Back cancels only when cancelable is
                // true, and it finishes the activity only when finishOnCancel is also true.
                if (cancelable && finishOnCancel) {
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // paused is cleared before the background task starts, so that task sees the resumed
        // state.
        super.onResume();
        synchronized (this) {
            paused = false;
        }
        // The singleton is obtained off the UI thread. The task checks paused again under the lock
        // and skips registration if onPause() has already run.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (BaseActivity.this) {
                    if (sessionManager == null) {
                        sessionManager = WifiApManager.getInstance(BaseActivity.this);
                    }
                    if (!paused) {
                        sessionManager.registerReceiver();
                    }
                }
            }
        });

        // Taken on every resume but not released in onPause(), so it is held for the whole life of
        // the screen until onDestroy().
        acquireWifiLock();
        registerBroadcastReceiver();
        if (!locationChecked) {
            checkLocationEnabled();
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, for
     * example when onDestroy() follows onPause(). Catching it makes a repeated call harmless.
     */
    public void unregisterBroadcastReceiver() {
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            // fail silently
        }
    }

    /**
     * Registers for five actions on every resume. broadcastReceiver must already have been created
     * by initViews().
     */
    public void registerBroadcastReceiver() {
        Log.w("xxx", "registerBroadcastReceiver: " + broadcastReceiver);
        IntentFilter storeFilter = new IntentFilter();
        storeFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        storeFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        storeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        storeFilter.addAction(Intent.ACTION_SCREEN_ON);
        storeFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(broadcastReceiver, storeFilter);
    }

    @Override
    public void onDestroy() {
        // Dismissing a visible dialog here keeps its window from outliving the activity.
        super.onDestroy();

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }

        // The Wi-Fi AP receiver is unregistered through the singleton again, because onPause() may
        // not have been followed by a matching resume.
        if (WifiApManager.getInstance(this) != null) {
            WifiApManager.getInstance(this).unregisterReceiver();
        }

        unregisterBroadcastReceiver();
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager != null) {
            // Stops the 60-second network and GPS registrations made by detectLocationCountry().
            locationManager.removeUpdates(this);
        }
        // Removing the listener stops a later timeout from calling finish() on this destroyed
        // instance; releaseWakeLock() then frees both the wake lock and the Wi-Fi lock.
        InactivityTimer.getInstance().removeListener(this);
        releaseWakeLock();
    }

    // -------------------------------------

    protected void initViews() {
        // App configuration and the locale from the default language are set before any views are
        // read.
        AppConfig.init(this);
        AppConfig.setLocale(this, Locale.getDefault().getLanguage());

        if (!noTimer) {
            InactivityTimer.getInstance().addListener(this);
            InactivityTimer.getInstance().startTimeout();
        }

        // Dispatches each broadcast by action. An intent with a null action is ignored.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.w("xxx", "Action " + action + "received");
                if (action == null) {
                    return;
                }
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // A missing extra yields -1, which matches no branch and is logged as
                        // unknown, as is STATE_TURNING_ON.
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        if (state == BluetoothAdapter.STATE_OFF) {
                            Toast.makeText(context, "Bluetooth is off", Toast.LENGTH_SHORT).show();
                            onBluetoothStateChanged(false);
                            return;
                        } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                            Toast.makeText(context, "Bluetooth is turning off", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (state == BluetoothAdapter.STATE_ON) {
                            onBluetoothStateChanged(true);
                            return;
                        }
                        Log.w("xxx", "Unknown bluetooth state: " + state);
                        break;
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                                Context.CONNECTIVITY_SERVICE);
                        if (cm != null) {
                            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                            // Counts a network that is still connecting as connected.
                            boolean isConnected = activeNetwork != null &&
                                    activeNetwork.isConnectedOrConnecting();
                            Log.w("xxx", "Action " + action + " received. Connected: " + isConnected);
                            onConnectivityChanged(isConnected);
                        }
                        break;
                    // Screen on and off are registered but trigger nothing.
                    case Intent.ACTION_SCREEN_ON:
                    case Intent.ACTION_SCREEN_OFF:
                        break;
                    case WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION:
                        boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                        Log.w("xxx", "Action " + action + " received. Connected: " + connected);
                        onConnectivityChanged(connected);
                        break;
                }
            }
        };

        preferences = MyApplication.getInstance().getPreferences();

        String[] versionParts = AppUtils.getVersionParts(this);
        Log.w("xxx", "FS: " + Prefs.isFirstStart() + " / OV: " + Prefs.getInitAppInfo()[0] + " - " + Prefs.getInitAppInfo()[1] + " / NV: " + versionParts[0] + " - " + versionParts[1]);

        // Runs on first start or when the stored version parts do not match the current ones. It
        // resets the first-start flag, asks for the location step after login, and stores the
        // current version, so it runs once per installed version.
        if (Prefs.isFirstStart() || !Prefs.isInitAppInfoStored(versionParts)) {
            Prefs.resetFirstStart();
            Prefs.setSmaboLocationAfterLogin(true);
            Prefs.saveInitAppInfo(versionParts);
        }

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // SCREEN_DIM_WAKE_LOCK keeps the screen on but dimmed. A timed acquire of 600000 ms
            // releases it after 10 minutes, and each call to initViews() replaces the reference
            // with a new lock.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, className + " / WakeLock");
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        }

        // toolbar stuff + menu
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);

        // The drawer toggle and burger icon are set up only for layouts that contain a drawer.
        if (drawerLayout != null) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout,
                    toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.setDrawerListener(toggle);
            toggle.syncState();

            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_burger_menu);
        }

        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);

            // The version label in the first header view shows versionParts[0]. The drawer's
            // settings item is hidden, so settings are reached through the options menu.
            View headerView = navigationView.getHeaderView(0);
            versionText = headerView.findViewById(R.id.tvVersion);
            versionText.setText(getString(R.string.about_version, versionParts[0]));
            navigationView.getMenu().findItem(R.id.nav_settings).setVisible(false);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (BuildConfig.DEBUG) {
            Log.w("xxx", "onNavigationItemSelected(" + item.toString() + ")");
        }

        // Each item maps to a screen or about page. The drawer is closed for every item, and
        // returning true marks the item as selected.
        int id = item.getItemId();

        if (id == R.id.nav_settings) {
            Intent intent = new Intent(BaseActivity.this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_imprint) {
            openAboutPage(0);
        } else if (id == R.id.nav_privacy) {
            openAboutPage(1);
        } else if (id == R.id.nav_tou) {
            openAboutPage(2);
        } else if (id == R.id.nav_oss) {
            openAboutPage(3);
        }

        closeDrawer();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Log.w("xxx", "onCreateOptionsMenu: " + Locale.getDefault().getLanguage());
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.overview_menu, menu);

        // The refresh item gets a custom rotating view. A custom action view consumes clicks
        // without triggering item selection, so its click listener forwards to
        // onOptionsItemSelected() itself.
        menuRefresh = menu.findItem(R.id.overview_menu_refresh);
        rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.rotate);
        menuRefresh.setActionView(R.layout.rotating_refresh_button);

        refreshButton = menuRefresh.getActionView().findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(menuRefresh);
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (BuildConfig.DEBUG) {
            Log.w("xxx", "onOptionsItemSelected(" + item.toString() + ")");
        }
        int id = item.getItemId();
        if (id == R.id.option_imprint) {
            openAboutPage(0);
            return true;
        } else if (id == R.id.option_privacy) {
            openAboutPage(1);
            return true;
        } else if (id == R.id.option_terms_of_use) {
            openAboutPage(2);
            return true;
        } else if (id == R.id.option_oss) {
            openAboutPage(3);
            return true;
        } else if (id == R.id.overview_menu_refresh) {
            onRefreshRequested();
            return true;
        } else if (id == R.id.overview_menu_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivityForResult(intent, RC_SETTINGS_SCREEN);
            return true;
        } else if (id == R.id.overview_menu_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.w("xxx", "onPrepareOptionsMenu: " + Locale.getDefault().getLanguage());
        // Looks up the item when onCreateOptionsMenu() has not set it.
        if (menuRefresh == null) {
            menuRefresh = menu.findItem(R.id.overview_menu_refresh);
        }
        // scanning animation
        if (refreshable) {
            // Visibility follows the Bluetooth state, and the animation follows the scan state.
            // This branch relies on refreshButton and rotateAnimation from onCreateOptionsMenu().
            menuRefresh.setVisible(BleScanner.getInstance(this).isBluetoothEnabled());
            if (BleScanner.getInstance(this).isScanning()) {
                refreshButton.startAnimation(rotateAnimation);
            } else {
                refreshButton.clearAnimation();
            }
        } else {
            // When not refreshable, the item is hidden only once the action view exists.
            if (refreshButton != null) {
                refreshButton.clearAnimation();
            }
            if (refreshButton != null) {
                menuRefresh.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        // Read on every start, before super.onStart(), so subclasses see the current device in
        // their own onStart logic.
        bleManager = MyApplication.getInstance().getConnectedDevice();
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogHelper.close();
                finish();
            }
        };
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
