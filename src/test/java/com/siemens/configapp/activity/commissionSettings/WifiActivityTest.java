package com.siemens.configapp.activity.commissionSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.siemens.configapp.AppDriver;
import com.siemens.lib_ble_v2.DeviceParameter;

import app.wizard.CountryAdapter;
import box.Box;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import regulatory.CountryCode;

@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest {

    private boolean shown(AppDriver app, String text) {
        return app.waitUntil(30, () -> app.find(text) != null);
    }

    @Test
    public void explore() {
        DeviceParameter.resetAll();
        AppDriver app = AppDriver.bootToDashboard(System.out, "MOTOR01", "admin", "Admin1234");
        Box box = AppDriver.box("MOTOR01");
        app.click("btnWifi");
        assertTrue(shown(app, "Plant-Net"));
        assertTrue(shown(app, "Germany (DE)"));
        app.print();
        int austria = CountryCode.indexOfCode("AT") + CountryAdapter.HEADER_ROWS;
        app.row(austria, "spCountry");
        assertTrue(app.waitUntil(10, () -> String.valueOf(CountryCode.fromCode("AT").getPackedCode()).equals(box.get("getSyCfg", "countrycode"))));
        app.click("btnChooseWlan");
        assertTrue(shown(app, "Workshop"));
        app.print();
        app.row(2, "wifi_list_view");
        assertTrue(shown(app, "The device is connected to the Wi-Fi network."));
        app.print();
        System.out.println(box.received() + " " + box.lastJson("getWfCfg"));
        app.click("OK");
        app.click("btnChooseWlan");
        app.click("imReload");
        assertTrue(shown(app, "Office"));
        app.row(1, "wifi_list_view");
        app.print();
        app.type("tfPassword", "wrong-one");
        app.click("btnConnect");
        assertTrue(shown(app, "The device could not connect to the Wi-Fi network. Please check the network data."));
        app.print();
        System.out.println(box.received() + " " + box.lastJson("getWfCfg"));
        app.click("OK");
        app.click("btnChooseWlan");
        app.waitUntil(30, () -> app.find("Office") != null);
        app.row(3, "wifi_list_view");
        app.type("etSsid", "Basement");
        app.type("etPassword", "basement-1");
        app.click("btnConnect");
        assertTrue(shown(app, "The Wi-Fi network is not available for the device."));
        app.print();
        System.out.println(box.received() + " " + box.lastJson("getWfCfg"));
        app.click("OK");
        box.dropLink();
        assertTrue(shown(app, "The connection to the device was lost."));
        app.print();
    }
}
