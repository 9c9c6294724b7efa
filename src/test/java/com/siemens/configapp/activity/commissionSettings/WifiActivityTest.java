package com.siemens.configapp.activity.commissionSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.siemens.configapp.AppDriver;
import com.siemens.lib_ble_v2.DeviceParameter;

import app.wizard.CountryAdapter;
import box.Box;
import java.util.Collections;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import regulatory.CountryCode;

/** The Wi-Fi screen, opened from the dashboard of box MOTOR01 (stubs/box), which sees Plant-Net, Office and the open Workshop. */
@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest {

    private AppDriver app;
    private Box box;

    private boolean shown(String text) {
        return app.waitUntil(30, () -> app.find(text) != null);
    }

    /** The user waits for the scan to end (its progress dialog closes). */
    private void scanned() {
        assertTrue(app.waitUntil(30, () -> app.dialog() == null));
    }

    /** The getWfCfg group the app wrote last. */
    private JSONObject written() {
        return (JSONObject) ((JSONObject) JSONValue.parse(box.lastJson("getWfCfg"))).get("getWfCfg");
    }

    @Test
    public void countryAndNetworksAreWrittenAndTheBoxResultShown() {
        DeviceParameter.resetAll();
        app = AppDriver.bootToDashboard(System.out, "MOTOR01", "admin", "Admin1234");
        box = AppDriver.box("MOTOR01");
        box.setRadioDelay(8); // a link's pace: the app queues a JSON write's parts while its header is on air
        app.click("btnWifi");
        assertTrue(shown("Plant-Net"));
        assertTrue(shown("Germany (DE)"));

        app.row(CountryCode.indexOfCode("AT") + CountryAdapter.HEADER_ROWS, "spCountry");
        String austria = String.valueOf(CountryCode.fromCode("AT").getPackedCode());
        assertTrue(app.waitUntil(30, () -> austria.equals(box.get("getSyCfg", "countrycode"))));

        app.click("btnChooseWlan"); // scans
        scanned();
        assertTrue(shown("Workshop"));
        app.row(2, "wifi_list_view"); // open: joined at once
        assertTrue(shown("The device is connected to the Wi-Fi network."));
        assertEquals("Workshop", written().get("ssid"));
        assertEquals("", written().get("password"));
        app.click("OK");

        app.click("btnChooseWlan");
        scanned();
        int scans = Collections.frequency(box.received(), "getVisWf");
        app.click("imReload"); // scans again
        scanned();
        assertEquals(scans + 1, Collections.frequency(box.received(), "getVisWf"));
        assertTrue(shown("Office"));
        app.row(1, "wifi_list_view"); // protected: asks for the password
        assertTrue(shown("Enter the password for Office"));
        app.type("tfPassword", "office-old");
        app.click("btnConnect");
        assertTrue(shown("The device could not connect to the Wi-Fi network. Please check the network data."));
        assertEquals("Office", written().get("ssid"));
        assertEquals("office-old", written().get("password"));
        app.click("OK");

        app.click("btnChooseWlan");
        scanned();
        assertTrue(shown("Other network…"));
        app.row(3, "wifi_list_view"); // the last row: a hidden network
        app.type("etSsid", "Basement");
        app.row(3, "spEncryption"); // WPA2
        app.type("etPassword", "basement-1");
        app.click("btnConnect");
        assertTrue(shown("The Wi-Fi network is not available for the device."));
        assertEquals("Basement", written().get("ssid"));
        assertEquals("basement-1", written().get("password"));
        assertEquals("WPA2", written().get("encryption"));
        app.click("OK");

        box.dropLink();
        assertTrue(shown("The connection to the device was lost."));
        app.click("OK");
        assertTrue(app.current() != null && !(app.current() instanceof WifiActivity));
    }
}
