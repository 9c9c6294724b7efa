/*
 * Runs a web login page inside a WebView and reports the outcome to the caller as the activity
 * result. onCreate reads the start address from the EXT_URL extra, wipes cache, form data,
 * history, cookies and the SessionManager store, then loads the page behind a loading dialog and
 * starts a two-minute inactivity timer that every user interaction restarts. Each time a page
 * finishes loading, its cookies are saved to SessionManager under the page's host. The activity
 * finishes with RESULT_OK once that host equals the start address's host, and keeps waiting while
 * it differs. Back, the up arrow, main-frame load errors and the timeout (result code 5) end it as
 * well.
 */
package com.siemens.galrino_connector.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import dialog.LoadingDialog;
import com.siemens.configapp.R;
import app.galrino.SessionManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Login page shown in a WebView. The outcome of the login is sent back to the caller
 * through the activity result.
 */

public class MSLoginActivity extends AppCompatActivity {

    /**
     * Intent extra key for the login page address; onCreate cancels unless the value is non-blank
     * and contains a "/".
     */
    public static final String EXT_URL = "MS_URL";
    public static final String TAG = "MSLoginActivity";
    /**
     * Start address; onPageFinished compares its host with the host of each finished page.
     */
    private String url = null;
    private WebView webView;
    private Dialog progressDialog;
    private boolean pageLoaded;
    /**
     * java.util.Timer, so its task runs on the timer's own thread rather than the UI thread.
     */
    private Timer inactivityTimer;

    /**
     * Removes every stored and session cookie, wrapped in CookieSyncManager start/stop/sync so the
     * removal is flushed before the new page loads.
     */
    static private void clearCookies(Context context) {
        CookieSyncManager cookieSyncManager =
                CookieSyncManager.createInstance(context);
        cookieSyncManager.startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeSessionCookie();
        cookieSyncManager.stopSync();
        cookieSyncManager.sync();
    }

    /**
     * Posted to the UI thread because WebView callbacks and timer tasks may call it; nulling the
     * field makes the next show create a fresh dialog.
     */
    private void dismissProgressDialog() {
        if (isFinishing()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    if (!isFinishing()) progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * A dialog already showing is dismissed and replaced, built with the one-argument constructor;
     * otherwise the two-argument one is used with an empty string.
     */
    private void showProgressDialog() {
        if (isFinishing()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = new LoadingDialog(MSLoginActivity.this);
                } else {
                    progressDialog = new LoadingDialog(MSLoginActivity.this, "");
                }
                progressDialog.show();
            }
        });
    }

    public void resetInactivityTimer() {
        cancelInactivityTimer();
        startInactivityTimer();
    }

    /**
     * The earlier timer is cancelled first, so at most one countdown is pending; if no reset comes
     * within 120000 ms (two minutes), the task ends the activity.
     */
    public void startInactivityTimer() {
        cancelInactivityTimer();
        inactivityTimer = new Timer("UserInactivityMSLogin");
        inactivityTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Result code reported when the user stayed inactive too long
                setResult(5);
                finish();
                inactivityTimer = null;
            }
        }, 120000);
    }

    /**
     * Cancel stops the pending task and purge drops it from the queue; a cancelled Timer cannot
     * schedule again, so the field is nulled and the next start builds a new one.
     */
    public void cancelInactivityTimer() {
        if (inactivityTimer != null) {
            try {
                inactivityTimer.cancel();
                inactivityTimer.purge();
            } catch (Exception e) {

            }
            inactivityTimer = null;
        }
    }

    /**
     * Back closes the whole login as cancelled instead of stepping back through the WebView's page
     * history.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mslogin);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        if (getIntent().hasExtra(MSLoginActivity.EXT_URL)) {
            url = getIntent().getStringExtra(MSLoginActivity.EXT_URL);
        }
        // A missing, blank or slash-free address ends the login as cancelled.
        if (url == null || url.trim().isEmpty() || !url.contains("/")) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        webView = findViewById(R.id.ms_login_web_view);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dismissProgressDialog();
                pageLoaded = true;
                CookieManager cookieManager = CookieManager.getInstance();
                // Cookies visible for the page that just finished, as a single "name=value;
                // name=value" string, or null when there are none.
                String allCookies = cookieManager.getCookie(url);

                URL urlDomain = null;

                if (allCookies != null && !allCookies.isEmpty()) {
                    // Spaces are stripped before splitting, e.g. "a=1; b=2" becomes ["a=1",
                    // "b=2"], and each entry is stored separately.
                    List<String> cookielist = Arrays.asList(allCookies.replaceAll(" ", "")
                            .split(";"));

                    if (!url.startsWith("http") && !url.startsWith("https")) {
                        url = "http://" + url;
                    }

                    try {
                        urlDomain = new URL(url);
                        for (int i = 0; i < cookielist.size(); i++) {
                            // One saveCredentials call per cookie, all keyed by the finished
                            // page's host.
                            SessionManager.saveCredentials(urlDomain.getHost(), cookielist.get(i));
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }

                URL originalUrl = null;

                try {
                    // The parameter named url shadows the field, so the qualified name is needed
                    // to reach the start address.
                    originalUrl = new URL(MSLoginActivity.this.url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                // Both parsed and hosts equal gives OK and finish; both parsed but hosts different
                // returns and waits for a later page; a page with no cookies or an unparsable
                // address gives CANCELED and finish.
                if (urlDomain != null && originalUrl != null) {
                    if (!urlDomain.getHost().equals(originalUrl.getHost())) {
                        // Intermediate pages on other hosts do not end the login, but their
                        // cookies have already been saved above.
                        return;
                    }
                    setResult(Activity.RESULT_OK);

                } else {
                    setResult(Activity.RESULT_CANCELED);
                }
                dismissProgressDialog();
                finish();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError
                    error) {
                // This callback also fires for sub-resources; only a main frame error ends the
                // login as cancelled.
                if (!request.isForMainFrame()) return;
                setResult(Activity.RESULT_CANCELED);
                finish();

            }
        };

        // Any earlier session is wiped before loading, so the cookies seen in onPageFinished come
        // from this login.
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        clearCookies(this);
        SessionManager.clearStore();
        pageLoaded = false;

        WebSettings webSettings = webView.getSettings();
        // Cookies must be accepted, since the success check and the saved credentials both rely on
        // them.
        CookieManager.getInstance().setAcceptCookie(true);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient());
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        // The page load starts first, then the dialog and the inactivity countdown.
        webView.loadUrl(url);
        showProgressDialog();
        startInactivityTimer();
    }

    /**
     * Clears the web view data and stops the inactivity timer.
     */
    @Override
    public void onDestroy() {
        // The timer is cancelled here so its task cannot call finish after the activity is gone.
        super.onDestroy();
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.clearMatches();
        webView.clearSslPreferences();
        cancelInactivityTimer();
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Invoked when a menu item is selected
     *
     * @param item The menu item that was selected.
     * @return boolean - If this method returns false, the system continues
     * to handle the menu normally.
     * <p> A return value of true consumed the menu
     * selection, preventing any processing from taking place.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button is the up arrow enabled in onCreate; it cancels the login like back
        // does.
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The framework calls this on touch, key and trackball events, so any input restarts the
     * two-minute countdown.
     */
    @Override
    public void onUserInteraction() {
        resetInactivityTimer();
    }
}
