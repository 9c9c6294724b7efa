/*
 * Drives the login data screen of box MOTOR01 through AppDriver. open() clears the stored device
 * parameters, boots to the dashboard, slows the box's radio and opens the screen, then waits until
 * the current name and user show. The first test types values and checks which passwords enable
 * the send button. It then checks that the box holds the written values and that OK returns to the
 * dashboard. The second silences the box and expects the failure message while the screen stays
 * open.
 */
package com.siemens.configapp.activity.commissionSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.siemens.configapp.AppDriver;
import com.siemens.configapp.activity.dashboard.DashboardActivity;
import com.siemens.lib_ble_v2.DeviceParameter;

import box.Box;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login data screen, opened from the dashboard of box MOTOR01 (stubs/box). */
@RunWith(RobolectricTestRunner.class)
public class LoginDataActivityTest {

    /**
     * Set by open(), so each test must call open() before using app or box.
     */
    private AppDriver app;
    private Box box;

    private void open() {
        DeviceParameter.resetAll();
        app = AppDriver.bootToDashboard(System.out, "MOTOR01", "admin", "Admin1234");
        box = AppDriver.box("MOTOR01");
        box.setRadioDelay(8); // a link's pace: the app queues a JSON write's parts while its header is on air
        app.click("btnLoginData");
        // The screen has finished reading the box once both its current name and its current user
        // are visible texts.
        assertTrue(app.waitUntil(30, () -> app.find("MOTOR01") != null && app.find("admin") != null));
    }

    /**
     * Typing the same value into both fields leaves no mismatch, so only the password rule decides
     * whether sending is allowed.
     */
    private void password(String password) {
        app.type("tfModulePassword", password);
        app.type("tfRepeatPassword", password);
    }

    @Test
    public void nameUserAndPasswordAreWrittenAndAPasswordAgainstTheRuleIsRefused() {
        open();
        app.type("tfModuleName", "PUMP04");
        app.type("tfModuleLoginName", "operator");
        for (String wrong : new String[]{"Ab1_x", "Abcdefgh12345678", "abc123", "ABC123", "Abcdef", "Abc 12", "Abc12!"}) {
            password(wrong);
            // Both fields match here, so a disabled button and the requirements error come from
            // the rule alone.
            assertFalse(wrong, app.find("btnSend").isEnabled());
            assertEquals(wrong, View.VISIBLE, app.find("layoutErrorRequirements").getVisibility());
        }
        // Two passwords that each pass the rule but differ, so the mismatch error layoutError must
        // show and sending stay blocked.
        app.type("tfModulePassword", "Pump-04_x");
        app.type("tfRepeatPassword", "Pump-04_y");
        assertEquals(View.VISIBLE, app.find("layoutError").getVisibility());
        assertFalse(app.find("btnSend").isEnabled());
        password("Pump-04_x");
        assertTrue(app.find("btnSend").isEnabled());
        app.click("btnSend");
        assertTrue(app.waitUntil(20, () -> app.find("The device name and the login credentials have been changed.") != null));
        // Each value is read back from the box's own groups, not from the screen, proving the
        // write reached it.
        assertEquals("PUMP04", box.get("getSyCfg", "blename"));
        assertEquals("operator", box.get("getUsCfg", "user"));
        assertEquals("Pump-04_x", box.password());
        app.click("OK");
        assertTrue(app.current() instanceof DashboardActivity);
    }

    @Test
    public void aWriteTheBoxDoesNotAnswerIsReportedAsFailed() {
        open();
        password("Pump-04_x");
        box.setSilent(true);
        app.click("btnSend");
        // The wait is far longer than on success because a silent box gives no answer, and the app
        // can only report the failure after its write times out.
        assertTrue(app.waitUntil(300, () -> app.find("The changes could not be written to the device.") != null));
        assertTrue(app.current() instanceof LoginDataActivity);
    }
}
