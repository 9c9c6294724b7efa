package com.siemens.configapp.activity.settings;

import android.content.Intent;

import com.siemens.configapp.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void explore() {
        AppDriver.preparePhone();
        AppDriver app = new AppDriver(System.out);
        app.launch(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        app.print();
        for (String st : "row:1;row:2;type:edit=1;click:OK;row:2;type:edit=5;click:OK;row:4;row:0;row:5;type:edit= ;click:OK;row:5;type:edit=https://x.example;click:OK".split(";")) { app.step(st); app.print(); }
        System.out.println(com.siemens.configapp.MyApplication.getInstance().getPreferences().getAll());
    }
}
