package com.siemens.configapp.activity.commissionSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.siemens.configapp.AppDriver;
import com.siemens.lib_ble_v2.DeviceParameter;

import box.Box;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The NTP server screen, opened from the dashboard of box MOTOR01 (stubs/box). */
@RunWith(RobolectricTestRunner.class)
public class NtpServerActivityTest {

    @Test
    public void theServerIsReadChangedAndWrittenAndAWrongEntryRefused() {
        DeviceParameter.resetAll();
        AppDriver app = AppDriver.bootToDashboard(System.out, "MOTOR01", "admin", "Admin1234");
        Box box = AppDriver.box("MOTOR01");
        box.setRadioDelay(8); // a link's pace: the app queues a JSON write's parts while its header is on air
        app.click("btnNtpServer");
        assertTrue(app.waitUntil(30, () -> app.find("pool.ntp.org") != null));
        for (String wrong : new String[]{"my_host", "localhost", "192.168.1.300", "pool.ntp.org "}) {
            app.type("tfNtpServer", wrong);
            assertFalse(wrong, app.find("btnSend").isEnabled());
            assertEquals(View.VISIBLE, app.find("layoutErrorFailed").getVisibility());
        }
        app.type("tfNtpServer", "10.0.0.5");
        assertTrue(app.find("btnSend").isEnabled());
        app.type("tfNtpServer", "time.example.org");
        assertEquals(View.GONE, app.find("layoutErrorFailed").getVisibility());
        app.click("btnSend");
        assertTrue(app.waitUntil(30, () -> "time.example.org".equals(box.get("getSyCfg", "ntpserver"))));
        assertTrue(app.waitUntil(5, () -> app.dialog() == null));

        // a write the box leaves unanswered keeps the box's value for the next write of its group
        box.setSilent(true);
        app.type("tfNtpServer", "ntp.example.net");
        app.click("btnSend");
        // the write's 15 s timeout runs on the real clock, which a step of the app's advances by 20 ms
        assertTrue(app.waitUntil(150, () -> app.dialog() == null && "time.example.org".equals(DeviceParameter.NTP_SERVER.getValue())));
    }
}
