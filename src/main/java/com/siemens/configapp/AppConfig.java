/*
 * Holds the app's process-wide state and constants as static fields of a class that is never
 * instantiated. Screens read and write these fields directly, so a value set by one activity is
 * seen by the next. Paths under external storage are fixed once, when the class loads. `init` must
 * run first: it stores the context, reads the package name and version, creates the private config
 * directory, and resets the layout and language values. `setLocale` changes the resource locale
 * afterwards. The maps turn option keys and status codes into resource IDs or display text.
 */
package com.siemens.configapp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import app.config.Version;

public abstract class AppConfig {
    /**
     * Set by `init` and replaced again by `setLocale`, so it always holds the context passed in
     * the most recent of those calls.
     */
    public static Context appContext;

    /**
     * Both fields stay null until `init` runs; if the package lookup fails they become "unknown"
     * and "BETA".
     */
    public static String packageName;
    public static String versionName;

    public final static String APP_LOG_PATH_DIR_NAME_LOGS = "logs";
    public final static String APP_TEMP_PATH_DIR = "temp";

    public static boolean ready;

    /**
     * Null until `init` runs; once set, it points into app-private internal storage and ends with
     * a slash, so file names can be appended directly.
     */
    public static String configDirPath;

    /**
     * Computed from the external storage root when the class loads, not in `init`;
     * `DOWNLOADS_PATH` and `APP_LOG_PATH` below are derived the same way.
     */
    public final static String APP_PATH_EXT = Environment.getExternalStorageDirectory().toString();

    public static final String APP_LOG_PATH_DIR_NAME_SC400LOG = "sc400_log";
    public final static String DOWNLOADS_PATH = Environment.getExternalStorageDirectory() + File.separator + "downloads";
    public final static String APP_LOG_PATH = APP_PATH_EXT + File.separator + "log";

    public static final String CONFIG_APP_PREFS = "com.siemens.configapp";

    public static final String FLAVOR_CHINESE = "chinese";
    public static final String FLAVOR_STANDARD = "standard";

    /**
     * `init` sets both of these back to 1, so any change made before `init` is lost.
     */
    public static int layoutVersion = 1;
    public static int layoutRevision = 1;

    public static int mode = 0;

    // -------------Onboarding feature specific globals-------------------

    public static String selectedAssetId = null;
    public static String selectedAssetName = null;
    public static String selectedTenant = null;
    public static boolean loginChecked = false;
    public static final String JSON_KEY_BOX_WIFI = "wifipw";
    public static final String JSON_KEY_BOX_USERNAME = "user";
    public static final String JSON_KEY_BOX_PASSWORD = "password";
    /**
     * Parameters for asset list
     */
    public static final String ASSET_LIST_KEY_SERIAL = "serialNumber";
    /**
     * Key names for fields of an asset list entry.
     */
    public static final String ASSET_LIST_KEY_MLFB = "manufacturerProductNumber";
    public static final int LOGIN_CHECK_TIMEOUT = 2000;

    /**
     * Relative paths that start with "/", so they are appended to a base address that has no
     * trailing slash.
     */
    public static final String MSPH_OFFBOARDIG_JOB_ENDPOINT = "/registration/api/offboardingJob";
    public static final String MSPH_ONBOARDING_JOB_ENDPOINT = "/registration/api/onboardingJob";
    public static final String MSPH_BOX_REPLACEMENT_REASON_ENDPOINT = "/registration/api/replace/agent/options";
    public static final String MSPH_BOX_REPLACEMENT_ENDPOINT = "/registration/api/replace/agent";
    public static final String MSPH_MOTOR_REPLACEMENT_REASON_ENDPOINT = "/registration/api/replace/motor/options";
    public static final String MSPH_MOTOR_REPLACEMENT_ENDPOINT = "/registration/api/replace/motor";
    public static final String MSPH_ASSETS_LIST_ENDPOINT ="/AssetManagement/api/assets";
    public static final String MSPH_ONBOARDING_OPTIONS_ENDPOINT = "/registration/api/onboarding/options";
    public static final String MSPH_ONBOARDING_DIGITAL_TWIN_ENDPOINT = "/Iqdigitaltwin/v2/machine";

    public static final String ONBOARDING_JOBID_PREF_KEY_PREFIX = "OnboardingJob";
    public static final String OFFBOARDING_JOBID_PREF_KEY_PREFIX = "OffboardingJob";

    public static final String SPLASH_TO_SHOW_LIST_KEY = "toShowList";

    /**
     * `languageCode` starts as "de", and `init` forces it back to "de"; only `setLocale` changes
     * it.
     */
    public static String[] supportedLanguages = {"de","en"};
    public static String languageCode = "de";
    public static String fallbackLanguage = "en"; //default fallback should be english
    public static String languagePrefKey = "lang";
    /**
     * Format pattern with one %s slot; `String.format(LANG_FILENAME, "en")` gives
     * "language_en.json".
     */
    public static final String LANG_FILENAME = "language_%s.json";

