/*
 * Walks the wizard from the rating plate to the operating-point list, opens the first point's
 * load-point list and checks row labels, warning icons, field visibility and when Save is enabled
 * while load points are added, edited, reopened and removed. It reuses MisaViaOperatingPointTest's
 * template twin and its warns and text helpers.
 */
package com.siemens.configapp.activity.wizard.supportActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.siemens.configapp.AppDriver;
import com.siemens.configapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MisaViaLoadPointTest {

    /**
     * Builds a fresh row view from the adapter with no convertView and reads its tvTitle, so the
     * label comes from the adapter's data even for rows that are not on screen.
     */
    static String label(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tvTitle)).getText().toString();
    }

    /** The first operating point's load points: added by free kind, edited (no-load: current only), reopened, removed. */
    @Test
    public void loadPointsAddEditReopenAndRemove() {
        AppDriver app = AppDriver.bootToRatingPlate(System.out, MisaViaOperatingPointTest.template());
        app.click("wizard_btn_next");
        app.click("btnAdd");
        // only the first point holds load points
        app.row(1, "lvOperatingPoints");
        // The second point, added just before, shows no load list. It is then removed and the
        // removal confirmed, leaving one point before row 0 is opened.
        assertEquals(View.GONE, app.find("lvLoadPoints").getVisibility());
        app.click("btnRemove");
        app.click("OK");
        app.row(0, "lvOperatingPoints");
        ListView loads = app.find("lvLoadPoints");
        // Each add takes the next kind. Here the two rows get No load and 2/4 load, and the new
        // no-load row carries the warning because it has no values yet.
        app.click("btnAdd");
        app.click("btnAdd");
        assertEquals("No load", label(loads, 0));
        assertEquals("2/4 load", label(loads, 1));
        assertTrue(MisaViaOperatingPointTest.warns(loads, 0));

        // no load: current only
        app.row(0, "lvLoadPoints");
        assertEquals(View.GONE, app.find("etSpeed").getVisibility());
        assertEquals(View.GONE, app.find("etEfficiency").getVisibility());
        // Save stays disabled until the current is accepted: 0.01 is refused, 9.5 is accepted and
        // saved, which clears row 0's warning.
        assertFalse(app.find("btnSave").isEnabled());
        app.type("etCurrent", "0.01");
        assertFalse(app.find("btnSave").isEnabled());
        app.type("etCurrent", "9.5");
        app.click("btnSave");
        assertFalse(MisaViaOperatingPointTest.warns(loads, 0));

        // the second one becomes the 3/4 load (the kinds not taken): speed, efficiency and cos phi
        app.row(1, "lvLoadPoints");
        app.row(1, "spLoadPoint");
        assertEquals(View.VISIBLE, app.find("etSpeed").getVisibility());
        app.type("etSpeed", "1485");
        // A power factor of 1.2 is above 1 and keeps Save disabled until 0.62 is typed.
        app.type("etPowerFactor", "1.2");
        assertFalse(app.find("btnSave").isEnabled());
        app.type("etPowerFactor", "0.62");
        app.type("etEfficiency", "86.5");
        app.click("btnSave");
        assertEquals("3/4 load", label(loads, 1));
        // Reopening the row shows the saved kind in the spinner and the typed values unchanged.
        // Save then closes the editor again.
        app.row(1, "lvLoadPoints");
        assertEquals("3/4 load", app.<TextView>find("spinner").getText().toString());
        assertEquals("1485", MisaViaOperatingPointTest.text(app, "etSpeed"));
        assertEquals("0.62", MisaViaOperatingPointTest.text(app, "etPowerFactor"));
        assertEquals("86.5", MisaViaOperatingPointTest.text(app, "etEfficiency"));
        app.click("btnSave");

        // at most the four kinds; one removed
        for (int i = 0; i < 3; i++) {
            app.click("btnAdd");
        }
        // There are two rows before the three clicks. The third click finds Add disabled at four
        // rows, so the count stops at 4.
        assertEquals(4, loads.getAdapter().getCount());
        assertFalse(app.find("btnAdd").isEnabled());
        app.row(2, "lvLoadPoints");
        app.click("btnRemove");
        app.click("OK");
        assertEquals(3, loads.getAdapter().getCount());
        // Removing row 2 moves the former row 3 up, and it keeps its 5/4 label: labels follow the
        // kind, not the position.
        assertEquals("5/4 load", label(loads, 2));
    }
}
