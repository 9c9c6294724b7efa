/*
 * Two tests boot to the dashboard of a logged-in box and check which of the asset info screen's
 * two layouts is visible. The onboarded MOTOR01 is reached through the dashboard button, and its
 * onboarding fields are compared with the values it holds. MOTOR02's screen is started directly by
 * an Intent. The test then waits until the box has received the On_Board request and no dialog is
 * up.
 */
package com.siemens.configapp.activity.commissionSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.siemens.configapp.AppDriver;
import com.siemens.lib_ble_v2.DeviceParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The asset info screen on the box stand-ins (stubs/box): MOTOR01 is onboarded, MOTOR02 is not. */
@RunWith(RobolectricTestRunner.class)
public class AssetInfoActivityTest {

    /**
     * Assumes the id names a TextView; any other view fails the cast.
     */
    private static String text(AppDriver app, String id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    @Test
    public void theOnboardingGroupIsShown() {
        // Clears what DeviceParameter holds, so nothing read by an earlier test in the same JVM
        // shows up here.
        DeviceParameter.resetAll();
        AppDriver app = AppDriver.bootToDashboard(System.out, "MOTOR01", "admin", "Admin1234");
        app.click("btnAssetInfo");
        // Waits up to 30 s for the screen and for the loading dialog to close before the fields
        // are checked.
        assertTrue(app.waitUntil(30, () -> app.current() instanceof AssetInfoActivity && app.dialog() == null));
        // The id is spelled as it is in the layout.
        assertEquals(View.VISIBLE, app.find("onboar_data_layout").getVisibility());
        assertEquals(View.GONE, app.find("info_data_not_available").getVisibility());
        assertEquals("Pump 4 Hall B", text(app, "tfAssetName"));
        assertEquals("a1b2c3d4e5", text(app, "tfAssetId"));
        assertEquals("plantops", text(app, "tfTenant"));
        assertEquals("https://plantops-iqfleet-iqops.eu1.galrino.io:8443", text(app, "tfBaseUrl"));
    }

    /** The dashboard offers asset info for an onboarded box only: the screen is opened directly. */
    @Test
    public void aBoxThatIsNotOnboardedShowsTheNotAvailableLayout() {
        DeviceParameter.resetAll();
        AppDriver app = AppDriver.bootToDashboard(System.out, "MOTOR02", "service", "Serv2023");
        app.launch(new Intent(app.current(), AssetInfoActivity.class));
        // The box having received On_Board shows the screen asked it for its onboarding group.
        assertTrue(app.waitUntil(30, () -> AppDriver.box("MOTOR02").received().contains("On_Board") && app.dialog() == null));
        assertEquals(View.VISIBLE, app.find("info_data_not_available").getVisibility());
        assertEquals(View.GONE, app.find("onboar_data_layout").getVisibility());
        // The message is found by its text and must be visible, not just present.
        assertTrue(app.find("This device is not onboarded: no asset data is available.").isShown());
    }
}
