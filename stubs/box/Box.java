package box;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.SystemClock;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the BLE box fitted to a motor (the host the app services over Bluetooth). It plays
 * the box's side of the protocol as the app implements it (shared/gaps/A2-ble.md, section (b)) on
 * Robolectric's Bluetooth shadows: it advertises, accepts a GATT link, answers 8-character
 * commands and JSONFILE writes, serves JSON answers through the f2 header and f1 reads, and sends
 * 4-byte result codes as f3 notifications. Its state (parameter groups, credentials, visible Wi-Fi
 * networks, device and pending log) lives in memory, seeded from stubs/box/boxes.json, so what
 * the app writes is what it reads next. It answers what the app sends; it is not the box.
 *
 * <h3>Use</h3>
 * <pre>
 *   // phone ready, terms accepted, boxes up (null: the default ones), app booted to its device list
 *   AppDriver app = AppDriver.bootToDeviceList(System.out, "MOTOR01");
 *   Box box = AppDriver.box("MOTOR01");
 *   app.click("MOTOR01");                         // the row: pairs, the login screen opens
 *   app.type("etUsername", "admin"); app.type("etPassword", "Admin1234"); app.click("btnLogin");
 *   app.waitUntil(10, () -> app.current() instanceof DashboardActivity);
 * </pre>
 * (Or preparePhone + AppDriver.startBoxes(names) + boot yourself; startBoxes also drops the app's
 * Bluetooth singletons left by an earlier test.) The start command brings boxes up the same way:
 * {@code -Dboxes=MOTOR01,MOTOR03} (default: the boxes marked "default" in boxes.json: MOTOR01
 * API 6 onboarded, login admin/Admin1234, factory login admin/admin0000; MOTOR02 API 4 not
 * onboarded, service/Serv2023; MOTOR03 marked not supported; MOTOR04, not default, an API 3 box
 * paired with its PIN), and {@code -Dboxevents=MOTOR01:drop@30} plays failures on the app's clock
 * ({@link Boxes#schedule(String)}). The box answers within milliseconds (real time); result
 * codes about 50 ms after the command, a sync after 1 s, a Wi-Fi change 0.8 s after the app read
 * the write's answer.
 * <ul>
 * <li>Seed or read its state: {@link #set(String, String, String)} / {@link #get(String, String)}
 *   on a parameter group ("getSyCfg", "fwvers"), {@link #setLogin(String, String)},
 *   {@link #addLog(int, int, int, int, int, boolean)}, {@link #setOnboarded(boolean)}; or edit
 *   boxes.json for a new seed.</li>
 * <li>See what the app sent: {@link #received()} (command names and JSON top keys, in order),
 *   {@link #lastJson(String)} (the last JSON written under that key), {@link #isLinked()}.</li>
 * <li>Make it fail: {@link #dropLink()} (the box ends the link, status 19: connection lost),
 *   {@link #goAway()} / {@link #comeBack()} (out of range: adverts stop, the link is lost with
 *   status 8 and connecting fails), {@link #setSilent(boolean)} (takes writes, answers no reads and
 *   sends no result codes: the app's timeouts), {@link #failOnboarding(int, int, int)},
 *   {@link #hangOnInstall()} (a firmware update gets no install result). A firmware download
 *   reaches the phone only while the phone is on the box's Wi-Fi network (AppDriver.joinWifi).</li>
 * </ul>
 * All box work runs on the box's own thread (as GATT callbacks come on a binder thread); adverts
 * reach the app's scan callback on the main looper, so tests let time pass with the driver's
 * waits. Timing is real time (the app's own timeouts are java.util.Timer tasks).
 */
public final class Box {

    /** Result codes of the f3 notification (4-byte little endian). */
    static final int NO_ERRO = 1, LOGIN_FAILED = 3, GENERAL_ERROR = 4, WIFI_CONN_ERROR = 5, DOWNLOAD_ERROR = 6,
            FILE_INVALID = 7, DATA_INCORRECT = 8, MCL_ERROR = 9, LOGIN_LIMIT = 10, WIFI_NOT_AVAILABLE = 11;

    private static final String[] GROUPS = {"getFaSet", "getSyCfg", "getWfCfg", "getSeCfg", "getEnSet", "getUsCfg", "On_Board"};
    /** Keys the box keeps to itself: a group write does not change them. */
    private static final List<String> BOX_OWNED = List.of("fwvers", "batTimeLeft", "usertype");

    final String name;
    final String address;
    final int api;
    final int compat;
    final int rssi;
    final int mtu;
    final String pin;
    final BluetoothDevice device;
    final ScheduledExecutorService exec;

    private final Map<String, Map<String, String>> groups = new LinkedHashMap<>();
    private final JSONObject factory;
    private final List<Map<String, String>> visibleWifi = new ArrayList<>();
    private final List<long[]> log = new ArrayList<>();      // newest first: {code, val1, val2, time}
    private final List<long[]> pending = new ArrayList<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> lastJson = Collections.synchronizedMap(new LinkedHashMap<>());

    private String password;
    private String wifiPassword;
    private final String factoryUser;
    private final String factoryPassword;
    private final int maxTries;
    private final long lockMillis;
    private int failures;
    private long lockedUntil;
    private boolean onboarded;
    private long[] onboardFailure;
    private int logCursor;
    private int penCursor;
    private String newFirmware;
    private boolean secured;

    private volatile boolean advertising = true;
    private volatile long offUntil;
    private volatile boolean silent;
    private volatile BoxLink link;

    Box(JSONObject seed, JSONObject factory) {
        this.name = (String) seed.get("name");
        this.address = (String) seed.get("address");
        this.api = num(seed, "api", 6);
        this.compat = num(seed, "compat", 0);
        this.rssi = num(seed, "rssi", -60);
        this.mtu = num(seed, "mtu", 247);
        this.pin = (String) seed.get("pin");
        this.factory = factory;
        JSONObject login = (JSONObject) seed.get("login");
        JSONObject factoryLogin = (JSONObject) seed.get("factoryLogin");
        this.password = (String) login.get("password");
        this.maxTries = num(login, "maxTries", 3);
        this.lockMillis = num(login, "lockSeconds", 300) * 1000L;
        this.factoryUser = (String) factoryLogin.get("user");
        this.factoryPassword = (String) factoryLogin.get("password");
        this.onboarded = Boolean.TRUE.equals(seed.get("onboarded"));
        this.wifiPassword = String.valueOf(seed.getOrDefault("wifiPassword", ""));
        JSONObject g = (JSONObject) seed.get("groups");
        for (String group : GROUPS) {
            Map<String, String> values = new LinkedHashMap<>();
            JSONObject src = (JSONObject) g.get(group);
            if (src != null) {
                for (Object k : src.keySet()) {
                    values.put((String) k, String.valueOf(src.get(k)));
                }
            }
            groups.put(group, values);
        }
        groups.get("getUsCfg").put("user", (String) login.get("user"));
        for (Object o : (JSONArray) seed.get("visibleWifi")) {
            Map<String, String> w = new LinkedHashMap<>();
            for (Object k : ((JSONObject) o).keySet()) {
                w.put((String) k, String.valueOf(((JSONObject) o).get(k)));
            }
            visibleWifi.add(w);
        }
        for (Object o : (JSONArray) seed.get("log")) {
            log.add(entry((JSONObject) o));
        }
        for (Object o : (JSONArray) seed.get("pending")) {
            pending.add(entry((JSONObject) o));
        }
        exec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "box-" + name);
            t.setDaemon(true);
            return t;
        });
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice sd = shadowOf(device);
        sd.setName(advertisedName().trim());
        sd.setType(BluetoothDevice.DEVICE_TYPE_LE);
        sd.setGattConnectionInterceptor(gatt -> BoxLink.open(this, gatt));
    }

    // ------------------------------------------------------------------ for tests and the start

    public String name() {
        return name;
    }

    /** A value of a parameter group ("getSyCfg", "fwvers"), as the box would answer it. */
    public synchronized String get(String group, String key) {
        return groups.get(group).get(key);
    }

    public synchronized void set(String group, String key, String value) {
        groups.get(group).put(key, value);
        if (group.equals("getSyCfg") && key.equals("blename")) {
            shadowOf(device).setName(advertisedName().trim());
        }
    }

    public synchronized void setLogin(String user, String password) {
        groups.get("getUsCfg").put("user", user);
        this.password = password;
    }

    public synchronized String password() {
        return password;
    }

    public synchronized String wifiPassword() {
        return wifiPassword;
    }

    public synchronized boolean isOnboarded() {
        return onboarded;
    }

    public synchronized boolean isSecured() {
        return secured;
    }

    public synchronized void setOnboarded(boolean onboarded) {
        this.onboarded = onboarded;
    }

    /** The next onboarding fails with MCL_ERROR and leaves this entry in the pending log. */
    public synchronized void failOnboarding(int id, int val1, int val2) {
        onboardFailure = new long[]{code(id, 2, 0), val1, val2, now()};
    }

    /** Adds an entry to the device log (and to the pending log if not yet sent to the cloud). */
    public synchronized void addLog(int id, int severity, int type, int val1, int val2, boolean pendingToo) {
        long[] e = {code(id, severity, type), val1, val2, now()};
        log.add(0, e);
        if (pendingToo) {
            pending.add(0, e);
        }
    }

    public synchronized int logSize() {
        return log.size();
    }

    public synchronized int pendingSize() {
        return pending.size();
    }

    /** Command names and JSON top keys the box received, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The last JSON text the app wrote under that top key (e.g. "getWfCfg", "FacResPW"), or null. */
    public String lastJson(String key) {
        return lastJson.get(key);
    }

    public boolean isLinked() {
        BoxLink l = link;
        return l != null && l.isUp();
    }

    /** Takes writes but answers no reads and sends no result codes (the app runs into its timeouts). */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    boolean isSilent() {
        return silent;
    }

    /** The box ends the link (status 19, remote user terminated): the app's connection-lost path. */
    public void dropLink() {
        exec.execute(() -> drop(19));
    }

    /** Out of range: adverts stop, a link is lost (status 8, supervision timeout), connecting fails. */
    public void goAway() {
        advertising = false;
        exec.execute(() -> drop(8));
    }

    public void comeBack() {
        advertising = true;
    }

    public boolean isAdvertising() {
        return advertising && System.currentTimeMillis() >= offUntil;
    }

    // ------------------------------------------------------------------ the advert

    private String advertisedName() {
        String n = groups.get("getSyCfg").getOrDefault("blename", name);
        return (n + "       ").substring(0, 7);
    }

    /**
     * Flags, the 7-character name, then manufacturer data 02 2E, API version (bits 0-5, bits 6-7
     * the not-supported mark), status and battery, with the status bits as the app reads them.
     */
    synchronized byte[] advert() {
        byte[] n = advertisedName().getBytes(StandardCharsets.US_ASCII);
        int status = 0;
        int wifi = wifiState();
        if (!onboarded) {
            status |= 0x40;     // read by the app as "not onboarded" (offboarded icon)
        }
        if (wifi != NO_ERRO) {
            status |= 0x08;     // read by the app as "Wi-Fi not available"
        }
        if (!(onboarded && wifi == NO_ERRO)) {
            status |= 0x04;     // read by the app as "not paired with the cloud"
        }
        if (onboarded) {
            status |= 0x02;     // read by the app as "ready" (commissioned)
        }
        int level = parseInt(groups.get("getSyCfg").get("battlevel"), 0);
        int battery = level >= 80 ? 4 : level >= 60 ? 3 : level >= 40 ? 2 : level >= 20 ? 1 : 0;
        byte[] b = new byte[19];
        b[0] = 0x02;
        b[1] = 0x01;
        b[2] = 0x06;
        b[3] = 0x08;
        b[4] = 0x09;
        System.arraycopy(n, 0, b, 5, 7);
        b[12] = 0x06;
        b[13] = (byte) 0xFF;
        b[14] = 0x02;
        b[15] = 0x2E;
        b[16] = (byte) ((api & 0x3F) | ((compat & 0x03) << 6));
        b[17] = (byte) status;
        b[18] = (byte) battery;
        return b;
    }

    ScanResult scanResult() {
        return new ScanResult(device, ScanRecord.parseFromBytes(advert()), rssi, SystemClock.elapsedRealtimeNanos());
    }

    // ------------------------------------------------------------------ links (box thread)

    /** A connectGatt reached the box: it accepts the link if it is in range, else the attempt fails. */
    void linkRequested(BoxLink l) {
        if (isAdvertising()) {
            exec.schedule(() -> {
                BoxLink old = link;
                if (old != null && old != l) {
                    old.end();
                }
                link = l;
                l.accept();
            }, 50, TimeUnit.MILLISECONDS);
        } else {
            exec.schedule(() -> l.fail(133), 2, TimeUnit.SECONDS);
        }
    }

    void linkEnded(BoxLink l) {
        if (link == l) {
            link = null;
        }
    }

    private void drop(int status) {
        BoxLink l = link;
        if (l != null) {
            link = null;
            l.drop(status);
        }
    }

    /**
     * Plays the phone's pairing dialog for an API < 4 box: asks for the PIN, then, once a PIN is
     * given (or after 10 s without one), bonds if it fits.
     */
    void legacyPairing(BoxLink l) {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        Intent ask = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST);
        ask.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        ask.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN);
        ctx.sendOrderedBroadcast(ask, null);
        bond(l, ctx, 100);
    }

    private void bond(BoxLink l, android.content.Context ctx, int tries) {
        exec.schedule(() -> {
            byte[] given = shadowOf(device).getPin();
            if (given == null && tries > 0) {
                bond(l, ctx, tries - 1);
                return;
            }
            boolean fits = given != null && pin != null && pin.equals(new String(given, StandardCharsets.US_ASCII));
            shadowOf(device).setBondState(fits ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
            Intent bond = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            bond.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            bond.putExtra(BluetoothDevice.EXTRA_BOND_STATE, fits ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
            ctx.sendBroadcast(bond);
            if (!fits) {
                l.drop(5);
            }
        }, 100, TimeUnit.MILLISECONDS);
    }

    /** An 8-character command written to f2. */
    void command(BoxLink l, String cmd) {
        received.add(cmd);
        if (silent) {
            return;     // a hung box takes the write and does nothing
        }
        synchronized (this) {
            switch (cmd) {
                case "getFaSet":
                case "getSyCfg":
                case "getWfCfg":
                case "getSeCfg":
                case "getEnSet":
                case "getUsCfg":
                case "On_Board":
                    l.answer(groupJson(cmd));
                    return;
                case "get10Log":
                    logCursor = 0;
                    l.answer(logPage(cmd));
                    return;
                case "NEXTLOGS":
                    l.answer(logPage(cmd));
                    return;
                case "get10Pen":
                    penCursor = 0;
                    l.answer(penPage(cmd));
                    return;
                case "NEXTPENS":
                    l.answer(penPage(cmd));
                    return;
                case "getVisWf":
                    if (visibleWifi.isEmpty()) {
                        l.answer(null);
                        l.notifyLater(WIFI_NOT_AVAILABLE, 300);
                    } else {
                        l.answer(visibleWifiJson());
                    }
                    return;
                case "LEDBlink":
                    l.answer(null);
                    l.notifyLater(NO_ERRO, 50);
                    return;
                case "BattRepl":
                    groups.get("getSyCfg").put("battlevel", "100");
                    l.answer(null);
                    l.notifyLater(NO_ERRO, 50);
                    return;
                case "StartSyn":
                    l.answer(null);
                    l.notifyLater(sync(), 1000);
                    return;
                case "OFFBOARD":
                    onboarded = false;
                    clear(groups.get("On_Board"));
                    addLog(11, 3, 0, 0, 0, false);
                    l.answer(null);
                    l.notifyLater(NO_ERRO, 300);
                    return;
                case "FacResDF":
                    factoryReset();
                    l.answer(null);
                    l.notifyLater(NO_ERRO, 500);
                    return;
                case "DoReboot":
                    l.answer("{" + q(cmd) + ":" + q("1") + "}");
                    l.afterStatusRead(this::reboot, 300);
                    return;
                case "DoSecure":
                    secured = true;
                    l.answer("{" + q(cmd) + ":" + q("1") + "}");
                    l.afterStatusRead(() -> drop(19), 300);
                    return;
                default:
                    l.answer(null);
                    l.notifyLater(GENERAL_ERROR, 50);
            }
        }
    }

    /** A JSON text written through a JSONFILE header and f1 chunks. */
    void json(BoxLink l, String text) {
        JSONObject top;
        String key;
        JSONObject body;
        try {
            top = (JSONObject) new JSONParser().parse(text);
            key = (String) top.keySet().iterator().next();
            body = top.get(key) instanceof JSONObject ? (JSONObject) top.get(key) : new JSONObject();
        } catch (Exception e) {
            received.add("(bad JSON)");
            l.answer(null);
            l.notifyLater(DATA_INCORRECT, 50);
            return;
        }
        received.add(key);
        lastJson.put(key, text);
        if (silent) {
            return;
        }
        synchronized (this) {
            switch (key) {
                case "getLogin":
                    l.answer(null);
                    l.notifyLater(login(str(body.get("user")), str(body.get("password"))), 50);
                    return;
                case "FacResPW":
                    l.answer(null);
                    l.notifyLater(resetPassword(str(body.get("wifipw"))), 50);
                    return;
                case "On_Board":
                    l.answer(null);
                    int result = onboard(body);
                    l.afterStatusRead(() -> l.notify(result), 1500);
                    return;
                case "getUpdat":
                    l.answer(null);
                    String url = str(body.get("url"));
                    l.afterStatusRead(() -> download(l, url), 200);
                    return;
                default:
                    if (groups.containsKey(key) && !key.equals("On_Board")) {
                        write(key, body);
                        l.answer(null);
                        if (key.equals("getWfCfg")) {
                            int wifi = body.get("ssid") == null || str(body.get("ssid")).isEmpty() ? DATA_INCORRECT : wifiState();
                            if (wifi != NO_ERRO && wifi != DATA_INCORRECT) {
                                addLog(4, 1, 1, 0, 0, true);
                            }
                            l.afterStatusRead(() -> l.notify(wifi), 800);
                        }
                        return;
                    }
                    l.answer(null);
                    l.notifyLater(GENERAL_ERROR, 50);
            }
        }
    }

    // ------------------------------------------------------------------ what the box does

    private int login(String user, String pw) {
        long now = System.currentTimeMillis();
        if (now < lockedUntil) {
            return LOGIN_LIMIT;
        }
        if (user.equals(groups.get("getUsCfg").get("user")) && pw.equals(password)) {
            failures = 0;
            addLog(10, 3, 0, 0, 0, true);
            return NO_ERRO;
        }
        failures++;
        addLog(10, 1, 0, 1, 0, true);
        if (failures >= maxTries) {
            lockedUntil = now + lockMillis;
            return LOGIN_LIMIT;
        }
        return LOGIN_FAILED;
    }

    /** FacResPW: the login goes back to the factory one and the box takes the new Wi-Fi password. */
    private int resetPassword(String wifipw) {
        if (wifipw.length() < 8) {
            return DATA_INCORRECT;
        }
        groups.get("getUsCfg").put("user", factoryUser);
        password = factoryPassword;
        failures = 0;
        lockedUntil = 0;
        wifiPassword = wifipw;
        addLog(11, 3, 0, 0, 0, true);
        return NO_ERRO;
    }

    private void write(String group, JSONObject body) {
        Map<String, String> values = groups.get(group);
        for (Object k : body.keySet()) {
            String key = (String) k;
            Object v = body.get(key);
            if (v == null || BOX_OWNED.contains(key)) {
                continue;
            }
            if (key.equals("password")) {
                if (group.equals("getWfCfg")) {
                    wifiPassword = str(v);
                } else if (group.equals("getUsCfg")) {
                    password = str(v);
                }
            } else if (values.containsKey(key)) {
                values.put(key, str(v));
            }
        }
        if (group.equals("getSyCfg")) {
            shadowOf(device).setName(advertisedName().trim());
        }
        addLog(11, 3, 0, 0, 0, true);
    }

    /** 1 connected, 11 no network configured or in sight, 5 the network refuses the password. */
    private int wifiState() {
        String ssid = groups.get("getWfCfg").getOrDefault("ssid", "");
        if (ssid.isEmpty()) {
            return WIFI_NOT_AVAILABLE;
        }
        for (Map<String, String> w : visibleWifi) {
            if (ssid.equals(w.get("ssid"))) {
                return String.valueOf(w.get("password")).equals(wifiPassword) ? NO_ERRO : WIFI_CONN_ERROR;
            }
        }
        return WIFI_NOT_AVAILABLE;
    }

    private int sync() {
        int wifi = wifiState();
        if (wifi != NO_ERRO) {
            return wifi;
        }
        if (!onboarded) {
            return MCL_ERROR;
        }
        pending.clear();
        addLog(5, 3, 0, 0, 0, false);
        return NO_ERRO;
    }

    private int onboard(JSONObject body) {
        if (onboardFailure != null) {
            pending.add(0, onboardFailure);
            onboardFailure = null;
            return MCL_ERROR;
        }
        if (wifiState() != NO_ERRO) {
            pending.add(0, new long[]{code(8, 2, 0), 3, 0, now()});
            return WIFI_CONN_ERROR;
        }
        Map<String, String> ob = groups.get("On_Board");
        for (String k : new String[]{"assetName", "clientId", "tenant", "registrationUrl"}) {
            ob.put(k, str(body.get(k)));
        }
        onboarded = true;
        return NO_ERRO;
    }

    private void factoryReset() {
        for (Object g : factory.keySet()) {
            Map<String, String> values = groups.get((String) g);
            JSONObject src = (JSONObject) factory.get(g);
            for (Object k : src.keySet()) {
                values.put((String) k, str(src.get(k)));
            }
        }
        clear(groups.get("On_Board"));
        onboarded = false;
        wifiPassword = "";
        pending.clear();
        addLog(11, 3, 0, 0, 0, false);
    }

    /** The box ends the link, is off air for a moment and starts again (with a new firmware if one waits). */
    private void reboot() {
        offUntil = System.currentTimeMillis() + 3000;
        drop(19);
        synchronized (this) {
            failures = 0;
            lockedUntil = 0;
            if (newFirmware != null) {
                groups.get("getSyCfg").put("fwvers", newFirmware);
                newFirmware = null;
            }
            addLog(1, 3, 0, 0, 0, true);
        }
    }

    /** getUpdat: fetches the file over HTTP; download result, then (after a moment) install result, then reboot. */
    private void download(BoxLink l, String url) {
        Thread t = new Thread(() -> {
            int code;
            String version = null;
            synchronized (this) {
                code = wifiState() == NO_ERRO ? NO_ERRO : WIFI_CONN_ERROR;
                if (code == NO_ERRO) {
                    addLog(6, 3, 0, 1, 0, true);
                }
            }
            if (code == NO_ERRO) {
                try {
                    if (!onPhonesNetwork()) {
                        throw new java.net.NoRouteToHostException(url);
                    }
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(20000);
                    if (c.getResponseCode() != 200) {
                        code = DOWNLOAD_ERROR;
                    } else {
                        byte[] file;
                        try (InputStream in = c.getInputStream()) {
                            file = in.readAllBytes();
                        }
                        if (file.length == 0) {
                            code = FILE_INVALID;
                        } else {
                            version = versionOf(url, file);
                        }
                    }
                } catch (Exception e) {
                    code = DOWNLOAD_ERROR;
                }
            }
            final int result = code;
            final String v = version;
            exec.execute(() -> {
                if (result != NO_ERRO) {
                    synchronized (this) {
                        addLog(6, 2, 0, 3, 0, true);
                    }
                }
                l.notify(result);
                if (result == NO_ERRO) {
                    exec.schedule(() -> {
                        if (installHangs()) {
                            return;
                        }
                        synchronized (this) {
                            newFirmware = v;
                            addLog(6, 3, 0, 2, 0, true);
                        }
                        l.notify(NO_ERRO);
                        exec.schedule(this::reboot, 500, TimeUnit.MILLISECONDS);
                    }, 2, TimeUnit.SECONDS);
                }
            });
        }, "box-" + name + "-download");
        t.setDaemon(true);
        t.start();
    }

    private synchronized String versionOf(String url, byte[] file) {
        Pattern p = Pattern.compile("(\\d+\\.\\d+\\.\\d+(?:\\.\\d+)?)");
        Matcher m = p.matcher(url.substring(url.lastIndexOf('/') + 1));
        if (m.find()) {
            return m.group(1);
        }
        m = p.matcher(new String(file, 0, Math.min(file.length, 256), StandardCharsets.US_ASCII));
        if (m.find()) {
            return m.group(1);
        }
        String[] parts = groups.get("getSyCfg").get("fwvers").split("\\.");
        parts[parts.length - 1] = String.valueOf(parseInt(parts[parts.length - 1], 0) + 1);
        return String.join(".", parts);
    }

    // ------------------------------------------------------------------ firmware update: the way to the phone, a hang

    private volatile boolean hangOnInstall;

    /** The next update is downloaded and its download reported; then the box hangs while installing (no result, no reboot). */
    public void hangOnInstall() {
        hangOnInstall = true;
    }

    private boolean installHangs() {
        boolean hangs = hangOnInstall;
        hangOnInstall = false;
        return hangs;
    }

    /**
     * The box reaches the phone's file server only when the phone is on the box's Wi-Fi network
     * (the phone's network: the connection info of Robolectric's WifiManager).
     */
    private boolean onPhonesNetwork() {
        android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.WIFI_SERVICE);
        String phone = wm.getConnectionInfo().getSSID().replaceAll("^\"|\"$", "");
        synchronized (this) {
            return phone.equals(groups.get("getWfCfg").get("ssid"));
        }
    }

    // ------------------------------------------------------------------ answers

    private String groupJson(String group) {
        StringBuilder sb = new StringBuilder("{").append(q(group)).append(":{");
        boolean first = true;
        for (Map.Entry<String, String> e : groups.get(group).entrySet()) {
            sb.append(first ? "" : ",").append(q(e.getKey())).append(':').append(q(e.getValue()));
            first = false;
        }
        return sb.append("}}").toString();
    }

    /** Ten entries a page; the end of the log is an entry with id, val1 and val2 all 0. */
    private String logPage(String key) {
        List<long[]> page = new ArrayList<>();
        while (page.size() < 10 && logCursor < log.size()) {
            page.add(log.get(logCursor++));
        }
        if (page.size() < 10) {
            page.add(new long[]{0, 0, 0, 0});
        }
        return entries(key, page);
    }

    /** Ten entries a page; API 5 and later end on a short page, older ones on an empty page. */
    private String penPage(String key) {
        List<long[]> page = new ArrayList<>();
        while (page.size() < 10 && penCursor < pending.size()) {
            page.add(pending.get(penCursor++));
        }
        return entries(key, page);
    }

    private String entries(String key, List<long[]> page) {
        StringBuilder sb = new StringBuilder("{").append(q(key)).append(api >= 5 ? ":[" : ":{");
        for (int i = 0; i < page.size(); i++) {
            long[] e = page.get(i);
            sb.append(i == 0 ? "" : ",").append(api >= 5 ? "" : "\"log\":")
                    .append("{\"id\":").append(q(String.valueOf((int) e[0])))
                    .append(",\"val1\":").append(q(String.valueOf(e[1])))
                    .append(",\"val2\":").append(q(String.valueOf(e[2])))
                    .append(",\"time\":").append(q(String.valueOf(e[3]))).append('}');
        }
        return sb.append(api >= 5 ? "]}" : "}}").toString();
    }

    private String visibleWifiJson() {
        StringBuilder sb = new StringBuilder("{\"getVisWf\":").append(api >= 5 ? "[" : "{");
        for (int i = 0; i < visibleWifi.size(); i++) {
            Map<String, String> w = visibleWifi.get(i);
            sb.append(i == 0 ? "" : ",").append(api >= 5 ? "" : "\"wlan\":")
                    .append("{\"ssid\":").append(q(w.get("ssid")))
                    .append(",\"enc\":").append(q(w.get("enc")))
                    .append(",\"rssi\":").append(q(w.get("rssi"))).append('}');
        }
        return sb.append(api >= 5 ? "]}" : "}}").toString();
    }

    // ------------------------------------------------------------------ helpers

    /** A JSON string, ASCII only (the app counts the answer's characters against its byte length). */
    static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7E) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static void clear(Map<String, String> values) {
        values.replaceAll((k, v) -> "");
    }

    private static long[] entry(JSONObject o) {
        return new long[]{code(num(o, "id", 0), num(o, "sev", 3), num(o, "type", 0)),
                num(o, "val1", 0), num(o, "val2", 0), ((Number) o.get("time")).longValue()};
    }

    /** Log id in bits 0-15, severity in 16-23, type (0 stateless, 1 coming, 2 going) in 24-31. */
    private static long code(int id, int severity, int type) {
        return (id & 0xFFFF) | ((severity & 0xFF) << 16) | ((type & 0xFF) << 24);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static int num(JSONObject o, String key, int dflt) {
        Object v = o.get(key);
        return v instanceof Number ? ((Number) v).intValue() : dflt;
    }

    private static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    // ------------------------------------------------------------------ radio time (added for the log screen's tests)

    private volatile long radioDelay;

    /**
     * Each radio event (write done, read answered, link events) reaches the app this many ms late,
     * as a real link's connection interval does; 0 (the default): at once.
     */
    public void setRadioDelay(long millis) {
        radioDelay = millis;
    }

    long radioDelay() {
        return radioDelay;
    }

    void stop() {
        exec.shutdownNow();
        shadowOf(device).setGattConnectionInterceptor(null);
    }
}
