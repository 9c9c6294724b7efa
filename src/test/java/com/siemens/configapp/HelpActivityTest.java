/*
 * Tests the help screen. One test switches the default locale, taps the device list's help button
 * and checks the asset URL the HelpActivity WebView loaded. The other opens each HelpPage file in
 * each language folder through the asset manager, so a missing file fails with an IOException.
 * Locale.setDefault changes JVM-wide state, so the default found at construction is restored after
 * each test.
 */
package com.siemens.configapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.IOException;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * Folder names, not locale codes: Czech lives in "cz".
     */
    private static final String[] LANGUAGE_FOLDERS = {"de", "zh", "fr", "cz", "it", "tr", "es", "en"};
    private final Locale deviceLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(deviceLocale);
    }

    /** The device list's help button opens its page in the device language; other languages get English. */
    @Test
    public void helpButtonOpensItsPageInTheDeviceLanguage() {
        AppDriver app = AppDriver.bootToDeviceList(System.out, "MOTOR01");
        // Pairs of {locale language, expected folder}: "cs" maps to the "cz" folder, and "pt",
        // which has no folder, falls back to "en".
        String[][] languageToFolder = {{"de", "de"}, {"zh", "zh"}, {"fr", "fr"}, {"cs", "cz"}, {"it", "it"},
                {"tr", "tr"}, {"es", "es"}, {"en", "en"}, {"pt", "en"}};
        for (String[] c : languageToFolder) {
            // Set before the tap, so the help screen opened next sees the new default.
            Locale.setDefault(new Locale(c[0]));
            app.click("imHelp");
            app.print();
            assertTrue(app.current() instanceof HelpActivity);
            WebView page = app.current().findViewById(R.id.webView_help);
            assertEquals("file:///android_asset/help/" + c[1] + "/DeviceOverview.html", shadowOf(page).getLastLoadedUrl());
            app.back();
            assertTrue(app.current() instanceof MainActivity);
        }
    }

    /** Every page a help button asks for is in every language folder the screen picks. */
    @Test
    public void everyHelpPageIsThereInEveryLanguage() throws IOException {
        for (String folder : LANGUAGE_FOLDERS) {
            for (HelpActivity.HelpPage page : HelpActivity.HelpPage.values()) {
                // Only existence is checked: open throws if the asset is absent, and the stream is
                // closed unread.
                RuntimeEnvironment.getApplication().getAssets().open("help/" + folder + "/" + page.getFileName()).close();
            }
        }
    }
}
