package com.siemens.configapp;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program in its host: boots the app from its launcher under Robolectric, then runs
 * the steps given in -Dsteps (separated by ';'): click:ID_OR_TEXT, type:ID=TEXT, row:N[@LIST_ID]
 * (refused past the list's end), link:HREF (a link on the web page shown), back, wait:SECONDS.
 * After boot and after each step it prints the screen and writes a PNG to target/screens/.
 * Not matched by surefire's default includes, so it runs only on request:
 *   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="wait:4;click:Accept"
 * The box stand-ins (stubs/box) are up: -Dboxes=MOTOR01,MOTOR03 chooses them (default: those marked
 * default in stubs/box/boxes.json); -Dboxevents=MOTOR02:away@20,MOTOR01:drop@60 makes boxes leave,
 * come back, drop the link, fall silent or answer again after that many seconds of the steps' waits
 * (box.Boxes.schedule); -Dradio=MS sets each radio event's delay (default 8 ms, a real link's pace;
 * 0: at once); -Dbluetooth=off starts with the phone's Bluetooth off. A click on a
 * pull-to-refresh view (click:swipeContainer) pulls it down.
 * The phone is on the Wi-Fi network -Dwifi=NAME (default Plant-Net, the boxes' network in
 * boxes.json; -Dwifi= : none it can name); the document picker gives the file -Dfile=PATH.
 * The camera reads a code of -Dscan=TEXT when the app starts a scan (e.g. 1P1LE1003-1DB23+SM24-778812).
 * The phone's camera app and photo picker give a photo (-Dphoto=PATH of a JPEG; default a drawn one);
 * -Dlocation=LAT,LON is the phone's last known position (default: none); -Dlang=de its language
 * (a Robolectric language qualifier; default en-rUS).
 * -Dopen=activity.details.DetailActivity starts that screen, which nothing in the app starts, by
 * its Intent as soon as the steps have reached the dashboard of a connected, logged-in box.
 * -Ddownloads=PATH[,PATH] puts those files into the phone's downloads folder (the firmware list).
 * -Dboxset=BOX:GROUP.KEY=VALUE[,...] sets a value a box stand-in holds before the start, e.g.
 * MOTOR01:getEnSet.Par.P6=0.0 (motor data not entered: the dashboard offers Replace motor) or
 * MOTOR01:On_Board.clientId=e5f6a7b8-0101 (the replace wizards).
 */
@RunWith(Start.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w360dp-h640dp-xhdpi")
public class Start {

    /** Robolectric with the phone's language (-Dlang, default en-rUS), set before the app starts. */
    public static class Phone extends RobolectricTestRunner {
        public Phone(Class<?> test) throws org.junit.runners.model.InitializationError {
            super(test, defaultInjector().bind(org.robolectric.pluginapi.config.GlobalConfigProvider.class,
                    () -> new Config.Builder().setQualifiers(System.getProperty("lang", "en-rUS")).build()).build());
        }
    }

    @Test
    public void run() throws Exception {
        File dir = new File(System.getProperty("user.dir"), "target/screens");
        AppDriver.preparePhone();
        if ("off".equals(System.getProperty("bluetooth"))) {
            org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        }
        AppDriver.startBoxes(System.getProperty("boxes")); // the box stand-ins (stubs/box)
        box.Boxes.schedule(System.getProperty("boxevents"));
        cloud.CloudStandIn.start(); // the cloud account (-Dcloud.next=PATH=STATUS[:REASON] forces an answer)
        for (String v : System.getProperty("boxset", "").split(",")) { // -Dboxset: a box's value
            int colon = v.indexOf(':'), dot = v.indexOf('.'), eq = v.indexOf('=');
            if (colon > 0 && dot > colon && eq > dot) {
                box.Boxes.get(v.substring(0, colon).trim()).set(v.substring(colon + 1, dot), v.substring(dot + 1, eq), v.substring(eq + 1));
            }
        }
        for (box.Box b : box.Boxes.all()) { // the boxes' registration URLs follow the cloud's port
            b.set("On_Board", "registrationUrl", cloud.CloudStandIn.rehost(b.get("On_Board", "registrationUrl")));
        }
        for (box.Box b : box.Boxes.all()) { // a link's pace (-Dradio=MS, default 8): the settings screens' JSON writes
            b.setRadioDelay(Long.getLong("radio", 8));
        }
        for (String f : System.getProperty("downloads", "").split(",")) { // the phone's downloads folder
            if (!f.trim().isEmpty()) {
                File from = new File(f.trim());
                new File(AppConfig.DOWNLOADS_PATH).mkdirs();
                java.nio.file.Files.copy(from.toPath(), new File(AppConfig.DOWNLOADS_PATH, from.getName()).toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        String wifi = System.getProperty("wifi", "Plant-Net");
        AppDriver.joinWifi(wifi.isEmpty() ? null : wifi); // the phone's Wi-Fi network
        AppDriver app = new AppDriver(System.out).boot();
        show(app, dir, 0, "boot");
        String[] steps = System.getProperty("steps", "wait:4").split(";");
        String open = System.getProperty("open");
        for (int i = 0; i < steps.length; i++) {
            if (steps[i].trim().isEmpty()) {
                continue;
            }
            System.out.println("-- step " + (i + 1) + ": " + steps[i].trim());
            app.step(steps[i]);
            open = openWhenConnected(app, open);
            show(app, dir, i + 1, steps[i].trim().replaceAll("[^A-Za-z0-9]+", "_"));
            if (app.isClosed()) {
                break;
            }
        }
    }

    // ---------------- -Dopen: a screen nothing in the app starts ----------------

    /**
     * -Dopen=CLASS (relative to the app's package, e.g. activity.details.DetailActivity): once the
     * steps have reached the dashboard of a box connected and logged in (MyApplication's connected
     * device, as the login leaves it), that Activity is started by its Intent over the dashboard,
     * once. Returns the class still to open, or null once it was opened.
     */
    private static String openWhenConnected(AppDriver app, String open) throws Exception {
        com.siemens.lib_ble_v2.BleDevice box = MyApplication.getInstance().getConnectedDevice();
        if (open == null || !(app.current() instanceof com.siemens.configapp.activity.dashboard.DashboardActivity)
                || box == null || !box.isLoggedIn()) {
            return open;
        }
        app.launch(new android.content.Intent(app.current(), Class.forName(Start.class.getPackage().getName() + "." + open)));
        return null;
    }

    private static void show(AppDriver app, File dir, int n, String what) throws Exception {
        app.print();
        if (!app.isClosed()) {
            File png = app.screenshot(dir, String.format("%02d-%s-%s", n, app.current().getClass().getSimpleName(), what));
            if (png != null) {
                System.out.println("   screen: " + png);
            }
        }
    }
}
