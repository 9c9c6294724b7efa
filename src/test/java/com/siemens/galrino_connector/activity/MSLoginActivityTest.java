package com.siemens.galrino_connector.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.galrino.SessionManager;
import app.network.ErrorCallback;
import app.network.ErrorCode;
import cloud.CloudStandIn;

import com.siemens.configapp.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MSLoginActivityTest {

    @Test
    public void signIn() {
        CloudStandIn.start();
        AppDriver app = new AppDriver(System.out);
        SessionManager.setTenantOrOnboardingUrl(CloudStandIn.url("acme"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MSLoginActivity.class);
        intent.putExtra("MS_URL", SessionManager.getSessionUrl());
        Activity login = Robolectric.buildActivity(MSLoginActivity.class, intent).setup().get();
        for (AppDriver.ScreenPart p : app.screenParts) p.act(app, login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        final String[] r = {null};
        SessionManager.fetchOnboardingOptions(new ErrorCallback() {
            @Override public void onFinished() { r[0] = "ok"; }
            @Override public void onError(ErrorCode e) { r[0] = e.toString(); }
        });
        app.waitUntil(10, () -> r[0] != null);
        System.out.println("RESULT " + r[0] + " " + CloudStandIn.requests());
        assertEquals("ok", r[0]);
    }
}
