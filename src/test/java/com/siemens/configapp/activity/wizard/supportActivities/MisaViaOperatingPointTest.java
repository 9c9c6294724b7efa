package com.siemens.configapp.activity.wizard.supportActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import app.motor.MotorData;

import com.siemens.configapp.AppDriver;
import com.siemens.configapp.R;
import com.siemens.ui_elements.SiemensEditTextV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MisaViaOperatingPointTest {

    /** The twin the asset page starts the wizard with when the cloud knows no twin of the motor. */
    public static MotorData template() {
        MotorData twin = MotorData.createDefault();
        twin.setSerialNumberValue("M-900001");
        twin.setProductNumber("1LE1001-1AB43");
        return twin;
    }

    static boolean warns(ListView list, int row) {
        return list.getAdapter().getView(row, null, list).findViewById(R.id.imgWarning).getVisibility() == View.VISIBLE;
    }

    public static String text(AppDriver app, String id) {
        return app.<SiemensEditTextV2>find(id).getText().toString();
    }

    /** P / (sqrt(3) U I cos phi) x 100, as the screen shows it. */
    public static String efficiency(double watt, double volt, double ampere, double cosPhi) {
        return String.format(java.util.Locale.ROOT, "%.2f", watt / (Math.sqrt(3) * volt * ampere * cosPhi) * 100);
    }

    /** Up to ten points, one edited with cos phi and efficiency derived both ways, ranges refused, one removed. */
    @Test
    public void operatingPointsAddEditDeriveAndRemove() {
        AppDriver app = AppDriver.bootToRatingPlate(System.out, template());
        app.click("wizard_btn_next");
        ListView list = app.find("lvOperatingPoints");
        // the new plate's point has no power yet: it carries the warning and Next refuses
        assertTrue(warns(list, 0));
        assertFalse(app.find("wizard_btn_next").isEnabled());
        for (int i = 0; i < 12; i++) {
            app.click("btnAdd");
        }
        assertEquals(10, list.getAdapter().getCount());
        assertFalse(app.find("btnAdd").isEnabled());

        app.row(0, "lvOperatingPoints");
        assertEquals("Operating point 1", app.current().getTitle().toString());
        assertEquals(View.GONE, app.find("btnRemove").getVisibility());
        app.type("etCurrent", "10000");
        assertNotNull(app.fieldError("etCurrent"));
        app.type("etCurrent", "28.5");
        app.type("etFrequency", "0");
        assertNotNull(app.fieldError("etFrequency"));
        app.type("etFrequency", "50");
        app.type("etOutputPower", "15");
        app.type("etSpeed", "1460");
        app.row(1, "spConnection");
        app.type("etPowerFactor", "1.5");
        assertNotNull(app.fieldError("etPowerFactor"));
        assertEquals("", text(app, "etEfficiency"));
        assertFalse(app.find("btnSave").isEnabled());
        // cos phi gives the efficiency (kW x 1000) ...
        app.type("etPowerFactor", "0.85");
        assertNull(app.fieldError("etPowerFactor"));
        assertEquals(efficiency(15000, 400, 28.5, 0.85), text(app, "etEfficiency"));
        // ... and the efficiency gives cos phi
        app.type("etPowerFactor", "");
        app.type("etEfficiency", "90");
        assertEquals(String.format(java.util.Locale.ROOT, "%.2f", 15000 / (Math.sqrt(3) * 400 * 28.5 * 0.9)), text(app, "etPowerFactor"));
        app.type("etVoltage", "14000");
        assertNotNull(app.fieldError("etVoltage"));
        assertFalse(app.find("btnSave").isEnabled());
        app.type("etVoltage", "400");
        app.click("btnSave");
        assertTrue(app.current() instanceof com.siemens.configapp.activity.wizard.WizardActivity);
        assertFalse(warns(list, 0));
        assertTrue(warns(list, 1));

        // the third point is removed
        app.row(2, "lvOperatingPoints");
        assertEquals("Operating point 3", app.current().getTitle().toString());
        app.click("btnRemove");
        app.click("OK");
        assertEquals(9, list.getAdapter().getCount());
        assertTrue(app.find("btnAdd").isEnabled());

        // a NEMA plate: power in hp, x 746 W; the point reopens with its connection
        app.waitSeconds(1);
        app.click("wizard_btn_back");
        app.row(1, "spStandards");
        app.click("wizard_btn_next");
        app.row(0, "lvOperatingPoints");
        assertEquals("Star (Y)", app.<android.widget.TextView>find("spinner").getText().toString());
        assertEquals("460", text(app, "etVoltage"));
        app.type("etCurrent", "27");
        app.type("etOutputPower", "20");
        app.type("etPowerFactor", "0.86");
        assertEquals(efficiency(20 * 746, 460, 27, 0.86), text(app, "etEfficiency"));
    }
}
