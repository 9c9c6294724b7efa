/*
 * Fills the downloads folder with a firmware file, a text file and a subfolder holding another
 * firmware file, then launches FirmwareListActivity by Intent with an item name. The test checks
 * that the list shows folders and .bin files but hides the text file, that tapping the folder
 * opens it, and that tapping a file returns it. The screen part added to the driver keeps the
 * activity, so its result code and Intent can be read after the selection finishes the screen.
 */
package com.siemens.configapp.activity.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.AppDriver;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older firmware file list over the phone's downloads folder, started by its Intent. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareListActivityTest {

    @Test
    public void listsTheFirmwareFilesAndFoldersAndReturnsTheChosenFile() throws Exception {
        // the phone's storage: the downloads folder with a firmware file, a text file and a folder
        File downloads = new File(AppConfig.DOWNLOADS_PATH);
        // The files are written before the screen is launched, so the list is built from them.
        new File(downloads, "old").mkdirs();
        Files.write(new File(downloads, "fw-1.0.4.bin").toPath(), new byte[2048]);
        Files.write(new File(downloads, "notes.txt").toPath(), new byte[10]);
        Files.write(new File(downloads, "old/fw-0.9.8.bin").toPath(), new byte[1024]);

        AppDriver.preparePhone();
        AppDriver app = new AppDriver(System.out);
        Activity[] screen = new Activity[1];
        // Keeps the activity in screen[0] so its result can be read after it finishes.
        app.screenParts.add((driver, activity) -> { screen[0] = activity; return false; });
        app.launch(new Intent(RuntimeEnvironment.getApplication(), FirmwareListActivity.class)
                .putExtra(FirmwareListActivity.EXTRA_ITEM_NAME, "MOTOR01"));
        app.print();
        // The list starts with ".." and shows the .bin file while notes.txt is left out.
        assertNotNull(app.find(".."));
        assertNotNull(app.find("fw-1.0.4.bin"));
        assertNull(app.find("notes.txt"));
        app.row(1, null); // the folder "old"
        assertNotNull(app.find("fw-0.9.8.bin"));
        assertNull(app.find("fw-1.0.4.bin"));
        app.row(1, null); // its firmware file
        // Choosing a file ends the screen with RESULT_OK and returns the file's name and absolute
        // path together with the item name passed in.
        assertEquals(Activity.RESULT_OK, shadowOf(screen[0]).getResultCode());
        Intent result = shadowOf(screen[0]).getResultIntent();
        assertEquals("fw-0.9.8.bin", result.getStringExtra(FirmwareListActivity.EXTRA_FILE_NAME));
        assertEquals(new File(downloads, "old/fw-0.9.8.bin").getAbsolutePath(), result.getStringExtra(FirmwareListActivity.EXTRA_FILE_PATH));
        assertEquals("MOTOR01", result.getStringExtra(FirmwareListActivity.EXTRA_ITEM_NAME));
    }
}
