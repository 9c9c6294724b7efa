package webview;

import android.os.Build;
import android.webkit.WebSettings;

/**
 * Sets the WebView's forced dark mode through the framework (API 29 and later); on older
 * versions nothing is changed. Modes are WebSettings.FORCE_DARK_OFF (0), _AUTO (1), _ON (2).
 */
public class WebSettingsHelper {

    @SuppressWarnings("deprecation")
    public static void setForceDark(WebSettings settings, int mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            settings.setForceDark(mode);
        }
    }
}
