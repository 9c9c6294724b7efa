/*
 * Exercises the dashboard on the boxes, with different API versions and failures. boot resets the
 * session and stored device parameters, records every Activity created and copies the driver's
 * printed lines into log. login walks from the device list through the box login until the
 * dashboard has read the box. Small helpers read texts, icon resources and visibility, wait for a
 * string resource and tap a button, or tap a control and report which Activity it opened before
 * closing it again. The tests check shown data, commands and JSON the box received, screens and
 * wizards started, and error messages.
 */
package com.siemens.configapp.activity.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.siemens.configapp.AppDriver;
import com.siemens.configapp.HelpActivity;
import com.siemens.configapp.MainActivity;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.commissionSettings.AssetInfoActivity;
import com.siemens.configapp.activity.commissionSettings.FirmwareActivity;
import com.siemens.configapp.activity.commissionSettings.IntervalsActivity;
import com.siemens.configapp.activity.commissionSettings.LoginDataActivity;
import com.siemens.configapp.activity.commissionSettings.MotorDataActivity;
import com.siemens.configapp.activity.commissionSettings.NtpServerActivity;
import com.siemens.configapp.activity.commissionSettings.WifiActivity;
import com.siemens.configapp.activity.log.LogActivity;
import com.siemens.configapp.activity.maintenancePages.FactorySettings;
import com.siemens.configapp.activity.splash.AboutContentActivity;
import com.siemens.configapp.activity.wizard.WizardActivity;
import com.siemens.configapp.activity.wizard.WizardLauncher.WizardType;
import com.siemens.lib_ble_v2.DeviceParameter;

