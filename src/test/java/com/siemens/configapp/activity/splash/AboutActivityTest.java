/*
 * Opens About from the login screen's options menu and, for each row of pages, sets the default
 * locale, clicks a button and checks the content screen it opens. The action bar title stays in
 * English, while the WebView loads the page from the app's about assets in the language folder
 * picked from the locale. A locale without its own folder falls back to English, and the @After
 * method restores the original locale.
 */
package com.siemens.configapp.activity.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.siemens.configapp.AppDriver;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** About, opened from the login screen's options menu (box stand-in MOTOR01). */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Captured when the test instance is created, so restoreLocale can put it back for later
     * tests.
     */
    private final Locale deviceLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(deviceLocale);
    }

    /** Each button opens its page from the assets, in German, Chinese or else English. */
    @Test
    public void buttonsOpenTheFourPages() {
        AppDriver app = AppDriver.bootToLogin(System.out, "MOTOR01");
        app.click("About");
        app.print();
        assertTrue(app.current() instanceof AboutActivity);
        // Per row: button id, locale to set, expected title, asset path; the fr row checks the
        // fallback to en.
        String[][] pages = {{"btnImprint", "en", "Imprint", "en/Imprint.htm"},
                {"btnPrivacy", "en", "Privacy Policy", "en/Privacy_Policy.htm"},
                {"btnTermsOfUse", "de", "Terms of Use", "de/Terms_of_Use.htm"},
                {"btnOSS", "zh", "Open Source Software", "zh/ReadMe_OSS.htm"},
                {"btnImprint", "fr", "Imprint", "en/Imprint.htm"}};
        for (String[] p : pages) {
            // Set before each click, so the language is picked each time a page opens.
            Locale.setDefault(new Locale(p[1]));
            app.click(p[0]);
            assertTrue(app.current() instanceof AboutContentActivity);
            assertEquals(p[2], ((AboutContentActivity) app.current()).getSupportActionBar().getTitle());
            WebView page = app.find("webView");
            assertEquals("file:///android_asset/about/" + p[3], shadowOf(page).getLastLoadedUrl());
            // Back must return to About, so the next row starts from the same screen.
            app.back();
            assertTrue(app.current() instanceof AboutActivity);
        }
    }
}