    // MSPH region patterns and sufixes
    public static final String MSPH_REGION_EU1_INT = ".eu1-int.galrino.io";
    public static final String MSPH_REGION_EU1 = ".eu1.galrino.io";
    public static final String MSPH_REGION_EU2 = ".eu2.galrino.io";
    public static final String MSPH_REGION_CN1 = ".cn1.galrino-in.cn";
    public static final String MSPH_REGION_CN1_ALICLOUD = ".cn1-cert.galrino-in.cn";
    /**
     * Built by joining a fixed prefix with the `MSPH_REGION_EU1` suffix, so the default always
     * points at that region.
     */
    public static final String DEFAULT_MSPH_PATH_SUFFIX = "-iqfleet-iqops" + MSPH_REGION_EU1;

    // Minimum time interval for updates in milliseconds
    public static final long MIN_TIME_BW_UPDATES = 1000 * 60;
    // The minimum distance to change for Updates in m (meters)
    public static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    // V3 logout endpoint
    public final static String MSPH_V3_LOGOUT_PATH = "/api/gateway/v3/logout";

    // Application version
    public static final Version appVersion = new Version("v1.0.3.1");
    public static final String CRASH_DEST_EMAIL = "support@vendor.example";

    //Operating modes of motor
    public static HashMap<Integer, Integer> operatingModeTitles = new HashMap<Integer, Integer>() {
        {
            put(0, R.string.onboarding_title_motor_operation_mode);
            put(1, R.string.onboarding_options_dol);
            put(2, R.string.onboarding_options_vsd);
        }
    };

    /**
     * Keys must match the option text exactly, case and brackets included; any other text makes
     * `get` return null.
     */
    public static HashMap<String, Integer> optionLabels = new HashMap<String, Integer>() {
        {
            put("Fan", R.string.onboarding_options_fan);

            put("Pump", R.string.onboarding_options_pump);
            put("Compressor", R.string.onboarding_options_compressor);
            put("Other", R.string.onboarding_options_other);
            put("direct-on-line operation (DOL)", R.string.onboarding_options_dol);
            put("variable speed drive (VSD)", R.string.onboarding_options_vsd);
            put("V/f", R.string.wizard_fragment_asset_info_inverter_mode_v_f);
            put("Vector Control", R.string.wizard_fragment_asset_info_inverter_mode_vector);

            put("Lifting", R.string.onboarding_options_lifting);
            put("Conveyor", R.string.onboarding_options_conveyor);
            put("DriveRoller", R.string.onboarding_options_drive_roller);
        }
    };

    // Connectivity status
    public static HashMap<Integer, Integer> statusIcons = new HashMap<Integer, Integer>(){
        {
            put(0, R.drawable.ms_img_ok); //ok
            put(1, R.drawable.ms_img_warn); //warn
            put(2, R.drawable.ms_img_err); //err
            put(3, R.drawable.ms_img_info); //info
        }
    };



    /**
     * Each label is padded with trailing spaces to seven characters ("ERROR" + 2 spaces, "INFO" +
     * 3), so the labels line up when shown one under another.
     */
    public static HashMap<Integer, String> statusTexts = new HashMap<Integer, String>(){
        {
            put(0, "MSPH OK");
            put(1, "WARNING");
            put(2, "ERROR  ");
            put(3, "INFO   ");
        }
    };

    /**
     * The success and canceled fragments both extend this start fragment with one more path
     * segment.
     */
    public static final String CREATE_NEW_MOTOR_URL_EXTENSION               = "/#/misavia";
    public static final String CREATE_NEW_MOTOR_END_URL_SUCCESS_EXTENSION   = "/#/misavia/success";
    public static final String CREATE_NEW_MOTOR_END_URL_CANCELED_EXTENSTION = "/#/misavia/canceled";

    public static final String DEFAULT_TENANT_NAME = "";
    public static final String DEFAULT_MSPH_ONBOARDING_SUFFIX = "/onboarding";
    public static final String DEFAULT_MSPH_OFFBOARDING_SUFFIX = "/onboarding/assets/";

    /**
     * Upper bound of 10 operating points per rating plate.
     */
    public static final int RATING_PLATE_MAX_OPERATING_POINTS = 10;

    public static final String EXTRA_RATING_PLATE_TWIN = "TWIN";
    public static final String EXTRA_RATING_PLATE_STANDARD = "Misavia_standard";
    public static final String EXTRA_RATING_PLATE_LOAD_POINT = "LP_Misavia";
    public static final String EXTRA_RATING_PLATE_LOAD_POINT_POSITION = "LP_Misavia_posisiton";
    public static final String EXTRA_RATING_PLATE_LOAD_POINTS = "LPs_Misavia";
    public static final String EXTRA_RATING_PLATE_OPERATING_POINT = "OP_Misavia";
    public static final String EXTRA_RATING_PLATE_OPERATING_POINT_POSITION = "OP_Misavia_position";

