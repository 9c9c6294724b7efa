package com.siemens.configapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityMenuTest {

    @Test
    public void explore() {
        AppDriver.preparePhone();
        AppDriver.acceptTerms();
        AppDriver app = new AppDriver(System.out).boot();
        app.waitSeconds(4);
        app.print();
        androidx.appcompat.widget.Toolbar tb = app.current().findViewById(R.id.my_toolbar); System.out.println("NAV " + tb.getNavigationContentDescription() + " " + tb.getNavigationIcon());
        for (String st : "click:Open navigation drawer;click:Imprint;back;click:Open navigation drawer;click:Settings;click:imHelp;back".split(";")) { try { app.step(st); } catch (RuntimeException e) { System.out.println("!! " + e); } app.print(); }
    }
}
