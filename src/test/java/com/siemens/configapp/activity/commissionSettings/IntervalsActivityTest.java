package com.siemens.configapp.activity.commissionSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.siemens.configapp.AppDriver;
import com.siemens.lib_ble_v2.DeviceParameter;

import box.Box;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The measurement settings screen, opened from the dashboard of box MOTOR01 (stubs/box). */
@RunWith(RobolectricTestRunner.class)
public class IntervalsActivityTest {

    private static String selected(AppDriver app, String id) {
        return String.valueOf(((Spinner) app.find(id)).getSelectedItem());
    }

    /** Waits until the screen is done with the box: no progress dialog for a moment. */
    private static void done(AppDriver app) {
        for (int i = 0; i < 3; i++) {
            assertTrue(app.waitUntil(60, () -> app.dialog() == null));
            app.waitSeconds(1);
        }
    }

    @Test
    public void intervalsAreShownInMinutesAndHoursAndWrittenInSeconds() {
        DeviceParameter.resetAll();
        AppDriver app = AppDriver.bootToDashboard(System.out, "MOTOR01", "admin", "Admin1234");
        Box box = AppDriver.box("MOTOR01");
        box.setRadioDelay(8); // a link's pace: the app queues a JSON write's parts while its header is on air
        app.click("btnIntervals");
        assertTrue(app.waitUntil(30, () -> app.find("1460 months") != null));
        done(app);
        assertEquals("60", selected(app, "spMInterval"));
        assertEquals("24", selected(app, "spSInterval"));
        assertEquals(View.GONE, app.find("layoutError").getVisibility());

        box.set("getSeCfg", "batTimeLeft", "1210"); // the box's estimate for the next intervals
        app.row(4, "spMInterval"); // 15 minutes
        assertTrue(app.waitUntil(30, () -> "900".equals(box.get("getSeCfg", "sensinterv"))));
        assertEquals("86400", box.get("getSeCfg", "syncinterv"));
        assertTrue(app.waitUntil(30, () -> "1210 months".contentEquals(((TextView) app.find("tfBattLeft")).getText())));
        done(app);

        app.row(4, "spSInterval"); // 12 hours
        assertTrue(app.waitUntil(30, () -> "43200".equals(box.get("getSeCfg", "syncinterv"))));
        assertEquals("900", box.get("getSeCfg", "sensinterv"));
        done(app);

        app.row(1, "spMInterval"); // 2 minutes: written, with its warning
        assertTrue(app.waitUntil(30, () -> "120".equals(box.get("getSeCfg", "sensinterv"))));
        assertEquals(View.VISIBLE, app.find("layoutError").getVisibility());
        done(app);
        assertEquals("2", selected(app, "spMInterval"));
        assertEquals("12", selected(app, "spSInterval"));
    }

    /** A box value that is not among the choices shows the first one, and is not written back. */
    @Test
    public void showingTheReadValuesWritesNothing() {
        DeviceParameter.resetAll();
        AppDriver app = AppDriver.bootToDashboard(System.out, "MOTOR01", "admin", "Admin1234");
        Box box = AppDriver.box("MOTOR01");
        box.setRadioDelay(8); // a link's pace: the app queues a JSON write's parts while its header is on air
        box.set("getSeCfg", "sensinterv", "1200");
        app.click("btnIntervals");
        done(app);
        assertEquals("1", selected(app, "spMInterval"));
        assertEquals("1200", box.get("getSeCfg", "sensinterv"));
        assertEquals(1, Collections.frequency(box.received(), "getSeCfg"));
    }
}