    /**
     * A `LinkedHashMap` keeps insertion order, so iterating yields IEC before NEMA; the option
     * maps below depend on the same ordering.
     */
    public static LinkedHashMap<String, Integer> standardOptions = new LinkedHashMap<String, Integer>(){
        {
            put("IEC", R.string.wizard_fragment_misavia_page1_standards_iec);
            put("NEMA", R.string.wizard_fragment_misavia_page1_standards_nema);
        }
    };

    public static LinkedHashMap<String, Integer> connectionOptions = new LinkedHashMap<String, Integer>(){
        {
            put("D", R.string.wizard_fragment_misavia_page2_connections_delta);
            put("Y", R.string.wizard_fragment_misavia_page2_connections_star);
        }
    };


    /**
     * Keys are the stored values, such as "3/4"; the resource IDs give the label to display for
     * each.
     */
    public static LinkedHashMap<String, Integer> loadPointOptions = new LinkedHashMap<String, Integer>(){
        {
            put("noload", R.string.wizard_fragment_misavia_page2_load_point_no_load);
            put("2/4", R.string.wizard_fragment_misavia_page2_load_point_2_4);
            put("3/4", R.string.wizard_fragment_misavia_page2_load_point_3_4);
            put("5/4", R.string.wizard_fragment_misavia_page2_load_point_5_4);
        }
    };

    public static LinkedHashMap<String, Integer> thermalClassOptions = new LinkedHashMap<String, Integer>(){
        {
            put("None", R.string.wizard_fragment_misavia_page3_thermal_class_none);
            put("130(B)", R.string.wizard_fragment_misavia_page3_thermal_class_b);
            put("155(F)", R.string.wizard_fragment_misavia_page3_thermal_class_f);
            put("180(H)", R.string.wizard_fragment_misavia_page3_thermal_class_h);
        }
    };

    /**
     * Heights are string keys in ascending numeric order, from "80" to "450". Lookups must use the
     * same text, for example "112", not a number.
     */
    public static LinkedHashMap<String, Integer> shaftHeightOptions = new LinkedHashMap<String, Integer>(){
        {
            put("80", R.string.wizard_fragment_misavia_shaft_height_80);
            put("90", R.string.wizard_fragment_misavia_shaft_height_90);
            put("100", R.string.wizard_fragment_misavia_shaft_height_100);
            put("112", R.string.wizard_fragment_misavia_shaft_height_112);
            put("132", R.string.wizard_fragment_misavia_shaft_height_132);
            put("160", R.string.wizard_fragment_misavia_shaft_height_160);
            put("180", R.string.wizard_fragment_misavia_shaft_height_180);
            put("200", R.string.wizard_fragment_misavia_shaft_height_200);
            put("225", R.string.wizard_fragment_misavia_shaft_height_225);
            put("250", R.string.wizard_fragment_misavia_shaft_height_250);
            put("280", R.string.wizard_fragment_misavia_shaft_height_280);
            put("315", R.string.wizard_fragment_misavia_shaft_height_315);
            put("355", R.string.wizard_fragment_misavia_shaft_height_355);
            put("400", R.string.wizard_fragment_misavia_shaft_height_400);
            put("450", R.string.wizard_fragment_misavia_shaft_height_450);
        }
    };

    /**
     * Package-private, so only classes in this package can call it. It overwrites `languageCode`
     * with "de", so a locale chosen earlier through `setLocale` is no longer reflected in that
     * field.
     */
    static void init(Context context){
        appContext = context;
        try {
            // Flag 0 requests only the basic package info, which is enough for the name and
            // version.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = info.packageName;
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "BETA";
            packageName = "unknown";
        }

        // `getFilesDir()` becomes a string when concatenated, giving an absolute path inside the
        // app's private files directory.
        configDirPath = context.getFilesDir() + "/SIDRIVE_IQ_Config/";

        File tmpFile = new File(configDirPath);
        // `mkdirs` also creates any missing parent directories. If the directory already exists,
        // nothing is done.
        if(!tmpFile.exists()) {
            tmpFile.mkdirs();
        }

        layoutVersion = 1;
        layoutRevision = 1;
        languageCode = "de";
    }

    public static ArrayList<String[]> pendingRequests = new ArrayList<>();

    public static boolean initDone = false;

    // the box detail screen while it is open, and the name of its box
    public static android.app.Activity currentActivity;
    public static android.app.Activity activeActivity;
    public static String deviceName;

    // onboarding and offboarding state shared between screens
    public static boolean offboardingMode = false;
    public static boolean undoChangesPending = false;
    public static boolean onboarded = false;
    public static boolean onboardingSucceeded = false;

    /**
     * Changes the locale in the Configuration object that the resources hold and applies it with
     * `updateConfiguration`. It returns that same object and stores the code, so `setLocale(ctx,
     * "en")` leaves `languageCode` as "en".
     */
    public static Configuration setLocale(Context context, String languageCode) {
        appContext = context;
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = new Locale(languageCode);
        resources.updateConfiguration(configuration, displayMetrics);
        AppConfig.languageCode = languageCode;
        return configuration;
    }

}
