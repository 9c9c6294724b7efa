/*
 * Signs in through AppDriver and then drives SessionManager's cloud calls under Robolectric
 * against CloudStandIn, which is started before each test. Results are caught in Object arrays
 * that the test polls. call runs a single request and reduces its answer to an ErrorCode or null,
 * while answered waits on CloudStandIn's log of requests. The tests cover two fetches running at
 * once, the rights probe that precedes each request, what an expired session does, how HTTP error
 * answers map to codes, and onboarding followed by a box replacement.
 */
package app.galrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.motor.Asset;
import app.motor.AssetRegistration;
import app.motor.BoxReplacement;
import app.motor.BoxReplacementReason;
import app.motor.MotorData;
import app.network.ErrorCallback;
import app.network.ErrorCode;
import app.network.RequestCallback;
import app.onboarding.OnboardingConfig;
import cloud.CloudStandIn;

import com.siemens.configapp.AppDriver;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session and the cloud calls, called as the wizards call them, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    /**
     * A new driver for each test, logging to standard output; the tests use it to sign in and to
     * wait for answers.
     */
    private AppDriver app;

    @Before
    public void startCloud() {
        CloudStandIn.start();
        app = new AppDriver(System.out);
    }

    /** A callback that keeps "finished", or the code it reported, in result[i]. */
    private static ErrorCallback into(final Object[] result, final int i) {
        // The slot's type tells the outcomes apart: the String "finished" for success or the
        // reported ErrorCode.
        return new ErrorCallback() {
            @Override
            public void onFinished() {
                result[i] = "finished";
            }

            @Override
            public void onError(ErrorCode errorCode) {
                result[i] = errorCode;
            }
        };
    }

    /** Runs one call; null when it finished, else the code it reported. */
    private ErrorCode call(Consumer<ErrorCallback> call) {
        final Object[] result = new Object[1];
        call.accept(into(result, 0));
        // Asserts that a callback fired before waitUntil gave up, so a call that never answers
        // fails the test instead of hanging it.
        assertTrue("no answer", app.waitUntil(20, () -> result[0] != null));
        // Success maps to null, so assertNull(call(...)) means the call finished.
        return result[0] instanceof ErrorCode ? (ErrorCode) result[0] : null;
    }

    /** Waits, the UI thread busy, until the cloud has had that many calls and they have been answered. */
    private static void answered(int calls) throws InterruptedException {
        // Sleeps in steps of 50 ms until the log holds at least calls entries, at most 200 times
        // (about 10 seconds); the extra 500 ms lets the answers arrive, which the count of
        // requests cannot show.
        for (int i = 0; i < 200 && CloudStandIn.requests().size() < calls; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
    }

    @Test
    public void twoCallsAtOnceEachReadTheirOwnAnswer() throws Exception {
        assertEquals(Activity.RESULT_OK, app.signIn(CloudStandIn.url("plantops")));
        // the commissioning wizard's asset page: the options and the twin, both answered before
        // the UI thread hands either answer on
        Object[] result = new Object[2];
        // The number of requests so far, so the waits below count from what the sign-in already
        // sent.
        int calls = CloudStandIn.requests().size();
        SessionManager.fetchOnboardingOptions(into(result, 0));
        SessionManager.fetchDigitalTwin("M24-778812", "1LE1003-1DB23", into(result, 1));
        // Each fetch probes the rights first, so two requests arrive before either real request;
        // app.idle then lets the probe answers be handed on so that both fetches send their real
        // requests.
        answered(calls + 2); // the rights probes
        app.idle();
        answered(calls + 4);
        app.idle();
        // Both callbacks finished and each result reached its own getter, the options with four
        // applications and the twin with the serial asked for, so neither answer replaced the
        // other.
        assertEquals("finished", result[0]);
        assertEquals("finished", result[1]);
        assertEquals(4, SessionManager.getOnboardingOptions().getApplications().size());
        assertEquals("M24-778812", SessionManager.getDigitalTwin().getSerialNumber());
    }

    @Test
    public void everyCallProbesTheRightsFirst() {
        // Signs in at a second host name on CloudStandIn's port, whose rights probe is refused
        // with NO_RIGHTS.
        assertEquals(Activity.RESULT_OK, app.signIn("https://norights-iqfleet-iqops.eu1.galrino.io:" + port()));
        assertEquals(ErrorCode.NO_RIGHTS, call(SessionManager::fetchOnboardingOptions));
        assertTrue("no rights keeps the session", SessionManager.isLoggedIn2());

        assertEquals(Activity.RESULT_OK, app.signIn(CloudStandIn.url("plantops")));
        assertNull(call(SessionManager::fetchMotorOptions));
        assertEquals(3, SessionManager.getMotorOptions().size());
        // A fetch sends the onboarding options request as its probe just before the real request,
        // so the last two entries of the log are probe and call.
        List<String> calls = CloudStandIn.requests();
        assertEquals("GET /registration/api/onboarding/options/v2", calls.get(calls.size() - 2));
        assertEquals("GET /registration/api/replace/motor/options", calls.get(calls.size() - 1));

        // After expiry the first call reports LOGIN_EXPIRED and logs out, so the next call reports
        // NO_LOGIN.
        CloudStandIn.expireSessions();
        assertEquals(ErrorCode.LOGIN_EXPIRED, call(SessionManager::fetchOnboardedAssets));
        assertFalse("an expired session is logged out", SessionManager.isLoggedIn2());
        assertEquals(ErrorCode.NO_LOGIN, call(SessionManager::fetchOnboardedAssets));
    }

    @Test
    public void errorAnswersMapToTheirCodes() throws Exception {
        assertEquals(Activity.RESULT_OK, app.signIn(CloudStandIn.url("plantops")));
        String path = "/registration/api/replace/agent/options";
        // Status and body paired with the expected code: a 426 is told apart by the reason in its
        // JSON body, and a 500 maps to the generic ERROR.
        Object[][] cases = {
                {401, "", ErrorCode.NOT_AUTHORIZED}, {403, "", ErrorCode.NO_RIGHTS}, {404, "", ErrorCode.NOT_FOUND},
                {426, "{\"reason\":\"FIRMWARE\"}", ErrorCode.UPDATE_FW}, {426, "{\"reason\":\"APP\"}", ErrorCode.UPDATE_APP},
                {500, "", ErrorCode.ERROR}};
        for (Object[] c : cases) {
            // Each round sets one answer for the next request to the path before calling it.
            CloudStandIn.answerNext(path, (Integer) c[0], (String) c[1]);
            assertEquals("HTTP " + c[0], c[2], call(SessionManager::fetchAgentOptions));
        }
        File image = File.createTempFile("plate", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        // A 503 on the image upload maps to INTERNAL_ERROR, unlike the 500 above; the same upload
        // repeated then succeeds, and the session is kept.
        CloudStandIn.answerNext("/AssetManagement/api/assets/images", 503, "{\"message\":\"busy\"}");
        assertEquals(ErrorCode.INTERNAL_ERROR, call(cb -> SessionManager.uploadAssetImages(
                Collections.singletonList(image), "a1b2c3d4e5", cb)));
        assertNull(call(cb -> SessionManager.uploadAssetImages(Collections.singletonList(image), "a1b2c3d4e5", cb)));
        assertTrue("still signed in", SessionManager.isLoggedIn2());
    }

    @Test
    public void onboardingJobGivesTheBoxItsConfigurationAndReplacementSendsItsBody() throws Exception {
        assertEquals(Activity.RESULT_OK, app.signIn(CloudStandIn.url("plantops")));
        Asset site = new Asset();
        site.setAssetName("Fan 7");
        site.setAgentSerialNumber("SB0000042");
        AssetRegistration registration = new AssetRegistration();
        registration.setSite(site);
        registration.setMotor(new MotorData("M24-778812", "1LE1003-1DB23"));
        // onboardAsset reports through a RequestCallback rather than an ErrorCallback, so the test
        // waits for it by hand, with a limit of 30 instead of 20.
        final Object[] result = new Object[1];
        SessionManager.onboardAsset(registration, new RequestCallback() {
            @Override public void onCancel() { }
            @Override public void onProgress(int progress) { }
            @Override public void onSuccess() { result[0] = "ok"; }
            @Override public void onError(ErrorCode errorCode) { result[0] = errorCode; }
        });
        assertTrue(app.waitUntil(30, () -> result[0] != null));
        assertEquals("ok", result[0]);
        // The job's result parses as the box's configuration, and its tenant is the one signed in
        // to.
        OnboardingConfig config = OnboardingConfig.parse(SessionManager.getOnboardingResult());
        assertTrue(config.toJson().contains("\"tenant\":\"plantops\""));

        Asset onboarded = new Asset();
        // The replacement names the onboarded asset by the configuration's client id and gives
        // reason index 1 and a new box serial.
        onboarded.setAgentAssetId(config.getClientId());
        BoxReplacementReason reason = new BoxReplacementReason();
        reason.setIndex(1);
        BoxReplacement replacement = new BoxReplacement();
        replacement.setAsset(onboarded);
        replacement.setReason(reason);
        replacement.setAgentSerialNumber("SB0000043");
        assertNull(call(cb -> SessionManager.replaceAgent(replacement, cb)));
        // The replacement returns a configuration with the same client id, and the cloud's asset
        // record now carries the new serial.
        assertEquals(config.getClientId(), OnboardingConfig.parse(SessionManager.getOnboardingResult()).getClientId());
        JSONObject asset = null;
        // Scans the tenant's assets for the one with this client id; no match leaves asset null
        // and fails assertNotNull.
        for (JSONObject a : CloudStandIn.assets("plantops")) {
            if (config.getClientId().equals(a.get("agentAssetId"))) {
                asset = a;
            }
        }
        assertNotNull(asset);
        assertEquals("SB0000043", asset.get("agentSerialNumber"));
    }

    /**
     * The port is whatever follows the last colon of the tenant URL; everyCallProbesTheRightsFirst
     * reuses it for the second host name.
     */
    private static int port() {
        String url = CloudStandIn.url("plantops");
        return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
    }
}
