package com.siemens.configapp.activity.wizard;

import static org.junit.Assert.assertTrue;

import cloud.CloudStandIn;

import com.siemens.configapp.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommissioningWizardTest {

    @Test
    public void explore() {
        CloudStandIn.start();
        app.galrino.SessionManager.logout();
        AppDriver app = AppDriver.bootToDashboard(System.out, "MOTOR02", "service", "Serv2023");
        app.print();
        app.click("btnCommission");
        app.waitSeconds(3);
        app.print();
        for (String s : System.getProperty("xsteps", "").split(";")) {
            if (!s.isEmpty()) { app.step(s.replace("CLOUDURL", CloudStandIn.url("plantops"))); app.print(); System.out.println("BOX: " + AppDriver.box("MOTOR02").received()); }
        }
        System.out.println("CLOUD: " + CloudStandIn.requests());
    }
}
