/*
 * Shows the device firmware version and runs an optional update from a picked file. onCreateView
 * binds the views and wires the update button, and onFirstStart then reads the version and the
 * device's current SSID; it uses oldFirmwareWarning, so the view must exist first. The button
 * leads through checkNetworkThenPick, openFilePicker and the launcher callback to confirmUpdate
 * and startFirmwareUpdate. That last step copies the file and hands it to a FirmwareUploader,
 * whose listener moves each stage onto the UI thread into one progress dialog and ends in
 * showRebootDialog or showUpdateError. currentSsid links the first read to the later Wi-Fi check,
 * and firmwareUpdater holds the single live uploader.
 */
package app.wizard2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.core.content.ContextCompat;

import com.siemens.configapp.AppConfig;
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

/**
 * Wizard page for the device firmware, the page form of FirmwareActivity: it shows the version
 * read from the device with a warning when it is older than the app's, and an optional update
 * from a picked .bin file through FirmwareUploader. Next is always allowed. After a successful
 * update the device reboots, so the wizard ends as the firmware screen does.
 */
public class FirmwareUpdateFragment extends WizardFragment {

    private TextView versionText;
    private LinearLayout oldFirmwareWarning;
    private Button updateButton;
    /**
     * SSID the device reports for itself, or null until the read in onFirstStart succeeds; while
     * it is null every known phone SSID counts as a mismatch in checkNetworkThenPick.
     */
    private String currentSsid;
    /**
     * Only one uploader is kept: a new update releases the previous one first, and onDestroy
     * releases the last one.
     */
    private FirmwareUploader firmwareUpdater;

