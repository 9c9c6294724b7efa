/*
 * Tests the device list. Each test boots to MainActivity with a comma-separated list of box names,
 * then polls with waitUntil, because scans and Bluetooth exchanges finish asynchronously. The
 * helpers read only the rows the RecyclerView currently has attached. names collects their device
 * names, row finds one by name, texts gathers the visible strings under a view, and icon gives a
 * drawable's ConstantState so that icons compare by identity. Each test sets the app field before
 * any helper runs, since every helper reads the current activity from it.
 */
package com.siemens.configapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.siemens.configapp.activity.login.LoginActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import box.Box;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device list: scan, blink, connect, each against the box stand-ins (stubs/box). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AppDriver app;

    /** Boxes in range are listed with name and state; a box off air goes stale, then leaves; a pull scans again. */
    @Test
    public void listsTheBoxesInRange() {
        app = AppDriver.bootToDeviceList(System.out, "MOTOR01,MOTOR02");
        // The order matters too: MOTOR01 must be listed above MOTOR02.
        assertTrue(app.waitUntil(5, () -> names().equals(Arrays.asList("MOTOR01", "MOTOR02"))));
        // MOTOR01 is onboarded with its Wi-Fi up, MOTOR02 neither
        assertSame(icon(R.drawable.ic_wifi_ok), ((ImageView) row("MOTOR01").findViewById(R.id.imgWifi)).getDrawable().getConstantState());
        // assertSame relies on drawables loaded from the same resource sharing one ConstantState,
        // so identity shows which icon the row set.
        assertSame(icon(R.drawable.ic_wifi_err), ((ImageView) row("MOTOR02").findViewById(R.id.imgWifi)).getDrawable().getConstantState());
        assertSame(icon(R.drawable.msph_status_ok), ((ImageView) row("MOTOR01").findViewById(R.id.imgGalriNo)).getDrawable().getConstantState());
        assertSame(icon(R.drawable.msph_status_offboarded), ((ImageView) row("MOTOR02").findViewById(R.id.imgGalriNo)).getDrawable().getConstantState());

        AppDriver.box("MOTOR02").goAway();
        String lost = app.current().getString(R.string.dev_overview_dev_lost);
        // Two stages: within 90 s the row only shows the lost text, and within a further 250 s the
        // row is dropped.
        assertTrue(app.waitUntil(90, () -> texts(row("MOTOR02")).contains(lost)));
        assertTrue(app.waitUntil(250, () -> names().equals(Arrays.asList("MOTOR01"))));

        AppDriver.box("MOTOR02").comeBack();
        // A click on the refresh container pulls it down and starts a new scan.
        app.click("swipeContainer");
        assertTrue(app.waitUntil(5, () -> names().equals(Arrays.asList("MOTOR01", "MOTOR02"))));
        // A fresh sighting clears the lost text. texts skips hidden views, so a hidden lost label
        // does not count here.
        assertFalse(texts(row("MOTOR02")).contains(lost));
    }

    /** With Bluetooth off, the next scan asks the phone to switch it on; once on, a pull lists the boxes. */
    @Test
    public void asksToSwitchBluetoothOn() {
        app = AppDriver.bootToDeviceList(System.out, "MOTOR01");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.click("swipeContainer");
        app.waitSeconds(3);
        // app.external records the intents the app sent out; the newest one must be the request to
        // enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, app.external.get(app.external.size() - 1).getAction());
        // With Bluetooth off the scan lists nothing.
        assertTrue(names().isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.click("swipeContainer");
        assertTrue(app.waitUntil(5, () -> names().equals(Arrays.asList("MOTOR01"))));
    }

    /** The motor icon connects, blinks the LED, reads the firmware version and disconnects. */
    @Test
    public void blinksTheBox() {
        app = AppDriver.bootToDeviceList(System.out, "MOTOR01");
        Box box = AppDriver.box("MOTOR01");
        assertTrue(app.waitUntil(5, () -> names().contains("MOTOR01")));
        // The click goes straight to the engine icon, not to the row, so this blinks the box
        // instead of connecting for a login.
        row("MOTOR01").findViewById(R.id.imgEngine).performClick();
        String version = app.current().getString(R.string.dev_overview_version) + " 1.0.3.1";
        // Both must hold: the version reached the row and the link is closed again.
        assertTrue(app.waitUntil(20, () -> texts(row("MOTOR01")).contains(version) && !box.isLinked()));
        // An exact list: the box received these two commands in this order and nothing else.
        assertEquals(Arrays.asList("LEDBlink", "getSyCfg"), box.received());
        // the scan runs again: the row follows the box's adverts
        box.set("getSyCfg", "battlevel", "10");
        // A battlevel of "10" must show ic_battery_20; the states are compared with == for the
        // same identity reason as above.
        assertTrue(app.waitUntil(5, () -> icon(R.drawable.ic_battery_20)
                == ((ImageView) row("MOTOR01").findViewById(R.id.imgBattery)).getDrawable().getConstantState()));
    }

    /** A box marked not supported gets the not-supported dialog; a supported one pairs and the login opens. */
    @Test
    public void connectsToASupportedBox() {
        app = AppDriver.bootToDeviceList(System.out, "MOTOR01,MOTOR03");
        assertTrue(app.waitUntil(5, () -> names().size() == 2));
        app.click("MOTOR03");
        assertNotNull(app.dialog());
        assertNotNull(app.find(app.current().getString(R.string.not_supported_title)));
        app.click("OK");
        // The refusal happens before any link: MOTOR03 received nothing and stays unlinked.
        assertTrue(AppDriver.box("MOTOR03").received().isEmpty());
        assertFalse(AppDriver.box("MOTOR03").isLinked());

        app.click("MOTOR01");
        assertTrue(app.waitUntil(10, () -> app.current() instanceof LoginActivity));
        assertEquals("MOTOR01", ((TextView) app.find("tvBleName")).getText().toString());
        assertTrue(AppDriver.box("MOTOR01").isLinked());
        // The login leaves the chosen box as the application's connected device.
        assertEquals("MOTOR01", MyApplication.getInstance().getConnectedDevice().getName());
    }

    // ---------------- the list's rows

    private RecyclerView list() {
        return app.current().findViewById(R.id.recView);
    }

    /**
     * Rows without a tvDevName view are skipped, so the list can also hold other kinds of child.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tvDevName);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private View row(String name) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.tvDevName);
            if (t != null && t.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        // When no row matches, a fresh empty View is returned instead of null; texts gives an
        // empty list for it.
        return new View(app.current());
    }

    private static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        // isShown keeps hidden or gone labels out, so only text the user can see is collected.
        if (v instanceof TextView && v.isShown()) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return texts;
    }

    private android.graphics.drawable.Drawable.ConstantState icon(int res) {
        return app.current().getDrawable(res).getConstantState();
    }
}
