package com.siemens.configapp.activity.commissionSettings;

import static org.junit.Assert.assertTrue;

import com.siemens.configapp.AppDriver;
import com.siemens.lib_ble_v2.DeviceParameter;

import box.Box;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    @Test
    public void explore() {
        DeviceParameter.resetAll();
        AppDriver app = AppDriver.bootToDashboard(System.out, "MOTOR01", "admin", "Admin1234");
        Box box = AppDriver.box("MOTOR01");
        app.click("btnNtpServer");
        app.waitSeconds(3);
        app.print();
        app.type("tfNtpServer", "my_host");
        app.print();
        app.type("tfNtpServer", "192.168.1.300");
        app.print();
        app.type("tfNtpServer", "time.example.org");
        app.click("btnSend");
        app.waitSeconds(3);
        app.print();
        System.out.println(box.received() + " " + box.get("getSyCfg", "ntpserver"));
        app.back();
        app.waitSeconds(2);
        app.click("btnIntervals");
        app.waitSeconds(3);
        app.print();
        app.row(0, "spMInterval");
        app.waitSeconds(3);
        app.print();
        System.out.println(box.received() + " " + box.lastJson("getSeCfg"));
        app.back();
        app.waitSeconds(2);
        app.click("btnLoginData");
        app.waitSeconds(3);
        app.print();
        app.back();
        app.waitSeconds(2);
        app.click("btnAssetInfo");
        app.waitSeconds(3);
        app.print();
        app.back();
        app.waitSeconds(2);
        app.click("btnFactorysettings");
        app.waitSeconds(3);
        app.print();
        app.back();
        app.waitSeconds(2);
        app.launch(new android.content.Intent(app.current(), MotorDataActivity.class));
        app.waitSeconds(3);
        app.print();
    }
}
