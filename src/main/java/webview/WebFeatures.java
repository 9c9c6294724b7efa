package webview;

/**
 * Same check as WebViewFeatures, under the name the about pages use.
 */
public class WebFeatures {

    public static boolean isEnabled(String feature) {
        return WebViewFeatures.isSupported(feature);
    }
}
