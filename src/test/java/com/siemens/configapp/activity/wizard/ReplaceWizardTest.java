package com.siemens.configapp.activity.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.wizard.WizardPagerAdapter;
import box.Box;
import cloud.CloudStandIn;

import com.siemens.configapp.AppDriver;
import com.siemens.configapp.R;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The replace wizards, opened with the dashboard's replace buttons: the box (a new box, MOTOR02,
 * takes over an onboarded asset), the motor and the monitored asset (of the onboarded box MOTOR01),
 * on the box and cloud stand-ins (tenant "plantops"; "millworks" holds a vibration-monitored gear box).
 */
@RunWith(RobolectricTestRunner.class)
public class ReplaceWizardTest {

    private AppDriver app;
    private Box box;

    /** The device list; the box's cloud (registration URL) and asset (client id) set when given. */
    private void boot(String name, String tenant, String clientId) {
        CloudStandIn.start();
        app = AppDriver.bootToDeviceList(System.out, name);
        box = AppDriver.box(name);
        if (tenant != null) {
            box.set("On_Board", "registrationUrl", CloudStandIn.url(tenant));
            box.set("On_Board", "clientId", clientId);
        }
    }

    /** The user taps the box and logs in to it: its dashboard. */
    private void login(String user, String password) {
        app.waitUntil(5, () -> app.find(box.name()) != null);
        app.click(box.name());
        app.waitUntil(10, () -> app.find("etUsername") != null);
        app.type("etUsername", user);
        app.type("etPassword", password);
        app.click("btnLogin");
        assertTrue(app.waitUntil(15, () -> app.find("btnUsrReset") != null && app.dialog() == null));
    }

