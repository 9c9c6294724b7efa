/*
 * Opens DetailActivity by Intent on top of a logged-in dashboard, then checks its tabs, functions,
 * settings writes, log paging and firmware install against the Box of the same name. open boots to
 * the device list, sets the box's onboarded state, logs in and waits until the dashboard has read
 * the serial number before it launches the screen. The app and box fields it sets are used by
 * every other helper, so each test calls open first. The page helpers look only inside the visible
 * pager fragment, because neighbouring pages reuse view ids. waitReal polls on the wall clock,
 * because the box answers in real time.
 */
package com.siemens.configapp.activity.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.galrino.SessionManager;
import box.Box;

import com.siemens.configapp.AppDriver;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.dashboard.DashboardActivity;
import com.siemens.lib_ble_v2.DeviceParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The device-details screen of another version (nothing in this app starts it), started by its
 * Intent over the dashboard of a box of the stand-in (stubs/box) the user has logged in to, as the
 * app leaves it in MyApplication.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DetailActivityTest {

    /**
     * A fresh folder for each test to hold the firmware file; JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppDriver app;
    private Box box;

    /** The phone on the boxes' network, logged in to that box (its dashboard), then the details screen by Intent. */
    private void open(String name, boolean onboarded) {
        DeviceParameter.resetAll(); // a new app process holds no values of a box
        SessionManager.logout();
        // The phone joins the box's network before boot; the firmware test later switches networks
        // to cut the box off from the phone's server.
        AppDriver.joinWifi("Plant-Net");
        app = AppDriver.bootToDeviceList(System.out, name);
        box = AppDriver.box(name);
        // Set before the list is read, so the advert and every screen built later reflect this
        // state.
        box.setOnboarded(onboarded);
        assertTrue(waitReal(20, () -> app.find(name) != null));
        app.waitSeconds(1); // the list has the advert with this state
        app.click(name);
        assertTrue(waitReal(20, () -> app.find("etUsername") != null));
        // The user name is taken from the box's own getUsCfg group rather than a fixed value.
        app.type("etUsername", box.get("getUsCfg", "user"));
        app.type("etPassword", box.password());
        app.click("btnLogin");
        // the dashboard has read the box
        assertTrue(waitReal(20, () -> app.current() instanceof DashboardActivity && app.dialog() == null
                && !text("tvSerialNumber").isEmpty()));
        app.launch(new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class));
        // The screen counts as ready once its function list smafuList exists.
        assertTrue(waitReal(20, () -> app.current() instanceof DetailActivity && app.find("smafuList") != null));
    }

    private String text(String id) {
        TextView v = app.find(id);
        // Returns null when no view has that id, so a wait can poll before the view is built.
        return v == null ? null : v.getText().toString();
    }

    /** A view of the page shown now: the pager keeps its neighbours, which reuse ids (btnSend...). */
    private <T extends View> T shown(String id) {
        // Resolves the id name to the app's resource id at run time, because the tests refer to
        // views by name.
        int res = RuntimeEnvironment.getApplication().getResources().getIdentifier(id, "id", RuntimeEnvironment.getApplication().getPackageName());
        for (Fragment f : ((DetailActivity) app.current()).getSupportFragmentManager().getFragments()) {
            // The first fragment that has the user-visible hint and a built view is taken as the
            // shown page; when none qualifies the method returns null.
            if (f.getUserVisibleHint() && f.getView() != null) {
                return f.getView().findViewById(res);
            }
        }
        return null;
    }

    private String shownText(String id) {
        TextView v = shown(id);
        return v == null ? null : v.getText().toString();
    }

    private void typeShown(String id, String value) {
        ((EditText) shown(id)).setText(value);
        // settle lets the app process the new text before the next step runs.
        app.settle();
    }

    private void clickShown(String id) {
        shown(id).performClick();
        app.settle();
    }

    /** Opens a tab (or sub tab) and waits until its view shows that text. */
    private void tab(String title, String id, String expected) {
        // After the click, waits up to 20 seconds for the expected value and for no dialog, since
        // a progress dialog shows while the box is read; on failure the message includes the text
        // actually shown.
        app.click(title);
        assertTrue(title + ": " + id + " = " + expected + ", shown " + shownText(id),
                waitReal(20, () -> expected.equals(shownText(id)) && app.dialog() == null));
    }

    /** The showing dialog with that message (the app may show a progress dialog over it), or null. */
    private static AlertDialog dialog(String message) {
        // Searches from the newest dialog down, so a dialog shown over an older one with the same
        // message wins; dialogs no longer showing are skipped.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            TextView m = d.findViewById(android.R.id.message);
            if (d.isShowing() && d instanceof AlertDialog && m != null && message.equals(m.getText().toString())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Since the box's n-th command: the group written (JSON under its name), then read (its command). */
    private boolean writtenAndReadBack(int n, String group) {
        // Counts the commands received from index n on; the write and the read-back each appear
        // under the group's name. For example, [getEnSet, getEnSet] after n gives a frequency of
        // 2, so the result is true as long as lastJson holds the written JSON.
        List<String> since = box.received().subList(n, box.received().size());
        return java.util.Collections.frequency(since, group) >= 2 && box.lastJson(group) != null;
    }

    /** Lets the app run until the condition holds or that many seconds of real time (the box's own time) have passed. */
    private boolean waitReal(double seconds, BooleanSupplier condition) {
        // Measures wall-clock time instead of the app's scheduler, and each loop step advances the
        // app by 0.1 seconds.
        long until = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            app.waitSeconds(0.1);
        }
        // Checks once more after the deadline, so a condition met during the last step still
        // counts.
        return condition.getAsBoolean();
    }

    /**
     * Clicks a function's button (and OK in its confirmation, after typing into its field); the box
     * gets the command; returns the box's result the snack bar shows.
     */
    private String function(String button, String command, boolean confirm, String typed) {
        // Waits until the previous snack bar has gone, so the text read at the end belongs to this
        // command.
        assertTrue(waitReal(20, () -> app.find("snackbar_text") == null)); // the last result has gone
        // Marks where this command's traffic starts in the box's list of received commands.
        int before = box.received().size();
        app.click(button);
        // The password field is the second child of the parent of the view whose text is the
        // factory-reset Wi-Fi password label; the typed value goes there before OK.
        if (typed != null) {
            ((EditText) ((ViewGroup) app.find(string(R.string.fragment_smafu_funct_factory_reset_pw_wifi)).getParent()).getChildAt(1)).setText(typed);
        }
        if (confirm) {
            app.click("OK");
        }
        assertTrue(button, waitReal(20, () -> app.find("snackbar_text") != null));
        // The command must be among those received after the click.
        assertTrue(command, box.received().subList(before, box.received().size()).contains(command));
        return text("snackbar_text");
    }

    @Test
    public void opensWithTheBoxDataOnItsTabs() {
        open("MOTOR01", true);
        assertEquals("MOTOR01", app.current().getTitle().toString());
        assertEquals(7, ((ListView) app.find("smafuList")).getCount()); // the functions of a logged-in API 6 box
        app.click("Settings");
        // Opening Settings makes the app read getSyCfg; the wait ends once the box's firmware
        // version appears in the field.
        assertTrue(waitReal(20, () -> box.get("getSyCfg", "fwvers").equals(text("tfSysFwversion"))));
        assertEquals(box.get("getSyCfg", "ntpserver"), text("tfSysNtpServer"));
        tab("Wi-Fi", "tfCurrentSsid", box.get("getWfCfg", "ssid"));
        app.click("Intervals");
        // The spinner's selected item must equal sensinterv divided by 60 with integer division;
        // e.g. 3600 gives "60" and 90 gives "1".
        assertTrue(waitReal(20, () -> String.valueOf(Integer.parseInt(box.get("getSeCfg", "sensinterv")) / 60)
                .equals(((Spinner) app.find("spMInterval")).getSelectedItem().toString())));
        // The rated power is shown with " kW" added after the box's value.
        tab("Motor data", "tfPower", box.get("getEnSet", "RatedPower") + " kW");
        assertEquals(box.get("getEnSet", "Par.P6"), shownText("tfP6"));
        tab("User", "tfUserName", box.get("getUsCfg", "user"));
        tab("Onboarding data", "tfAssetName", box.get("On_Board", "assetName"));
        tab("Factory data", "tfPsite", box.get("getFaSet", "prodsite"));
        assertEquals(box.get("getFaSet", "macwifi"), shownText("tfMacWifi"));
        // Each tab read its own group from the box, and On_Board appears as a command of that
        // name.
        assertTrue(box.received().containsAll(List.of("getSyCfg", "getWfCfg", "getSeCfg", "getEnSet", "getUsCfg", "On_Board", "getFaSet")));
    }

    @Test
    public void functionsSendTheirCommandsAndShowTheBoxResult() {
        open("MOTOR05", true); // API 2: offboarding is the box's own command here
        // The no-error notification is the text the snack bar shows after a successful command.
        String done = string(R.string.notification_no_error);
        assertEquals(done, function("Blink", "LEDBlink", false, null));
        // The battery level is lowered first so that its reset to 100 can be observed.
        box.set("getSyCfg", "battlevel", "12");
        assertEquals(done, function("Reset battery", "BattRepl", true, null));
        assertEquals("100", box.get("getSyCfg", "battlevel"));
        // The box refuses the too-short password with the data-incorrect result; the longer one
        // changes only the Wi-Fi password, and the login password stays at the factory value.
        assertEquals(string(R.string.notification_data_incorrect), function("Reset password", "FacResPW", true, "short"));
        assertEquals(done, function("Reset password", "FacResPW", true, "new-wifi-2025"));
        assertEquals("new-wifi-2025", box.wifiPassword());
        assertEquals("admin0000", box.password()); // the factory login
        // Offboard is offered only while the box is onboarded, and the rebuilt pages no longer
        // have it.
        assertEquals(done, function("Offboard", "OFFBOARD", true, null));
        assertFalse(box.isOnboarded());
        assertTrue(waitReal(20, () -> app.find("Offboard") == null)); // the pages are built again
        assertEquals(done, function("Factory reset", "FacResDF", true, null));
        app.click("Restart");
        app.click("OK");
        // Restart makes the box drop the link, which the app reports as a connection-timeout
        // dialog; confirming that dialog leaves DetailActivity.
        String lost = string(R.string.ble_error_msg_connection_timeout);
        assertTrue(waitReal(20, () -> dialog(lost) != null)); // the box restarts and ends the link
        assertTrue(box.received().contains("DoReboot"));
        dialog(lost).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitReal(20, () -> !(app.current() instanceof DetailActivity)));
    }

    @Test
    public void settingsAreWrittenAndReadBack() {
        open("MOTOR01", true);
        app.click("Settings");
        // The box's current network is the one the phone joined in open.
        tab("Wi-Fi", "tfCurrentSsid", "Plant-Net");
        app.click("rbSelectVisible");
        assertTrue(waitReal(20, () -> ((Spinner) app.find("spNetworkSsid")).getCount() == 3)); // the networks the box sees
        // Row 1 holds the network "Office", as the later read-back shows.
        app.row(1, "spNetworkSsid");
        app.type("tfPassword", "wrong-password");
        app.click("btnSend");
        String failed = string(R.string.dlg_wificfg_err);
        assertTrue(waitReal(20, () -> dialog(failed) != null)); // the box's one result decides
        dialog(failed).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.row(1, "spNetworkSsid");
        app.type("tfPassword", "office-guest");
        app.click("btnSend");
        assertTrue(waitReal(20, () -> dialog(string(R.string.dlg_wificfg_success)) != null));
        // The box now holds the new SSID, and the screen reads it back into tfCurrentSsid.
        assertEquals("Office", box.get("getWfCfg", "ssid"));
        assertTrue(waitReal(20, () -> "Office".equals(text("tfCurrentSsid")))); // read back
        dialog(string(R.string.dlg_wificfg_success)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        box.set("getEnSet", "NominalEfficiency", ""); // a box that holds no rated efficiency
        // Even without an efficiency value, the motor page still loads and shows the rated power
        // as 15.0 kW.
        tab("Motor data", "tfPower", "15.0 kW");
        // Commands received before the write are left out of writtenAndReadBack.
        int reads = box.received().size();
        typeShown("tfP6", "72.5");
        clickShown("btnSend");
        assertTrue(waitReal(20, () -> writtenAndReadBack(reads, "getEnSet")));
        assertEquals("72.5", box.get("getEnSet", "Par.P6"));
        // The read-back fills tfP6 with the stored 72.5 once the progress dialog has closed.
        assertTrue(waitReal(20, () -> app.dialog() == null && "72.5".equals(shownText("tfP6"))));

        tab("User", "tfUserName", "admin");
        typeShown("tfUserName", "service");
        typeShown("tfPassword", "Service123");
        typeShown("tfRepeatPassword", "Service123");
        int sent = box.received().size();
        clickShown("btnSend");
        assertTrue(waitReal(20, () -> writtenAndReadBack(sent, "getUsCfg")));
        assertEquals("service", box.get("getUsCfg", "user"));
        assertEquals("Service123", box.password());
        // After success the user field shows the new name and the password field is cleared.
        assertTrue(waitReal(20, () -> "service".equals(shownText("tfUserName")) && "".equals(shownText("tfPassword"))));
    }

    @Test
    public void logTabPagesTheDeviceAndPendingLog() {
        open("MOTOR01", true);
        // The log size is taken before opening so the labels can be built from it; e.g. with 25
        // entries the first page ends "10   [1 ... 10]" and after Next "25   [11 ... 25]".
        int size = box.logSize();
        app.click("Logs");
        assertTrue(waitReal(20, () -> text("lblLoadedMessages") != null && text("lblLoadedMessages").endsWith("10   [1 ... 10]")));
        app.click("btnNext");
        assertTrue(waitReal(20, () -> text("lblLoadedMessages").endsWith(size + "   [11 ... " + size + "]")));
        // The second page holds every remaining entry, 15 in that example.
        assertEquals(size - 10, ((ListView) app.find("logList")).getCount());
        // The first page was asked for with get10Log and the rest with NEXTLOGS.
        assertTrue(box.received().containsAll(List.of("get10Log", "NEXTLOGS")));
        app.click("Pending log");
        int pending = box.pendingSize();
        assertTrue(waitReal(20, () -> text("lblLoadedMessagesPen") != null
                && text("lblLoadedMessagesPen").endsWith(pending + "   [1 ... " + pending + "]")));
        assertEquals(pending, ((ListView) app.find("logListPen")).getCount());
    }

    @Test
    public void olderBoxesSendLogsAndNetworksAsObjects() {
        open("MOTOR02", false); // API 4
        app.click("Logs");
        int size = box.logSize();
        // This box's first label covers its whole log, from 1 to its size.
        assertTrue(waitReal(20, () -> text("lblLoadedMessages") != null
                && text("lblLoadedMessages").endsWith(size + "   [1 ... " + size + "]")));
        app.back();
        app.click("Settings");
        app.click("Wi-Fi");
        assertTrue(waitReal(20, () -> app.dialog() == null));
        app.click("rbSelectVisible");
        // This box reports two visible networks where MOTOR01 reports three.
        assertTrue(waitReal(20, () -> ((Spinner) app.find("spNetworkSsid")).getCount() == 2));
    }

    @Test
    public void firmwareIsServedByThePhoneAndInstalled() throws Exception {
        open("MOTOR01", true);
        File fw = tmp.newFile("sb-fw-1.0.4.0.bin");
        Files.write(fw.toPath(), "firmware image".getBytes(StandardCharsets.US_ASCII));
        app.click("Settings");
        app.click("Firmware");
        // Set before the click so that selecting a file yields this one, as tfFile then shows.
        app.pickedFile = fw;
        app.click("btnSelectFile");
        assertEquals(fw.getName(), text("tfFile"));

        AppDriver.joinWifi("Office"); // the phone on another network: the box cannot reach its server
        app.click("btnStartFile");
        // Step 0 of the upload fails, and its dialog is dismissed before the retry.
        String failed = string(R.string.dlg_error_fw_file_upload_step_0_failed);
        assertTrue(waitReal(20, () -> dialog(failed) != null));
        dialog(failed).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppDriver.joinWifi("Plant-Net");
        app.click("btnStartFile");
        // The progress text for step 1 of 2 is formatted from the app's own resource, so it shows
        // the transfer has started.
        assertTrue(waitReal(20, () -> app.find(RuntimeEnvironment.getApplication().getString(R.string.dlg_progress_step, 1, 2)) != null));
        String reboot = string(R.string.dlg_progress_firmware_update_reboot_msg);
        assertTrue(waitReal(20, () -> dialog(reboot) != null));
        assertTrue(waitReal(20, () -> !box.isLinked())); // the box restarts
        assertTrue(waitReal(20, () -> "1.0.4.0".equals(box.get("getSyCfg", "fwvers"))));
        assertNotNull(dialog(reboot)); // the disconnect raised no error over it
        dialog(reboot).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitReal(20, () -> !(app.current() instanceof DetailActivity)));
    }
}
