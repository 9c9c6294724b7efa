package box;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the boxes in range of the phone and the air between them: brings up the box
 * stand-ins ({@link Box}) seeded from stubs/box/boxes.json, and every 200 ms (real time) hands the
 * advert of each box that is on air to the BLE scans running on the phone's adapter
 * (ShadowBluetoothLeScanner's callbacks), on the main looper as the system delivers scan results.
 */
public final class Boxes {

    static final File DATA = new File(System.getProperty("user.dir"), "stubs/box/boxes.json");
    private static final Map<String, Box> up = new LinkedHashMap<>();
    private static final AtomicBoolean due = new AtomicBoolean();
    private static ScheduledExecutorService air;
    /** The run of the app the boxes were brought up for: a later test's app does not see them. */
    private static android.app.Application phone;

    private Boxes() {
    }

    /**
     * Brings up the boxes named (comma-separated names of boxes.json), or those marked "default"
     * when names is null or empty. Boxes brought up before are taken down first.
     */
    public static synchronized void start(String names) {
        stop();
        JSONObject data;
        try (Reader r = new FileReader(DATA)) {
            data = (JSONObject) new JSONParser().parse(r);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + DATA, e);
        }
        Set<String> wanted = names == null || names.trim().isEmpty() ? null
                : new LinkedHashSet<>(Arrays.asList(names.trim().split("\\s*,\\s*")));
        for (Object o : (JSONArray) data.get("boxes")) {
            JSONObject seed = (JSONObject) o;
            String name = (String) seed.get("name");
            if (wanted == null ? Boolean.TRUE.equals(seed.get("default")) : wanted.contains(name)) {
                up.put(name, new Box(seed, (JSONObject) data.get("factory")));
            }
        }
        if (wanted != null && !up.keySet().containsAll(wanted)) {
            wanted.removeAll(up.keySet());
            throw new IllegalArgumentException("no such box in " + DATA + ": " + wanted);
        }
        Handler main = new Handler(Looper.getMainLooper());
        phone = org.robolectric.RuntimeEnvironment.getApplication();
        air = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "box-air");
            t.setDaemon(true);
            return t;
        });
        air.scheduleAtFixedRate(() -> {
            if (due.compareAndSet(false, true)) {
                main.post(Boxes::advertise);
            }
        }, 0, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * For the start command: box events on the app's clock (the steps' waits), e.g.
     * "MOTOR02:away@20,MOTOR01:drop@60": away (out of range), back (in range again), drop (the box
     * ends the link), silent (no more answers), answer (answers again), each after that many seconds.
     */
    public static void schedule(String events) {
        if (events == null || events.trim().isEmpty()) {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (String e : events.trim().split("\\s*,\\s*")) {
            String[] p = e.split("[:@]");
            Box b = get(p[0]);
            Runnable action;
            switch (p[1]) {
                case "away":
                    action = b::goAway;
                    break;
                case "back":
                    action = b::comeBack;
                    break;
                case "drop":
                    action = b::dropLink;
                    break;
                case "silent":
                    action = () -> b.setSilent(true);
                    break;
                case "answer":
                    action = () -> b.setSilent(false);
                    break;
                default:
                    throw new IllegalArgumentException("unknown box event: " + e);
            }
            main.postDelayed(() -> {
                System.out.println("== box " + p[0] + ": " + p[1]);
                action.run();
            }, (long) (Double.parseDouble(p[2]) * 1000));
        }
    }

    public static synchronized void stop() {
        if (air != null) {
            air.shutdownNow();
            air = null;
        }
        for (Box b : up.values()) {
            b.stop();
        }
        up.clear();
        due.set(false);
    }

    /** The box of that name (it must have been brought up). */
    public static synchronized Box get(String name) {
        Box b = up.get(name);
        if (b == null) {
            throw new IllegalArgumentException("box " + name + " is not up (up: " + up.keySet() + ")");
        }
        return b;
    }

    public static synchronized List<Box> all() {
        return new ArrayList<>(up.values());
    }

    /** One round of adverts to the scans running now (main looper). */
    private static void advertise() {
        due.set(false);
        if (org.robolectric.RuntimeEnvironment.getApplication() != phone) {
            stop();
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        Set<ScanCallback> scans = shadowOf(scanner).getScanCallbacks();
        for (Box b : all()) {
            if (!b.isAdvertising()) {
                continue;
            }
            ScanResult result = b.scanResult();
            for (ScanCallback scan : scans) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }
}
