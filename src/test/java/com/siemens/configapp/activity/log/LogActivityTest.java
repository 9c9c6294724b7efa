/*
 * Logs in to a box's dashboard, grows the box's log, opens LogActivity through the Logs button and
 * checks the rows, icons, page requests, export by mail and reloading. dashboard runs before
 * openLogs, which stores in sent how many commands the box had received, so requests keeps only
 * the page commands sent since then. rows renders each row through the list's own adapter, and
 * allRows clicks Next while it is enabled to collect every page. exported reads the file behind
 * the last chooser Intent the driver recorded.
 */
package com.siemens.configapp.activity.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.siemens.configapp.AppDriver;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.dashboard.DashboardActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.dialog.ExportProgressDialog;
import box.Box;
import logs.LogListFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The box's logs (LogActivity, from the dashboard's Logs button) against the box stand-in MOTOR01 (stubs/box). */
@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    /** Entries added to the box's log: id, severity, type, val1, val2, then the icon, text and state shown. */
    private static final Object[][] ADDED = {
            {13, 2, 1, 0x60, 0, R.drawable.ms_img_err, "Temperature above limit", "coming"},
            {99, 3, 0, 0, 0, R.drawable.ms_img_info, "Unknown log entry [ID: 99]", ""},
            {6, 3, 0, 9, 0x01020304, R.drawable.ms_img_info, "Firmware updated, previous version v1.2.3.4", ""},
            {18, 2, 0, 0x00030010, 7, R.drawable.ms_img_err, "Assertion failed in module 3, line 16, value 7", ""},
            {2, 2, 0, 3, (12 << 16) | 345, R.drawable.ms_img_err, "Hard fault in memory (file: 12, line: 345)", ""},
            {5, 1, 0, 7, 0, R.drawable.ms_img_warn, "Data transfer to the cloud failed", ""},
            {9, 2, 0, 3, 5, R.drawable.ms_img_err, "Registration failed: the cloud refused the request", ""},
            {8, 2, 0, 3, 260, R.drawable.ms_img_err, "Cloud connection failed: server certificate not accepted", ""},
            {3, 0, 2, 0, 0, R.drawable.ms_img_ok, "Battery level normal again", "going"},
            {3, 1, 1, 0, 0, R.drawable.ms_img_warn, "Battery level low", "coming"}};

    private AppDriver app;
    private Box box;
    /**
     * The size of the box's received list when the log screen opened; requests counts from here.
     */
    private int sent;

    /** The dashboard of MOTOR01 after login, its log grown by ADDED (newest last) and n more entries. */
    private void dashboard(int more, boolean pendingToo) {
        // Boots straight to the dashboard with these credentials.
        app = AppDriver.bootToDashboard(System.out, "MOTOR01", "admin", "Admin1234");
        assertTrue(app.current() instanceof DashboardActivity);
        assertTrue(app.waitUntil(10, () -> app.dialog() == null)); // the dashboard has read the box
        box = AppDriver.box("MOTOR01");
        // The filler goes in first, and ADDED is added from its end, so ADDED[0] is the last entry
        // added and, as the first test checks, the first row shown.
        for (int i = 0; i < more; i++) {
            box.addLog(6, 3, 0, 9, i, pendingToo); // "Firmware updated, previous version v0.0.0.i"
        }
        for (int i = ADDED.length - 1; i >= 0; i--) {
            Object[] e = ADDED[i];
            box.addLog((int) e[0], (int) e[1], (int) e[2], (int) e[3], (int) e[4], pendingToo);
        }
    }

    /**
     * The user taps Logs; returns when the first entries are shown. Robolectric builds the screen
     * far slower than a phone, so the box keeps a slower pace until the screen is up.
     */
    private void openLogs() {
        sent = box.received().size();
        box.setRadioDelay(500);
        app.click("btnMessages");
        // Back to the normal pace once the click has returned, so the remaining pages load
        // quickly.
        box.setRadioDelay(60);
        assertTrue(app.current() instanceof LogActivity);
        // Returns once the first page has rows; later pages may still be loading.
        assertTrue(app.waitUntil(10, () -> !rows("logList").isEmpty()));
    }

    /** The log pages the app asked the box for since the screen was opened. */
    private List<String> requests() {
        List<String> all = box.received();
        List<String> pages = new ArrayList<>(all.subList(sent, all.size()));
        // Keeps only the four page commands, in the order they arrived.
        pages.retainAll(List.of("get10Log", "NEXTLOGS", "get10Pen", "NEXTPENS"));
        return pages;
    }

    private boolean loaded() {
        // Finds the LogListFragment and asks whether it has finished loading; returns false while
        // there is none.
        for (Fragment f : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof LogListFragment) {
                return ((LogListFragment) f).isLoadingFinished();
            }
        }
        return false;
    }

    /** The rows of the list's page: text | time [ID: n] | state (as the app's adapter makes them). */
    private List<String> rows(String listId) {
        ListView list = app.find(listId);
        List<String> rows = new ArrayList<>();
        // Asks the adapter for a fresh view at each position instead of the list's children, so
        // rows outside the visible area are included too.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.logTitle) + " | " + text(row, R.id.logTime) + " | " + text(row, R.id.logState));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Every row of the list, page after page with its Next button. */
    private List<String> allRows(String listId, String next) {
        List<String> rows = new ArrayList<>(rows(listId));
        // Stops once Next is disabled, which the test takes as the last page.
        while (app.find(next).isEnabled()) {
            app.click(next);
            rows.addAll(rows(listId));
        }
        return rows;
    }

    /** The file the mail intent carries (its content URI names the provider's "logs" folder). */
    private String exported() throws Exception {
        // The last Intent the app sent outward is a chooser that wraps the ACTION_SEND mail.
        Intent chooser = app.external.get(app.external.size() - 1);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.siemens.cameraprovider", uri.getAuthority());
        assertEquals("logs", uri.getPathSegments().get(0));
        // The URI path, which starts with logs, is resolved under the app's external files folder
        // to read the file.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), uri.getPath());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static int tableRows(String file) {
        // Counts lines that begin with a double vertical box-drawing bar, a space and a digit;
        // splitting gives one more piece than matches, so a text with three such rows splits into
        // four pieces and yields 3.
        return file.split("\n\u2551 \\d").length - 1;
    }

    @Test
    public void theDeviceLogComesPageByPageWithItsTextsUpToTheEndMarker() throws Exception {
        dashboard(100, false);
        // Taken before opening; every shown time must lie within two minutes of it, since the
        // entries were just added.
        long now = System.currentTimeMillis();
        openLogs();
        // With 100 filler entries, loading is still running when the first page appears.
        assertFalse("the first page is shown while the next ones load", loaded());
        List<String> first = rows("logList");
        ListView list = app.find("logList");
        for (int i = 0; i < ADDED.length; i++) {
            // The -1 limit keeps an empty trailing state column, so cols[2] exists for entries
            // without a state.
            String[] cols = first.get(i).split(" \\| ", -1);
            assertEquals(ADDED[i][6], cols[0]);
            assertEquals(ADDED[i][7], cols[2]);
            assertTrue(cols[1], cols[1].endsWith(" [ID: " + ADDED[i][0] + "]"));
            // The time column parses as HH:mm:ss - dd.MM.yyyy; parse stops before the trailing
            // [ID: n].
            long shown = new SimpleDateFormat("HH:mm:ss - dd.MM.yyyy").parse(cols[1]).getTime();
            assertTrue(cols[1], Math.abs(shown - now) < 120_000);
            ImageView icon = list.getAdapter().getView(i, null, list).findViewById(R.id.logIcon);
            // The icon must come from the resource in ADDED's icon column.
            assertEquals((int) ADDED[i][5], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertTrue(app.waitUntil(30, this::loaded));
        // One more second lets any request that would follow the end marker arrive before the
        // check.
        app.waitSeconds(1);
        // pages of ten, the last one short with the end marker; nothing is asked for after it
        List<String> expected = new ArrayList<>(List.of("get10Log", "get10Pen"));
        // One NEXTLOGS per further page, logSize / 10 with integer division; e.g. 125 entries give
        // 12 NEXTLOGS after get10Log, with a last page of 5.
        expected.addAll(Collections.nCopies(box.logSize() / 10, "NEXTLOGS"));
        assertEquals(expected, requests());
        List<String> all = allRows("logList", "btnNext");
        assertEquals(first, all.subList(0, 10));
        assertEquals(box.logSize(), all.size());
        // No row may appear on two pages.
        assertEquals(all.size(), new HashSet<>(all).size());
        // the pending tab's one page, counted in its label
        app.click("Pending log");
        // The label caps the count at ten, the size of one page.
        assertEquals("Shown entries: 1 ... " + Math.min(10, box.pendingSize()), ((TextView) app.find("lblLoadedMessagesPen")).getText().toString());
    }

    @Test
    public void thePendingLogIsInTheSecondTab() {
        // The entries also go to the pending log, so it fills more than one page.
        dashboard(5, true);
        openLogs();
        app.click("Pending log");
        assertTrue(app.waitUntil(20, this::loaded));
        // The loading indicator is hidden once loading has finished.
        assertEquals(View.GONE, app.find("pbLoading").getVisibility());
        assertEquals("Shown entries: 1 ... 10", ((TextView) app.find("lblLoadedMessagesPen")).getText().toString());
        List<String> pending = allRows("logListPen", "btnNextPen");
        assertEquals(box.pendingSize(), pending.size());
        assertTrue(pending.get(0), pending.get(0).startsWith("Temperature above limit | "));
        assertTrue(pending.get(9), pending.get(9).startsWith("Battery level low | "));
        // Index 0 is the device log's get10Log; the pending log follows with one get10Pen and then
        // one NEXTPENS.
        assertEquals(List.of("get10Pen", "NEXTPENS"), requests().subList(1, 3));
    }

    @Test
    public void allOrTheLoadedEntriesLeaveByMailAsAFile() throws Exception {
        dashboard(100, false);
        openLogs();
        assertFalse(loaded());
        app.click("btnMail");
        app.click("btnAll"); // still loading: the export waits for the end of the log
        // While it waits, the export shows ExportProgressDialog and sends nothing.
        assertTrue(app.dialog() instanceof ExportProgressDialog);
        assertTrue(app.external.isEmpty());
        assertTrue(app.waitUntil(30, () -> !app.external.isEmpty()));
        String all = exported();
        // The full export has one table row for each entry in the box's log.
        assertEquals(box.logSize(), tableRows(all));
        assertTrue(all.contains("Hard fault in memory (file: 12, line: 345)"));

        app.click("btnMail");
        app.click("btnLoaded"); // the entries up to the page seen
        // The export of the loaded entries is sent at once, without waiting.
        assertEquals(2, app.external.size());
        String loaded = exported();
        // Only the first page of ten was seen; Battery level low, the tenth ADDED entry, is among
        // its rows.
        assertEquals(10, tableRows(loaded));
        assertTrue(loaded.contains("Battery level low"));
    }

    @Test
    public void leavingStopsTheLoadingAndOpeningAgainLoadsAfresh() {
        dashboard(100, false);
        openLogs();
        app.back();
        assertTrue(app.current() instanceof DashboardActivity);
        // Requests counted on leaving; within three seconds at most one more may arrive, showing
        // that loading has stopped.
        int atLeave = requests().size();
        app.waitSeconds(3);
        assertTrue(requests().toString(), requests().size() <= atLeave + 1);

        openLogs();
        // Reopening starts again from the first page rather than where loading stopped.
        assertEquals("get10Log", requests().get(0));
        assertTrue(app.waitUntil(30, this::loaded));
        List<String> all = allRows("logList", "btnNext");
        assertEquals(box.logSize(), all.size());
        // The newest entry is first again.
        assertTrue(all.get(0), all.get(0).startsWith("Temperature above limit | "));
    }

    /** An API 4 box answers in the older object form ({"get10Log":{"log":{..},"log":{..}}}); an empty page ends its pending log. */
    @Test
    public void anOlderBoxPagesBothLogsInTheObjectForm() {
        // MOTOR02 is logged in to with its own credentials.
        app = AppDriver.bootToDashboard(System.out, "MOTOR02", "service", "Serv2023");
        assertTrue(app.waitUntil(10, () -> app.dialog() == null));
        box = AppDriver.box("MOTOR02");
        for (int i = 0; i < 15; i++) {
            box.addLog(6, 3, 0, 9, i, true);
        }
        openLogs();
        assertTrue(app.waitUntil(30, this::loaded));
        List<String> expected = new ArrayList<>(List.of("get10Log", "get10Pen"));
        // The pending log takes one NEXTPENS more than its full pages, since an empty page ends it
        // (e.g. 15 pending entries give 15 / 10 + 1 = 2), and all of them come before the device
        // log's NEXTLOGS.
        expected.addAll(Collections.nCopies(box.pendingSize() / 10 + 1, "NEXTPENS"));
        expected.addAll(Collections.nCopies(box.logSize() / 10, "NEXTLOGS"));
        assertEquals(expected, requests());
        List<String> all = allRows("logList", "btnNext");
        assertEquals(box.logSize(), all.size());
        assertEquals(all.size(), new HashSet<>(all).size());
        app.click("Pending log");
        assertEquals(box.pendingSize(), allRows("logListPen", "btnNextPen").size());
    }
}
