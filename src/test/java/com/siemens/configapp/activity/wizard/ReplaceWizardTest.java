package com.siemens.configapp.activity.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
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
 * The replace wizards, opened with the dashboard's replace buttons, on the box and cloud stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplaceWizardTest {

    private AppDriver app;
    private Box box;

    /** The "i/n" label of the page shown. */
    private String page() {
        ViewPager pager = app.find("wizard_view_pager");
        View v = ((WizardPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        return v == null ? "" : ((TextView) v.findViewById(R.id.page_num)).getText().toString();
    }

    private void onPage(String label) {
        app.waitUntil(30, () -> label.equals(page()) && app.dialog() == null);
        assertEquals(label, page());
    }

    private boolean shown(String text) {
        return app.waitUntil(30, () -> app.find(text) != null);
    }

    @Test
    public void replacesTheBoxOfAnOnboardedAsset() {
        CloudStandIn.start();
        app = AppDriver.bootToDashboard(System.out, "MOTOR02", "service", "Serv2023");
        box = AppDriver.box("MOTOR02");
        box.set("getWfCfg", "ssid", "Plant-Net");
        app.click("btnReplaceModule");
        onPage("1/7");
        for (String p : new String[]{"2/7", "3/7", "4/7", "5/7"}) {
            app.click("wizard_btn_next");
            onPage(p);
        }
        app.type("tfTenantName", CloudStandIn.url("plantops"));
        app.click("wizard_btn_next");
        onPage("6/7");
        app.print();
        app.type("searchBar", "hall b");
        app.print();
        app.row(0, "assetListView");
        app.click("wizard_btn_next");
        onPage("7/7");
        app.print();
        app.row(1, "spReason");
        app.print();
        app.click("wizard_btn_next");
        app.print();
        app.click("btnPositive");
        app.waitSeconds(10);
        app.print();
    }
}
