/*
 * Boots to the login screen of MOTOR01, opens Settings from the options menu, and checks defaults,
 * edits and stored preferences. Changes go through list rows and their edit dialog (enter), and
 * each one is checked both in the app's SharedPreferences and through Prefs. It then returns to
 * the device list and times the Bluetooth LE scan against the 5 s duration set earlier.
 */
package com.siemens.configapp.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

import com.siemens.configapp.AppDriver;
import com.siemens.configapp.MainActivity;
import com.siemens.configapp.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util2.Prefs;

/** Settings, opened from the login screen's options menu (box stand-in MOTOR01). */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Default cloud server: shown at start and restored when the typed URL is left blank.
     */
    private static final String EU1 = "https://iqfleet-iqops.eu1.galrino.io";
    private static final String EU2 = "https://iqfleet-iqops.eu2.galrino.io";

    private AppDriver app;

    /**
     * Only valid while the current activity is a PreferenceActivity that has a preference with
     * this key.
     */
    private String title(String key) {
        return String.valueOf(((PreferenceActivity) app.current()).findPreference(key).getTitle());
    }

    /**
     * Opens the list row, types into the dialog's edit field and confirms with OK.
     */
    private void enter(int row, String text) {
        app.row(row, "list");
        app.type("edit", text);
        app.click("OK");
    }

    /**
     * True while any scan callback is registered on the adapter's shadowed LE scanner.
     */
    private boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /** The settings are shown, changed and kept in the app's preferences; the device list scans for the set time. */
    @Test
    public void settingsAreShownChangedKeptAndUsed() {
        app = AppDriver.bootToLogin(System.out, "MOTOR01");
        app.click("Settings");
        app.print();
        assertTrue(app.current() instanceof SettingsActivity);
        SharedPreferences prefs = MyApplication.getInstance().getPreferences();
        assertEquals("Scan duration: 60 s", title("PREF_KEY_SCAN_DURATION"));
        assertEquals(EU1, ((EditTextPreference) ((PreferenceActivity) app.current()).findPreference("PREF_KEY_MSPH_URL")).getSummary());

        // One click on row 1 turns this flag off.
        app.row(1, "list");                                   // the box-location toggle
        assertFalse(Prefs.shouldSetSmaboLocation());
        enter(2, "1");                                        // under 2 s: refused
        assertEquals("Scan duration: 60 s", title("PREF_KEY_SCAN_DURATION"));
        // A refused value is not written at all, so the key stays absent.
        assertFalse(prefs.contains("PREF_KEY_SCAN_DURATION"));
        enter(2, "5");
        assertEquals("Scan duration: 5 s", title("PREF_KEY_SCAN_DURATION"));
        // The title shows seconds, but the stored value is in milliseconds: 5 s becomes 5000.
        assertEquals(5000, prefs.getInt("PREF_KEY_SCAN_DURATION", 0));

        app.row(4, "list");                                   // default server: a row of the server list
        app.row(0, null);
        // Choosing a server row writes both the default server and the cloud URL.
        assertEquals(EU2, prefs.getString("PREF_KEY_DEFAULT_SERVER", ""));
        assertEquals(EU2, prefs.getString("PREF_KEY_MSPH_URL", ""));
        enter(5, "https://plantops.example");                 // cloud URL typed
        assertEquals("https://plantops.example", prefs.getString("PREF_KEY_DEFAULT_SERVER", ""));
        assertEquals("https://plantops.example", Prefs.getMsphUrl());
        enter(5, "");                                         // blank: back to the default server
        assertEquals(EU1, prefs.getString("PREF_KEY_DEFAULT_SERVER", ""));
        assertEquals(EU1, Prefs.getMsphUrl());
        app.print();

        app.back();                                           // settings, then the login screen
        app.back();
        assertTrue(app.waitUntil(5, () -> app.current() instanceof MainActivity && scanning()));
        // Scanning has already started, so at about 4.5 s it must still run and at about 5.5 s it
        // must have stopped.
        app.waitSeconds(4.5);
        assertTrue(scanning());
        app.waitSeconds(1);
        assertFalse(scanning());                              // stopped after 5 s, restarted 1 s later
        assertTrue(app.waitUntil(1.5, this::scanning));
    }
}
