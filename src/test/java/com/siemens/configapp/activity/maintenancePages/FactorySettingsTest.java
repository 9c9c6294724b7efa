/*
 * Logs in to MOTOR01's dashboard, opens the factory data page, and checks that six fields are read
 * from the box, written back, and that locking the box sends DoSecure. Each FIELDS row drives one
 * field through both loops. Values are typed padded with spaces, while the box must end up holding
 * them without the spaces. After the write, the lock button must produce a Success toast, DoSecure
 * as the box's last received message, a secured box and then an ended link.
 */
package com.siemens.configapp.activity.maintenancePages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.siemens.configapp.AppDriver;
import com.siemens.lib_ble_v2.DeviceParameter;

import box.Box;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The factory data page, opened from the dashboard of box MOTOR01 (stubs/box). */
@RunWith(RobolectricTestRunner.class)
public class FactorySettingsTest {

    /**
     * Per row: id of the view showing the value, id of the edit field, key in the box's getFaSet
     * record, value expected on opening, value to write.
     */
    private static final String[][] FIELDS = {
            {"tfSerialNumber", "etSerial", "sernum", "SB2401000123", "SB2406000777"},
            {"tfMlfb", "etMlfb", "mlfb", "1FK7042-5AF71", "1FK7063-5AF71"},
            {"tfPsite", "etProdSite", "prodsite", "Plant 2", "Plant 5"},
            {"tfPdate", "etProdDate", "proddate", "2024-01-15", "2024-06-03"},
            {"tfMacBle", "etBleMac", "macble", "C4:64:E3:10:00:01", "C4:64:E3:10:07:01"},
            {"tfMacWifi", "etWifiMac", "macwifi", "C4:64:E3:10:00:02", "C4:64:E3:10:07:02"}};

    @Test
    public void factoryDataIsReadAndWrittenAndLockSendsDoSecure() {
        DeviceParameter.resetAll();
        AppDriver app = AppDriver.bootToDashboard(System.out, "MOTOR01", "admin", "Admin1234");
        Box box = AppDriver.box("MOTOR01");
        // With this delay the app has to queue a JSON write's later parts while the header is
        // still being sent.
        box.setRadioDelay(8); // a link's pace: the app queues a JSON write's parts while its header is on air
        app.click("btnFactorysettings");
        assertTrue(app.waitUntil(30, () -> app.current() instanceof FactorySettings && app.dialog() == null));
        for (String[] f : FIELDS) {
            assertEquals(f[0], f[3], ((TextView) app.find(f[0])).getText().toString());
            // Typed with a leading and a trailing space; the check after btnSend expects the box
            // to hold the value without them.
            app.type(f[1], " " + f[4] + " ");
        }
        app.click("btnSend");
        // The serial number is the first row's new value, so it marks that the write reached the
        // box; the loop below then checks every key.
        assertTrue(app.waitUntil(30, () -> "SB2406000777".equals(box.get("getFaSet", "sernum")) && app.dialog() == null));
        for (String[] f : FIELDS) {
            assertEquals(f[2], f[4], box.get("getFaSet", f[2]));
        }
        app.click("btnLock");
        assertTrue(app.waitUntil(30, () -> "Success".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // DoSecure must be the latest message the box received, not just one of them.
        assertEquals("DoSecure", box.received().get(box.received().size() - 1));
        assertTrue(box.isSecured());
        // After securing, the box link ends by itself.
        assertTrue(app.waitUntil(10, () -> !box.isLinked()));
    }
}
