/*
 * Screen for updating the device firmware over a local network using a file the user picks.
 * onStart reads the current firmware version and the device's SSID over BLE, the update button
 * checks the phone's Wi-Fi against that SSID, then opens the document picker. The picked file is
 * confirmed, copied into app storage and handed to a FirmwareUploader, whose callbacks reach
 * FirmwareUpdateListener and come back here as UI tasks that drive the progress dialog, error
 * dialogs and the final reboot dialog. currentSsid and uploadPercent are shared between the BLE
 * callback, the button handler and the listener.
 */
package com.siemens.configapp.activity.commissionSettings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.HelpActivity;
import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.ResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.config.FirmwareUploader;
import app.config.Version;
import app.dialog.FirmwareUpdateDialog;
import app.dialog.InfoDialog;

public class FirmwareActivity extends BaseActivity {

    /**
     * Request code for the document picker, matched in onActivityResult to tell the picked
     * firmware file apart from other results.
     */
    public static final int RC_FIRMWARE_LIST_ACTIVITY = 600;
    private TextView versionText2;
    private ImageView helpIcon;
    private Button updateButton;
    private LinearLayout oldFirmwareWarning;
    /**
     * SSID the device reports; it stays null until the BLE read in onStart succeeds.
     */
    private String currentSsid;
    /**
     * A new uploader is created for each started update; onDestroy releases the last one.
     */
    private FirmwareUploader firmwareUpdater;
    /**
     * Last upload percentage, written by FirmwareUpdateListener and set back to 0 when the
     * transfer completes.
     */
    long uploadPercent = 0L;

