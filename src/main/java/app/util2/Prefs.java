/*
 * Static access to a single SharedPreferences instance, which setPreferences must supply before
 * any other method is called. Flags and text are written with apply, which updates the in-memory
 * values at once. It tracks first start, whether pending terms were accepted, and the app version
 * and build recorded at first launch.
 */
package app.util2;

import android.content.SharedPreferences;

import com.siemens.configapp.AppConfig;

public abstract class Prefs {

    public static final String KEY_MSPH_URL = "PREF_KEY_MSPH_URL";
    public static final String KEY_MSPH_PATH_SUFFIX = "PREF_KEY_MSPH_PATH_SUFFIX";
    public static final String KEY_MSPH_WHOLE_URL = "PREF_KEY_MSPH_PATH_SUFFIX";
    public static final String KEY_DATA_PRIVACY_ACCEPTED = "PREF_KEY_DATA_PRIVACY_ACCEPTED";
    public static final String KEY_TERMS_OF_USE_ACCEPTED = "PREF_KEY_TERMS_OF_USE_ACCEPTED";
    public static final String KEY_INIT_LOCAL_FILE_CACHE = "init_local_file_cache";
    public static final String KEY_CAT_DEBUG = "PREF_KEY_CAT_DEBUG";
    public static final String PREFS_KEY_FIRST_START = "first_start";
    public static final String KEY_FIRST_START = "PREF_KEY_FIRST_START";
    public static final String KEY_BOXES_AFTER_UPDATE = "PREF_KEY_BOXES_AFTER_UPDATE";
    public static final String KEY_SAVE_FOR_FUTURE_COMMISSIONING = "PREF_KEY_SAVE_FOR_FUTURE_COMMISSIONING";
    public static final String PREF_KEY_SCAN_DURATION = "PREF_KEY_SCAN_DURATION";
    public static final String PREF_KEY_DEFAULT_SERVER = "PREF_KEY_DEFAULT_SERVER";
    public static final String KEY_INIT_APP_VERSION = "PREF_KEY_INIT_APP_VERSION";
    public static final String KEY_INIT_APP_BUILD = "PREF_KEY_INIT_APP_BUILD";
    public static final String KEY_SET_SMABO_LOCATION_AFTER_LOGIN = "set_smabo_location_after_login";
    public static final String KEY_TENANT_NAME = "PREF_KEY_TENANT_NAME";

    private static SharedPreferences preferences;


    /**
     * Each pending request keeps its preference key at index 2. Every one of those flags must be
     * true; a missing flag counts as not accepted, and an empty list counts as all accepted.
     */
    public static boolean allTermsAccepted() {
        String[] pendingRequest;
        boolean termsAccepted = true;
        if (AppConfig.pendingRequests.size() > 0) {

            for (int i = 0; i < AppConfig.pendingRequests.size(); i++) {//check if User accepted all Terms or if there are still some pending
                pendingRequest = AppConfig.pendingRequests.get(i);
                if (!getFlag(pendingRequest[2], false)) {
                    termsAccepted = false;
                }
            }

        }
        return termsAccepted;

    }

    /**
     * Writes false, but isFirstStart checks only whether the key exists, so isFirstStart returns
     * false from then on whatever value is stored.
     */
    public static void resetFirstStart() {
        putFlag(KEY_FIRST_START, false);
    }

    public static boolean getFlag(String name, boolean defaultValue) {
        return preferences.getBoolean(name, defaultValue);
    }


    public static String getMsphUrl() {
        return preferences.getString(KEY_MSPH_URL, "");
    }

    public static void setPreferences(SharedPreferences defaultPreferences) {
        Prefs.preferences = defaultPreferences;
    }

    /**
     * Defaults to true when nothing has been stored.
     */
    public static boolean shouldSetSmaboLocation() {
        return preferences.getBoolean(KEY_SET_SMABO_LOCATION_AFTER_LOGIN, true);
    }

    public static boolean isFirstStart() {
        return !preferences.contains(KEY_FIRST_START);
    }

    /**
     * On the first call it stores info, so the comparison that follows succeeds. Later it returns
     * false when the stored pair differs. Example: stored "1.2.3" compared with "1.2.4" gives
     * false. It never overwrites an existing value; saveInitAppInfo does that.
     */
    public static boolean isInitAppInfoStored(String[] info) {
        boolean initAppInfoAlreadyThere = true;

        if (!preferences.contains(KEY_INIT_APP_VERSION)) {
            putText(KEY_INIT_APP_VERSION, info[0]);
        }
        if (!preferences.contains(KEY_INIT_APP_BUILD)) {
            putText(KEY_INIT_APP_BUILD, info[1]);
        }

        // apply has already updated memory, so the values just written are read back here.
        String version = preferences.getString(KEY_INIT_APP_VERSION, info[0]);
        String build = preferences.getString(KEY_INIT_APP_BUILD, info[1]);

        if (!version.equals(info[0]) || !build.equals(info[1])) {
            initAppInfoAlreadyThere = false;
        }

        return initAppInfoAlreadyThere;
    }

    public static void setSmaboLocationAfterLogin(boolean should) {
        Prefs.putFlag(Prefs.KEY_SET_SMABO_LOCATION_AFTER_LOGIN, should);
    }

    public static void putFlag(String name, boolean flag) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(name, flag);
        editor.apply();
    }

    public static void putText(String key, String text) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, text);
        editor.apply();
    }

    public static void saveInitAppInfo(String[] info) {
        Prefs.putText(KEY_INIT_APP_VERSION, info[0]);
        Prefs.putText(KEY_INIT_APP_BUILD, info[1]);
    }

    /**
     * Returns empty strings for any value that was never stored.
     */
    public static String[] getInitAppInfo() {
        String[] initAppVersion = new String[2];
        initAppVersion[0] = preferences.getString(KEY_INIT_APP_VERSION, "");
        initAppVersion[1] = preferences.getString(KEY_INIT_APP_BUILD, "");
        return initAppVersion;
    }

}