    /**
     * Registered in a field initializer, so it exists during construction; AndroidX requires
     * registration before the fragment is started.
     */
    private final ActivityResultLauncher<Intent> filePickerLauncher = registerForActivityResult(
            new StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A cancelled picker, or a result without a URI, does nothing, so the page
                    // stays as it was.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null
                            && result.getData().getData() != null) {
                        confirmUpdate(result.getData().getData());
                    }
                }
            });

    @Override
    public void onResume() {
        super.onResume();
        // the update is optional: Next is allowed whenever this page is shown
        enableNext();
    }

    @Override
    protected void onFirstStart() {
        // Provisional warning from the advertised API version, replaced by the version check below.
        oldFirmwareWarning.setVisibility(bleClient.getVersion().getApiVersion() <= 3 ? View.VISIBLE : View.GONE);

        // The progress dialog stays up until the read below either succeeds or fails.
        showProgress(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));
        // Both values come back in the static DeviceParameter entries, which the callback reads
        // with getValue().
        bleClient.read(new DeviceParameter[]{DeviceParameter.FW_VERSION, DeviceParameter.CURRENT_SSID}, new ResultCallback() {
            @Override
            public void onSuccess() {
                // Stored off the UI thread before the post, so the Wi-Fi check can compare against
                // it later.
                currentSsid = (String) DeviceParameter.CURRENT_SSID.getValue();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String fwVersion = (String) DeviceParameter.FW_VERSION.getValue();
                        versionText.setText(fwVersion);
                        // The firmware version string is compared with AppConfig.appVersion, and
                        // the result replaces the provisional warning set from the API version.
                        oldFirmwareWarning.setVisibility(new Version(fwVersion).isOlderThan(AppConfig.appVersion) ? View.VISIBLE : View.GONE);
                    }
                });
                // Called right after posting, without waiting for the posted UI update to run.
                hideProgress();
            }

            @Override
            public void onError(BleError error) {
                // On a failed read the version text stays unset, the provisional warning stays,
                // and currentSsid stays null.
                hideProgress();
            }
        });
    }

    /**
     * As in FirmwareActivity: the device downloads the file from this phone, so the phone should be
     * on the device's Wi-Fi. Without location permission the SSID is unknown and the check is
     * skipped.
     */
    private void checkNetworkThenPick() {
        Context ctx = getContext();
        // The phone's SSID is checked only when both location permissions are granted; otherwise
        // control falls straight through to openFilePicker.
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String ssid = wifiManager.getConnectionInfo().getSSID();
            // WifiManager returns a UTF-8 SSID in double quotes, so the quotes are stripped before
            // comparing; for example "\"MyNet\"" becomes MyNet.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            // WifiManager reports this placeholder when the name is not available. That case is a
            // hard stop with only an OK button, unlike a mismatch.
            if (ssid.equals("<unknown ssid>")) {
                new InfoDialog.InfoDialogBuilder(ctx)
                        .setMessage(getString(R.string.wizard_fragment_firmware_update_dialog_no_wifi_message))
                        .setTitle(R.string.wizard_fragment_firmware_update_dialog_wrong_wifi_title)
                        .setPositiveText(android.R.string.ok)
                        .build().show();
                return;
            }
            // On a mismatch the user may still continue to the picker or cancel.
            if (!ssid.equals(currentSsid)) {
                new InfoDialog.InfoDialogBuilder(ctx)
                        .setMessage(getString(R.string.wizard_fragment_firmware_update_dialog_wrong_wifi_message))
                        .setTitle(R.string.wizard_fragment_firmware_update_dialog_wrong_wifi_title)
                        .setPositiveButton(R.string.general_continue, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openFilePicker();
                            }
                        })
                        .setNegativeText(android.R.string.cancel)
                        .build().show();
                return;
            }
        }
        openFilePicker();
    }

    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The MIME filter does not guarantee a .bin name, so confirmUpdate checks the display name
        // as well.
        intent.setType("application/octet-stream");
        filePickerLauncher.launch(intent);
    }

    /**
     * Display name of a picked document, or null when the provider has none.
     */
    private String getDisplayName(Uri uri) {
        // A null projection returns all columns, including OpenableColumns.DISPLAY_NAME.
        Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is read; an empty cursor gives null, which confirmUpdate rejects.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)) : null;
        } finally {
            cursor.close();
        }
    }

    private void confirmUpdate(final Uri uri) {
        String filename = getDisplayName(uri);
        // The suffix test is case-sensitive, so "fw.bin" passes and "FW.BIN" shows the no-bin
        // warning.
        if (filename == null || !filename.endsWith(".bin")) {
            new InfoDialog.InfoDialogBuilder(getContext())
                    .setTitle(getString(R.string.no_bin_file_title))
                    .setIconType(InfoDialog.IconType.WARNING)
                    .setMessage(getString(R.string.no_bin_file_msg))
                    .setPositiveText(android.R.string.ok)
                    .build().show();
            return;
        }
        // The update starts only from the Yes button of this dialog, which shows the file name.
        new InfoDialog.InfoDialogBuilder(getContext())
                .setMessage(getString(R.string.wizard_fragment_firmware_update_dialog_message, filename))
                .setTitle(getString(R.string.wizard_fragment_firmware_update_dialog_title))
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startFirmwareUpdate(uri, filename);
                    }
                })
                .setNegativeText(android.R.string.no)
                .build().show();
    }

    /**
     * Copies the picked file into the app's "temp" directory, which FirmwareUploader serves, and
     * starts the upload from there.
     */
    private void startFirmwareUpdate(final Uri uri, String filename) {
        // The file is copied into the app's own external files directory under "temp", and mkdirs
        // creates that directory on first use.
        File path = new File(getContext().getExternalFilesDir(null), "temp");
        path.mkdirs();
        // getName() keeps only the last path segment of the display name, so "a/b.bin" becomes
        // b.bin inside temp. A file of the same name is overwritten.
        File outFile = new File(path, new File(filename).getName());
        try (InputStream input = getContext().getContentResolver().openInputStream(uri);
             OutputStream output = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[1024];
            int read;
            // The file is copied in 1 KiB chunks until read returns -1 at the end of the stream.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException | NullPointerException ex) {
            ex.printStackTrace();
            // A failed open or copy, including a null stream that ends in a NullPointerException,
            // shows the file error, and no uploader is created.
            showUpdateError(getString(R.string.msg_dialog_msg_failed_to_open_file, uri.getPath()));
            return;
        }

        // The progress dialog is created here but shown only once the uploader reports
        // onPreparing.
        final FirmwareUpdateDialog dialog = new FirmwareUpdateDialog(getContext());
        if (firmwareUpdater != null) {
            firmwareUpdater.releaseUploader();
        }
        firmwareUpdater = new FirmwareUploader();
        // Each callback posts its dialog change with runOnUiThread, which runs at once when it is
        // already on the UI thread.
        firmwareUpdater.addListener(new FirmwareUploader.UploadListener() {
            @Override
            public void onPreparing() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                });
            }

            @Override
            public void onTransferStarted() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.showUploadStarted();
                    }
                });
            }

            @Override
            public void onProgress(long sent, long total) {
                // The multiplication is done in long, so large files do not overflow; for example
                // sent 512 and total 2048 give 51200 / 2048 = 25. A total of 0 gives 0 rather than
                // a division by zero.
                final int percent = (total > 0) ? (int) ((sent * 100) / total) : 0;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setUploadProgress(percent);
                    }
                });
            }

            @Override
            public void onCompleted() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.showUploadFinished();
                        // A completed transfer is followed by the device's signature check, so
                        // both stages are shown together.
                        dialog.showSignatureCheck();
                    }
                });
            }

            @Override
            public void onSucceeded() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.showFlashingFinished();
                        dialog.hide();
                        // The progress dialog is hidden before the reboot dialog appears, so the
                        // two never stack.
                        showRebootDialog();
                    }
                });
            }

            @Override
            public void onFailed(final FirmwareUploader.UploadError error) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.hide();
                        // Each failure hides the progress dialog and shows a message chosen from
                        // the error type.
                        showUpdateError(getString(getErrorMessage(error)));
                    }
                });
            }
        });
        // The uploader gets the absolute path of the local copy, not the picked URI.
        firmwareUpdater.startUpload(outFile.getAbsolutePath(), wizardActivity);
    }

    /**
     * Maps each upload error to a message; any value not listed, flash failure included, falls to
     * the generic flash-failed text.
     */
    private static int getErrorMessage(FirmwareUploader.UploadError error) {
        switch (error) {
            case FILE_UPLOAD_FAILED:
                return R.string.dlg_error_fw_upload_failed;
            case SERVER_NOT_STARTED:
                return R.string.dlg_error_fw_file_server_not_started;
            case SIGCHECK_FAILED:
                return R.string.dlg_error_fw_sig_fail;
            case WRONG_NET:
                return R.string.dlg_error_fw_wrong_net;
            default:
                return R.string.dlg_error_fw_flash_failed;
        }
    }

    private void showUpdateError(String message) {
        // Clears any leftover progress dialog, such as the one from the first read, before the
        // error shows.
        hideProgress();
        new InfoDialog.InfoDialogBuilder(getContext())
                .setTitle(getString(R.string.dlg_error_title))
                .setMessage(message)
                .setIconType(InfoDialog.IconType.WARNING)
                .setPositiveText(android.R.string.ok)
                .build().show();
    }

    /**
     * The device reboots after flashing and drops the connection, so OK disconnects and ends the
     * wizard, as the firmware screen closes itself.
     */
    private void showRebootDialog() {
        hideProgress();
        new InfoDialog.InfoDialogBuilder(getContext())
                .setTitle(getString(R.string.dlg_progress_firmware_update_reboot_title))
                .setMessage(getString(R.string.dlg_progress_firmware_update_reboot_msg))
                .setIconType(InfoDialog.IconType.WARNING)
                .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is set before disconnect() is called, and the wizard then
                        // closes.
                        wizardActivity.finishOnDisconnect = true;
                        bleClient.disconnect();
                        wizardActivity.finish();
                    }
                })
                .build().show();
    }

    @Override
    public void onDestroy() {
        // Releases the uploader with the page, so it does not outlive the fragment.
        if (firmwareUpdater != null) {
            firmwareUpdater.releaseUploader();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wizard_fragment_firmware, container, false);
        // rootView is inflated before super.onCreateView runs, and the views below are then looked
        // up in it.
        super.onCreateView(inflater, container, savedInstanceState);

        versionText = rootView.findViewById(R.id.tfCurrentFwVersion);
        oldFirmwareWarning = rootView.findViewById(R.id.layoutFwTooOld);
        updateButton = rootView.findViewById(R.id.btnUdpateFw);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every update starts from the Wi-Fi check, which then opens the picker.
                checkNetworkThenPick();
            }
        });
        return rootView;
    }
}
