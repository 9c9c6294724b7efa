package com.siemens.configapp.tracking;

import android.content.SharedPreferences;

import com.siemens.configapp.MyApplication;

/**
 * Counts the app's use of its functions in the app's preferences.
 */
public enum Tracker {
    INSTANCE;

    public static final String KEY_LOG_MAILS_SENT = "TRACK_LOG_MAILS_SENT";

    /**
     * A box log was handed to a mail app.
     */
    public void logMailSent() {
        SharedPreferences preferences = MyApplication.getInstance().getPreferences();
        if (preferences != null) {
            preferences.edit().putInt(KEY_LOG_MAILS_SENT, preferences.getInt(KEY_LOG_MAILS_SENT, 0) + 1).apply();
        }
    }
}
