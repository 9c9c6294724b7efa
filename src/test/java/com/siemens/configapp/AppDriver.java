package com.siemens.configapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.siemens.configapp.activity.splash.MySplashActivity;

import app.galrino.SessionManager;
import com.siemens.lib_ble_v2.BleScanner;

import box.Box;
import box.Boxes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app as a user would, inside Robolectric: boots it from the launcher, follows every
 * Activity it starts (and the results it hands back), clicks, types, chooses list rows, goes back
 * and waits. The host's parts (what a phone, its WebView, camera or file picker would do) are
 * plugged in as {@link HostPart}s. Used by the start command and by the tests.
 */
public class AppDriver {

    /** Answers an Intent that leaves the app (picker, camera...): a result, or null if not its kind. */
    public interface HostPart {
        Intent answer(Intent request);
    }

    /** Plays a host's part on a screen after each step (e.g. the WebView's); returns true if it acted. */
    public interface ScreenPart {
        boolean act(AppDriver driver, Activity activity);
    }

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    /** The app that started the last screen: an earlier test's, until this test starts one. */
    private static AppDriver running;
    /** The serial AsyncTask queue startBoxes made. */
    private static java.util.concurrent.ExecutorService tasks;
    public final List<HostPart> hostParts = new ArrayList<>();
    public final List<ScreenPart> screenParts = new ArrayList<>();
    /** Intents that left the app, in order. */
    public final List<Intent> external = new ArrayList<>();
    private final PrintStream out;
    /** Whether the WebView's part scrolls an asset page through to its end, as a reader does. */
    public boolean readPages = true;
    private int toasts;
    private Dialog lastPrintedDialog;

    public AppDriver(PrintStream out) {
        this.out = out;
        screenParts.add(new AssetWebViewPart());
        screenParts.add(new HttpsWebViewPart());
        hostParts.add(new CameraPart());
        hostParts.add(new DocumentPickerPart());
        hostParts.add(new PhotoPart());
    }

    /** The phone's part: permissions granted, Bluetooth and location on. */
    public static void preparePhone() {
        Application app = RuntimeEnvironment.getApplication();
        dropEarlierRequests();
        // the screens an earlier test left open (one that failed midway) end with its process,
        // so that none of them acts in this test
        if (running != null) {
            for (int k = running.stack.size() - 1; k >= 0; k--) {
                running.stack.get(k).controller.close();
            }
            running.stack.clear();
            running = null;
        }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // one process runs many tests: keep only the terms entry this test's MyApplication added
        while (AppConfig.pendingRequests.size() > 1) {
            AppConfig.pendingRequests.remove(0);
        }
        // ... and the cloud session an earlier test signed in to
        SessionManager.logout();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locate(System.getProperty("location"));
        // a phone's Spinner reports a selection only when it changes, after layout (Robolectric's
        // own shadow reports every setSelection at once, which loops a screen that sets its
        // spinners from the values its listener wrote)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        startProviders(app);
    }

