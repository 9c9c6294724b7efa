package com.siemens.configapp.activity.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.siemens.configapp.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The web create-motor page, opened from the older onboarding screen (signed in there through its
 * web sign-in) when the cloud has no twin of the box's motor M24-901106 / 1LE1003-2AB43.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateNewMotorActivityTest {

    @Test
    public void theCreatedMotorsSerialAndMlfbComeBack() {
        AppDriver app = OnBoardingV3ActivityTest.signedIn(null, null);
        for (String link : new String[]{"/misavia/cancel", null}) {
            app.click("btnSendToSmabo");
            assertTrue(app.waitUntil(10, () -> app.find("btnPositive") != null));
            app.click("btnPositive"); // create the motor
            assertTrue(app.waitUntil(10, () -> app.current() instanceof CreateNewMotorActivity));
            if (link != null) { // cancelled on the page
                app.followLink(link);
                assertTrue(app.find("Motor data missing") != null);
                app.back();
            }
        }
        // on the page: the motor, of the tenant's product 1LE1003-1AB42-2AA4
        app.followLink("/misavia/create?serialNumber=M24-901106&manufacturerProductNumber=1LE1003-1AB42-2AA4");
        assertTrue(app.current() instanceof OnBoardingV3Activity);
        assertEquals("M24-901106", app.<TextView>find("tvEngineSerial").getText().toString());
        assertEquals("1LE1003-1AB42-2AA4", app.<TextView>find("tvMLFB").getText().toString());
        app.click("btnSendToSmabo"); // the cloud knows it now
        assertTrue(app.waitUntil(10, () -> app.find("400 V / 50 Hz / D / 3 kW") != null));
    }
}
