/*
 * Opens the terms screen from the dashboard's btnTest three times and leaves it a different way
 * each time, checking the result code the screen set and that the dashboard is current again.
 */
package com.siemens.configapp.activity.wizard.supportActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.siemens.configapp.AppDriver;
import com.siemens.configapp.activity.dashboard.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TermsAndConditionsActivityTest {

    /** Opened from the dashboard (its test button): Accept answers OK, Decline and Back cancel. */
    @Test
    public void acceptAnswersOkOtherwiseCancelled() {
        AppDriver app = AppDriver.bootToDashboard(System.out, "MOTOR01", "admin", "Admin1234");
        // Parallel arrays: leave[i] is how the screen is left and result[i] is the code expected
        // for it.
        String[] leave = {"Accept", "Decline", "back"};
        int[] result = {Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_CANCELED};
        for (int i = 0; i < leave.length; i++) {
            app.click("btnTest");
            // Captured before leaving, because app.current() becomes the dashboard afterwards.
            Activity terms = app.current();
            assertTrue(terms instanceof TermsAndConditionsActivity);
            app.print();
            // "back" is not a button, so it goes through app.back() instead of a click.
            if (leave[i].equals("back")) {
                app.back();
            } else {
                app.click(leave[i]);
            }
            assertEquals(result[i], shadowOf(terms).getResultCode());
            assertTrue(app.current() instanceof DashboardActivity);
        }
    }
}
