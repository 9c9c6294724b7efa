/*
 * Drives the app with Robolectric from the device list into the login screen of box MOTOR01, and
 * checks what each login outcome does to the screen, to the app's connected device and to the box.
 * Each test calls openLogin first, which boots the app, takes the Box handle that records what the
 * app sent, and connects; the login, shown and text helpers then act on the shared app and box
 * fields. Most waits also require app.dialog() to be null, so the assertions run only once the app
 * has handled the box's answer.
 */
package com.siemens.configapp.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.siemens.configapp.AppDriver;
import com.siemens.configapp.MainActivity;
import com.siemens.configapp.MyApplication;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.dashboard.DashboardActivity;

import box.Box;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import regulatory.InactivityTimer;

/** The box login, opened from the device list, against the box stand-in MOTOR01 (stubs/box). */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Assigned by openLogin in each test; connect and the other helpers use it, so openLogin must
     * run before them.
     */
    private AppDriver app;
    /**
     * Reports what the app sent to MOTOR01 (received, lastJson) and whether the link is up
     * (isLinked).
     */
    private Box box;

    private void openLogin() {
        app = AppDriver.bootToDeviceList(System.out, "MOTOR01");
        box = AppDriver.box("MOTOR01");
        connect();
    }

    /**
     * Waits for MOTOR01 to be listed before clicking it, then waits for LoginActivity;
     * assertLeft's callers reuse it to reconnect from the list.
     */
    private void connect() {
        assertTrue(app.waitUntil(5, () -> app.find("MOTOR01") != null));
        app.click("MOTOR01");
        assertTrue(app.waitUntil(10, () -> app.current() instanceof LoginActivity));
    }

    private void login(String user, String password) {
        app.type("etUsername", user);
        app.type("etPassword", password);
        app.click("btnLogin");
    }

    /**
     * Both INVISIBLE and GONE count as hidden; find must return a view here, or this throws.
     */
    private boolean shown(String id) {
        return app.find(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Resolves the resource in the current activity and passes if any view shows that exact text.
     */
    private boolean text(int res) {
        return app.find(app.current().getString(res)) != null;
    }

    @Test
    public void rightCredentialsOpenTheDashboard() {
        openLogin();
        login("admin", "Admin1234");
        assertTrue(app.waitUntil(10, () -> app.current() instanceof DashboardActivity));
        // Login is checked on the app's connected device as well as by the screen change.
        assertTrue(MyApplication.getInstance().getConnectedDevice().isLoggedIn());
    }

    /** The password goes out as typed, an empty one too: the box refuses it, then locks after three tries. */
    @Test
    public void wrongPasswordsShowTheFailedPanelThenTheLimitPanel() {
        openLogin();
        login("admin", "");
        // The empty password still reaches the box, and the wait also needs the dialog closed so
        // the panel reflects the box's answer.
        assertTrue(app.waitUntil(10, () -> shown("layoutErrorFailed") && app.dialog() == null));
        assertTrue(box.lastJson("getLogin").contains("\"password\":\"\""));
        login("admin", "admin1234");
        // The failed panel is already visible, so this waits for the box's second request and for
        // the dialog to close instead.
        assertTrue(app.waitUntil(10, () -> box.received().size() == 2 && app.dialog() == null));
        assertTrue(shown("layoutErrorFailed"));
        // A refused login clears the password field.
        assertEquals("", ((TextView) app.find("etPassword")).getText().toString());
        login("admin", "Admin123");
        // The third refusal swaps the failed panel for the limit panel.
        assertTrue(app.waitUntil(10, () -> shown("layoutErrorLimit") && app.dialog() == null));
        assertFalse(shown("layoutErrorFailed"));
        login("admin", "Admin1234");     // locked now, even with the right password
        // The fourth request still reaches the box, but the screen stays on login.
        assertTrue(app.waitUntil(10, () -> box.received().size() == 4 && app.dialog() == null));
        assertTrue(app.current() instanceof LoginActivity);
    }

    @Test
    public void noAnswerShowsTheTimeoutPanel() {
        openLogin();
        login("admin", "wrong");
        assertTrue(app.waitUntil(10, () -> shown("layoutErrorFailed") && app.dialog() == null));
        // A first refusal comes first, so the later checks show that a timeout hides the failed
        // panel.
        box.setSilent(true);
        login("admin", "Admin1234");
        assertNotNull(app.dialog());
        // the app's own 10 s timeout (real time)
        assertTrue(app.waitUntil(120, () -> app.dialog() == null));
        // Unlike a refusal, a timeout shows neither panel, and it still clears the password.
        assertFalse(shown("layoutErrorFailed"));
        assertFalse(shown("layoutErrorLimit"));
        assertEquals("", ((TextView) app.find("etPassword")).getText().toString());
        assertTrue(app.current() instanceof LoginActivity);
    }

    /** The reset dialog sends FacResPW with the new Wi-Fi password and shows the box's answer. */
    @Test
    public void resetsTheCredentials() {
        openLogin();
        app.click("btnResetUserdata");
        app.type("tfPassword", "x");
        // Typing and then clearing leaves the field empty, which shows the error row; confirming
        // anyway sends the empty value.
        app.type("tfPassword", "");
        assertTrue(shown("layoutErrorFailed"));     // the dialog's own error row
        app.click("btnConfirm");
        assertTrue(app.waitUntil(10, () -> text(R.string.dlg_reset_pw_failed_msg)));
        assertEquals("{\"FacResPW\":{\"wifipw\":\"\"}}", box.lastJson("FacResPW"));
        app.click("OK");

        // Second round with a non-empty password; the box accepts it and MOTOR01's login changes
        // to the one used below.
        app.click("btnResetUserdata");
        app.type("tfPassword", "new-wifi-2025");
        app.click("btnConfirm");
        assertTrue(app.waitUntil(10, () -> text(R.string.dlg_reset_pw_success_msg)));
        assertEquals("{\"FacResPW\":{\"wifipw\":\"new-wifi-2025\"}}", box.lastJson("FacResPW"));
        app.click("OK");
        login("admin", "admin0000");     // the factory login of MOTOR01
        assertTrue(app.waitUntil(10, () -> app.current() instanceof DashboardActivity));
    }

    /** Back, home and inactivity log out: the link ends, the device is cleared, the list shows again. */
    @Test
    public void leavingDisconnects() {
        openLogin();
        app.back();
        assertLeft();
        connect();
        app.click("home");
        assertLeft();
        connect();
        // Inactivity is triggered directly through the timer instead of waiting for it to expire.
        InactivityTimer.getInstance().onTimeout();
        // Lets the work queued by the timeout run before assertLeft checks the screen and the
        // link.
        app.settle();
        assertLeft();
    }

    /**
     * Leaving means all three: the device list is shown, the box link has ended and the app holds
     * no connected device.
     */
    private void assertLeft() {
        assertTrue(app.waitUntil(2, () -> app.current() instanceof MainActivity));
        assertFalse(box.isLinked());
        assertNull(MyApplication.getInstance().getConnectedDevice());
    }

    @Test
    public void aDroppedLinkShowsConnectionLost() {
        openLogin();
        // The link ends from the box side, not by any user action in the app.
        box.dropLink();
        assertTrue(app.waitUntil(5, () -> text(R.string.dlg_connection_lost_msg)));
        app.click("OK");
        // Confirming the message returns the app to the device list.
        assertTrue(app.waitUntil(2, () -> app.current() instanceof MainActivity));
    }
}