    /** The "i/n" label of the page shown. */
    private String page() {
        ViewPager pager = app.find("wizard_view_pager");
        View v = pager == null ? null : ((WizardPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        return v == null ? "" : ((TextView) v.findViewById(R.id.page_num)).getText().toString();
    }

    /** Waits until that page is shown and its exchange with the box or the cloud has ended. */
    private void onPage(String label) {
        app.waitUntil(30, () -> label.equals(page()) && app.dialog() == null);
        assertEquals(label, page());
    }

    private boolean shown(String text) {
        return app.waitUntil(30, () -> app.find(text) != null);
    }

    /** Back, once the page has slid in (the host enables Back as the pager scrolls). */
    private void back() {
        assertTrue(app.waitUntil(5, () -> app.find("wizard_btn_back").isEnabled()));
        app.click("wizard_btn_back");
    }

    private boolean nextEnabled() {
        return app.find("wizard_btn_next").isEnabled();
    }

    private Adapter list(String id) {
        return app.<AdapterView<?>>find(id).getAdapter();
    }

    private JSONObject asset(String tenant, String agentAssetId) {
        return CloudStandIn.assets(tenant).stream().filter(a -> agentAssetId.equals(a.get("agentAssetId"))).findFirst().get();
    }

    /** Replace module on MOTOR02, through the commissioning pages to the asset list of the tenant. */
    private void toAssetList(String tenant) {
        boot("MOTOR02", null, null);
        login("service", "Serv2023");
        app.click("btnReplaceModule");
        onPage("1/7");
        app.click("wizard_btn_next");
        onPage("2/7");
        app.click("btnChooseWlan");
        onPage("2/7");
        // the scan list is filled just after its progress dialog has closed
        assertTrue(app.waitUntil(10, () -> list("wifi_list_view").getCount() > 2));
        for (int i = 0; i < list("wifi_list_view").getCount(); i++) {
            if (String.valueOf(list("wifi_list_view").getItem(i)).contains("Plant-Net")) {
                app.row(i, "wifi_list_view");
            }
        }
        app.type("tfPassword", "plant-net-2024");
        app.click("btnConnect");
        assertTrue(shown("The device is connected to the Wi-Fi network."));
        app.click("OK");
        for (String p : new String[]{"3/7", "4/7", "5/7"}) {
            app.click("wizard_btn_next");
            onPage(p);
        }
        app.type("tfTenantName", CloudStandIn.url(tenant));
        app.click("wizard_btn_next");
        onPage("6/7");
    }

    @Test
    public void replacesTheBoxOfAnOnboardedAsset() {
        toAssetList("plantops");
        assertEquals(3, list("assetListView").getCount());
        app.type("searchBar", "hall b");
        assertEquals(1, list("assetListView").getCount());
        // the asset's code: the asset found by its motor's serial number and MLFB
        app.scanText = "1P1LE1003-1DB23+SM24-778812";
        app.click("btnScanCode");
        onPage("6/7");
        assertTrue(app.<TextView>find("tvFilter").getText().toString().contains("M24-778812"));
        assertEquals("", app.<TextView>find("searchBar").getText().toString());
        assertEquals(1, list("assetListView").getCount());
        app.row(0, "assetListView");
        app.click("wizard_btn_next");

        onPage("7/7");
        assertEquals("Pump 4 Hall B", app.<TextView>find("tvAssetName").getText().toString());
        app.row(1, "spReason");
        app.click("wizard_btn_next");
        app.click("Replace");
        assertTrue(shown("The device was replaced successfully."));
        app.click("OK");
        assertTrue(app.waitUntil(10, () -> !(app.current() instanceof WizardActivity)));

        // the cloud holds the new box for the asset; the box is onboarded to it with its motor's data
        assertEquals("SB2311000987", asset("plantops", "a1b2c3d4e5").get("agentSerialNumber"));
        assertTrue(box.isOnboarded());
        assertEquals("a1b2c3d4e5", box.get("On_Board", "clientId"));
        assertEquals("Pump 4 Hall B", box.get("On_Board", "assetName"));
        assertEquals("M24-778812", box.get("getEnSet", "SerialNumber"));
        assertEquals("28.5", box.get("getEnSet", "RatedCurrent").replaceAll("0+$", ""));
    }

    @Test
    public void replacesTheMotor() {
        boot("MOTOR01", "plantops", "a1b2c3d4e5");
        box.set("getEnSet", "Par.P6", "0.0");          // motor data not entered: the motor can be replaced
        login("admin", "Admin1234");
        app.click("btnReplaceMotor");
        onPage("1/3");
        app.row(3, "spReason");                         // "Other": a comment is needed
        assertFalse(nextEnabled());
        app.type("etComment", "Bearing noise");
        app.click("wizard_btn_next");
        onPage("2/3");
        back();                                         // the reason stays chosen
        onPage("1/3");
        assertEquals("Other reason", app.<TextView>find("text1").getText().toString());
        app.click("wizard_btn_next");
        onPage("2/3");
        app.scanText = "1P1LE1003-1DB43+SM25-300411";
        app.click("btnScanCode");
        assertEquals("M25-300411", app.<TextView>find("tfSerialNumber").getText().toString());
        app.click("wizard_btn_next");

        onPage("3/3");
        assertEquals("Pump 4 Hall B", app.<TextView>find("tfAssetName").getText().toString());
        assertFalse(nextEnabled());
        app.row(1, "spUtilization");
        app.row(2, "spConnection");                     // the new motor's second point: 690 V Y
        app.row(2, "spOperatingPoint");                 // VSD: its mode and the inverter's voltages
        assertFalse(nextEnabled());
        app.row(2, "spVfdMode");
        app.type("tfInverterInVoltage", "."); // begun with a decimal point: no number yet
        assertEquals("", app.<TextView>find("tfInverterOutVoltage").getText().toString());
        assertFalse(nextEnabled());
        app.type("tfInverterInVoltage", "400");
        assertEquals("380", app.<TextView>find("tfInverterOutVoltage").getText().toString());
        app.click("wizard_btn_next");
        app.click("Replace");
        assertTrue(shown("The motor was replaced successfully."));
        app.click("OK");

        JSONObject asset = asset("plantops", "a1b2c3d4e5");
        assertEquals("M25-300411", asset.get("serialNumber"));
        assertEquals("1LE1003-1DB43", asset.get("mlfb"));
        assertEquals(1L, asset.get("operatingModeIndex"));
        assertEquals(1L, asset.get("vsdOperatingModeIndex"));
        assertEquals(400.0, asset.get("inverterInputVoltage"));
        assertEquals("3", box.get("getEnSet", "OperatingMode")); // VSD, index 1, written plus one as the wizard does
        assertEquals("M25-300411", box.get("getEnSet", "SerialNumber"));
        assertEquals("1LE1003-1DB43", box.get("getEnSet", "MLFB"));
        assertEquals("Y", box.get("getEnSet", "Connection"));
        assertEquals("19.8", box.get("getEnSet", "RatedCurrent"));
        assertEquals("2", box.get("getEnSet", "Cal.PolePairNumber")); // the twin's calibration and parameters
        assertEquals("400", box.get("getEnSet", "Cal.Voltage"));
        assertEquals("58.0", box.get("getEnSet", "Par.P1"));
    }

    @Test
    public void replacesTheAsset() {
        boot("MOTOR01", "millworks", "e5f6a7b8-0101");
        login("admin", "Admin1234");
        app.click("btnReplaceAsset");
        onPage("1/3");
        app.row(2, "spReason");
        // the asset is looked up by the box's asset id after the reasons
        assertTrue(app.waitUntil(10, () -> CloudStandIn.requests().contains("GET /InstanceManagement/api/v2/Instances")));
        app.waitSeconds(1);
        app.click("wizard_btn_next");
        onPage("2/3");
        assertEquals("GB-1107-33", app.<TextView>find("tfSerialNumber").getText().toString());
        app.type("tfSerialNumber", "GB-2511-04");
        app.type("tfMlfb", "FZ-8820-B");
        app.click("wizard_btn_next");

        onPage("3/3");
        assertEquals("1480.0", app.<TextView>find("tfSpeed").getText().toString());
        app.type("tfSpeed", "1490");
        app.type("tfSpeedOut", "372.5");
        app.click("wizard_btn_next");
        app.click("Replace");
        assertTrue(shown("The asset was replaced successfully."));
        app.click("OK");

        JSONObject asset = asset("millworks", "e5f6a7b8-0101");
        assertEquals("GB-2511-04", asset.get("serialNumber"));
        assertEquals("FZ-8820-B", asset.get("mlfb"));
        assertEquals(1490.0, asset.get("speed"));
        assertEquals(372.5, asset.get("speedOut"));
        // the box: the motor defaults, with the new serial number and MLFB
        assertEquals("GB-2511-04", box.get("getEnSet", "SerialNumber"));
        assertEquals("FZ-8820-B", box.get("getEnSet", "MLFB"));
        assertEquals("365.0", box.get("getEnSet", "RatedCurrent"));
    }

    @Test
    public void theBoxReplacementRefusesMissingChoicesAndEndsFailuresInTheirDialog() {
        toAssetList("millworks");                       // a vibration-monitored gear box: the motor defaults
        assertEquals(1, list("assetListView").getCount());
        assertFalse(nextEnabled());                     // no asset chosen
        app.row(0, "assetListView");
        assertTrue(nextEnabled());
        app.type("searchBar", "pump");                  // a new filter drops the choice
        assertEquals(0, list("assetListView").getCount());
        assertFalse(nextEnabled());
        app.type("searchBar", "");
        app.row(0, "assetListView");
        app.click("wizard_btn_next");
        onPage("7/7");
        assertFalse(nextEnabled());                     // no reason chosen
        app.row(4, "spReason");

        CloudStandIn.answerNext("/registration/api/replace/agent", 500, "");
        app.click("wizard_btn_next");
        app.click("Replace");
        assertTrue(shown("Something went wrong. Please try again."));
        app.click("OK");
        assertFalse(box.isOnboarded());

        box.failOnboarding(999, 0, 0);                  // the box reports no known cause
        app.click("wizard_btn_next");
        app.click("Replace");
        assertTrue(shown("Something went wrong. Please try again."));
        app.click("OK");
        assertFalse(box.isOnboarded());
    }

    @Test
    public void theMotorReplacementRefusesAnEmptySerialAndOffersTheRatingPlateForAnUnknownMotor() {
        boot("MOTOR01", "plantops", "a1b2c3d4e5");
        box.set("getEnSet", "Par.P6", "0.0");
        login("admin", "Admin1234");
        app.click("btnReplaceMotor");
        onPage("1/3");
        assertFalse(nextEnabled());                     // no reason chosen
        app.row(1, "spReason");
        app.click("wizard_btn_next");
        onPage("2/3");
        app.type("tfMlfb", "1LE1003-1DB43");
        assertFalse(nextEnabled());                     // no serial number
        app.type("tfSerialNumber", "M25-300411");
        app.click("wizard_btn_next");
        onPage("3/3");
        app.row(1, "spUtilization");
        app.row(1, "spConnection");
        app.row(1, "spOperatingPoint");
        CloudStandIn.answerNext("/registration/api/replace/motor", 500, "");
        app.click("wizard_btn_next");
        app.click("Replace");
        assertTrue(shown("Something went wrong. Please try again."));
        app.click("OK");
        assertTrue(app.waitUntil(10, () -> !(app.current() instanceof WizardActivity)));
        assertEquals("M24-778812", box.get("getEnSet", "SerialNumber"));

        // a motor the cloud does not know: retry, or enter its rating plate in that wizard
        app.click("btnReplaceMotor");
        onPage("1/3");
        app.row(1, "spReason");
        app.click("wizard_btn_next");
        onPage("2/3");
        app.type("tfSerialNumber", "M25-999999");
        app.type("tfMlfb", "1LE1003-9ZZ99");
        app.click("wizard_btn_next");
        assertTrue(shown("No motor with serial number M25-999999 and MLFB 1LE1003-9ZZ99 was found."));
        app.click("OK");
        assertTrue(app.waitUntil(10, () -> app.current() instanceof WizardActivity
                && ((WizardActivity) app.current()).getWizardType() == WizardLauncher.WizardType.RATING_PLATE));
        assertTrue(app.waitUntil(10, () -> "M25-999999".equals(
                app.<com.siemens.ui_elements.SiemensEditTextV2>find("etSerialNumber").getText().toString())));
    }

    @Test
    public void theAssetReplacementRefusesMissingInputAndEndsCloudErrorsInTheirDialog() {
        boot("MOTOR01", "millworks", "e5f6a7b8-0101");
        login("admin", "Admin1234");
        app.click("btnReplaceAsset");
        onPage("1/3");
        assertFalse(nextEnabled());                     // no reason chosen
        app.row(4, "spReason");                         // "Other" needs a comment
        assertFalse(nextEnabled());
        app.type("etComment", "Gear worn");
        assertTrue(app.waitUntil(10, () -> CloudStandIn.requests().contains("GET /InstanceManagement/api/v2/Instances")));
        app.waitSeconds(1);
        app.click("wizard_btn_next");
        onPage("2/3");
        app.type("tfSerialNumber", " ");
        assertFalse(nextEnabled());                     // no serial number
        app.type("tfSerialNumber", "GB-2511-04");
        back();                                         // the reason and comment stay
        onPage("1/3");
        assertEquals("Gear worn", app.<TextView>find("etComment").getText().toString());
        assertTrue(nextEnabled());
        app.click("wizard_btn_next");
        onPage("2/3");
        app.click("wizard_btn_next");
        onPage("3/3");

        CloudStandIn.answerNext("/registration/api/replace/genericVibrationMonitoring", 406, "");
        app.click("wizard_btn_next");
        app.click("Replace");
        assertTrue(shown("The new asset data is the same as the current data."));
        app.click("OK");
        onPage("2/3");
        app.click("wizard_btn_next");
        onPage("3/3");
        CloudStandIn.answerNext("/registration/api/replace/genericVibrationMonitoring", 500, "");
        app.click("wizard_btn_next");
        app.click("Replace");
        assertTrue(shown("Something went wrong. Please try again."));
        app.click("OK");
        assertTrue(app.waitUntil(10, () -> !(app.current() instanceof WizardActivity)));
        assertEquals("GB-1107-33", asset("millworks", "e5f6a7b8-0101").get("serialNumber"));
        assertEquals("M24-778812", box.get("getEnSet", "SerialNumber"));
    }
}
