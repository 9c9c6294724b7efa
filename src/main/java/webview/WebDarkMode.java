package webview;

import android.webkit.WebSettings;

/**
 * Same as WebSettingsHelper.setForceDark, under the name the about pages use.
 */
public class WebDarkMode {

    public static void setForceDark(WebSettings settings, int mode) {
        WebSettingsHelper.setForceDark(settings, mode);
    }
}
