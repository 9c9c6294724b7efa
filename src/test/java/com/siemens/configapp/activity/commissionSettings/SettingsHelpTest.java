/*
 * Opens each of three settings screens from the dashboard of MOTOR01 and taps its help icon. It
 * checks that the help screen's WebView loaded the matching HTML file from the app's help assets,
 * then goes back twice to the dashboard before the next screen.
 */
package com.siemens.configapp.activity.commissionSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.siemens.configapp.AppDriver;
import com.siemens.configapp.HelpActivity;
import com.siemens.lib_ble_v2.DeviceParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The help icons of the Wi-Fi, measurement settings and login data screens (dashboard of box MOTOR01). */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {

    @Test
    public void eachHelpIconOpensItsPage() {
        DeviceParameter.resetAll();
        AppDriver app = AppDriver.bootToDashboard(System.out, "MOTOR01", "admin", "Admin1234");
        // Each row pairs the dashboard button with the file name the help URL must end in; the
        // part between help/ and the name is not checked.
        String[][] screens = {{"btnWifi", "Wlan.html"}, {"btnIntervals", "MeasurementSettings.html"},
                {"btnLoginData", "LoginData.html"}};
        for (String[] s : screens) {
            app.click(s[0]);
            // The settings screen may show a progress dialog while it reads the box; the help icon
            // is tapped only after it closes.
            assertTrue(app.waitUntil(30, () -> app.dialog() == null));
            app.click("imHelp");
            assertTrue(s[0], app.current() instanceof HelpActivity);
            String url = shadowOf((WebView) app.find("webView_help")).getLastLoadedUrl();
            assertTrue(url, url.startsWith("file:///android_asset/help/") && url.endsWith("/" + s[1]));
            // The first back closes the help screen, the second the settings screen.
            app.back();
            app.back();
            assertEquals(s[0], "DashboardActivity", app.current().getClass().getSimpleName());
        }
    }
}
