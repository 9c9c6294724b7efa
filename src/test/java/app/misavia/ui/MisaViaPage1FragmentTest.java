/*
 * Walks the first rating-plate page of the wizard through AppDriver, starting from the twin built
 * by cloudTwin. It checks the serial carried over, the Next button held off by required fields,
 * the standards spinner converting an operating point between IEC and NEMA, and the range of the
 * optional ambient temperatures. The operating point is taken once from the next page's list and
 * checked after each spinner change, so the assertions expect the conversion to change that same
 * object.
 */
package app.misavia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import app.motor.MotorData;

import com.siemens.configapp.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MisaViaPage1FragmentTest {

    /** A motor's twin as the cloud holds it (what SelectAssetForTwinActivity hands over): IEC, one 15 kW point. */
    static MotorData cloudTwin() {
        // The twin names no manufacturer, which the first check of Next relies on; its 400 V and
        // 50 Hz are what switching back to IEC must restore.
        return new MotorData("{\"generalData\":{\"serialNumber\":\"M-900001\",\"manufacturerProductNumber\":\"1LE1001-1AB43\","
                + "\"standards\":\"IEC\"},\"electricalData\":[{\"connection\":\"D\",\"powerFactor\":0.85,"
                + "\"voltage\":{\"value\":\"400\",\"unit\":\"V\"},\"frequency\":{\"value\":\"50\",\"unit\":\"Hz\"},"
                + "\"outputPower\":{\"value\":\"15\",\"unit\":\"kW\"},\"current\":{\"value\":\"28.5\",\"unit\":\"A\"},"
                + "\"speed\":{\"value\":\"1460\",\"unit\":\"rpm\"},\"efficiency\":{\"value\":\"89.4\",\"unit\":\"%\"}}]}");
    }

    static int page(AppDriver app) {
        // Index of the wizard page the ViewPager is showing.
        return ((ViewPager) app.find("wizard_view_pager")).getCurrentItem();
    }

    /** General data: required fields gate Next, the standard converts power once each way, optional fields are checked. */
    @Test
    public void generalDataWithStandardAndRequiredFields() {
        AppDriver app = AppDriver.bootToRatingPlate(System.out, cloudTwin());
        app.print();
        assertEquals("M-900001", app.<com.siemens.ui_elements.SiemensEditTextV2>find("etSerialNumber").getText().toString());
        // the twin names no manufacturer: Next refuses
        assertFalse(app.find("wizard_btn_next").isEnabled());
        app.type("etManufacturer", "Motor maker");
        assertTrue(app.find("wizard_btn_next").isEnabled());
        // Clearing the serial sets a field error and turns Next off again, and a new serial clears
        // the error.
        app.type("etSerialNumber", "");
        assertNotNull(app.fieldError("etSerialNumber"));
        assertFalse(app.find("wizard_btn_next").isEnabled());
        app.type("etSerialNumber", "M-900002");
        assertNull(app.fieldError("etSerialNumber"));

        // NEMA converts the point once to hp (746 W/hp) and resets it to 460 V / 60 Hz; IEC back
        app.click("wizard_btn_next");
        // Takes the first operating point from the next page's list and keeps the reference
        // through the standard changes below.
        MotorData.ElectricalPoint point = (MotorData.ElectricalPoint) app.<ListView>find("lvOperatingPoints").getAdapter().getItem(0);
        app.waitSeconds(1);
        app.click("wizard_btn_back");
        // Choosing NEMA twice checks that the second choice does not convert again: the value must
        // be 15 / 0.746, about 20.107 hp, not divided a second time.
        app.row(1, "spStandards");
        app.row(1, "spStandards");
        assertEquals("hp", point.getOutputPower().getUnit());
        assertEquals(15 / 0.746, Double.parseDouble(point.getOutputPower().getValue()), 1e-6);
        assertEquals("460", point.getVoltage().getValue());
        assertEquals("60", point.getFrequency().getValue());
        // Going back to IEC restores 15 kW within 1e-6 and the twin's 400 V and 50 Hz.
        app.row(0, "spStandards");
        assertEquals("kW", point.getOutputPower().getUnit());
        assertEquals(15, Double.parseDouble(point.getOutputPower().getValue()), 1e-6);
        assertEquals("400", point.getVoltage().getValue());
        assertEquals("50", point.getFrequency().getValue());

        // optional data: ambient temperatures from -40 to 80 °C
        app.click("llOpenOptional");
        app.type("etManufacturerProductDesignation", "Low-voltage motor");
        // 81 is one above the 80 °C limit, so it gets an error and Next turns off; -41, one below
        // -40, also keeps Next off until a value in range is typed.
        app.type("etAmbientTempMax", "81");
        assertNotNull(app.fieldError("etAmbientTempMax"));
        assertFalse(app.find("wizard_btn_next").isEnabled());
        app.type("etAmbientTempMax", "45");
        app.type("etAmbientTempMin", "-41");
        assertFalse(app.find("wizard_btn_next").isEnabled());
        app.type("etAmbientTempMin", "-25");
        assertTrue(app.find("wizard_btn_next").isEnabled());
        app.click("wizard_btn_next");
        app.print();
        // Index 1 means the wizard has moved to the second page.
        assertEquals(1, page(app));
    }
}
