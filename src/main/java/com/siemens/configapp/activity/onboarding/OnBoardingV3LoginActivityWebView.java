/*
 * Hosts a login page in a WebView and reports the outcome to the caller through the activity
 * result. onCreate reads the URL from the intent, wipes the WebView's cache, form data, history
 * and cookies, then loads the page behind a cancelable progress dialog. After that, the
 * WebViewClient callbacks drive the flow. Each finished page copies its cookies into the static
 * cookieStore under the page's host. When a page on the login URL's host finishes with cookies,
 * the activity sets RESULT_OK and finishes.
 */
package com.siemens.configapp.activity.onboarding;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.R;
import app.galrino.CookieStore;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the login page passed in EXT_URL. It returns RESULT_OK once a page from the login host
 * loads with cookies. Every other exit (back, home, lost connectivity, load error, unusable URL) returns
 * RESULT_CANCELED.
 */
public class OnBoardingV3LoginActivityWebView extends BaseActivity {

    /**
     * Being public and static, the store stays readable after this activity finishes; onCreate
     * replaces it with a new instance on every creation, so it only holds cookies from the latest
     * login attempt.
     */
    public static CookieStore cookieStore;

    public static final String TAG = OnBoardingV3LoginActivityWebView.class.getSimpleName();
    /**
     * Intent extra key under which the caller passes the login URL.
     */
    public static final String EXT_URL = "MS_URL";
    private String loginUrl = null;
    private WebView webView;
    /**
     * Stays false until the first onPageFinished, so the initial load only shows the "prepare"
     * dialog from onCreate and later navigations show the "login" dialog.
     */
    private boolean loadFinished;

    /**
     * Removes every persistent and session cookie from the WebView cookie store. On API 22 and up
     * it uses removeAllCookies and flush; older versions go through CookieSyncManager so the
     * removal is written out.
     */
    private static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            String msg = "Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            CookieManager.getInstance().removeSessionCookies(null);
        } else {
            String msg = "Using clearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    @Override
    protected void onConnectivityChanged(boolean isConnected) {
        // Losing connectivity while this page is open cancels the login.
        if (!isConnected) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding_v3_login_web_view);
        initViews();

        // only portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            // The title depends on AppConfig.offboardingMode, while the subtitle is the same in
            // both modes.
            actionBar.setTitle(AppConfig.offboardingMode ? R.string.offboarding_activity_title : R.string.msph_login_title);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setSubtitle(R.string.msph_login_subtitle);
        }

        cookieStore = new CookieStore();

        if (this.getIntent().hasExtra(EXT_URL)) {
            loginUrl = this.getIntent().getStringExtra(EXT_URL);
        }
        // leave if no usable login url was passed
        if ((loginUrl == null) || (loginUrl.trim().isEmpty()) || !loginUrl.contains("/")) {
            setResult(RESULT_CANCELED);
            finish();
        }

        webView = (WebView) this.findViewById(R.id.ms_login_web_view);

        final WebViewClient webViewLoginClient = new WebViewClient() {

            // Marks loading as done, copies the page's cookies into cookieStore and ends the
            // activity with RESULT_OK if this page is on the login host.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dismissProgressDialog();
                loadFinished = true;

                CookieManager manager = CookieManager.getInstance();
                String all_cookies = manager.getCookie(url);
                String message;
                message = "Loaded " + url;
                message = "All the cookies in a string:" + all_cookies;

                URL netUrl = null;
                if (all_cookies != null && !all_cookies.isEmpty()) {

                    // The cookie header "a=1; b=2" becomes "a=1;b=2" and splits into "a=1" and
                    // "b=2", each stored under the page host.
                    all_cookies = all_cookies.replaceAll(" ", "");
                    List cookielist = Arrays.asList(all_cookies.split(";"));

                    String full_url = url;
                    if (!(url.startsWith("http") || url.startsWith("https"))) {
                        full_url = "http://" + url;
                    }
                    try {
                        netUrl = new URL(full_url);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    for (int i = 0; i < cookielist.size(); i++) {
                        cookieStore.storeCookies(netUrl.getHost(), (String) cookielist.get(i));

                    }
                }

                cookieStore.logCookies();
                URL url2 = null ;
                try {
                    url2 = new URL(loginUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                // login is done once a page with cookies is loaded from the login host
                if (all_cookies != null && netUrl.getHost().equals(url2.getHost())) {

                    // The caller learns of success only through this result code, and it reads the
                    // cookies from the static cookieStore.
                    setResult(RESULT_OK);

                    dismissProgressDialog();

                    finish();

                    return;
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                String message;
                message = "loading " + url;

                // The first page start happens before loadFinished is set, so this dialog only
                // appears for later navigations, such as after the login form is submitted.
                if (loadFinished) {
                    showCancelableProgressDialog(getString(R.string.onboarding_dlg_login_message_login),
                            true,
                            true);
                }
            }

            // Any load error reported here ends the login as cancelled.
            @Override
            public void onReceivedError(WebView view, int errCode, String description, String failingUrl) {

                setResult(RESULT_CANCELED);
                finish();

            }

            // Returning false keeps every navigation and redirect inside this WebView, so the
            // callbacks above also see pages after the first.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

        };

        // The wipe runs before loadUrl so cookies from an earlier session cannot make the first
        // login-host page count as a finished login.
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        clearCookies(this);
        cookieStore.clear();
        loadFinished = false;

        WebSettings webSettings = webView.getSettings();

        // Cookies must be accepted, or onPageFinished would find none and never report success.
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);

        // set the view client
        webView.setWebViewClient(webViewLoginClient);
        // set chrome client
        webView.setWebChromeClient(new WebChromeClient());

        // enable javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);

        // load webpage
        webView.loadUrl(loginUrl);
        // This dialog is dismissed by the first onPageFinished.
        showCancelableProgressDialog(getString(R.string.onboarding_dlg_login_message_prepare),
                true, true);


    }

    /**
     * Clears the WebView's cached data again on teardown; cookies in cookieStore are left in
     * place.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.clearMatches();
        webView.clearSslPreferences();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;
        message = "onOptionsItemSelected(" + item.toString() + ")";

        // The action bar's up button cancels the login, the same as the back key.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
