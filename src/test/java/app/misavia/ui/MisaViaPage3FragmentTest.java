/*
 * Fills the rating-plate wizard from MisaViaOperatingPointTest's template under NEMA and sends the
 * plate to the cloud twice. The first send has an operating point whose efficiency the cloud
 * refuses; the second, with the point corrected and the standard switched back to IEC, is
 * accepted. After the success dialog the test fetches the twin through SessionManager and walks
 * its raw JSON with at to check what the cloud stored, including the calibration values it
 * derived.
 */
package app.misavia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.galrino.SessionManager;
import app.network.ErrorCallback;
import app.network.ErrorCode;

import com.siemens.configapp.AppDriver;
import com.siemens.configapp.activity.dashboard.DashboardActivity;
import com.siemens.configapp.activity.wizard.WizardActivity;
import com.siemens.configapp.activity.wizard.supportActivities.MisaViaOperatingPointTest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MisaViaPage3FragmentTest {

    /**
     * Follows a path of keys through nested JSON, reading a key as an index when the current value
     * is an array, as in "electricalData", "0", "voltage"; a missing key gives null, and any
     * further step on null throws.
     */
    static Object at(JSONObject o, String... path) {
        Object v = o;
        for (String key : path) {
            v = v instanceof JSONArray ? ((JSONArray) v).get(Integer.parseInt(key)) : ((JSONObject) v).get(key);
        }
        return v;
    }

    /**
     * Mechanical data by standard; the cloud refuses an implausible plate and names the point;
     * the mended plate becomes the motor's twin in the cloud and the wizard hands back.
     */
    @Test
    public void mechanicalDataThenTwinCreatedOrRefusedByTheCloud() {
        AppDriver app = AppDriver.bootToRatingPlate(System.out, MisaViaOperatingPointTest.template());
        // Row 1 of the standards spinner is NEMA, which the frame size checks below depend on.
        app.row(1, "spStandards");
        app.click("wizard_btn_next");
        // Sets 10 A, 20 hp, 1780 rpm and cos phi 0.85 on the first operating point and adds one
        // load point with 9.5 A before both are saved.
        app.row(0, "lvOperatingPoints");
        app.type("etCurrent", "10");
        app.type("etOutputPower", "20");
        app.type("etSpeed", "1780");
        app.type("etPowerFactor", "0.85");
        app.click("btnAdd");
        app.row(0, "lvLoadPoints");
        app.type("etCurrent", "9.5");
        app.click("btnSave");
        app.click("btnSave");
        app.click("wizard_btn_next");

        // NEMA: frame size, no shaft height
        assertEquals(View.VISIBLE, app.find("etFrameSize").getVisibility());
        assertEquals(View.GONE, app.find("spShaftHeight").getVisibility());
        app.type("etMountingType", "B3");
        // A mounting type alone leaves Next off, because NEMA requires the frame size.
        assertFalse(app.find("wizard_btn_next").isEnabled());
        app.type("etFrameSize", "256T");
        app.click("wizard_btn_next");
        // OK confirms the send; the refusal comes back as an "Error" dialog whose text names point
        // 0 and the efficiency the cloud computed.
        app.click("OK");
        app.waitUntil(10, () -> app.find("Error") != null);
        app.print();
        // 20 hp at 460 V, 10 A and cos phi 0.85 give an efficiency over 100 %
        assertTrue(app.<TextView>find("tvText").getText().toString().contains("The efficiency 220 of operating point 0 is not plausible."));
        app.click("OK");
        // Dismissing the error leaves the wizard open for corrections.
        assertTrue(app.current() instanceof WizardActivity);

        app.waitSeconds(1);
        app.click("wizard_btn_back");
        app.row(0, "lvOperatingPoints");
        // 28.5 A brings the efficiency below 100 %. The page recomputes it, and the expected
        // string comes from MisaViaOperatingPointTest.efficiency for 20 hp as 14920 W, 460 V, 28.5
        // A and 0.85; the value is kept for comparison with what the cloud stores.
        app.type("etCurrent", "28.5");
        String efficiency = MisaViaOperatingPointTest.text(app, "etEfficiency");
        assertEquals(MisaViaOperatingPointTest.efficiency(20 * 746, 460, 28.5, 0.85), efficiency);
        app.click("btnSave");
        app.waitSeconds(1);
        app.click("wizard_btn_back");
        app.waitSeconds(1);
        // Row 0 selects IEC, which converts the point back to kW, 400 V and 50 Hz, as the twin's
        // values below show.
        app.row(0, "spStandards");
        app.click("wizard_btn_next");
        app.waitSeconds(1);
        app.click("wizard_btn_next");

        // IEC: the plate's shaft height, no frame size
        assertEquals(View.GONE, app.find("etFrameSize").getVisibility());
        assertEquals(View.VISIBLE, app.find("spShaftHeight").getVisibility());
        app.click("llOpenOptional");
        app.type("etTotalWeight", "112");
        app.type("etDegreeOfProtection", "55");
        app.row(2, "spThermalClass");
        // a relubrication interval above 100000 h, or past what an int holds, keeps Next off
        app.type("etRelubricationInterval", "99999999999");
        assertFalse(app.find("wizard_btn_next").isEnabled());
        app.type("etRelubricationInterval", "100001");
        assertFalse(app.find("wizard_btn_next").isEnabled());
        app.type("etRelubricationInterval", "");
        app.click("wizard_btn_next");
        app.click("OK");
        // The accepted plate shows a "Success" dialog, and dismissing it returns to the dashboard.
        app.waitUntil(10, () -> app.find("Success") != null);
        app.print();
        app.click("OK");
        assertTrue(app.current() instanceof DashboardActivity);

        // the asset page reads the motor's twin back from the cloud
        boolean[] read = {false};
        // Reads the twin back by serial and product number; onError does nothing, so a failed read
        // shows up only in the assertions that follow.
        SessionManager.fetchDigitalTwin("M-900001", "1LE1001-1AB43", new ErrorCallback() {
            @Override
            public void onError(ErrorCode errorCode) {
            }

            @Override
            public void onFinished() {
                read[0] = true;
            }
        });
        app.waitUntil(10, () -> read[0]);
        JSONObject twin = SessionManager.getDigitalTwin().getRawData();
        System.out.println(twin);
        assertEquals("IEC", at(twin, "generalData", "standards"));
        // ACME is not typed in this test, so it must come with the template.
        assertEquals("ACME", at(twin, "generalData", "manufacturerName"));
        assertEquals("315", at(twin, "mechanicalData", "shaftHeight", "value"));
        assertEquals("B3", at(twin, "mechanicalData", "typeofMounting"));
        assertEquals("112", at(twin, "mechanicalData", "totalWeight", "value"));
        assertEquals("155(F)", at(twin, "mechanicalData", "thermalClass"));
        assertEquals(1, ((JSONArray) twin.get("electricalData")).size());
        assertEquals("400", at(twin, "electricalData", "0", "voltage", "value"));
        assertEquals("50", at(twin, "electricalData", "0", "frequency", "value"));
        // Stored in kW after the switch to IEC: 20 hp × 0.746 = 14.92, compared as a number
        // because the stored string may carry more digits.
        assertEquals(20 * 0.746, Double.parseDouble((String) at(twin, "electricalData", "0", "outputPower", "value")), 1e-9);
        assertEquals("kW", at(twin, "electricalData", "0", "outputPower", "unit"));
        assertEquals("28.5", at(twin, "electricalData", "0", "current", "value"));
        assertEquals("1780", at(twin, "electricalData", "0", "speed", "value"));
        // the cloud's calibration values from that point: one pole pair below 3000 rpm at 50 Hz
        assertEquals("1", at(twin, "cal", "polpaarzahl", "value"));
        assertEquals("50", at(twin, "cal", "frequenz", "value"));
        assertEquals("400", at(twin, "cal", "spannung", "value"));
        // The calibration's schaltung repeats the point's connection type.
        assertEquals(at(twin, "electricalData", "0", "connection"), at(twin, "cal", "schaltung", "value"));
        assertEquals(efficiency, at(twin, "electricalData", "0", "efficiency", "value"));
        // powerFactor is stored as a JSON number, not as a string like the measured values.
        assertEquals(0.85, at(twin, "electricalData", "0", "powerFactor"));
        assertEquals("D", at(twin, "electricalData", "0", "connection"));
        // The load point is stored with type "noload" and the 9.5 A typed for it.
        assertEquals("noload", at(twin, "loadData", "0", "loadPoint"));
        assertEquals("9.5", at(twin, "loadData", "0", "current", "value"));
    }
}
