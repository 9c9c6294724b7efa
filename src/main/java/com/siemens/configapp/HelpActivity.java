/*
 * Shows one bundled HTML help page in a WebView. The page comes from a HelpPage value passed in
 * the launching Intent under "PAGE", and the folder comes from the device language. onCreate sets
 * up the toolbar with an Up button, enables JavaScript and adjusts dark rendering. It then loads
 * an asset URL built from the language folder and the page's file name. onOptionsItemSelected
 * turns the Up button into a back press.
 */
package com.siemens.configapp;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

import webview.WebSettingsHelper;
import webview.WebViewFeatures;

public class HelpActivity extends AppCompatActivity {
    private static final String TAG = HelpActivity.class.getSimpleName();
    private WebView webView;
    private HelpPage page;

    /**
     * Enum constants are Serializable, which is what lets callers pass a page through
     * Intent.putExtra and read it back with getSerializable. Each file name is relative to a
     * language folder, and entries with a folder prefix point into a subfolder of it.
     */
    public enum HelpPage {
        DEVICE_LOGIN_CREDENTIALS("LoginData.html"),
        WIFI_SETTINGS("Wlan.html"),
        FIRMWARE("Firmware.html"),
        MEASUREMENT_SETTINGS("MeasurementSettings.html"),
        GALRINO_ACCESS("GalrinoLogin.html"),
        MOTOR_DETIALS("MotorDetails.html"),
        MOTOR_DETIALS_ONBOARDING("MotorDetailsOnboarding.html"),
        ASSET_INFO("AssetInfo.html"),
        ASSET_INFO_GVS("AssetInfoGVS.html"),
        OFFBOARDING("Offboarding.html"),
        DASHBOARD("Dashboard.html"),
        DASHBOARD_ONBOARDED("DashboardOnboarded.html"),
        ASSET_OVERVIEW("AssetOverview.html"),
        MODULE_REPLACEMENT_REASON("ModuleReplacementReason.html"),
        MOTOR_REPLACEMENT_REASON("MotorReplacementReason.html"),
        MOTOR_REPLACEMENT_ASSET_INFO("MotorReplacementAssetInfo.html"),
        NTP_SERVER("Empty.html"),
        DEVICE_OVERVIEW("DeviceOverview.html"),
        MISAVIA_PAGE_1("misavia/page1.html"),
        MISAVIA_PAGE_2("misavia/page2.html"),
        MISAVIA_PAGE_3("misavia/page3.html"),
        MISAVIA_LOAD_POINT("misavia/load_point.html"),
        MISAVIA_SELECT_ASSET("misavia/select_asset.html"),
        MISAVIA_OPERATING_POINT("misavia/operating_point.html"),
        ASSET_REPLACEMENT_REASON("AssetReplacementReason.html"),
        ASSET_REPLACEMENT_DETAILS("AssetReplacementDetails.html"),
        ASSET_REPLACEMENT_ASSET_INFO("AssetReplacementAssetInfo.html");

        private String fileName;

        HelpPage(String fileName) {
            this.fileName = fileName;
        }

        String getFileName() {
            return fileName;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setTitle(R.string.activity_help_title);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        webView = (WebView) findViewById(R.id.webView_help);
        // The Intent must carry extras holding a HelpPage under "PAGE", as MainActivity.openHelp
        // puts them. getExtras returns null when no extras were set, and a missing page makes the
        // getFileName call below throw.
        page = (HelpPage) getIntent().getExtras().getSerializable("PAGE");

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());

        // Only the light and undefined night modes get the setForceDark(settings, 0) call. In
        // night mode the WebView settings are left as they are.
        if (WebViewFeatures.isSupported("FORCE_DARK")) {
            int uimode = getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK;
            switch (uimode) {
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                case Configuration.UI_MODE_NIGHT_NO:
                    WebSettingsHelper.setForceDark(webView.getSettings(), 0);
                    break;
            }
        }

        String cl = Locale.getDefault().getLanguage().substring(0, 2);
        String lang;

        if ("DE".equalsIgnoreCase(cl)) {
            lang = "de";
        } else if ("ZH".equalsIgnoreCase(cl)) {
            lang = "zh";
        } else if ("FR".equalsIgnoreCase(cl)) {
            lang = "fr";
        } else if ("CZ".equalsIgnoreCase(cl) || "CS".equalsIgnoreCase(cl)) {
            lang = "cz";
        } else if ("IT".equalsIgnoreCase(cl)) {
            lang = "it";
        } else if ("TR".equalsIgnoreCase(cl)) {
            lang = "tr";
        } else if ("ES".equalsIgnoreCase(cl)){
            lang = "es";
        } else {
            lang = "en";
        }
        Log.d(TAG, "loading file:///android_asset/help/" + lang + "/" + page.getFileName());
        webView.loadUrl("file:///android_asset/help/" + lang + "/" + page.getFileName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's Up arrow is reported as android.R.id.home. It is handled as a back press,
        // so the activity closes like it does with the system back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
