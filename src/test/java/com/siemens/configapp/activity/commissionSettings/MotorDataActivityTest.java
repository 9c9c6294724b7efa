/*
 * Checks the motor data screen of box MOTOR06, which only shows data. After opening it from the
 * dashboard and waiting for the rated power, every field in a table of view ids and expected texts
 * must be visible and hold that exact text. A list of labels must also be present, and the send
 * button must be gone.
 */
package com.siemens.configapp.activity.commissionSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.siemens.configapp.AppDriver;
import com.siemens.lib_ble_v2.DeviceParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The motor data screen, opened from the dashboard of box MOTOR06 (stubs/box): onboarded, its motor data not yet confirmed. */
@RunWith(RobolectricTestRunner.class)
public class MotorDataActivityTest {

    /**
     * Expected text of tfOpMode for this box.
     */
    private static final String OP_MODE_2 = "Variable speed drive (VSD)";

    @Test
    public void theMotorGroupIsShownWithItsLabels() {
        DeviceParameter.resetAll();
        AppDriver app = AppDriver.bootToDashboard(System.out, "MOTOR06", "admin", "Admin1234");
        app.click("btnMotorData");
        // The rated power text is what the test waits on before reading any field, taking it as
        // the sign that the screen holds the box's values.
        assertTrue(app.waitUntil(30, () -> app.find("55.0 kW") != null));
        // Each row pairs a view id with its expected text: measured values carry a unit after one
        // decimal (55.0 becomes "55.0 kW"), while the power factor and P1 to P8 show bare numbers.
        String[][] shown = {
                {"tfMlfb", "1LE1003-2AB43"}, {"tfSerialNumber", "M24-901106"}, {"tfOpMode", OP_MODE_2},
                {"tfCircuit", "Y"}, {"tfPower", "55.0 kW"}, {"tfSpeed", "1485.0 1/min"}, {"tfFrequency", "50.0 Hz"},
                {"tfVoltage", "690.0 V"}, {"tfCurrent", "58.0 A"}, {"tfEfficiency", "95.4 %"}, {"tfPowerFactor", "0.86"},
                {"tfCalVoltage", "690.0 V"}, {"tfCalFrequency", "50.0 Hz"}, {"tfCalConnection", "Y"}, {"tfCalPolePairNum", "2"},
                {"tfP1", "66.0"}, {"tfP2", "1.67"}, {"tfP3", "1.05"}, {"tfP4", "1.3"}, {"tfP5", "0.005"},
                {"tfP6", "0.0"}, {"tfP7", "0.0"}, {"tfP8", "0.0"}};
        for (String[] s : shown) {
            TextView v = app.find(s[0]);
            // isShown fails when the view or any parent is not visible, so this checks the whole
            // motor group is on screen, not just the field.
            assertTrue(s[0], v.isShown());
            assertEquals(s[0], s[1], v.getText().toString());
        }
        for (String label : new String[]{"Operating mode", "Rated power", "Calibration voltage", "Calibration pole pair number",
                "Parameter P1", "Parameter P8"}) {
            assertNotNull(label, app.find(label));
        }
        // GONE, so the button is not merely disabled or invisible but takes no space.
        assertEquals(View.GONE, app.find("btnSend").getVisibility());
    }
}
