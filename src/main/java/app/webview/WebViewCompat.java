/*
 * Static helpers over WebView support internals: package info comes straight from b_2.a(), and the
 * multi-process query goes through the provider that x_2.d() returns.
 */
package app.webview;

import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.webkit.internal.b_2;
import androidx.webkit.internal.w_2;
import androidx.webkit.internal.x_2;
import androidx.webkit.internal.y_2;

public abstract class WebViewCompat {
    private static final Uri ANY_ORIGIN = Uri.parse("*");
    private static final Uri EMPTY_URI = Uri.parse("");

    private static y_2 getProvider() {
        return x_2.d();
    }

    public static PackageInfo getWebViewPackageInfo() {
        return b_2.a();
    }

    public static boolean isMultiProcessEnabled() {
        // The provider's statics are asked only when w_2.R.d() returns true; otherwise the method
        // throws what w_2.a() returns.
        if (w_2.R.d()) {
            return getProvider().getStatics().isMultiProcessEnabled();
        }
        throw w_2.a();
    }
}
