/*
 * Opens SelectAssetForTwinActivity for a result twice. Without a cloud session, confirming the
 * notice cancels it. After signing in, the test checks text search, the scan filter, and that
 * Continue returns the chosen asset's MotorData under "TWIN". Activity references are taken before
 * they finish because app.current() moves on, and results are read through Robolectric's shadowOf.
 */
package com.siemens.configapp.activity.wizard.supportActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.motor.MotorData;
import cloud.CloudStandIn;

import com.siemens.configapp.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectAssetForTwinActivityTest {

    /** The cloud's assets, found by text or by the motor's code; Continue hands back that asset's twin. */
    @Test
    public void assetFoundByTextOrCodeGivesItsTwin() {
        CloudStandIn.start();
        app.galrino.SessionManager.logout(); // a new start holds no cloud session (one JVM runs many tests)
        AppDriver app = AppDriver.bootToDashboard(System.out, "MOTOR01", "admin", "Admin1234");
        // not signed in to the cloud: the user is told and the choice is cancelled
        app.current().startActivityForResult(new Intent(app.current(), SelectAssetForTwinActivity.class), 1);
        app.settle();
        // Kept so that its result code and finishing state can be checked after OK, when
        // app.current() is no longer this activity.
        Activity unsigned = app.current();
        app.waitUntil(10, () -> app.find("OK") != null);
        app.print();
        app.click("OK");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unsigned).getResultCode());
        assertTrue(unsigned.isFinishing());

        // Signs in to the plantops tenant URL so the second opening has a session.
        app.signIn(CloudStandIn.url("plantops"));
        // as the asset page opens it
        app.current().startActivityForResult(new Intent(app.current(), SelectAssetForTwinActivity.class), 1);
        app.settle();
        // Waits until no dialog is shown before the list is read.
        app.waitUntil(10, () -> app.dialog() == null);
        app.print();
        ListView list = app.find("assetListView");
        // Three assets: "compressor" narrows the list to one, and an empty search brings back all
        // three.
        assertEquals(3, list.getAdapter().getCount());
        app.type("searchBar", "compressor");
        assertEquals(1, list.getAdapter().getCount());
        app.type("searchBar", "");
        assertEquals(3, list.getAdapter().getCount());

        // scanText is set before btnScanCode. The filter bar then shows M24-778812 and leaves one
        // asset.
        app.scanText = "1P1LE1003-1DB23+SM24-778812";
        app.click("btnScanCode");
        app.waitUntil(10, () -> app.dialog() == null);
        app.print();
        assertEquals(View.VISIBLE, app.find("llFilter").getVisibility());
        assertTrue(app.<TextView>find("tvFilter").getText().toString().contains("M24-778812"));
        assertEquals(1, list.getAdapter().getCount());
        app.click("btnCloseFilter");
        assertEquals(3, list.getAdapter().getCount());
        // scanText is unchanged, so scanning again applies the same filter and row 0 is the
        // matched asset. Continue stays disabled until a row is picked.
        app.click("btnScanCode");
        app.waitUntil(10, () -> app.dialog() == null);
        assertFalse(app.find("btnContinue").isEnabled());
        app.row(0, "assetListView");
        Activity select = app.current();
        app.click("btnContinue");
        app.waitUntil(10, () -> select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // The twin travels as a Serializable extra, and the test checks its serial, product number
        // and the first electrical entry's output power of 15.
        MotorData twin = (MotorData) shadowOf(select).getResultIntent().getSerializableExtra("TWIN");
        assertEquals("M24-778812", twin.getSerialNumber());
        assertEquals("1LE1003-1DB23", twin.getManufacturerProductNumber());
        assertEquals("15", twin.getElectricalData().get(0).getOutputPower().getValue());
    }
}
