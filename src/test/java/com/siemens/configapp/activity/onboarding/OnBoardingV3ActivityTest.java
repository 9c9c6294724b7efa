package com.siemens.configapp.activity.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import box.Box;
import cloud.CloudStandIn;

import com.siemens.configapp.AppDriver;
import com.siemens.configapp.R;
import com.siemens.configapp.data.OnboardingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The older onboarding screen, started by its Intent over the dashboard of box MOTOR06 (on Wi-Fi,
 * not known to the cloud stand-in), its motor set to the tenant's twin M24-778812.
 */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingV3ActivityTest {

    /**
     * The screen over MOTOR06's dashboard (its motor: the given one, or the box's own if null),
     * signed in on the screen's web sign-in with the stand-in's URL, the form filled in.
     */
    static AppDriver signedIn(String serial, String mlfb) {
        String url = CloudStandIn.start();
        AppDriver app = AppDriver.bootToDashboard(System.out, "MOTOR06", "admin", "Admin1234");
        if (serial != null) {
            AppDriver.box("MOTOR06").set("getEnSet", "SerialNumber", serial);
            AppDriver.box("MOTOR06").set("getEnSet", "MLFB", mlfb);
        }
        String shown = serial != null ? serial : AppDriver.box("MOTOR06").get("getEnSet", "SerialNumber");
        app.launch(new Intent(app.current(), OnBoardingV3Activity.class));
        assertTrue(app.waitUntil(10, () -> shown.equals(app.<TextView>find("tvEngineSerial").getText().toString())));
        app.type("etTenant", "plantops");
        app.find("etTenant").performLongClick(); // the whole URL, with the stand-in's port
        app.type("etWholeUrl", url);
        app.type("etTenant", ""); // the whole URL needs no tenant
        app.click("btnMSLogin");
        assertTrue(app.waitUntil(10, () -> app.find("btnSendToSmabo").isShown()));
        app.type("etName", "Pump 7");
        app.type("etLocation", "Hall C");
        app.type("etDesc", "Feed pump");
        return app;
    }

    /** Sends the form and chooses the first option of each dialog (electrical data, application, operating mode). */
    private static void send(AppDriver app) {
        app.click("btnSendToSmabo");
        for (int i = 0; i < 3; i++) {
            assertTrue(app.waitUntil(10, () -> app.find("select_dialog_listview") != null));
            app.row(0, null);
        }
    }

    private static long assetsOf(String boxSerial) {
        return CloudStandIn.assets("plantops").stream().filter(a -> boxSerial.equals(a.get("agentSerialNumber"))).count();
    }

    @Test
    public void onboardsTheBoxToTheCloudThenSendsItsMotorData() {
        AppDriver app = signedIn("M24-778812", "1LE1003-1DB23");
        Box box = AppDriver.box("MOTOR06");
        send(app);
        assertTrue(app.waitUntil(60, () -> app.find("The onboarding is finished.") != null));
        String assetId = (String) CloudStandIn.assets("plantops").stream()
                .filter(a -> "SB2404000606".equals(a.get("agentSerialNumber"))).findFirst().get().get("agentAssetId");
        assertEquals("Pump 7", box.get("On_Board", "assetName"));
        assertEquals(assetId, box.get("On_Board", "clientId"));
        assertTrue(box.lastJson("getEnSet").contains("\"RatedPower\":\"15\""));
        assertTrue(box.isLinked());
    }

    @Test
    public void aFailedBoxOnboardingShowsItsLogEntryThenUndoesIt() {
        AppDriver app = signedIn("M24-778812", "1LE1003-1DB23");
        Box box = AppDriver.box("MOTOR06");
        box.failOnboarding(9, 3, -12008); // its pending log: the device is not known in the cloud
        send(app);
        assertTrue(app.waitUntil(60, () -> app.find("Registration failed: the device is not known in the cloud") != null));
        assertEquals(1, assetsOf("SB2404000606"));
        app.click("btnPositive");
        assertTrue(app.waitUntil(30, () -> app.find("The changes were undone.") != null));
        assertEquals(0, assetsOf("SB2404000606"));
        assertTrue(box.received().contains("OFFBOARD"));
        assertFalse(box.isOnboarded());
    }

    /** With no box connected, an onboarding stored earlier is offered to resume and the screen stays. */
    @Test
    public void aStoredOnboardingResumesWithoutABox() {
        AppDriver.preparePhone();
        OnboardingStore.OnboardingItem item = new OnboardingStore.OnboardingItem("00:11:22:33:44:55");
        item.setState(OnboardingStore.OnboardingState.REGISTER_MS);
        OnboardingStore.OnboardingList list = new OnboardingStore.OnboardingList();
        list.add(item);
        OnboardingStore.saveOnboardingList(RuntimeEnvironment.getApplication(), list);
        AppDriver app = new AppDriver(System.out).launch(new Intent(RuntimeEnvironment.getApplication(), OnBoardingV3Activity.class));
        assertTrue(app.current() instanceof OnBoardingV3Activity);
        assertTrue(app.find(app.current().getString(R.string.onboarding_resume_message)) != null);
    }
}
