package com.siemens.configapp;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program in its host: boots the app from its launcher under Robolectric, then runs
 * the steps given in -Dsteps (separated by ';'): click:ID_OR_TEXT, type:ID=TEXT, row:N[@LIST_ID],
 * back, wait:SECONDS. After boot and after each step it prints the screen and writes a PNG to
 * target/screens/. Not matched by surefire's default includes, so it runs only on request:
 *   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="wait:4;click:Accept"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void run() throws Exception {
        File dir = new File(System.getProperty("user.dir"), "target/screens");
        AppDriver.preparePhone();
        AppDriver app = new AppDriver(System.out).boot();
        show(app, dir, 0, "boot");
        String[] steps = System.getProperty("steps", "wait:4").split(";");
        for (int i = 0; i < steps.length; i++) {
            if (steps[i].trim().isEmpty()) {
                continue;
            }
            System.out.println("-- step " + (i + 1) + ": " + steps[i].trim());
            app.step(steps[i]);
            show(app, dir, i + 1, steps[i].trim().replaceAll("[^A-Za-z0-9]+", "_"));
            if (app.isClosed()) {
                break;
            }
        }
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
