/*
 * Robolectric tests that drive the app through AppDriver to the device list or the login screen
 * and open each of the four about pages, from the navigation drawer on the one and the options
 * menu on the other. For each page they check the action-bar title and the asset URL its WebView
 * loaded, then press Back. Because assertPage always ends back on the starting screen, each loop
 * round begins where the last one began.
 */
package com.siemens.configapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.siemens.configapp.activity.login.LoginActivity;
import com.siemens.configapp.activity.splash.AboutContentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer of the device list and the options menu of the other screens (BaseActivity). */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityMenuTest {

    private static final String[][] PAGES = {{"Imprint", "Imprint.htm"}, {"Privacy Policy", "Privacy_Policy.htm"},
            {"Terms of Use", "Terms_of_Use.htm"}, {"Open Source Software", "ReadMe_OSS.htm"}};

    /**
     * Precondition: the page was just opened; on return the app is on a screen of class back
     * again, ready for the next click.
     */
    private static void assertPage(AppDriver app, String[] page, Class<?> back) {
        assertTrue(app.current() instanceof AboutContentActivity);
        assertEquals(page[0], ((AboutContentActivity) app.current()).getSupportActionBar().getTitle());
        WebView web = app.find("webView");
        assertEquals("file:///android_asset/about/en/" + page[1], shadowOf(web).getLastLoadedUrl());
        app.back();
        assertTrue(back.isInstance(app.current()));
    }

    /** The device list's drawer opens the four about pages; its settings entry stays hidden. */
    @Test
    public void drawerOpensTheAboutPages() {
        AppDriver app = AppDriver.bootToDeviceList(System.out, "MOTOR01");
        NavigationView nav = app.find("nav_view");
        // Checked before the loop, on the drawer's menu items, without opening the drawer.
        assertFalse(nav.getMenu().findItem(R.id.nav_settings).isVisible());
        for (String[] page : PAGES) {
            // Reopened each round, because choosing an entry and coming back leaves the drawer
            // shut.
            openDrawer(app);
            app.click(page[0]);
            assertPage(app, page, MainActivity.class);
        }
    }

    /** The login screen's options menu opens the four pages; refresh is hidden there. */
    @Test
    public void optionsMenuOpensTheAboutPages() {
        AppDriver app = AppDriver.bootToLogin(System.out, "MOTOR01");
        // The menu is read through the shadow, so it need not be opened for these visibility
        // checks.
        Menu menu = shadowOf(app.current()).getOptionsMenu();
        assertFalse(menu.findItem(R.id.overview_menu_refresh).isVisible());
        assertTrue(menu.findItem(R.id.overview_menu_settings).isVisible());
        assertTrue(menu.findItem(R.id.overview_menu_about).isVisible());
        for (String[] page : PAGES) {
            app.click(page[0]);
            assertPage(app, page, LoginActivity.class);
        }
    }

    /** Taps the toolbar's burger button, once the drawer has slid shut. */
    private static void openDrawer(AppDriver app) {
        app.waitSeconds(1);
        Toolbar toolbar = app.find("my_toolbar");
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View v = toolbar.getChildAt(i);
            // Every ImageButton child is clicked, not just the first; the burger button is one of
            // them.
            if (v instanceof ImageButton) {
                v.performClick();
            }
        }
        app.waitSeconds(1);
    }
}
