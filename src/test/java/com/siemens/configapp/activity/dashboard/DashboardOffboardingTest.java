/*
 * Drives the app from boot through box login to the dashboard, then uses its Offboard button
 * against the cloud server that CloudStandIn starts and the Box of the same name. Each test then
 * checks what the cloud recorded, what the box received and what the user was shown. The dashboard
 * helper writes the registration URL and client id into the box's On_Board group before login, so
 * each test chooses the cloud's behaviour through the client id it passes. The helper also sets
 * the shared box field, so every test calls it before offboard or any box assertion. offboard
 * clicks through the confirmation and waits up to a minute for the named message.
 */
package com.siemens.configapp.activity.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.galrino.CookieStore;
import app.galrino.SessionManager;
import box.Box;
import cloud.CloudStandIn;

import com.siemens.configapp.AppDriver;
import com.siemens.configapp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Offboarding from the dashboard: the box's onboarding data, the cloud sign-in and job, then the box. */
@RunWith(RobolectricTestRunner.class)
public class DashboardOffboardingTest {

    private Box box;

    /** The dashboard of box MOTOR01, onboarded to the tenant's cloud URL as the given asset. */
    private AppDriver dashboard(String tenant, String clientId) {
        // CloudStandIn.start() returns a URL, and its "plantops" part is swapped for the tenant,
        // so with tenant "plantops" the URL stays as returned.
        String registrationUrl = CloudStandIn.start().replace("plantops", tenant);
        SessionManager.logout(); // a new app process holds no session and no box values
        com.siemens.lib_ble_v2.DeviceParameter.resetAll();
        AppDriver app = AppDriver.bootToDeviceList(System.out, "MOTOR01");
        box = AppDriver.box("MOTOR01");
        // Both values are set before the app connects, so the dashboard reads these onboarding
        // values at login; the client id is the asset the cloud is asked about.
        box.set("On_Board", "registrationUrl", registrationUrl);
        box.set("On_Board", "clientId", clientId);
        app.waitUntil(5, () -> app.find("MOTOR01") != null);
        app.click("MOTOR01");
        app.waitUntil(10, () -> app.find("etUsername") != null);
        app.type("etUsername", "admin");
        app.type("etPassword", box.password());
        app.click("btnLogin");
        // The login must land on DashboardActivity within ten seconds, or the helper fails before
        // any offboarding step runs.
        assertTrue(app.waitUntil(10, () -> app.current() instanceof DashboardActivity));
        return app;
    }

    /** Offboard, confirmed; waits until the given text is shown. */
    private void offboard(AppDriver app, String until) {
        // The second click confirms the critical-action dialog; the 60-second wait covers the
        // whole run of sign-in, job and box command before the final message.
        app.click("btnOffboard");
        app.click("btnPositiveCritical");
        assertTrue("shown: " + until, app.waitUntil(60, () -> app.find(until) != null));
        app.print();
    }

    @Test
    public void offboardSignsInRunsTheJobThenOffboardsTheBox() {
        AppDriver app = dashboard("plantops", "a1b2c3d4e5");
        offboard(app, "Offboarding successful");
        // After success the session cookie and the XSRF token are still stored for the session
        // URL, so the cloud sign-in took place and offboarding did not clear it.
        assertTrue(new CookieStore().getCookies(SessionManager.getSessionUrl()).contains("SESSION="));
        assertNotNull(new CookieStore().getXsrfToken(SessionManager.getSessionUrl()));
        // The app fetched job job-1, and afterwards the tenant's asset list holds no asset with
        // this client id.
        assertTrue(CloudStandIn.requests().contains("GET /registration/api/offboardingJob/job-1"));
        assertTrue(CloudStandIn.assets("plantops").stream().noneMatch(a -> "a1b2c3d4e5".equals(a.get("agentAssetId"))));
        // Only after the cloud side has succeeded does the box receive OFFBOARD and report itself
        // not onboarded.
        assertTrue(box.received().contains("OFFBOARD"));
        assertFalse(box.isOnboarded());
    }

    @Test
    public void anAssetTheCloudDoesNotKnowIsOffboardedFromTheBoxOnly() {
        AppDriver app = dashboard("plantops", "f0f0f0f0f0");
        offboard(app, "The asset was not found in the cloud.");
        // Nothing reaches the box until the user picks Offboard anyway; after that the box alone
        // is offboarded.
        assertFalse(box.received().contains("OFFBOARD"));
        app.click("Offboard anyway");
        assertTrue(app.waitUntil(20, () -> app.find("Offboarding successful") != null));
        assertFalse(box.isOnboarded());
    }

    @Test
    public void aFailedJobEndsInItsMessageAndTheBoxStaysOnboarded() {
        // With this client id the job fails in the cloud, so the generic message appears and the
        // box is sent nothing.
        AppDriver app = dashboard("plantops", "c1d2e3f4-0003");
        offboard(app, "Something went wrong. Please try again.");
        assertFalse(box.received().contains("OFFBOARD"));
        assertTrue(box.isOnboarded());
    }

    @Test
    public void errorAnswersReachTheUser() {
        AppDriver app = dashboard("plantops", "a1b2c3d4e5");
        String job = "/registration/api/offboardingJob";
        // Each row gives the status the cloud answers the next job request with, the body, and the
        // message the user must see; the two 426 rows show that the body's reason picks the text,
        // e.g. reason APP gives "Please update the app.".
        Object[][] cases = {
                {401, "", "You are not allowed to offboard this asset."},
                {403, "", "You are not allowed to offboard this asset."},
                {423, "", "This asset is shared with another tenant and cannot be offboarded here."},
                {426, "{\"reason\":\"APP\"}", "Please update the app."},
                {426, "{\"reason\":\"FIRMWARE\"}", "Something went wrong. Please try again."},
                {500, "", "Something went wrong. Please try again."}};
        for (Object[] c : cases) {
            // answerNext covers one request on the job path, so each round gets its own error;
            // clicking OK closes the message so the next round starts again from the dashboard.
            CloudStandIn.answerNext(job, (Integer) c[0], (String) c[1]);
            offboard(app, (String) c[2]);
            app.click("OK");
        }
        // None of the six error answers may reach the box, and the cloud login survives all of
        // them.
        assertFalse(box.received().contains("OFFBOARD"));
        assertTrue(SessionManager.isLoggedIn2());
    }

    @Test
    public void leavingTheBoxLogsOut() {
        AppDriver app = dashboard("plantops", "a1b2c3d4e5");
        // Signs in to the tenant's cloud URL outside of offboarding, so a session and cookies
        // exist before the user leaves.
        assertEquals(android.app.Activity.RESULT_OK, app.signIn(CloudStandIn.url("plantops")));
        app.back();
        assertTrue(app.waitUntil(5, () -> app.current() instanceof MainActivity));
        // Going back to MainActivity ends the session and leaves no cookie stored for the tenant
        // URL.
        assertFalse(SessionManager.isLoggedIn2());
        assertEquals("", new CookieStore().getCookies(CloudStandIn.url("plantops")));
    }
}
