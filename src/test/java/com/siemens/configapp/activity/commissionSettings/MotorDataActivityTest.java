package com.siemens.configapp.activity.commissionSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.siemens.configapp.AppDriver;
import com.siemens.configapp.activity.dashboard.DashboardActivity;
import com.siemens.lib_ble_v2.DeviceParameter;

import box.Box;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The motor data screen, opened from the dashboard of box MOTOR01 (stubs/box) with motor data not yet confirmed. */
@RunWith(RobolectricTestRunner.class)
public class MotorDataActivityTest {

    private static final String OP_MODE_2 = "Variable speed drive (VSD)";

    @Test
    public void theMotorGroupIsShownWithItsLabels() {
        DeviceParameter.resetAll();
        AppDriver app = AppDriver.bootToDeviceList(System.out, "MOTOR01");
        Box box = AppDriver.box("MOTOR01");
        box.set("getEnSet", "Par.P8", "0.0"); // the dashboard offers motor data only without the confirmed markers
        box.set("getEnSet", "OperatingMode", "2");
        app.waitUntil(5, () -> app.find("MOTOR01") != null);
        app.click("MOTOR01");
        app.waitUntil(10, () -> app.find("etUsername") != null);
        app.type("etUsername", "admin");
        app.type("etPassword", "Admin1234");
        app.click("btnLogin");
        assertTrue(app.waitUntil(10, () -> app.current() instanceof DashboardActivity));
        app.click("btnMotorData");
        assertTrue(app.waitUntil(10, () -> app.find("15.0 kW") != null));
        String[][] shown = {
                {"tfMlfb", "1LE1003-1DB23"}, {"tfSerialNumber", "M24-778812"}, {"tfOpMode", OP_MODE_2},
                {"tfCircuit", "D"}, {"tfPower", "15.0 kW"}, {"tfSpeed", "1460.0 1/min"}, {"tfFrequency", "50.0 Hz"},
                {"tfVoltage", "400.0 V"}, {"tfCurrent", "28.5 A"}, {"tfEfficiency", "92.1 %"}, {"tfPowerFactor", "0.85"},
                {"tfCalVoltage", "400.0 V"}, {"tfCalFrequency", "50.0 Hz"}, {"tfCalConnection", "D"}, {"tfCalPolePairNum", "2"},
                {"tfP1", "66.0"}, {"tfP2", "1.67"}, {"tfP3", "1.05"}, {"tfP4", "1.3"}, {"tfP5", "0.005"},
                {"tfP6", "71.123001"}, {"tfP7", "86.456001"}, {"tfP8", "0.0"}};
        for (String[] s : shown) {
            TextView v = app.find(s[0]);
            assertTrue(s[0], v.isShown());
            assertEquals(s[0], s[1], v.getText().toString());
        }
        for (String label : new String[]{"Operating mode", "Rated power", "Calibration voltage", "Calibration pole pair number",
                "Parameter P1", "Parameter P8"}) {
            assertNotNull(label, app.find(label));
        }
        assertEquals(View.GONE, app.find("btnSend").getVisibility());
    }
}
