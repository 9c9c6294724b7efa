package com.siemens.configapp.activity.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.wizard.CountryAdapter;
import app.wizard.WizardPagerAdapter;
import box.Box;
import cloud.CloudStandIn;

import com.siemens.configapp.AppDriver;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.dashboard.DashboardActivity;
import com.siemens.configapp.activity.wizard.supportActivities.SelectAssetForTwinActivity;
import com.siemens.ui_elements.SiemensEditTextV2;

import java.io.File;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import regulatory.CountryCode;

/**
 * The commissioning wizard, opened with the Commission button of the dashboard of box MOTOR02
 * (stubs/box: not onboarded, no Wi-Fi yet), signing in to the cloud stand-in's tenant "plantops".
 */
@RunWith(RobolectricTestRunner.class)
public class CommissioningWizardTest {

    private AppDriver app;
    private Box box;

    /** The wizard on its first page; with wifi, the box already has its Wi-Fi network. */
    private void open(boolean wifi) {
        CloudStandIn.start();
        app = AppDriver.bootToDashboard(System.out, "MOTOR02", "service", "Serv2023");
        box = AppDriver.box("MOTOR02");
        if (wifi) {
            box.set("getWfCfg", "ssid", "Plant-Net");
        }
        AppDriver.locate("49.452,11.077");
        app.click("btnCommission");
        onPage("1/7");
    }

