package com.siemens.configapp.activity.onboarding.model;

import android.content.SharedPreferences;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.MyApplication;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Reads the onboarding job a device left pending. A job is kept in the preferences under
 * ONBOARDING_JOBID_PREF_KEY_PREFIX plus the device address, as JSON with the job's "jobId" and
 * "status" and the "tenant" and "url" of the session that started it.
 */
public class LoginHelper {

    private String job;
    private String tenant;
    private String url;

    private static String key(String deviceAddress) {
        return AppConfig.ONBOARDING_JOBID_PREF_KEY_PREFIX + deviceAddress;
    }

    /**
     * Loads the device's pending job; true when there is one with a job id.
     */
    public boolean hasPendingJob(String deviceAddress) {
        job = null;
        tenant = null;
        url = null;
        SharedPreferences prefs = MyApplication.getInstance().getPreferences();
        String text = prefs.getString(key(deviceAddress), null);
        if (text == null) {
            return false;
        }
        try {
            JSONObject stored = (JSONObject) new JSONParser().parse(text);
            if (stored.get("jobId") == null) {
                return false;
            }
            job = text;
            tenant = (String) stored.get("tenant");
            url = (String) stored.get("url");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The pending job as stored, as OnboardingJobClient reads it.
     */
    public String getJob() {
        return job;
    }

    public String getTenant() {
        return tenant;
    }

    public String getUrl() {
        return url;
    }

    public static void clearJob(String deviceAddress) {
        MyApplication.getInstance().getPreferences().edit().remove(key(deviceAddress)).apply();
    }
}
