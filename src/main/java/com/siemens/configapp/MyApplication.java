/*
 * Keeps process-wide state: a static instance for getInstance, the BleDevice handed between
 * screens, and the app's SharedPreferences. onCreate picks a language folder for the terms-of-use
 * page and queues that page in AppConfig.pendingRequests. It then records the default exception
 * handler, creates a CrashHandler and passes the preferences to Prefs.
 */
package com.siemens.configapp;

import android.app.Application;
import android.content.SharedPreferences;

import app.crash.CrashHandler;
import app.util2.Prefs;
import com.siemens.lib_ble_v2.BleDevice;

import java.util.Locale;

public class MyApplication extends Application {
    private static final String TAG = MyApplication.class.getSimpleName();
    private SharedPreferences prefs;    // keeps reference to the shared preferences

    private static MyApplication instance;
    /**
     * Set by MainActivity.goToLogin before LoginActivity starts, and null until then.
     */
    private BleDevice connectedDevice; // keeps the active device
    // crash handler:
    Thread.UncaughtExceptionHandler defaultExceptionHandler;
    Thread.UncaughtExceptionHandler crashHandler;

    /**
     * Returns null until onCreate has run.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    public BleDevice getConnectedDevice(){
        return connectedDevice;
    }

    public SharedPreferences getPreferences(){
        return prefs;
    }

    public void setConnectedDevice(BleDevice device){
        this.connectedDevice = device;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // initialize static instance of application context
        // this can be used to access application's context via MyApplication.getInstance()
        instance = this;
        // Only de and zh get their own folders here; any other language, for example fr, uses en.
        String l = Locale.getDefault().getLanguage().substring(0, 2);
        String lang;

        if ("DE".equalsIgnoreCase(l)) {
            lang = "de";
        } else if ("ZH".equalsIgnoreCase(l)) {
            lang = "zh";
        } else {
            lang = "en";
        }

        // Each pending entry is a three-element array: the asset URL, the button title text and a
        // preference key.
        AppConfig.pendingRequests.add(
                new String[]{"file:///android_asset/about/" + lang + "/Terms_of_Use.htm", getString(R.string.about_btn_terms_of_use), "PREF_KEY_TERMS_OF_USE_ACCEPTED"}
        );

        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        crashHandler = new CrashHandler(getApplicationContext());

        prefs = getApplicationContext().getSharedPreferences("com.siemens.configapp", MODE_PRIVATE);
        Prefs.setPreferences(prefs);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // app context reference must be removed
        AppConfig.appContext = null;
    }
}
