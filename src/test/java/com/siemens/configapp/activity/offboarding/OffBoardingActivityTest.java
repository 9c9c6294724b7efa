package com.siemens.configapp.activity.offboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import box.Box;
import cloud.CloudStandIn;

import com.siemens.configapp.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The older offboarding screen, started by its Intent over the dashboard of box MOTOR01 (onboarded
 * as the tenant's asset a1b2c3d4e5 of the cloud stand-in); it signs in on its own web sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OffBoardingActivityTest {

    private Box box;

    /** The screen over MOTOR01's dashboard, the box onboarded as that asset; signed in, Offboard pressed. */
    private AppDriver offboard(String clientId) {
        String url = CloudStandIn.start();
        AppDriver app = AppDriver.bootToDashboard(System.out, "MOTOR01", "admin", "Admin1234");
        box = AppDriver.box("MOTOR01");
        box.set("On_Board", "registrationUrl", url);
        box.set("On_Board", "clientId", clientId);
        app.launch(new Intent(app.current(), OffBoardingActivity.class));
        assertTrue(app.waitUntil(10, () -> "1LE1003-1DB23".equals(app.<TextView>find("tfMlfb").getText().toString())));
        assertEquals("Pump 4 Hall B", app.<TextView>find("tfAssetName").getText().toString());
        app.click("btnMSLogin"); // the box's registration URL
        assertTrue(app.waitUntil(10, () -> app.find("btnOffboard").isShown()));
        app.click("btnOffboard");
        return app;
    }

    @Test
    public void offboardsTheAssetInTheCloudThenTheBox() {
        AppDriver app = offboard("a1b2c3d4e5");
        assertTrue(app.waitUntil(60, () -> app.find("Offboarding successful") != null));
        assertTrue(CloudStandIn.assets("plantops").stream().noneMatch(a -> "a1b2c3d4e5".equals(a.get("agentAssetId"))));
        assertTrue(box.received().contains("OFFBOARD"));
        assertFalse(box.isOnboarded());
    }

    @Test
    public void anAssetTheCloudDoesNotKnowIsOffboardedFromTheBoxOnly() {
        AppDriver app = offboard("f0f0f0f0f0");
        assertTrue(app.waitUntil(60, () -> app.find("The asset was not found in the cloud.") != null));
        assertFalse(box.received().contains("OFFBOARD"));
        app.click("Offboard anyway");
        assertTrue(app.waitUntil(20, () -> app.find("Offboarding successful") != null));
        assertFalse(box.isOnboarded());
    }
}
