/*
 * Starts the app on a freshly prepared phone and checks the start chain: the splash shows the
 * version, and after just over 3 s the app opens either the terms screen or the device list. On a
 * first start, accept stays disabled until the terms page has been read; accepting stores the flag
 * and opens the device list, while declining closes the app. With terms accepted beforehand, the
 * device list opens directly, shows its empty hint, and its drawer opens from the up button.
 */
package com.siemens.configapp.activity.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;

import com.siemens.configapp.AppDriver;
import com.siemens.configapp.MainActivity;

import app.util2.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    /**
     * JUnit creates a new instance for each test, so every test boots its own driver.
     */
    private final AppDriver app = new AppDriver(System.out);

    @Before
    public void phone() {
        AppDriver.preparePhone();
    }

    @Test
    public void firstStartShowsTermsAcceptOnceReadOpensDeviceList() {
        // With readPages off, the terms page stays unread until app.read below, which keeps accept
        // disabled until then.
        app.readPages = false;
        app.boot();
        assertEquals("Version 1.0.3", ((TextView) app.find("tvAppVersion")).getText().toString());
        // Just past the splash delay, so the next screen is already shown.
        app.waitSeconds(3.1);
        assertTrue(app.current() instanceof FirstUseActivity);
        assertEquals("file:///android_asset/about/en/Terms_of_Use.htm",
                org.robolectric.Shadows.shadowOf((android.webkit.WebView) app.find("webView")).getLastLoadedUrl());
        Button accept = app.find("btn_accept");
        assertFalse(accept.isEnabled());
        app.read(app.find("webView"));
        assertTrue(accept.isEnabled());
        app.click("btn_accept");
        // The flag and the device list must still hold after this extra tap.
        accept.performClick(); // a second tap before the screen has closed
        assertTrue(Prefs.getFlag("PREF_KEY_TERMS_OF_USE_ACCEPTED", false));
        assertTrue(app.current() instanceof MainActivity);
    }

    @Test
    public void declineClosesTheApp() {
        app.boot();
        app.waitSeconds(3.1);
        app.click("btn_decline");
        assertTrue(app.isClosed());
    }

    @Test
    public void laterStartOpensDeviceListWithDrawerAndEmptyHint() {
        // Stores the acceptance before boot, so the start skips the terms screen.
        AppDriver.acceptTerms();
        app.boot();
        app.waitSeconds(3.1);
        assertTrue(app.current() instanceof MainActivity);
        assertEquals("Devices", app.current().getTitle().toString());
        assertTrue(app.find("No devices found. Pull down to search again.") != null);

        DrawerLayout drawer = app.find("drawer_layout");
        // Clicks the toolbar's up button by its description; the 1 s wait lets the drawer finish
        // opening.
        app.click("Navigate up");
        app.waitSeconds(1);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }
}
