/*
 * Shows a portrait splash screen with the app version and, after three seconds, opens
 * FirstUseActivity if Prefs reports that not all terms are accepted, or MainActivity otherwise,
 * and then finishes. A single Handler and Runnable carry the delayed launch. onStart schedules it,
 * onStop cancels it, and scheduleLaunch removes any pending copy first, so at most one launch is
 * queued.
 */
package com.siemens.configapp.activity.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.siemens.configapp.MainActivity;
import com.siemens.configapp.R;

import app.util2.AppUtils;
import app.util2.Prefs;

public class MySplashActivity 
	
	extends Activity {
	
    @SuppressWarnings("unused")
	private static final String TAG = MySplashActivity.class.getCanonicalName();

    /**
     * A Bundle key written in onSaveInstanceState and read in onPostCreate to tell a recreated
     * activity from a fresh start.
     */
    private static final String FLAG_SHOWN = "com.siemens.configapp.activity.splash.MySplashActivity.SplashAlreadyShown";

    private boolean showSplash;

    /**
     * Created with the activity on the main thread, so the launch Runnable runs on the main
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Removing the callback before posting restarts the delay rather than queuing a second launch.
     */
    private void scheduleLaunch(int timeInMillis) {
        handler.removeCallbacks(launchRunnable);
        handler.postDelayed(launchRunnable, timeInMillis);
    }

    private void cancelLaunch() {
        handler.removeCallbacks(launchRunnable);
    }

    private final Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent;
            if (!Prefs.allTermsAccepted())
                intent = new Intent(MySplashActivity.this, FirstUseActivity.class);
            else
                intent = new Intent(MySplashActivity.this, MainActivity.class);
            // The activity finishes after the fade transition, so Back from the next screen does
            // not return to the splash.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_splash);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        String[] versionArray = AppUtils.getVersionParts(this);

        TextView appVersionText = (TextView)findViewById(R.id.tvAppVersion);
        appVersionText.setText(getString(R.string.app_version, versionArray[0]));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // On a fresh start, onStart has already scheduled the launch before onPostCreate runs.
        // Rescheduling here therefore only restarts the 3 second timer. After recreation, the
        // saved flag is true and this step is skipped.
        this.showSplash = (savedInstanceState == null) || !savedInstanceState.getBoolean(FLAG_SHOWN, false);
        if (this.showSplash) {
            cancelLaunch();
            scheduleLaunch(3000); // 3 seconds
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(FLAG_SHOWN, true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the app after onStop waits a full 3 seconds again.
        scheduleLaunch(3000); // 3 seconds
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling here means that leaving during the splash does not open the next screen in
        // the background.
        cancelLaunch();
    }
}
