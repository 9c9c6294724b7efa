package webview;

import android.os.Build;

/**
 * Tells which optional WebView features the framework offers. Only "FORCE_DARK" is known: the
 * framework's WebSettings.setForceDark exists from Android 10 (API 29) on.
 */
public class WebViewFeatures {

    public static final String FORCE_DARK = "FORCE_DARK";

    public static boolean isSupported(String feature) {
        if (FORCE_DARK.equals(feature)) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        }
        return false;
    }
}
