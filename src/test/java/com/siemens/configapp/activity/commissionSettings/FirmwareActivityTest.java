package com.siemens.configapp.activity.commissionSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import app.dialog.FirmwareUpdateDialog;
import app.util2.AppUtils;
import box.Box;

import com.siemens.configapp.AppDriver;
import com.siemens.configapp.MyApplication;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.dashboard.DashboardActivity;
import com.siemens.lib_ble_v2.BleDevice;
import com.siemens.lib_ble_v2.DeviceParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The firmware screen with the box stand-in: the version and the "too old" banner, an update that
 * the phone serves on its Wi-Fi address (the test JVM runs in .ci/run's network namespace with a
 * wlan0) and the box downloads and installs, and the refusals on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Box box;

    /** The phone on the boxes' network, logged in to that box (its firmware version set first), on its firmware screen. */
    private AppDriver firmwareScreen(String name, String fwvers) {
        DeviceParameter.resetAll(); // a new app process holds no values of a box
        AppDriver.joinWifi("Plant-Net");
        AppDriver app = AppDriver.bootToDeviceList(System.out, name);
        box = AppDriver.box(name);
        box.set("getSyCfg", "fwvers", fwvers);
        // a phone's usual connection interval: at the default 8 ms the app's two-part JSON write
        // (getUpdat, sent while the file server starts) still sees its header's write done too early
        box.setRadioDelay(30);
        app.waitUntil(5, () -> app.find(name) != null);
        app.click(name);
        assertTrue(app.waitUntil(30, () -> app.find("etUsername") != null));
        app.type("etUsername", box.get("getUsCfg", "user"));
        app.type("etPassword", box.password());
        app.click("btnLogin");
        assertTrue(app.waitUntil(10, () -> app.current() instanceof DashboardActivity));
        app.click("btnFirmware");
        assertTrue(app.waitUntil(5, () -> app.current() instanceof FirmwareActivity && app.dialog() == null));
        app.print();
        return app;
    }

    private File file(String name, int size) throws IOException {
        File f = tmp.newFile(name);
        byte[] content = new byte[size];
        new Random(7).nextBytes(content);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
        return f;
    }

    /** The user taps Update (and continues past the network warning), the picker gives the file, the user confirms. */
    private void pickAndConfirm(AppDriver app, File file, boolean pastWarning) {
        app.pickedFile = file;
        int picked = app.external.size();
        app.click("btnUdpateFw");
        if (pastWarning) {
            app.click("btnPositive"); // Continue
        }
        assertEquals(picked + 1, app.external.size()); // the picker opened
        app.click("btnPositive");
    }

    /** The progress dialog of the latest update. */
    private static FirmwareUpdateDialog progressDialog() {
        FirmwareUpdateDialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof FirmwareUpdateDialog) {
                last = (FirmwareUpdateDialog) d;
            }
        }
        return last;
    }

    private static String text(Dialog d) {
        return ((TextView) d.findViewById(R.id.tvText)).getText().toString();
    }

    /** Lets the app run until the condition holds or that many seconds of real time (the box's and the app's timers) have passed. */
    private static boolean waitReal(AppDriver app, double seconds, BooleanSupplier condition) {
        long until = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            app.waitSeconds(0.1);
        }
        return condition.getAsBoolean();
    }

    /** Waits for the message; the progress dialog was shown and is closed again. */
    private void endsIn(AppDriver app, int message, double seconds) {
        String expected = app.current().getString(message);
        assertTrue(expected, waitReal(app, seconds, () -> app.find(expected) != null));
        app.print();
        assertNotNull(progressDialog());
        assertFalse(progressDialog().isShowing());
        app.click("btnPositive");
    }

    private static boolean bannerShown(AppDriver app) {
        return app.current().findViewById(R.id.layoutFwTooOld).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensWithTheBoxsVersionAndTheTooOldBanner() {
        AppDriver app = firmwareScreen("MOTOR01", "1.0.2.9");
        assertNotNull(app.find("1.0.2.9"));
        assertTrue(bannerShown(app));
    }

    @Test
    public void updateServesTheFileTheBoxInstallsItAndRestarts() throws IOException {
        AppDriver app = firmwareScreen("MOTOR01", "1.0.3.1");
        assertFalse(bannerShown(app));
        pickAndConfirm(app, file("fw_1.0.4.0.bin", 150_000), false);
        Set<String> shown = new LinkedHashSet<>();
        String reboot = app.current().getString(R.string.dlg_progress_firmware_update_reboot_title);
        assertTrue(waitReal(app, 20, () -> {
            if (progressDialog() != null && progressDialog().isShowing()) {
                shown.add(text(progressDialog()));
            }
            return app.find(reboot) != null;
        }));
        app.print();
        assertTrue(box.lastJson("getUpdat").contains(
                "http://" + AppUtils.getLocalAddresses(true, true)[0] + ":9999/fw_1.0.4.0.bin"));
        assertTrue(shown.toString(), shown.contains(app.current().getString(R.string.dlg_progress_firmware_update_uploading, "100%")));
        assertTrue(shown.toString(), shown.contains(app.current().getString(R.string.dlg_progress_firmware_update_sigcheck)));
        assertFalse(progressDialog().isShowing());
        app.click("btnPositive");
        assertFalse(app.current() instanceof FirmwareActivity);
        BleDevice device = MyApplication.getInstance().getConnectedDevice();
        assertFalse(device.isClientReady());
        assertTrue(waitReal(app, 5, () -> "1.0.4.0".equals(box.get("getSyCfg", "fwvers"))));
    }

    @Test
    public void theWifiCheckStopsOrWarnsBeforeThePicker() {
        AppDriver app = firmwareScreen("MOTOR01", "1.0.3.1");
        AppDriver.joinWifi(null); // the phone on no network it can name
        app.click("btnUdpateFw");
        assertNotNull(app.find(app.current().getString(R.string.wizard_fragment_firmware_update_dialog_no_wifi_message)));
        app.click("btnPositive");
        AppDriver.joinWifi("Office"); // another network than the box's
        app.click("btnUdpateFw");
        assertNotNull(app.find(app.current().getString(R.string.wizard_fragment_firmware_update_dialog_wrong_wifi_message)));
        app.click("btnNegative");
        assertTrue(app.external.isEmpty());
        assertTrue(app.dialog() == null);
    }

    @Test
    public void theBoxsRefusalsEndInTheirMessage() throws IOException {
        AppDriver app = firmwareScreen("MOTOR01", "1.0.3.1");
        // the user continues past the warning: the box cannot reach the phone on the other network
        AppDriver.joinWifi("Office");
        pickAndConfirm(app, file("fw_1.0.4.0.bin", 20_000), true);
        endsIn(app, R.string.dlg_error_fw_upload_failed, 20);
        // an empty file is not a firmware
        AppDriver.joinWifi("Plant-Net");
        pickAndConfirm(app, file("fw_1.0.4.1.bin", 0), false);
        endsIn(app, R.string.dlg_error_fw_sig_fail, 20);
        // the box takes the file but never reports the install: the app's 60 s wait runs out
        box.hangOnInstall();
        pickAndConfirm(app, file("fw_1.0.4.2.bin", 20_000), false);
        endsIn(app, R.string.dlg_error_fw_flash_failed, 75);
        assertEquals("1.0.3.1", box.get("getSyCfg", "fwvers"));
    }
}
