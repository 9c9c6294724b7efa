package app.util2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

/**
 * The app's version and the phone's system properties, as the crash report lists them.
 */
public class DeviceInfo {

    private static DeviceInfo instance;

    private DeviceInfo() {
    }

    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    /**
     * The version name and code of the installed app, "unknown" when the package manager does
     * not know it.
     */
    public String getVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    /**
     * Reads a system property through android.os.SystemProperties (hidden API, so by
     * reflection). Returns the default when the property is empty or cannot be read.
     */
    public String getSystemProperty(String key, String defaultValue) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            Object value = get.invoke(null, key, defaultValue);
            if (value == null || value.toString().isEmpty()) {
                return defaultValue;
            }
            return value.toString();
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
