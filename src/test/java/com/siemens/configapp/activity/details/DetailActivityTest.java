package com.siemens.configapp.activity.details;

import android.content.Intent;

import com.siemens.configapp.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DetailActivityTest {

    @Test
    public void explore() throws Exception {
        AppDriver app = AppDriver.bootToDashboard(System.out, "MOTOR01", "admin", "Admin1234");
        app.launch(new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class));
        app.waitSeconds(2);
        app.click("Logs");
        app.waitSeconds(3);
        app.print();
        app.click("btnNext");
        app.waitSeconds(2);
        app.print();
        app.click("Pending log");
        app.waitSeconds(3);
        app.print();
        app.back();
        app.click("Settings");
        app.waitSeconds(2);
        app.click("Firmware");
        app.waitSeconds(2);
        java.io.File fw = java.io.File.createTempFile("fw-", "-1.0.4.0.bin");
        java.nio.file.Files.write(fw.toPath(), "FIRMWARE 1.0.4.0 image".getBytes());
        app.pickedFile = fw;
        app.click("btnSelectFile");
        app.waitSeconds(1);
        app.click("btnStartFile");
        System.out.println("JSON " + AppDriver.box("MOTOR01").lastJson("getUpdat"));
        app.waitSeconds(1);
        System.out.println("JSON " + AppDriver.box("MOTOR01").lastJson("getUpdat") + " " + java.util.Arrays.toString(((String[]) Class.forName("app.util2.AppUtils").getMethod("getLocalAddresses", boolean.class, boolean.class).invoke(null, true, true))));
        try {
            String u = AppDriver.box("MOTOR01").lastJson("getUpdat").replaceAll(".*\"url\":\"([^\"]*)\".*", "$1");
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(u).openConnection();
            System.out.println("GET " + u + " -> " + c.getResponseCode());
        } catch (Exception e) { e.printStackTrace(System.out); }
        app.print();
        app.waitSeconds(5);
        app.print();
        System.out.println("BOX " + AppDriver.box("MOTOR01").received() + " " + AppDriver.box("MOTOR01").get("getSyCfg", "fwvers"));
    }
}
