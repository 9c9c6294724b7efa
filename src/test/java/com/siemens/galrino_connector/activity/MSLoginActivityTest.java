package com.siemens.galrino_connector.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.galrino.CookieStore;
import app.galrino.SessionManager;
import cloud.CloudStandIn;

import com.siemens.configapp.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sign-in page: only the tenant's own page with its cookies signs in. */
@RunWith(RobolectricTestRunner.class)
public class MSLoginActivityTest {

    @Test
    public void signInKeepsTheTenantsCookiesOrIsCancelled() {
        CloudStandIn.start();
        AppDriver app = new AppDriver(System.out);
        String port = CloudStandIn.url("plantops").replaceAll(".*:", ":");
        CookieStore store = new CookieStore();

        assertEquals(Activity.RESULT_OK, app.signIn(CloudStandIn.url("plantops")));
        assertTrue(store.getCookies(SessionManager.getSessionUrl()).contains("SESSION="));
        assertTrue(store.getXsrfToken(SessionManager.getSessionUrl()).length() > 0);

        // a host the cloud knows no tenant for answers without cookies; an unknown host does not load
        assertEquals(Activity.RESULT_CANCELED, app.signIn("https://nobody-iqfleet-iqops.eu1.galrino.io" + port));
        assertNull(store.getXsrfToken(SessionManager.getSessionUrl()));
        assertEquals(Activity.RESULT_CANCELED, app.signIn("https://elsewhere-iqfleet-iqops.eu1.galrino.io" + port));
    }
}