    /**
     * One process runs many tests: the cloud requests an earlier test left running end first, and
     * their results, which would reach that test's screens in this one, are dropped.
     */
    private static void dropEarlierRequests() {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        try {
            for (int i = 0; i < 300 && pool.getActiveCount() > 0; i++) {
                Thread.sleep(100);
            }
            if (tasks != null) { // the serial queue of an earlier run (startBoxes)
                tasks.shutdown();
                tasks.awaitTermination(30, java.util.concurrent.TimeUnit.SECONDS);
                tasks = null;
            }
            java.lang.reflect.Method handler = android.os.AsyncTask.class.getDeclaredMethod("getMainHandler");
            handler.setAccessible(true);
            ((android.os.Handler) handler.invoke(null)).removeCallbacksAndMessages(null);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android creates the app's content providers (the FileProvider that hands out photos and log
     * files) when its process starts; Robolectric makes one only on its first use. Make them now.
     */
    private static void startProviders(Application app) {
        try {
            android.content.pm.ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PROVIDERS).providers;
            for (android.content.pm.ProviderInfo p : providers == null ? new android.content.pm.ProviderInfo[0] : providers) {
                android.content.ContentProviderClient c = app.getContentResolver().acquireContentProviderClient(p.authority);
                if (c != null) {
                    c.close();
                }
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The phone's last known position (network and GPS providers of Robolectric's LocationManager),
     * as "LAT,LON" (-Dlocation for the start command); null or empty: the phone has no fix.
     */
    public static void locate(String latLon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            android.location.Location fix = null;
            if (latLon != null && !latLon.isEmpty()) {
                fix = new android.location.Location(provider);
                fix.setLatitude(Double.parseDouble(latLon.split(",")[0].trim()));
                fix.setLongitude(Double.parseDouble(latLon.split(",")[1].trim()));
                fix.setTime(System.currentTimeMillis());
            }
            shadowOf(lm).setLastKnownLocation(provider, fix);
        }
    }

    /** A later start: the terms were accepted on an earlier run. */
    public static void acceptTerms() {
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConfig.CONFIG_APP_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("PREF_KEY_TERMS_OF_USE_ACCEPTED", true).commit();
    }

    /** Starts the app from its launcher Activity. */
    public AppDriver boot() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MySplashActivity.class));
    }

    /** Starts one Activity of the app by its Intent, as a new task. */
    public AppDriver launch(Intent intent) {
        push(intent, -1);
        settle();
        return this;
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.controller.get().isFinishing()) {
            below.controller.pause();
        }
        running = this;
        out.println(">> start " + cls.getSimpleName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        stack.add(new Entry(c, intent, requestCode));
        if (below != null && !below.controller.get().isFinishing()) {
            below.controller.stop();
        }
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    public boolean isClosed() {
        return stack.isEmpty();
    }

    /** Runs what is due on the main thread, then follows started and finished Activities. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            idle();
            boolean changed = false;
            Activity top = current();
            if (top != null) {
                ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
                if (next != null) {
                    changed = true;
                    Intent i = next.intent;
                    if (i.getComponent() != null
                            && i.getComponent().getPackageName().equals(top.getPackageName())
                            && !i.getComponent().getClassName().startsWith("com.journeyapps")
                            && !CameraPart.SCAN.equals(i.getAction())) {
                        push(i, next.requestCode);
                    } else {
                        external(top, i, next.requestCode);
                    }
                }
            }
            for (int k = stack.size() - 1; k >= 0; k--) {
                Entry e = stack.get(k);
                Activity a = e.controller.get();
                if (a.isFinishing() || a.isDestroyed()) {
                    changed = true;
                    pop(k);
                }
            }
            if (!changed) {
                for (ScreenPart part : screenParts) {
                    if (current() != null && part.act(this, current())) {
                        changed = true;
                    }
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    private void pop(int k) {
        Entry e = stack.remove(k);
        Activity a = e.controller.get();
        out.println("<< finished " + a.getClass().getSimpleName());
        boolean wasTop = k == stack.size();
        if (!a.isDestroyed()) {
            e.controller.pause().stop().destroy();
        }
        if (wasTop && !stack.isEmpty()) {
            Entry parent = stack.get(stack.size() - 1);
            Activity p = parent.controller.get();
            if (e.requestCode >= 0) {
                ShadowActivity sa = shadowOf(a);
                shadowOf(p).receiveResult(e.intent, sa.getResultCode(), sa.getResultIntent());
            }
            if (!p.isFinishing()) {
                parent.controller.restart().resume();
            }
        }
    }

    private void external(Activity from, Intent request, int requestCode) {
        external.add(request);
        out.println(">> leaves the app: " + request);
        for (HostPart part : hostParts) {
            Intent data = part.answer(request);
            if (data != null) {
                if (requestCode >= 0) {
                    shadowOf(from).receiveResult(request, Activity.RESULT_OK, data);
                }
                return;
            }
        }
    }

    /** Runs the main looper until nothing is due now. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass: the main looper's clock and, a little, the real one for background threads. */
    public void waitSeconds(double seconds) {
        long steps = Math.max(1, Math.round(seconds * 10));
        for (long i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            frame();
            settle(); // as a phone does, a screen started during the wait is shown for the rest of it
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** One drawing pass over the screen, which runs what moves with the frames (drawer slides, scrollers). */
    private void frame() {
        Activity a = current();
        if (a != null && !a.isFinishing()) {
            a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    /** Waits (in steps of 100 ms, at most the given seconds) until the condition holds. */
    public boolean waitUntil(double seconds, java.util.function.BooleanSupplier condition) {
        for (long i = 0; i < seconds * 10; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            waitSeconds(0.1);
        }
        return condition.getAsBoolean();
    }

    public Dialog dialog() {
        // the newest dialog of the screen shown: a phone closes a screen's dialogs with its window,
        // and those of a screen below sit under the shown one
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.content.Context c = shown.get(i).getContext();
            while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
                c = ((android.content.ContextWrapper) c).getBaseContext();
            }
            if (shown.get(i).isShowing() && c == current()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private View root() {
        Dialog d = dialog();
        if (d != null) {
            return d.getWindow().getDecorView();
        }
        Activity a = current();
        return a == null ? null : a.getWindow().getDecorView();
    }

    public <T extends View> T find(String idOrText) {
        View r = root();
        View v = r == null ? null : findIn(r, idOrText);
        if (v == null && dialog() != null && current() != null) {
            v = findIn(current().getWindow().getDecorView(), idOrText);
        }
        @SuppressWarnings("unchecked")
        T t = (T) v;
        return t;
    }

    private static View findIn(View root, String idOrText) {
        Context c = root.getContext();
        int id = c.getResources().getIdentifier(idOrText, "id", c.getPackageName());
        if (id == 0) {
            id = c.getResources().getIdentifier(idOrText, "id", "android");
        }
        if (id != 0) {
            View v = root.findViewById(id);
            if (v != null) { // a user reaches only the page a pager shows
                return onShownPage(v) ? v : onShownPage(root, id);
            }
        }
        return findText(root, idOrText);
    }

    /**
     * False for a view on a page a pager keeps beside the one it shows (such pages may reuse ids and
     * texts). The page shown is the pager's current one, which it scrolls to.
     */
    private static boolean onShownPage(View v) {
        for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
            if (c.getParent() instanceof androidx.viewpager.widget.ViewPager) {
                androidx.viewpager.widget.ViewPager p = (androidx.viewpager.widget.ViewPager) c.getParent();
                int page = p.getWidth() - p.getPaddingLeft() - p.getPaddingRight() + p.getPageMargin();
                if (c.getLeft() != p.getPaddingLeft() + p.getCurrentItem() * page) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A view with that id on the page a pager shows, or null. */
    private static View onShownPage(View v, int id) {
        if (v.getId() == id && onShownPage(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = onShownPage(((ViewGroup) v).getChildAt(i), id);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Not on the screen: hidden, or a page a pager keeps beside the one it shows. */
    private static boolean offScreen(View v) {
        return !v.isShown() || v.getParent() instanceof androidx.viewpager.widget.ViewPager && !onShownPage(v);
    }

    private static View findText(View v, String text) {
        if (offScreen(v)) {
            return null;
        }
        if (v instanceof TextView && plain(((TextView) v).getText()).equalsIgnoreCase(text)
                || v.getContentDescription() != null && plain(v.getContentDescription()).equalsIgnoreCase(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The text without invisible formatting marks (the framework's strings carry some). */
    private static String plain(CharSequence text) {
        return text.toString().replaceAll("\\p{Cf}", "").trim();
    }

    /** Clicks a view by id name or text; else, or for a text no one can tap, an options-menu item by id name or title. */
    public void click(String idOrText) {
        View v = find(idOrText);
        View c = v;
        while (c != null && !c.isClickable() && c.getParent() instanceof View) {
            c = (View) c.getParent();
        }
        if (v instanceof androidx.swiperefreshlayout.widget.SwipeRefreshLayout) {
            pull(v);
        } else if (v != null && (c.isClickable() || !clickMenu(idOrText))) { // else a text no one can tap names a menu item
            out.println("click " + idOrText);
            if (!c.isEnabled()) {
                out.println("   (disabled)");
            } else if (!(c.isClickable() ? c : v).performClick()) {
                out.println("   (view did not react)");
            }
        } else if (v == null && !clickMenu(idOrText)) {
            throw new IllegalArgumentException("nothing to click: " + idOrText);
        }
        settle();
    }

    private boolean clickMenu(String idOrText) {
        Activity a = current();
        if (a == null) {
            return false;
        }
        int id = a.getResources().getIdentifier(idOrText, "id", a.getPackageName());
        android.view.Menu menu = shadowOf(a).getOptionsMenu();
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() == id || String.valueOf(item.getTitle()).equalsIgnoreCase(idOrText)) {
                    out.println("menu " + idOrText);
                    a.onOptionsItemSelected(item);
                    return true;
                }
            }
        }
        int android = a.getResources().getIdentifier(idOrText, "id", "android");
        return (id != 0 && shadowOf(a).clickMenuItem(id)) || (android != 0 && shadowOf(a).clickMenuItem(android));
    }

    public void type(String id, String text) {
        View v = find(id);
        if (v instanceof ViewGroup && !(v instanceof EditText)) {
            v = firstField(v); // a labelled field (a layout around its text box)
        }
        if (!(v instanceof EditText)) {
            throw new IllegalArgumentException("no text field " + id);
        }
        out.println("type " + id + " = " + text);
        ((EditText) v).setText(text);
        settle();
    }

    private static android.widget.AutoCompleteTextView dropDown(View v) {
        View f = v instanceof ViewGroup ? firstField(v) : v;
        return f instanceof android.widget.AutoCompleteTextView ? (android.widget.AutoCompleteTextView) f : null;
    }

    private static View firstField(View v) {
        if (v instanceof EditText) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = firstField(((ViewGroup) v).getChildAt(i));
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Chooses row n of a list (the first visible list, or the one with the given id). */
    public void row(int n, String listId) {
        View list = listId == null ? firstList(root()) : find(listId);
        if (list == null && dialog() != null) {
            list = firstList(current().getWindow().getDecorView());
        }
        out.println("row " + n + (listId == null ? "" : " of " + listId));
        int count = list instanceof RecyclerView ? ((RecyclerView) list).getAdapter().getItemCount()
                : list instanceof AdapterView ? ((AdapterView<?>) list).getAdapter().getCount()
                : dropDown(list) != null ? dropDown(list).getAdapter().getCount() : -1;
        if (n < 0 || n >= count && count >= 0) { // a user can choose only rows that are there
            out.println("   refused: " + (listId == null ? "the list" : listId) + " has " + count + " rows");
            return;
        }
        if (list instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) list;
            rv.scrollToPosition(n);
            idle();
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(n);
            h.itemView.performClick();
        } else if (list instanceof Spinner) {
            ((Spinner) list).setSelection(n);
        } else if (list instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) list;
            View child = av.getChildAt(n - av.getFirstVisiblePosition());
            av.performItemClick(child, n, av.getAdapter().getItemId(n));
        } else if (dropDown(list) != null) {
            // a drop-down choice field: open its list and tap row n
            dropDown(list).showDropDown();
            idle();
            ListView rows = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
            View row = rows.getChildAt(n - rows.getFirstVisiblePosition());
            rows.performItemClick(row != null ? row : rows.getAdapter().getView(n, null, rows), n, rows.getAdapter().getItemId(n));
        } else {
            throw new IllegalArgumentException("no list");
        }
        settle();
    }

    private static View firstList(View v) {
        if (v == null || offScreen(v)) {
            return null;
        }
        if (v instanceof RecyclerView || v instanceof ListView || v instanceof Spinner) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = firstList(g.getChildAt(i));
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    public void back() {
        Dialog d = dialog();
        out.println("back");
        if (d != null) {
            d.onBackPressed();
        } else if (current() != null) {
            // as the BACK key does: an override runs, else ComponentActivity hands it to its dispatcher
            current().onBackPressed();
        }
        settle();
    }

    /** Runs one step: click:X, type:ID=TEXT, row:N[@ID], link:HREF, back, wait:N. */
    public void step(String step) {
        String s = step.trim();
        if (s.isEmpty()) {
            return;
        }
        int colon = s.indexOf(':');
        String verb = colon < 0 ? s : s.substring(0, colon);
        String arg = colon < 0 ? "" : s.substring(colon + 1);
        switch (verb) {
            case "click":
                click(arg);
                break;
            case "type":
                int eq = arg.indexOf('=');
                type(arg.substring(0, eq), arg.substring(eq + 1));
                break;
            case "row":
                int at = arg.indexOf('@');
                row(Integer.parseInt(at < 0 ? arg : arg.substring(0, at)), at < 0 ? null : arg.substring(at + 1));
                break;
            case "link":
                followLink(arg);
                break;
            case "back":
                back();
                break;
            case "wait":
                out.println("wait " + arg + " s");
                waitSeconds(Double.parseDouble(arg));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    // ---------------- printing ----------------

    /** Prints the screen (title, visible texts, list rows), a shown dialog and new toasts. */
    public void print() {
        Activity a = current();
        if (a == null) {
            out.println("== the app is closed");
            return;
        }
        out.println("== " + a.getClass().getSimpleName() + "  \"" + a.getTitle() + "\"");
        dump(a.getWindow().getDecorView(), "   ");
        Dialog d = dialog();
        if (d != null) {
            out.println("== dialog");
            dump(d.getWindow().getDecorView(), "   ");
        }
        int shown = ShadowToast.shownToastCount();
        if (shown > toasts) {
            out.println("== toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
            toasts = shown;
        }
    }

    private void dump(View v, String indent) {
        if (offScreen(v)) {
            return;
        }
        String id = v.getId() > 0 && v.getId() >>> 24 != 0 ? name(v) : "";
        if (v instanceof RecyclerView || v instanceof ListView) {
            ViewGroup g = (ViewGroup) v;
            out.println(indent + "list" + id + ": " + g.getChildCount() + " rows shown");
            for (int i = 0; i < g.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                texts(g.getChildAt(i), texts);
                out.println(indent + "  row " + i + ": " + String.join(" | ", texts));
            }
            return;
        }
        if (v instanceof WebView) {
            out.println(indent + "web" + id + ": " + shadowOf((WebView) v).getLastLoadedUrl());
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            String kind = v instanceof EditText ? "field" : v instanceof CompoundButton
                    ? (((CompoundButton) v).isChecked() ? "[x]" : "[ ]") : v.isClickable() ? "button" : "text";
            if (t.length() > 0 || v instanceof EditText || v.isClickable()) {
                out.println(indent + kind + id + " \"" + t.getText() + "\"" + (v.isEnabled() ? "" : " (disabled)"));
            }
        } else if (v instanceof Spinner) {
            Object sel = ((Spinner) v).getSelectedItem();
            out.println(indent + "choice" + id + " \"" + sel + "\"");
        } else if (!id.isEmpty() && !(v instanceof ViewGroup)) {
            out.println(indent + v.getClass().getSimpleName() + id);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent);
            }
        }
    }

    private static String name(View v) {
        try {
            return " @" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void texts(View v, List<String> into) {
        if (offScreen(v)) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).length() > 0) {
            into.add(((TextView) v).getText().toString());
        } else if (v instanceof CompoundButton) {
            into.add(((CompoundButton) v).isChecked() ? "[x]" : "[ ]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), into);
            }
        }
    }

    /** Writes the screen (or the shown dialog over it) as a PNG. */
    public File screenshot(File dir, String name) throws java.io.IOException {
        Dialog d = dialog();
        View root = d != null ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return null;
        }
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        if (d != null) {
            View screen = current().getWindow().getDecorView();
            Bitmap under = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(under));
            bmp = under;
            Canvas c = new Canvas(bmp);
            c.drawARGB(96, 0, 0, 0);
            c.translate((bmp.getWidth() - root.getWidth()) / 2f, (bmp.getHeight() - root.getHeight()) / 2f);
            root.draw(c);
        } else {
            root.draw(new Canvas(bmp));
        }
        dir.mkdirs();
        File f = new File(dir, name + ".png");
        try (FileOutputStream fos = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return f;
    }

    // ---------------- the box stand-ins (stubs/box) ----------------

    /**
     * Brings up the box stand-ins (names of stubs/box/boxes.json, comma-separated; null: those
     * marked default). A real start is a new process: the app's Bluetooth singletons left in this
     * JVM by an earlier run (scanner, parameter cache, inactivity timer) are dropped first, and
     * AsyncTasks (the blink runs in one) get a serial queue of their own, free of tasks an earlier
     * test left running.
     */
    public static void startBoxes(String names) {
        tasks = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "AsyncTask (this run)");
            t.setDaemon(true);
            return t;
        });
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(tasks);
        try {
            java.lang.reflect.Field f = BleScanner.class.getDeclaredField("instance");
            f.setAccessible(true);
            BleScanner old = (BleScanner) f.get(null);
            if (old != null) {
                old.stopScanning();
                f.set(null, null);
            }
            regulatory.InactivityTimer.getInstance().stopTimeout();
            f = regulatory.InactivityTimer.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        com.siemens.lib_ble_v2.DeviceParameter.resetAll();
        Boxes.start(names);
    }

    /** A box stand-in that is up, by name. */
    public static Box box(String name) {
        return Boxes.get(name);
    }

    /** The phone ready, the terms of use accepted, the boxes up, the app booted to its device list. */
    public static AppDriver bootToDeviceList(PrintStream out, String boxes) {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.siemens.configapp", Context.MODE_PRIVATE)
                .edit().putBoolean("PREF_KEY_TERMS_OF_USE_ACCEPTED", true).commit();
        preparePhone();
        startBoxes(boxes);
        AppDriver app = new AppDriver(out).boot();
        app.waitUntil(10, () -> app.current() instanceof MainActivity);
        return app;
    }

    /** bootToDeviceList, then the user taps that box in the list: its login screen (with the options menu). */
    public static AppDriver bootToLogin(PrintStream out, String box) {
        AppDriver app = bootToDeviceList(out, box);
        app.waitUntil(5, () -> app.find(box) != null);
        app.click(box);
        app.waitUntil(10, () -> app.current() instanceof com.siemens.configapp.activity.login.LoginActivity);
        return app;
    }

    /** bootToDeviceList, then the user taps that box in the list and logs in to it: its dashboard. */
    public static AppDriver bootToDashboard(PrintStream out, String box, String user, String password) {
        AppDriver app = bootToDeviceList(out, box);
        app.waitUntil(5, () -> app.find(box) != null);
        app.click(box);
        app.waitUntil(10, () -> app.find("etUsername") != null);
        app.type("etUsername", user);
        app.type("etPassword", password);
        app.click("btnLogin");
        app.waitUntil(10, () -> app.current() instanceof com.siemens.configapp.activity.dashboard.DashboardActivity);
        return app;
    }

    /** A click on a pull-to-refresh view pulls it down, as a finger does. */
    private void pull(View v) {
        out.println("pull " + name(v));
        float x = v.getWidth() / 2f;
        float y = 10;
        float step = 40 * v.getResources().getDisplayMetrics().density;
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 16 * i, android.view.MotionEvent.ACTION_MOVE, x, y + step * i, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, x, y + step * 10, 0));
        waitSeconds(0.5);
        // Robolectric runs the spinner's animation to its end but does not call the view's
        // onAnimationEnd(), which is where the widget calls its refresh listener; the frame does it here
        View spinner = null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            if (((ViewGroup) v).getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                spinner = ((ViewGroup) v).getChildAt(i);
            }
        }
        if (((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) v).isRefreshing() && spinner != null && spinner.getAnimation() == null) {
            try {
                java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(spinner);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        settle();
    }

    // ---------------- the WebView's part for pages from the app's assets ----------------

    /** The reader scrolls the page to its end (the WebView reports the scroll to its listeners). */
    public void read(WebView w) {
        try {
            java.lang.reflect.Method m = View.class.getDeclaredMethod("onScrollChanged", int.class, int.class, int.class, int.class);
            m.setAccessible(true);
            m.invoke(w, 0, w.getContentHeight(), 0, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    /**
     * Robolectric's WebView loads nothing. For a page from the app's assets this plays the
     * WebView: it reads the page, reports it loaded (progress 100), prints its text and scrolls
     * it through to its end, as a reader does.
     */
    private class AssetWebViewPart implements ScreenPart {
        private final java.util.Map<WebView, String> done = new java.util.WeakHashMap<>();

        @Override
        public boolean act(AppDriver driver, Activity activity) {
            List<WebView> views = new ArrayList<>();
            webViews(activity.getWindow().getDecorView(), views);
            boolean acted = false;
            for (WebView w : views) {
                String url = shadowOf(w).getLastLoadedUrl();
                if (url == null || url.equals(done.get(w)) || !url.startsWith("file:///android_asset/")) {
                    continue;
                }
                done.put(w, url);
                acted = true;
                String text;
                try (InputStream in = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", " ")
                            .replaceAll("\\s+", " ").trim();
                } catch (java.io.IOException e) {
                    text = "(page not found)";
                }
                out.println("   page " + url + ": " + text);
                if (shadowOf(w).getWebChromeClient() != null) {
                    shadowOf(w).getWebChromeClient().onProgressChanged(w, 100);
                }
                if (shadowOf(w).getWebViewClient() != null) {
                    shadowOf(w).getWebViewClient().onPageFinished(w, url);
                }
                if (readPages) {
                    read(w);
                }
            }
            return acted;
        }

        private void webViews(View v, List<WebView> into) {
            if (v instanceof WebView) {
                into.add((WebView) v);
            } else if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    webViews(g.getChildAt(i), into);
                }
            }
        }
    }

    // ---------------- the WebView's part for the cloud's sign-in page ----------------

    /**
     * Robolectric's WebView loads nothing. For an https page (the cloud's sign-in page that
     * MSLoginActivity opens, served by the cloud stand-in) this plays the WebView: it fetches the
     * page, following redirects, puts the cookies each answer sets into CookieManager for that
     * answer's URL, and reports the page finished; if the host cannot be reached, a load error.
     */
    private class HttpsWebViewPart implements ScreenPart {
        private final java.util.Map<WebView, String> done = new java.util.WeakHashMap<>();

        @Override
        public boolean act(AppDriver driver, Activity activity) {
            List<WebView> views = new ArrayList<>();
            collectWebViews(activity.getWindow().getDecorView(), views);
            boolean acted = false;
            for (WebView w : views) {
                String url = shadowOf(w).getLastLoadedUrl();
                android.webkit.WebViewClient client = shadowOf(w).getWebViewClient();
                if (url == null || url.equals(done.get(w)) || !url.startsWith("https://") || client == null) {
                    continue;
                }
                done.put(w, url);
                acted = true;
                android.webkit.CookieManager cookies = android.webkit.CookieManager.getInstance();
                String page = url;
                try {
                    for (int hop = 0; hop < 5; hop++) {
                        javax.net.ssl.HttpsURLConnection c =
                                (javax.net.ssl.HttpsURLConnection) new java.net.URL(page).openConnection();
                        c.setInstanceFollowRedirects(false);
                        String sent = cookies.getCookie(page);
                        if (sent != null) {
                            c.setRequestProperty("Cookie", sent);
                        }
                        int code = c.getResponseCode();
                        for (java.util.Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                            if ("Set-Cookie".equalsIgnoreCase(h.getKey())) {
                                for (String v : h.getValue()) {
                                    cookies.setCookie(page, v);
                                }
                            }
                        }
                        String location = c.getHeaderField("Location");
                        InputStream body = code >= 400 ? c.getErrorStream() : c.getInputStream();
                        if (body != null) {
                            body.readAllBytes();
                            body.close();
                        }
                        if (code / 100 == 3 && location != null) {
                            page = new java.net.URL(new java.net.URL(page), location).toString();
                            continue;
                        }
                        out.println("   page " + page + ": HTTP " + code);
                        break;
                    }
                } catch (java.io.IOException e) {
                    out.println("   page " + page + ": " + e);
                    final String failed = page;
                    client.onReceivedError(w, new android.webkit.WebResourceRequest() {
                        @Override public android.net.Uri getUrl() { return android.net.Uri.parse(failed); }
                        @Override public boolean isForMainFrame() { return true; }
                        @Override public boolean isRedirect() { return false; }
                        @Override public boolean hasGesture() { return false; }
                        @Override public String getMethod() { return "GET"; }
                        @Override public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
                    }, new android.webkit.WebResourceError() {
                        @Override public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
                        @Override public CharSequence getDescription() { return String.valueOf(e); }
                    });
                    continue;
                }
                client.onPageFinished(w, page);
            }
            return acted;
        }
    }

    /**
     * The user acts on the https page the current screen's WebView shows (follows a link, sends
     * its form): the WebView loads that address, relative to the page, and the WebView's part plays
     * it (the cloud's create-motor page, whose result is a page route).
     */
    public void followLink(String href) {
        List<WebView> views = new ArrayList<>();
        collectWebViews(current().getWindow().getDecorView(), views);
        WebView w = views.get(0);
        try {
            String to = new java.net.URL(new java.net.URL(shadowOf(w).getLastLoadedUrl()), href).toString();
            out.println("page link " + to);
            w.loadUrl(to);
        } catch (java.net.MalformedURLException e) {
            throw new IllegalArgumentException(href, e);
        }
        settle();
    }

    /**
     * Signs in to the cloud as a wizard's sign-in page does: hands the tenant or cloud URL to
     * SessionManager and opens MSLoginActivity on the session URL, the WebView's part playing the
     * page. Returns the activity's result code.
     */
    public int signIn(String tenantOrUrl) {
        app.galrino.SessionManager.setTenantOrOnboardingUrl(tenantOrUrl);
        Intent i = new Intent(RuntimeEnvironment.getApplication(),
                com.siemens.galrino_connector.activity.MSLoginActivity.class);
        i.putExtra("MS_URL", app.galrino.SessionManager.getSessionUrl());
        ActivityController<com.siemens.galrino_connector.activity.MSLoginActivity> c =
                Robolectric.buildActivity(com.siemens.galrino_connector.activity.MSLoginActivity.class, i).setup();
        for (ScreenPart part : screenParts) {
            part.act(this, c.get());
        }
        idle();
        int result = shadowOf(c.get()).getResultCode();
        c.pause().stop().destroy();
        return result;
    }

    private static void collectWebViews(View v, List<WebView> into) {
        if (v instanceof WebView) {
            into.add((WebView) v);
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectWebViews(g.getChildAt(i), into);
            }
        }
    }

    // ---------------- the rating-plate wizard ----------------

    /**
     * The dashboard of box MOTOR01, signed in to the cloud stand-in's tenant "plantops", and the
     * rating-plate wizard opened on it as the asset page opens it: WizardLauncher RATING_PLATE
     * with the motor's twin.
     */
    public static AppDriver bootToRatingPlate(PrintStream out, app.motor.MotorData twin) {
        cloud.CloudStandIn.start();
        AppDriver app = bootToDashboard(out, "MOTOR01", "admin", "Admin1234");
        app.signIn(cloud.CloudStandIn.url("plantops"));
        new com.siemens.configapp.activity.wizard.WizardLauncher(
                com.siemens.configapp.activity.wizard.WizardLauncher.WizardType.RATING_PLATE).startWizardWithTwin(app.current(), twin);
        app.settle();
        return app;
    }

    /** The error a labelled field (a text or choice field in its TextInputLayout) shows, or null. */
    public CharSequence fieldError(String id) {
        View v = find(id);
        while (v != null && !(v instanceof com.google.android.material.textfield.TextInputLayout)) {
            v = v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 ? ((ViewGroup) v).getChildAt(0) : null;
        }
        return v == null ? null : ((com.google.android.material.textfield.TextInputLayout) v).getError();
    }

    // ---------------- the camera's part (the scanner of the journeyapps library) ----------------

    /**
     * What the camera sees when the app starts a scan: a code holding this text (-Dscan=TEXT for
     * the start command; tests set it). Null: the user leaves the scanner without a code.
     */
    public String scanText = System.getProperty("scan");

    /**
     * Answers the scan Intent (IntentIntegrator's SCAN action, aimed at the app's capture screen)
     * as the library does after a read: the code is rendered with ZXing from {@link #scanText} in
     * the first format the app asks for, decoded with ZXing, and handed back as SCAN_RESULT and
     * SCAN_RESULT_FORMAT.
     */
    private class CameraPart implements HostPart {
        static final String SCAN = "com.google.zxing.client.android.SCAN";

        @Override
        public Intent answer(Intent request) {
            if (!SCAN.equals(request.getAction()) || scanText == null) {
                return null;
            }
            String formats = request.getStringExtra("SCAN_FORMATS");
            com.google.zxing.BarcodeFormat format = formats == null || formats.isEmpty()
                    ? com.google.zxing.BarcodeFormat.QR_CODE : com.google.zxing.BarcodeFormat.valueOf(formats.split(",")[0]);
            try {
                com.google.zxing.common.BitMatrix code = new com.google.zxing.MultiFormatWriter().encode(scanText, format, 0, 0);
                int scale = 6;
                int margin = 4 * scale;
                int w = code.getWidth() * scale + 2 * margin;
                int h = code.getHeight() * scale + 2 * margin;
                int[] pixels = new int[w * h];
                java.util.Arrays.fill(pixels, 0xFFFFFFFF);
                for (int y = 0; y < code.getHeight() * scale; y++) {
                    for (int x = 0; x < code.getWidth() * scale; x++) {
                        if (code.get(x / scale, y / scale)) {
                            pixels[(y + margin) * w + x + margin] = 0xFF000000;
                        }
                    }
                }
                java.util.Map<com.google.zxing.DecodeHintType, Object> hints = new java.util.EnumMap<>(com.google.zxing.DecodeHintType.class);
                hints.put(com.google.zxing.DecodeHintType.POSSIBLE_FORMATS, java.util.Collections.singletonList(format));
                hints.put(com.google.zxing.DecodeHintType.TRY_HARDER, Boolean.TRUE);
                com.google.zxing.Result read = new com.google.zxing.MultiFormatReader().decode(new com.google.zxing.BinaryBitmap(
                        new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(w, h, pixels))), hints);
                out.println("   camera reads " + read.getBarcodeFormat() + ": " + read.getText());
                Intent data = new Intent(SCAN);
                data.putExtra("SCAN_RESULT", read.getText());
                data.putExtra("SCAN_RESULT_FORMAT", read.getBarcodeFormat().toString());
                return data;
            } catch (com.google.zxing.WriterException | com.google.zxing.NotFoundException e) {
                throw new IllegalStateException("the camera cannot read a code of " + scanText, e);
            }
        }
    }

    // ---------------- the phone's Wi-Fi and its document picker (the firmware file) ----------------

    /**
     * The phone joins the Wi-Fi network of that name (the connection info of Robolectric's
     * WifiManager, as the system reports it); null: the phone is on no network it can name.
     */
    public static void joinWifi(String ssid) {
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
        }
        shadowOf((android.net.wifi.WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * The file the user picks when the app opens the document picker (-Dfile=PATH for the start
     * command; tests set it). Null: the user leaves the picker without a choice.
     */
    public File pickedFile = System.getProperty("file") == null ? null : new File(System.getProperty("file"));

    /**
     * Answers the document picker (ACTION_OPEN_DOCUMENT / ACTION_GET_CONTENT) as the system does
     * after a choice: a content URI of the phone's documents provider for {@link #pickedFile}.
     */
    private class DocumentPickerPart implements HostPart {
        @Override
        public Intent answer(Intent request) {
            if (!Intent.ACTION_OPEN_DOCUMENT.equals(request.getAction()) && !Intent.ACTION_GET_CONTENT.equals(request.getAction())
                    || pickedFile == null) {
                return null;
            }
            Robolectric.setupContentProvider(PhoneDocuments.class, PhoneDocuments.AUTHORITY);
            android.net.Uri uri = android.provider.DocumentsContract.buildDocumentUri(PhoneDocuments.AUTHORITY,
                    pickedFile.getAbsolutePath());
            out.println("   picker gives " + pickedFile.getName() + " (" + pickedFile.length() + " bytes): " + uri);
            final File picked = pickedFile;
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new java.io.FileInputStream(picked);
                } catch (java.io.FileNotFoundException e) {
                    return null;
                }
            });
            Intent data = new Intent();
            data.setData(uri);
            data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return data;
        }
    }

    /**
     * The phone's documents provider as the picker hands a file on: a document (id = the file's
     * path) answers its display name and size; its content is opened through the content
     * resolver's stream for the URI (registered by the picker's part).
     */
    public static class PhoneDocuments extends android.content.ContentProvider {
        static final String AUTHORITY = "com.android.externalstorage.documents";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            File f = new File(android.provider.DocumentsContract.getDocumentId(uri));
            android.database.MatrixCursor c = new android.database.MatrixCursor(
                    new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            if (f.isFile()) {
                c.addRow(new Object[]{f.getName(), f.length()});
            }
            return c;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return "application/octet-stream";
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }

    // ---------------- the phone's camera app and photo picker (asset photos) ----------------

    /**
     * The photo the phone's camera takes or its photo picker gives (-Dphoto=PATH of a JPEG for the
     * start command); null: a 640x480 picture drawn here.
     */
    public File photo = System.getProperty("photo") == null ? null : new File(System.getProperty("photo"));

    private byte[] photoBytes() {
        try {
            if (photo != null) {
                return java.nio.file.Files.readAllBytes(photo.toPath());
            }
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(640, 480, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(new java.awt.Color(0x607D8B));
            g.fillRect(0, 0, 640, 480);
            g.setColor(new java.awt.Color(0xECEFF1));
            g.fillRect(160, 140, 320, 200);
            g.dispose();
            java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "jpg", jpeg);
            return jpeg.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers the camera app (ACTION_IMAGE_CAPTURE: the photo is written to the EXTRA_OUTPUT URI
     * the app hands over, through the app's own provider) and the photo picker (ACTION_PICK_IMAGES:
     * a content URI of the phone's documents whose stream is the photo), as the phone does after
     * the user took or chose a photo.
     */
    private class PhotoPart implements HostPart {
        private int picked;

        @Override
        public Intent answer(Intent request) {
            byte[] jpeg;
            if (android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
                android.net.Uri target = request.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
                jpeg = photoBytes();
                // the stream closes the descriptor (closing the ParcelFileDescriptor itself needs
                // access to java.io internals this JVM does not open)
                try (android.content.ContentProviderClient c = RuntimeEnvironment.getApplication().getContentResolver()
                        .acquireContentProviderClient(target);
                     FileOutputStream os = new FileOutputStream(c.openFile(target, "w").getFileDescriptor())) {
                    os.write(jpeg);
                } catch (Exception e) {
                    throw new IllegalStateException("the camera cannot write to " + target, e);
                }
                out.println("   camera takes a photo (" + jpeg.length + " bytes) into " + target);
                return new Intent();
            }
            if (!android.provider.MediaStore.ACTION_PICK_IMAGES.equals(request.getAction())) {
                return null;
            }
            jpeg = photoBytes();
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked-photo-" + (++picked) + ".jpg");
            try {
                java.nio.file.Files.write(f.toPath(), jpeg);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            android.net.Uri uri = android.provider.DocumentsContract.buildDocumentUri(PhoneDocuments.AUTHORITY, f.getAbsolutePath());
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new java.io.FileInputStream(f);
                } catch (java.io.FileNotFoundException e) {
                    return null;
                }
            });
            out.println("   photo picker gives " + f.getName() + " (" + jpeg.length + " bytes): " + uri);
            return new Intent().setData(uri);
        }
    }
}