    /** The "i/n" label of the page shown. */
    private String page() {
        ViewPager pager = app.find("wizard_view_pager");
        View v = ((WizardPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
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

    private boolean nextEnabled() {
        return app.find("wizard_btn_next").isEnabled();
    }

    /** The position of the row of an adapter view whose item names the given text. */
    private int rowOf(String listId, String text) {
        int[] row = {-1};
        // a scan list is filled just after its progress dialog has closed
        app.waitUntil(10, () -> {
            android.widget.Adapter a = app.<android.widget.AdapterView<?>>find(listId).getAdapter();
            for (int i = 0; i < a.getCount(); i++) {
                Object item = a.getItem(i);
                String label = item instanceof app.motor.LocalizedItem
                        ? ((app.motor.LocalizedItem) item).getDisplayName(app.current())
                        : item instanceof app.motor.Asset ? ((app.motor.Asset) item).getAssetName() : String.valueOf(item);
                if (label.contains(text)) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        });
        if (row[0] < 0) {
            throw new AssertionError("no row " + text + " in " + listId);
        }
        return row[0];
    }

    /** The photos shown on the asset page (its thumbnails). */
    private int photos() {
        RecyclerView.Adapter<?> a = app.<RecyclerView>find("lvImage").getAdapter();
        int n = 0;
        for (int i = 0; i < a.getItemCount(); i++) {
            n += a.getItemViewType(i) == 0 ? 1 : 0;
        }
        return n;
    }

    /** From the first page (the box on its Wi-Fi) through the cloud sign-in to the motor page. */
    private void toMotorPage() {
        app.click("wizard_btn_next");
        onPage("2/7");
        app.click("wizard_btn_next");
        onPage("3/7");
        app.click("wizard_btn_next");
        onPage("4/7");
        app.click("wizard_btn_next");
        onPage("5/7");
        app.type("tfTenantName", CloudStandIn.url("plantops"));
        app.click("wizard_btn_next");
        onPage("6/7");
    }

    /** The asset page's form filled for a motor (first electrical point, direct on line). */
    private void fillAsset() {
        app.type("tfAssetName", "Pump 7 Hall C");
        app.type("tfAssetDescription", "Cooling water pump");
        app.type("tfLocation", "Hauptstr. 1, Nuremberg");
        app.row(rowOf("spUtilization", "Pump"), "spUtilization");
        // the electrical points come from the twin found by serial and MLFB
        assertTrue(app.waitUntil(10, () -> app.<Spinner>find("spConnection").getCount() == 2));
        app.row(1, "spConnection");
        app.row(1, "spOperatingPoint");
    }

    @Test
    public void commissionsTheBoxAndItsMotorPageByPage() {
        open(false);
        // box login data: a new password, written on Next
        app.type("tfModulePassword", "Serv2024x");
        app.type("tfRepeatPassword", "Serv2024y");
        assertFalse(nextEnabled());
        app.type("tfRepeatPassword", "Serv2024x");
        app.click("wizard_btn_next");
        onPage("2/7");
        assertEquals("Serv2024x", box.password());

        // country and Wi-Fi: Next waits for the box's Wi-Fi result
        assertEquals("Germany (DE)", app.<TextView>find("text1").getText().toString());
        app.row(CountryCode.indexOfCode("AT") + CountryAdapter.HEADER_ROWS, "spCountry");
        onPage("2/7");
        assertEquals(String.valueOf(CountryCode.fromCode("AT").getPackedCode()), box.get("getSyCfg", "countrycode"));
        assertFalse(nextEnabled());
        app.click("btnChooseWlan");
        onPage("2/7");
        app.row(rowOf("wifi_list_view", "Plant-Net"), "wifi_list_view");
        app.type("tfPassword", "plant-net-2024");
        app.click("btnConnect");
        assertTrue(shown("The device is connected to the Wi-Fi network."));
        app.click("OK");
        assertEquals("Plant-Net", box.get("getWfCfg", "ssid"));
        assertTrue(nextEnabled());
        app.click("wizard_btn_next");

        // firmware page: shows the box's version; Back and Next move one page
        onPage("3/7");
        assertEquals("1.0.2.0", app.<TextView>find("tfCurrentFwVersion").getText().toString());
        app.click("wizard_btn_back");
        onPage("2/7");
        app.click("wizard_btn_next");
        onPage("3/7");
        app.click("wizard_btn_next");

        // measurement and sync intervals, written when chosen
        onPage("4/7");
        app.row(rowOf("spMInterval", "10"), "spMInterval");
        onPage("4/7");
        app.row(rowOf("spSInterval", "12"), "spSInterval");
        onPage("4/7");
        assertEquals("600", box.get("getSeCfg", "sensinterv"));
        assertEquals("43200", box.get("getSeCfg", "syncinterv"));
        app.click("wizard_btn_next");

        // cloud sign-in: the tenant's URL (the stand-in's port), the sign-in page, the rights check
        onPage("5/7");
        assertFalse(nextEnabled());
        app.type("tfTenantName", CloudStandIn.url("plantops"));
        app.click("wizard_btn_next");

        // the motor's serial and MLFB, from its code
        onPage("6/7");
        assertFalse(nextEnabled());
        app.scanText = "1P1LE1003-1DB23+SM24-778812";
        app.click("btnScanCode");
        assertEquals("M24-778812", app.<TextView>find("tfSerialNumber").getText().toString());
        assertEquals("1LE1003-1DB23", app.<TextView>find("tfMlfb").getText().toString());
        app.click("wizard_btn_next");

        // asset info: options from the cloud, the twin's points, the phone's position, photos
        onPage("7/7");
        fillAsset();
        app.click("btnAddImage");
        app.click("Camera");
        assertTrue(app.waitUntil(10, () -> photos() == 1 && app.find("btnAddImage").isEnabled()));
        app.click("btnAddImage");
        app.click("Gallery");
        assertTrue(app.waitUntil(10, () -> photos() == 2 && app.find("btnAddImage").isEnabled()));
        app.photo = new File("README.md"); // the gallery gives a file that is no picture
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        app.click("btnAddImage");
        app.click("Gallery");
        assertTrue(app.waitUntil(10, () -> app.find("btnAddImage").isEnabled()));
        assertEquals(2, photos());
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(true); // a rotation still being written reads as no picture
        File first = new File(app.current().getExternalFilesDir(null), "temp/foto0.jpg");
        app.row(0, "lvImage");
        app.click("ivRotateRight");
        assertTrue(app.waitUntil(10, () -> BitmapFactory.decodeFile(first.getPath()).getWidth() == 480));
        app.click("imgClose");
        app.row(1, "lvImage");
        app.click("ivDelete");
        assertEquals(1, photos());

        app.click("wizard_btn_next");
        app.click("Commission");
        assertTrue(shown("The device was commissioned successfully."));
        app.print();
        app.click("OK");
        assertTrue(app.waitUntil(10, () -> !(app.current() instanceof WizardActivity)
                && !(app.current() instanceof DashboardActivity)));
        assertFalse(box.isLinked());

        // the cloud lists the asset, the box reports itself onboarded with the motor's data
        JSONObject asset = CloudStandIn.assets("plantops").stream()
                .filter(a -> "Pump 7 Hall C".equals(a.get("assetName"))).findFirst().orElse(null);
        assertNotNull(asset);
        assertEquals("M24-778812", asset.get("serialNumber"));
        assertEquals("SB2311000987", asset.get("agentSerialNumber"));
        assertEquals("Pump", asset.get("aplication"));
        assertTrue(CloudStandIn.requests().contains("POST /AssetManagement/api/assets/images"));
        assertFalse(first.exists()); // deleted once uploaded
        Map<?, ?> location = (Map<?, ?>) asset.get("location");
        assertEquals(49.452, Double.parseDouble(String.valueOf(location.get("latitude"))), 1e-6);
        assertEquals(11.077, Double.parseDouble(String.valueOf(location.get("longitude"))), 1e-6);
        assertEquals("AT", location.get("country"));
        assertTrue(box.isOnboarded());
        assertEquals(asset.get("agentAssetId"), box.get("On_Board", "clientId"));
        assertEquals("Pump 7 Hall C", box.get("On_Board", "assetName"));
        assertEquals("M24-778812", box.get("getEnSet", "SerialNumber"));
        assertEquals("1LE1003-1DB23", box.get("getEnSet", "MLFB"));
        assertEquals("28.5", box.get("getEnSet", "RatedCurrent").replaceAll("0+$", ""));
        assertEquals("2", box.get("getEnSet", "Cal.PolePairNumber")); // the twin's calibration and parameters
        assertEquals("50", box.get("getEnSet", "Cal.Frequency"));
        assertEquals("55.0", box.get("getEnSet", "Par.P1"));
    }

    /** The BACK key, as the phone delivers it (a wizard asks before it closes). */
    private void backKey() {
        app.current().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        app.current().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        app.settle();
    }

    /** The rating-plate wizard on top: its first page holds the motor's serial and MLFB. */
    private void ratingPlateWizard(String serial, String mlfb) {
        assertTrue(app.waitUntil(10, () -> app.current() instanceof WizardActivity
                && ((WizardActivity) app.current()).getWizardType() == WizardLauncher.WizardType.RATING_PLATE));
        app.waitUntil(10, () -> app.dialog() == null);
        assertEquals(serial, app.<SiemensEditTextV2>find("etSerialNumber").getText().toString());
        assertEquals(mlfb, app.<SiemensEditTextV2>find("etMlfb").getText().toString());
    }

    @Test
    public void aMotorTheCloudDoesNotKnowLeadsToTheRatingPlateWizardOrTheAssetPick() {
        open(true);
        toMotorPage();
        app.type("tfSerialNumber", "M99-000001");
        app.type("tfMlfb", "1LE1003-9ZZ99");
        app.click("wizard_btn_next");
        String notFound = "No motor with serial number M99-000001 and MLFB 1LE1003-9ZZ99 was found.";
        assertTrue(shown(notFound));
        app.click("OK");
        app.click("Cancel"); // enter the rating plate data
        ratingPlateWizard("M99-000001", "1LE1003-9ZZ99");
        backKey();
        app.click("OK");
        // back on the asset page, the twin is looked up again
        assertTrue(shown(notFound));
        app.click("OK");
        app.click("OK"); // pick an asset of the same type
        assertTrue(app.waitUntil(10, () -> app.current() instanceof SelectAssetForTwinActivity && app.dialog() == null));
        app.row(rowOf("assetListView", "Pump 4 Hall B"), "assetListView");
        app.click("btnContinue");
        // the picked asset's data, with this motor's serial and MLFB
        ratingPlateWizard("M99-000001", "1LE1003-9ZZ99");
        app.click("wizard_btn_next");
        app.motor.MotorData.ElectricalPoint point = (app.motor.MotorData.ElectricalPoint)
                app.<android.widget.ListView>find("lvOperatingPoints").getAdapter().getItem(0);
        assertEquals("15", point.getOutputPower().getValue());
    }

    @Test
    public void nextWaitsForEachPagesRequiredInput() {
        open(false);
        // login data: a weak or unrepeated password refuses; both empty keeps the password
        app.type("tfModulePassword", "abc");
        app.type("tfRepeatPassword", "abc");
        assertFalse(nextEnabled());
        assertEquals(View.VISIBLE, app.find("layoutErrorRequirements").getVisibility());
        app.type("tfModulePassword", "Serv2024x");
        assertFalse(nextEnabled());
        assertEquals(View.VISIBLE, app.find("layoutError").getVisibility());
        app.type("tfModulePassword", "");
        app.type("tfRepeatPassword", "");
        assertTrue(nextEnabled());
        app.click("wizard_btn_next");

        // Wi-Fi: no network yet, then one the box cannot join
        onPage("2/7");
        assertFalse(nextEnabled());
        app.click("btnChooseWlan");
        onPage("2/7");
        app.row(rowOf("wifi_list_view", "Office"), "wifi_list_view");
        app.type("tfPassword", "wrong-password");
        app.click("btnConnect");
        assertTrue(shown("The device could not connect to the Wi-Fi network. Please check the network data."));
        app.click("OK");
        assertFalse(nextEnabled());
        box.set("getWfCfg", "ssid", "Plant-Net"); // joined by hand: the page reads it when shown again
        app.click("wizard_btn_back");
        onPage("1/7");
        app.click("wizard_btn_next");
        onPage("2/7");
        app.click("wizard_btn_next");
        onPage("3/7");
        app.click("wizard_btn_next");
        onPage("4/7");
        app.click("wizard_btn_next");

        // cloud sign-in: nothing typed
        onPage("5/7");
        assertFalse(nextEnabled());
        app.type("tfTenantName", CloudStandIn.url("plantops"));
        app.click("wizard_btn_next");

        // motor: both serial and MLFB
        onPage("6/7");
        assertFalse(nextEnabled());
        app.type("tfMlfb", "1LE1003-1DB23");
        assertFalse(nextEnabled());
        app.type("tfSerialNumber", "M24-778812");
        assertTrue(nextEnabled());
        app.type("tfSerialNumber", "");
        assertFalse(nextEnabled());
        app.type("tfSerialNumber", "M24-778812");
        app.click("wizard_btn_next");

        // asset: every required field
        onPage("7/7");
        fillAsset();
        app.type("tfAssetDescription", "");
        app.click("wizard_btn_next");
        assertTrue(shown("Please fill in all required fields."));
        app.click("OK");
        assertEquals(null, app.find("Commission"));

        // a tenant whose account has no rights ends the wizard
        app.click("wizard_btn_back");
        onPage("6/7");
        app.click("wizard_btn_back");
        onPage("5/7");
        app.click("btnMSLogout");
        assertFalse(nextEnabled());
        app.type("tfTenantName", CloudStandIn.url("norights"));
        app.click("wizard_btn_next");
        assertTrue(shown("Your account has no rights for this action."));
        app.click("OK");
        assertTrue(app.waitUntil(10, () -> app.current() instanceof DashboardActivity));
        assertFalse(box.isOnboarded());
    }

    /** From the dashboard: the wizard again, the box on its Wi-Fi and signed in, to the filled asset page. */
    private void toFilledAssetPage() {
        app.click("btnCommission");
        onPage("1/7");
        for (int page = 2; page <= 6; page++) {
            app.click("wizard_btn_next");
            onPage(page + "/7");
        }
        app.type("tfSerialNumber", "M25-000777");
        app.type("tfMlfb", "1LE1003-1AB42-2AA4");
        app.click("wizard_btn_next");
        onPage("7/7");
        fillAsset();
    }

    @Test
    public void aFailedJobOrACloudErrorEndsInItsDialogAndLeavesTheBoxAsItWas() {
        open(true);
        toMotorPage();
        // a new motor of a type the cloud has a template for: its twin is made from the template
        app.type("tfSerialNumber", "M25-000777");
        app.type("tfMlfb", "1LE1003-1AB42-2AA4");
        app.click("wizard_btn_next");
        onPage("7/7");
        fillAsset();
        assertTrue(app.waitUntil(10, () -> CloudStandIn.requests().contains("POST /Iqdigitaltwin/v2/machine")));
        int assets = CloudStandIn.assets("plantops").size();

        // the cloud refuses the onboarding job
        CloudStandIn.answerNext("/registration/api/onboardingJob", 500, "");
        app.click("wizard_btn_next");
        app.click("Commission");
        assertTrue(shown("Something went wrong. Please try again."));
        app.click("OK");
        assertTrue(app.waitUntil(10, () -> app.current() instanceof DashboardActivity));

        // the job runs and fails
        toFilledAssetPage();
        CloudStandIn.answerNext("/registration/api/onboardingJob/job-1", 200, "{\"jobId\":\"job-1\",\"status\":\"Failed\"}");
        app.click("wizard_btn_next");
        app.click("Commission");
        assertTrue(shown("Something went wrong. Please try again."));
        app.click("OK");
        assertTrue(app.waitUntil(10, () -> app.current() instanceof DashboardActivity));

        assertFalse(box.received().contains("On_Board"));
        assertFalse(box.isOnboarded());
        assertTrue(box.isLinked());
        assertEquals(assets, CloudStandIn.assets("plantops").size());
    }
}
