/*
 * Runs a motor-creation web page in a WebView and turns how that page ends into this activity's
 * result. onCreate reads the base URL and path extension from the intent extras, configures the
 * WebView and shows a loading dialog. onResume then loads baseUrl + urlExtension, and the client's
 * onPageFinished dismisses the dialog when that start page finishes. A finished page under baseUrl
 * + "/#/misavia/success" returns RESULT_OK with MLFB and SERIAL_NUMBER extras taken from its
 * query. The canceled route, a load error, back, the up arrow or lost connectivity each return
 * RESULT_CANCELED.
 */
package com.siemens.configapp.activity.onboarding;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.R;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Creates a new motor in a web page during onboarding and returns the motor parameters as result.
 */
public class CreateNewMotorActivity extends BaseActivity {

    //region [Properties]

    public static final String TAG = CreateNewMotorActivity.class.getSimpleName();

    /**
     * Created in onCreate and used by onResume and onDestroy, so both rely on onCreate having run.
     */
    private WebView webView;

    /**
     * Base url of the motor configuration web page
     */
    private String baseUrl;
    /**
     * Path appended to baseUrl to form the start page; the same concatenation is what
     * onPageFinished compares against to close the loading dialog.
     */
    private String urlExtension;

    //endregion

    //region [Life cycle management]

    /**
     * Connectivity issues handling
     *
     * @param isConnected Is device connected
     */
    @Override
    protected void onConnectivityChanged(boolean isConnected) {
        // Only a lost connection is acted on; regaining it does nothing.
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

    /**
     * CreateNewMotorActivity creation entry point
     *
     * @param savedInstanceState Instance state to restore from previous created
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_new_motor);
        initViews();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // Both extras are read under the keys "URL" and "URL_EXTENSION", which the launching
        // activity has to supply.
        baseUrl = getIntent().getStringExtra("URL");
        urlExtension = getIntent().getStringExtra("URL_EXTENSION");

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);

            actionBar.setTitle(R.string.create_motor_subtitle);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        webView = findViewById(R.id.create_new_motor_web_view);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The match is exact, so if the start page redirects elsewhere, this branch does
                // not dismiss the dialog.
                if (url.equals(baseUrl + urlExtension)) {
                    dismissProgressDialog();
                }
                // Routes are matched by prefix after the '#', so a query following them still
                // matches.
                if (url.startsWith(baseUrl + "/#/misavia/canceled")) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                if (url.startsWith(baseUrl + "/#/misavia/success")) {
                    // If the URL cannot be parsed, result stays null and RESULT_OK is still
                    // returned, with an Intent carrying neither extra.
                    Map result = null;
                    try {
                        result = parseQueryParams(new URL(url));
                    } catch (UnsupportedEncodingException | MalformedURLException e) {
                        e.printStackTrace();
                    }
                    Intent data = new Intent();
                    if (result != null) {
                        List<String> manufacturerProductNumbers = (List<String>) result.get("manufacturerProductNumber");
                        List<String> serialNumbers = (List<String>) result.get("serialNumber");
                        // Every list from parseQueryParams has at least one element, so get(0) is
                        // in range. That element is null for "serialNumber" or "serialNumber=",
                        // and an empty string is returned instead. Only the first of repeated
                        // values is used.
                        if (manufacturerProductNumbers != null && manufacturerProductNumbers.get(0) != null) {
                            data.putExtra("MLFB", manufacturerProductNumbers.get(0));
                        } else {
                            data.putExtra("MLFB", "");
                        }
                        if (serialNumbers != null && serialNumbers.get(0) != null) {
                            data.putExtra("SERIAL_NUMBER", serialNumbers.get(0));
                        } else {
                            data.putExtra("SERIAL_NUMBER", "");
                        }
                    }
                    setResult(RESULT_OK, data);
                    finish();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // Any error reported through this callback ends the activity as canceled.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every navigation itself, so redirects to
                // the success and canceled routes reach onPageFinished.
                return false;
            }
        };

        // Clearing cache, form data and history before configuring means a new session does not
        // start from stored pages or form entries.
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();

        WebSettings settings = webView.getSettings();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient());
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);

        showCancelableProgressDialog(getString(R.string.create_new_motor_loading_message), true, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        /**
         * Clear some webView resources
         */
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.clearMatches();
        webView.clearSslPreferences();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading in onResume means the page restarts from the start URL whenever the activity
        // returns to the foreground, discarding progress made in the page.
        webView.loadUrl(baseUrl + urlExtension);
    }

    //endregion

    /**
     * Query params parser helper function
     *
     * @param url Url to retrieve query parameters from.
     * @return A map of attributes and values: {attributeName -> ListOfValues}
     * @throws UnsupportedEncodingException If the encoding used for decoding is not supported.
     */
    private static Map parseQueryParams(URL url) throws UnsupportedEncodingException {
        final String QUERY_ENCODING = "UTF-8";
        Map<String, List<String>> params = new LinkedHashMap<>();
        // Everything after the first '?' is taken as the query, even when it follows the '#'
        // route. For example, ".../#/misavia/success?serialNumber=A1" gives "serialNumber=A1".
        // Without a '?', indexOf returns -1 and the whole URL becomes the query.
        String query = url.toString().substring(url.toString().indexOf('?') + 1);
        if (query == null || query.isEmpty()) {
            return params;
        }

        // Each '&'-separated piece adds one entry to its key's list. LinkedHashMap keeps keys in
        // first-seen order and repeated keys append, so "a=1&a=2" gives {a -> [1, 2]}.
        for (String param : query.split("&")) {
            String key = param;
            int idx = param.indexOf("=");
            // A piece with no '=' or starting with '=' keeps the whole piece, undecoded, as its
            // key and gets a null value.
            if (idx > 0) {
                key = URLDecoder.decode(param.substring(0, idx), QUERY_ENCODING);
            }
            if (!params.containsKey(key)) {
                params.put(key, new LinkedList<>());
            }
            String value = null;
            // The pre-increment moves idx past '='. For "a=" (length 2), idx becomes 2, which is
            // not less than the length, so value stays null, while "a=b" gives "b". URLDecoder
            // also turns '+' into a space.
            if (idx > 0 && param.length() > (++idx)) {
                value = URLDecoder.decode(param.substring(idx), QUERY_ENCODING);
            }
            params.get(key).add(value);
        }

        return params;
    }
}
