package com.siemens.configapp.activity.onboarding;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import box.Box;
import app.galrino.SessionManager;
import cloud.CloudStandIn;

import com.siemens.configapp.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingV3ActivityTest {

    @Test
    public void onboardsTheBox() {
        String url = CloudStandIn.start();
        AppDriver app = AppDriver.bootToDashboard(System.out, "MOTOR06", "admin", "Admin1234");
        Box box = AppDriver.box("MOTOR06");
        box.set("getEnSet", "SerialNumber", "M24-778812");
        box.set("getEnSet", "MLFB", "1LE1003-1DB23");
        app.launch(new Intent(app.current(), OnBoardingV3Activity.class));
        app.waitSeconds(2);
        app.print();
        app.type("etTenant", "plantops");
        app.find("etTenant").performLongClick();
        app.type("etWholeUrl", url);
        app.click("btnMSLogin");
        app.waitSeconds(2);
        app.print();
        app.type("etName", "Pump 7");
        app.type("etLocation", "Hall C");
        app.type("etDesc", "Feed pump");
        app.click("btnSendToSmabo");
        try { app.waitSeconds(2); } catch (RuntimeException e) {
            e.printStackTrace();

            System.out.println("TWIN " + SessionManager.getDigitalTwin().getSerialNumber() + " " + SessionManager.getDigitalTwin().toSelectedJson());
            System.out.println("OPTS " + SessionManager.getOnboardingOptions().getApplications() + " " + SessionManager.getOnboardingOptions().getOperatingModes());
            throw e;
        }
        app.print();
        for (int i = 0; i < 4 && app.dialog() != null; i++) {
            app.row(0, null);
            app.waitSeconds(1);
            app.print();
        }
        app.waitUntil(60, () -> app.find("The onboarding is finished.") != null);
        app.print();
        System.out.println(box.lastJson("On_Board"));
        System.out.println(box.lastJson("getEnSet"));
        System.out.println(box.received());
        System.out.println(CloudStandIn.requests());
    }
}