import app.galrino.SessionManager;
import box.Box;
import cloud.CloudStandIn;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dashboard, reached from the device list through the box login, on the box stand-ins (stubs/box). */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * Set by boot; every helper below reads it, so boot must run first in each test.
     */
    private AppDriver app;
    /** What the driver printed (the screens it started). */
    private final StringBuilder log = new StringBuilder();
    /** Every Activity the app created. */
    private final List<Activity> created = new ArrayList<>();

    /** The phone with the given boxes up, the app at its device list. */
    private void boot(String boxes) {
        SessionManager.logout(); // a new app process holds no session
        DeviceParameter.resetAll(); // nor values read from an earlier box
        // Catches every Activity as it is created, even one that closes before the test looks,
        // which wizards() relies on; a new callback is registered on each call.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { created.add(a); }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
        // Only println(String) is overridden, so just those lines are copied into log before they
        // are printed; autoflush is on.
        app = AppDriver.bootToDeviceList(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                log.append(line).append('\n');
                super.println(line);
            }
        }, boxes);
    }

    /** Taps the box in the list and logs in to it: its dashboard. */
    private Box login(String name, String user, String password) {
        // The box must be listed in the device list before it can be tapped.
        assertTrue(app.waitUntil(10, () -> app.current() instanceof MainActivity && app.find(name) != null));
        app.click(name);
        assertTrue(app.waitUntil(15, () -> app.find("etUsername") != null));
        app.type("etUsername", user);
        app.type("etPassword", password);
        app.click("btnLogin");
        // the dashboard's read of the box is done when the serial number shows
        boolean read = app.waitUntil(20, () -> app.current() instanceof DashboardActivity
                && !text("tvSerialNumber").isEmpty() && app.dialog() == null);
        // Printed before the assertion so a failed login still shows the screen in the output.
        app.print();
        assertTrue(read);
        // The Box the tests then inspect or change is the one of the same name.
        return AppDriver.box(name);
    }

    private String text(String id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    private int icon(String id) {
        // Robolectric records which drawable resource a drawable was made from, so icons are
        // compared by their R.drawable id.
        return shadowOf(((ImageView) app.find(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * isShown is false when the view or any of its parents is not visible.
     */
    private boolean shown(String id) {
        return app.find(id).isShown();
    }

    /**
     * The resource is turned into text in the current Activity, so the search matches the language
     * the screen uses.
     */
    private boolean says(int res) {
        return app.find(app.current().getString(res)) != null;
    }

    /** Waits for the message, then confirms it. */
    private void confirm(int res, String button) {
        // The expected message text doubles as the assertion message when it never appears.
        assertTrue(app.current().getString(res), app.waitUntil(15, () -> says(res)));
        app.click(button);
    }

    /** Clicks and returns the Activity that opened on top (closed again at once), or null. */
    private Activity open(String id) {
        // If the click opens nothing, the current Activity stays the dashboard and null is
        // returned. Otherwise the new top is finished, and the method waits for the dashboard to
        // be current with no dialog, so the next click starts from the same state.
        Activity dashboard = app.current();
        app.click(id);
        Activity top = app.current();
        if (top == dashboard) {
            return null;
        }
        top.finish();
        app.settle();
        assertTrue(app.waitUntil(10, () -> app.current() == dashboard && app.dialog() == null));
        return top;
    }

    /** The types of the wizards the app started (their screens may close before a step ends). */
    private List<Object> wizards() {
        // Reads WIZARD_TYPE from the intent of every WizardActivity created so far, in creation
        // order, so a wizard is seen even after its screen closed.
        List<Object> types = new ArrayList<>();
        for (Activity a : created) {
            if (a instanceof WizardActivity) {
                types.add(a.getIntent().getSerializableExtra("WIZARD_TYPE"));
            }
        }
        return types;
    }

    private static WizardType wizard(Activity a) {
        // Fails the test when the opened Activity is not a wizard, also when open returned null.
        assertTrue(a instanceof WizardActivity);
        return (WizardType) a.getIntent().getSerializableExtra("WIZARD_TYPE");
    }

    @Test
    public void opensWithTheAdvertAndTheBoxData() {
        boot("MOTOR01");
        Box box = login("MOTOR01", "admin", "Admin1234");
        assertEquals(R.drawable.ic_battery_100, icon("imgBattery"));      // advert battery step 4
        assertEquals(R.drawable.msph_status_ok, icon("imgGalriNo"));      // onboarded and paired
        assertEquals(R.drawable.ic_wifi_ok, icon("imgWifi"));
        assertEquals(R.drawable.ic_ble_rssi_new_3, icon("imgRSSI"));      // -48 dBm
        assertEquals(R.drawable.ic_vibrate, icon("imgEngine"));           // engine data set
        assertEquals(box.get("getSyCfg", "blename"), text("tvDevName"));
        assertEquals(box.get("getSyCfg", "fwvers"), text("tvFwVersion"));
        // Normal text colour for the firmware version here, compared with the error colour shown
        // for MOTOR02 below.
        assertEquals(app.current().getColor(R.color.siemens_text_level2),
                ((TextView) app.find("tvFwVersion")).getCurrentTextColor());
        assertEquals(box.get("getFaSet", "sernum"), text("tvSerialNumber"));
        // The MLFB is not compared with a view but with the value stored in the device parameters.
        assertEquals(box.get("getFaSet", "mlfb"), DeviceParameter.MLFB.getValue());
        assertEquals(box.get("getSyCfg", "battlevel") + "%", text("tvBatteryState"));
        assertTrue(shown("tvAssetName"));
        assertEquals(box.get("On_Board", "assetName"), text("tvAssetName"));
    }

    @Test
    public void actionsSendTheirCommandsAndShowTheirResults() {
        boot("MOTOR01");
        // Set before login, so the dashboard reads 50 from the box.
        AppDriver.box("MOTOR01").set("getSyCfg", "battlevel", "50");
        Box box = login("MOTOR01", "admin", "Admin1234");
        assertEquals("50%", text("tvBatteryState"));

        app.click("btnReplaceBattery");
        confirm(R.string.dlg_confirm_action_batt_replace, "btnPositive");
        // After the replacement the battery shows 100% again and the confirming dialog has closed.
        assertTrue(app.waitUntil(10, () -> "100%".equals(text("tvBatteryState")) && app.dialog() == null));
        assertEquals(R.drawable.ic_battery_100, icon("imgBattery"));
        assertTrue(box.received().contains("BattRepl"));

        app.click("btnSyncNow");
        confirm(R.string.dlg_sync_ms_success, "OK");
        assertTrue(box.received().contains("StartSyn"));

        app.click("imgEngine");
        // Tapping the engine icon greys it (inactive) within 2 and restores it within 5 more,
        // while the box receives LEDBlink.
        assertTrue(app.waitUntil(2, () -> icon("imgEngine") == R.drawable.ic_vibrate_inactive));
        assertTrue(app.waitUntil(5, () -> icon("imgEngine") == R.drawable.ic_vibrate));
        assertTrue(box.received().contains("LEDBlink"));

        app.click("btnUsrReset");
        app.type("tfPassword", "new-wifi-2025");
        app.click("btnConfirm");
        confirm(R.string.dlg_reset_pw_success_msg, "OK");
        // The exact JSON sent: one FacResPW group holding only the typed Wi-Fi password.
        assertEquals("{\"FacResPW\":{\"wifipw\":\"new-wifi-2025\"}}", box.lastJson("FacResPW"));

        app.click("btnFacReset");
        // Two confirmations in a row: the critical button of the question, then OK on the success
        // message, which leads back to the device list.
        confirm(R.string.dlg_confirm_action_factory_reset, "btnPositiveCritical");
        confirm(R.string.factory_reset_successful, "OK");
        assertTrue(app.waitUntil(5, () -> app.current() instanceof MainActivity));
        assertNull(app.dialog());
        assertFalse(box.isOnboarded());

        login("MOTOR01", "admin", "admin0000");     // the factory login, now not commissioned
        // A box that is not commissioned offers commissioning and no offboarding.
        assertTrue(shown("btnCommission"));
        assertFalse(shown("btnOffboard"));
        app.click("btnRestart");
        confirm(R.string.dlg_restart_sidrive_message, "btnPositiveCritical");
        assertTrue(app.waitUntil(5, () -> app.current() instanceof MainActivity));
        // The reboot command may reach the box only after the app is back at the list, so it is
        // waited for; the received commands form the failure message.
        assertTrue(box.received().toString(), app.waitUntil(3, () -> box.received().contains("DoReboot")));
    }

    @Test
    public void eachButtonOpensItsScreen() {
        boot("MOTOR01");
        AppDriver.box("MOTOR01").set("getEnSet", "Par.P6", "0.0");     // motor data not yet entered
        login("MOTOR01", "admin", "Admin1234");
        // Each row pairs a dashboard control with the Activity class it must open; a null from
        // open fails the comparison against that class.
        Object[][] screens = {{"btnMessages", LogActivity.class}, {"btnFactorysettings", FactorySettings.class},
                {"btnLoginData", LoginDataActivity.class}, {"btnWifi", WifiActivity.class},
                {"btnFirmware", FirmwareActivity.class}, {"btnIntervals", IntervalsActivity.class},
                {"btnAssetInfo", AssetInfoActivity.class}, {"btnMotorData", MotorDataActivity.class},
                {"btnNtpServer", NtpServerActivity.class}, {"option_terms_of_use", AboutContentActivity.class}};
        for (Object[] s : screens) {
            Activity a = open((String) s[0]);
            assertEquals((String) s[0], s[1], a == null ? null : a.getClass());
        }
        Activity help = open("imHelp");
        // The help page passed to HelpActivity reflects the dashboard's state for this onboarded
        // box.
        assertEquals(HelpActivity.HelpPage.DASHBOARD_ONBOARDED, help.getIntent().getSerializableExtra("PAGE"));
    }

    /** API 4 and API 2 boxes, both not commissioned: the cloud wizards need API 3, Wi-Fi and firmware are open up to API 2. */
    @Test
    public void olderApiVersionsGetTheFunctionsTheirRulesAllow() {
        // Both boxes are up, so the test can leave the first dashboard and log in to the second.
        boot("MOTOR02,MOTOR05");
        login("MOTOR02", "service", "Serv2023");
        assertTrue(shown("btnCommission") && shown("btnReplaceModule"));
        assertFalse(shown("btnCommissionUnavailable") || shown("btnReplaceModuleUnavailable"));
        assertFalse(shown("btnWifi") || shown("btnFirmware") || shown("llAssetName"));
        // The firmware version of MOTOR02 is shown in the error colour.
        assertEquals(app.current().getColor(R.color.icon_err), ((TextView) app.find("tvFwVersion")).getCurrentTextColor());
        // Back to the device list to log in to the second box.
        app.back();

        login("MOTOR05", "admin", "Admin1234");
        assertTrue(shown("btnCommissionUnavailable") && shown("btnReplaceModuleUnavailable"));
        assertFalse(shown("btnCommission") || shown("btnReplaceModule"));
        assertTrue(shown("btnWifi") && shown("btnFirmware") && shown("btnReplaceBattery") && shown("btnUsrReset"));
        assertFalse(shown("btnAssetInfo") || shown("btnLoginData") || shown("llAssetName"));
        // The unavailable button opens no screen and no dialog.
        assertNull(open("btnCommissionUnavailable"));
        assertNull(app.dialog());
    }

    @Test
    public void theWizardsStartFromHere() {
        // The returned URL is set as MOTOR01's registrationUrl below, so the replace-motor flow
        // signs in and asks for reasons there.
        String url = CloudStandIn.start();
        boot("MOTOR01,MOTOR02");
        login("MOTOR02", "service", "Serv2023");       // not commissioned
        // open closes each wizard at once, so only the type in its intent is checked.
        assertEquals(WizardType.COMMISSIONING, wizard(open("btnCommission")));
        assertEquals(WizardType.REPLACE_MODULE, wizard(open("btnReplaceModule")));
        app.back();

        Box box = AppDriver.box("MOTOR01");
        box.set("On_Board", "registrationUrl", url);
        box.set("getEnSet", "Par.P6", "0.0");          // motor data not entered: the motor can be replaced
        login("MOTOR01", "admin", "Admin1234");
        app.click("btnReplaceMotor");                    // signs in to the box's cloud first
        // The wizard may already have closed, so it is found through the recorded Activities
        // rather than the current one.
        assertTrue(app.waitUntil(20, () -> wizards().contains(WizardType.REPLACE_MOTOR)));
        // The driver's log shows the sign-in screen was started before the wizard.
        assertTrue(log.indexOf(">> start MSLoginActivity") >= 0);
        // the wizard's first page asks the cloud for the reasons: let that end before the session does
        assertTrue(app.waitUntil(10, () -> CloudStandIn.requests().contains("GET /registration/api/replace/motor/options")));
        // Finished only if still on top, as the wizard may have closed by itself.
        app.waitSeconds(1);
        if (app.current() instanceof WizardActivity) {
            app.current().finish();
        }
        assertTrue(app.waitUntil(10, () -> app.current() instanceof DashboardActivity));
        app.back();

        box.set("getEnSet", "Par.P6", "71.123001");    // motor data entered: the asset can be replaced
        login("MOTOR01", "admin", "Admin1234");
        // The asset is replaced on the same box after its motor data was set above.
        app.click("btnReplaceAsset");
        assertTrue(app.waitUntil(20, () -> wizards().contains(WizardType.REPLACE_ASSET)));
    }

    @Test
    public void failuresReachTheUser() {
        boot("MOTOR01");
        Box box = login("MOTOR01", "admin", "Admin1234");
        // A Wi-Fi network other than the box's own makes the sync fail with the Wi-Fi error.
        box.set("getWfCfg", "ssid", "Office");          // the box holds another network's password
        app.click("btnSyncNow");
        confirm(R.string.dlg_sync_ms_wifi_error, "OK");
        // No network configured gives the "not available" message instead.
        box.set("getWfCfg", "ssid", "");
        app.click("btnSyncNow");
        confirm(R.string.dlg_sync_ms_wifi_not_available, "OK");
        // The Wi-Fi setting is restored, so only the box not being onboarded makes this third sync
        // fail.
        box.set("getWfCfg", "ssid", "Plant-Net");
        box.setOnboarded(false);
        app.click("btnSyncNow");
        confirm(R.string.dlg_sync_ms_mcl_error, "OK");

        app.click("btnUsrReset");
        app.type("tfPassword", "short");
        app.click("btnConfirm");
        confirm(R.string.dlg_reset_pw_failed_msg, "OK");
        // The refused reset leaves the box's password as it was.
        assertEquals("Admin1234", box.password());

        box.setSilent(true);                            // the battery replacement gets no answer
        app.click("btnReplaceBattery");
        confirm(R.string.dlg_confirm_action_batt_replace, "btnPositive");
        // Waits long enough for the unanswered command to time out before the general error shows.
        assertTrue(app.waitUntil(60, () -> says(R.string.wizard_error_general_message)));
        app.click("OK");
        // The box answers again, so the dropped link below is the only failure left.
        box.setSilent(false);

        // A lost link shows the general error without any tap, and confirming it leads back to the
        // device list.
        box.dropLink();
        confirm(R.string.wizard_error_general_message, "OK");
        assertTrue(app.waitUntil(5, () -> app.current() instanceof MainActivity));
    }
}