    @Override
    protected void onConnectivityChanged(boolean connected) {
        // nothing to change for connectivity
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with returned data continues; a cancelled picker returns a
        // different result code and is ignored.
        if (requestCode == RC_FIRMWARE_LIST_ACTIVITY && resultCode == RESULT_OK
                && data != null) {
            final Uri uri = data.getData();
            new StringBuilder().append("uri is: ").append(uri.toString());
            // The display name is used only in the confirmation text; the .bin check happens later
            // in startFirmwareUpdate.
            String filename = getFileName(uri);
            // ask the user to confirm the update with the selected file
            final InfoDialog.InfoDialogBuilder dlgBuilder = new InfoDialog.InfoDialogBuilder(this);
            dlgBuilder.setMessage(
                    getString(
                            R.string.wizard_fragment_firmware_update_dialog_message, filename))
                    .setTitle(getString(R.string.wizard_fragment_firmware_update_dialog_title))
                    .setPositiveButton(
                            android.R.string.yes,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The update starts only after the user confirms; "no" just
                                    // closes the dialog.
                                    startFirmwareUpdate(uri);
                                }
                            })
                    .setNegativeText(android.R.string.no);
            final InfoDialog dlg = dlgBuilder.build();
            dlg.show();
        }
    }


    private void startFirmwareUpdate(Uri uri) {

        new StringBuilder().append("startig fw update with file ").append(uri.getPath());
        // The dialog and listener are wired to the uploader before the copy, so the uploader only
        // starts once its callbacks have somewhere to go.
        final FirmwareUpdateDialog updateProgressDialog = new FirmwareUpdateDialog(this);

        firmwareUpdater = new FirmwareUploader();
        firmwareUpdater.addListener(new FirmwareUpdateListener(this, updateProgressDialog, uri));

        InputStream input = null;
        OutputStream output = null;
        Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
        boolean success = false;
        // default name if the provider returns no cursor or no rows
        String filename = "fwUpdate.bin";
        File outFile = null;
        try {
            if (returnCursor != null) {
                if (returnCursor.moveToFirst()) {
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    filename = returnCursor.getString(nameIndex);
                    // The check is case-sensitive: "image.bin" passes, "IMAGE.BIN" or "image.hex"
                    // is rejected. The early return still runs the finally block, so the cursor is
                    // closed.
                    if (  filename == null
                            || filename.length() < 4
                            || !filename.substring(filename.length() - 4).equals(".bin")
                    ) {
                        //note that we will also land in this case if getting filename fails
                        showNoBinFileDialog();
                        return;
                    }
                }
            }

            // copy the selected file to the app's external files directory and flash it from there
            File path = new File(getExternalFilesDir(null), "temp");
            // getName keeps only the last path element of the display name, e.g. "a/b.bin" becomes
            // "b.bin", so the copy always lands directly in the temp folder.
            outFile = new File(path, new File(filename).getName());
            // The folder must exist before FileOutputStream opens the file, otherwise opening it
            // fails with an IOException.
            path.mkdirs();
            output = new FileOutputStream(outFile);
            input = getContentResolver().openInputStream(uri);
            byte[] buffer = new byte[1024];
            int read = 0;

            // read returns -1 at end of stream; each pass writes only the bytes actually read, so
            // a short final chunk of e.g. 300 bytes is not padded to 1024.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }

            input.close();
            output.flush();
            output.close();

            // Set only after the whole copy has finished, so a partial file is never uploaded.
            success = true;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            // A failure here only shows the error; no upload is started because success stays
            // false.
            showErrorDialog(getString(R.string.msg_dialog_msg_failed_to_open_file, uri.getPath()));
        }
        finally {
            // These closes also cover the early .bin return and a copy stopped by an exception; an
            // IOException from closing is swallowed.
            if (returnCursor != null) {
                returnCursor.close();
            }
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException ignored) {
            }
        }

        // The uploader reads the copied file by its absolute path, not the original content URI.
        if (success && outFile != null ) {
            firmwareUpdater.startUpload(outFile.getAbsolutePath(), this);
        }
    }

    /**
     * Returns the provider's display name for content URIs, and otherwise the last segment of the
     * URI path.
     */
    private String getFileName(Uri uri) {
        String filename = null;
        // use uri path as default just in case we don't get filename
        int cutAt = -1;
        if (uri.getScheme().equals("content")) {
            // ask the content provider for the display name
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    filename = cursor.getString(nameIndex);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Fallback when the scheme is not content or the provider gave no name:
        // "/storage/fw/image.bin" yields "image.bin"; a path without '/' is returned whole.
        if (filename == null) {
            filename = uri.getPath();
            cutAt = filename.lastIndexOf('/');
            if (cutAt != -1) {
                filename = filename.substring(cutAt + 1);
            }
        }

        return filename;
    }

    final void showErrorDialog(final String message) {

        // No dialog is built for an activity that is already finishing.
        if (isFinishing()) {
            return;
        }
        // Any BLE progress dialog is closed first so the error is not shown behind it.
        dismissProgressDialog();

        InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(this);
        builder.setTitle(getString(R.string.dlg_error_title));
        builder.setMessage(message);
        builder.setIconType(InfoDialog.IconType.WARNING);
        builder.setPositiveText(android.R.string.ok);

        builder.build().show();
    }

    /**
     * Shown by FinishUpdateTask after flashing; confirming drops the BLE connection and closes
     * this screen.
     */
    final void showRebootDialog() {

        if (isFinishing()) {
            return;
        }
        dismissProgressDialog();

        InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(this);
        builder.setTitle(getString(R.string.dlg_progress_firmware_update_reboot_title));
        builder.setMessage(getString(R.string.dlg_progress_firmware_update_reboot_msg));
        builder.setIconType(InfoDialog.IconType.WARNING);
        builder.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The activity may have started finishing while the dialog was open; then
                        // nothing is done.
                        if (!isFinishing()) {
                            bleManager.disconnect();

                            FirmwareActivity.this.finish();
                        }
                    }
                });

        builder.build().show();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware);
        initViews();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setTitle(R.string.activity_firmware_title);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // Help icon opens the firmware page of the help screen.
        helpIcon = (ImageView) findViewById(R.id.imHelp);
        helpIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        FirmwareActivity.this.openHelp();
                    }
                });

        updateButton = findViewById(R.id.btnUdpateFw);

        versionText2 = findViewById(R.id.tfCurrentFwVersion);
        oldFirmwareWarning = findViewById(R.id.layoutFwTooOld);

        updateButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The Wi-Fi checks run only when both location permissions are granted;
                    // without them the picker opens directly.
                    if (
                            ContextCompat.checkSelfPermission(FirmwareActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(FirmwareActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    ) {
                        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        String ssid = wifiInfo.getSSID();
                        // Android reports the SSID wrapped in quotes, e.g. "\"Home\"" becomes
                        // "Home", so it can be compared to the device's plain SSID.
                        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                            ssid = ssid.substring(1, ssid.length() - 1);
                        }
                        new StringBuilder().append("ssid: ").append(wifiInfo.getSSID());
                        new StringBuilder().append("current ssid: ").append(currentSsid);
                        // "<unknown ssid>" is what Android returns when the phone is not on Wi-Fi
                        // or the SSID cannot be read; the user is told and no picker opens.
                        if (ssid.equals("<unknown ssid>") ) {
                            InfoDialog.InfoDialogBuilder dlgBuilder = new InfoDialog.InfoDialogBuilder(FirmwareActivity.this);
                            dlgBuilder.setMessage(getString(R.string.wizard_fragment_firmware_update_dialog_no_wifi_message))
                                    .setTitle(R.string.wizard_fragment_firmware_update_dialog_wrong_wifi_title)
                                    .setPositiveText(android.R.string.ok);

                            final InfoDialog dlg = dlgBuilder.build();
                            dlg.show();
                            return;
                        }
                        // Also taken while currentSsid is still null, since equals(null) is false;
                        // the user can still continue to the picker.
                        if (!ssid.equals(currentSsid)) {
                            InfoDialog.InfoDialogBuilder dlgBuilder = new InfoDialog.InfoDialogBuilder(FirmwareActivity.this);
                            dlgBuilder.setMessage(getString(R.string.wizard_fragment_firmware_update_dialog_wrong_wifi_message))
                                    .setTitle(R.string.wizard_fragment_firmware_update_dialog_wrong_wifi_title)
                                    .setPositiveButton(R.string.general_continue, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            openFilePicker();
                                        }
                                    });
                            dlgBuilder.setNegativeText(android.R.string.cancel);

                            final InfoDialog dlg = dlgBuilder.build();
                            dlg.show();
                            return;
                        }
                    }
                    openFilePicker();
                }
            }

        );
    }

    private void openHelp() {
        final Intent helpIntent = new Intent(this, HelpActivity.class);
        // "PAGE" selects which help page HelpActivity shows.
        helpIntent.putExtra("PAGE", HelpActivity.HelpPage.FIRMWARE);
        startActivity(helpIntent);
    }
    private void showNoBinFileDialog() {
        InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(this);
        builder.setTitle(getString(R.string.no_bin_file_title));
        builder.setIconType(InfoDialog.IconType.WARNING);
        builder.setMessage(getString(R.string.no_bin_file_msg));
        builder.setPositiveText(android.R.string.ok);
        builder.build().show();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.user_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Null when no update was started during this activity's life.
        if (firmwareUpdater != null) {
            firmwareUpdater.releaseUploader();
        }
        super.onDestroy();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Initial warning from the BLE API version; the firmware version read below replaces this
        // choice once it arrives.
        if (bleManager.getVersion().getApiVersion() <= 3) {
            oldFirmwareWarning.setVisibility(View.VISIBLE);
        }
        else {
            oldFirmwareWarning.setVisibility(View.GONE);
        }

        // The progress dialog is closed in both read callbacks, on success or BLE error.
        showProgressDialog(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message);
        bleManager.read(
                new DeviceParameter[] {
                        DeviceParameter.FW_VERSION,
                        DeviceParameter.CURRENT_SSID,
                },
                new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FirmwareActivity.this.versionText2.setText(((String)DeviceParameter.FW_VERSION.getValue()));
                                // The warning shows when the device firmware is older than the
                                // app's configured version.
                                if (new Version((String) DeviceParameter.FW_VERSION.getValue()).isOlderThan(AppConfig.appVersion)) {
                                    oldFirmwareWarning.setVisibility(View.VISIBLE);
                                }
                                else {
                                    oldFirmwareWarning.setVisibility(View.GONE);
                                }
                            }
                        });
                        // Stored outside runOnUiThread; the update button compares the phone's
                        // SSID against it.
                        currentSsid = (String)DeviceParameter.CURRENT_SSID.getValue();

                        dismissProgressDialog();

                    }
                    @Override
                    public void onError(BleError error) {
                        dismissProgressDialog();
                    }
                }
        );
    }

    /**
     * Lets the user pick any openable binary file; the chosen URI returns through onActivityResult
     * with RC_FIRMWARE_LIST_ACTIVITY.
     */
    public void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");

        startActivityForResult(intent, RC_FIRMWARE_LIST_ACTIVITY);
    }
}
