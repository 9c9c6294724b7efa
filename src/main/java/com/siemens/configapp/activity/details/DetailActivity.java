/*
 * Drives one device screen as a command pump: page actions and fragment requests become
 * CommandEvent objects in actionQueue, and runNextAction executes one at a time with touches and
 * the inactivity timeout paused around each execute call. Requests that report to this activity
 * notify the FragmentListener pages, then post the next run to handler. Device notifications enter
 * through notificationListener; while busy they are firmware step results, otherwise they are
 * offered to the observers that startSync and startWifiConfig register, each backed by a timeout
 * on the shared syncTimer. Firmware updates start a FileUploader on the phone's local address and
 * send getUpdat with the file's URL.
 */
package com.siemens.configapp.activity.details;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.siemens.lib_ble_v2.BleCommand;
import com.siemens.lib_ble_v2.BleDevice;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.ConnectionListener;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.ErrorCode;
import com.siemens.lib_ble_v2.ProgressListener;
import com.siemens.lib_ble_v2.ResultCallback;
import com.siemens.configapp.activity.details.command.ActionCommand;
import com.siemens.configapp.activity.details.command.CommandEvent;
import com.siemens.configapp.activity.details.command.JsonRequestCommand;
import com.siemens.configapp.activity.details.command.RequestListener;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.siemens.configapp.AppConfig;
import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.MyApplication;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.details.adapter.DetailPagerAdapter;
import com.siemens.configapp.activity.details.command.DeviceInfoCommand;
import com.siemens.configapp.activity.details.command.FunctionListCommand;
import com.siemens.configapp.activity.details.fragments.BaseSettingsFragment;
import com.siemens.configapp.activity.details.fragments.FeatureFlags;
import com.siemens.configapp.activity.details.fragments.FragmentListener;
import com.siemens.configapp.activity.details.userlevel.UserLevelController;
import com.siemens.configapp.activity.wizard.WizardActivity;
import com.siemens.configapp.model.notification.NotificationObserver;
import com.siemens.configapp.model.notification.NotificationParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.config.Version;
import app.util2.AppUtils;
import app.util2.RootDetector;
import regulatory.InactivityTimer;
import regulatory.UpdateFile;
import upload.FileUploader;
import upload.UploadCallback;
import wifi.WifiApManager;

/**
 * Detail screen for the connected device. It runs device commands one at a time from actionQueue
 * and drives the two-step firmware update from notification bytes. It also serves firmware files
 * over a local HTTP server on port 9999 and reports sync and Wi-Fi config results through
 * notification observers.
 */
public class DetailActivity extends BaseActivity implements BaseSettingsFragment.Callbacks, ConnectionListener, RequestListener {

    /**
     * 50 s, the same wait SyncListener writes as a literal when it schedules SyncTimeoutTask once
     * the sync request has finished.
     */
    private static final long SYNC_MSPH_TIMEOUT = 50000L;
    /**
     * Number of device-confirmed steps in a firmware update (download, install). It is also the
     * progress maximum, so progress reads 1/2 before the reboot dialog.
     */
    private static final int FIRMWARE_UPDATE_STEPS_MAX = 2;
    /**
     * 40 s, matching the literal WifiConfigListener uses for WifiConfigTimeoutTask; the clock
     * starts when the getWfCfg request finishes, not when it is sent.
     */
    private static final long WIFI_CONFIG_TIMEOUT = 40000L;
    /* Upload progress timeout - 10s, hides the upload progress when it expires */
    private static final long UPLOAD_PROGRESS_TIMEOUT = 10000L;

    /**
     * Static, so it outlives the instance, and onCreate resets it. The firmware timeout dialog
     * sets it before disconnecting, onStateChanged consumes it on the first disconnect state to
     * skip the connection-lost dialog, and onResume finishes the screen while it is still set.
     */
    public static boolean finishOnResume = false;
    /**
     * Index of the firmware step awaiting confirmation, 0..1. It is reset to 0 on success, failure
     * and timeout.
     */
    private int firmwareStep;
    /* Pager adapter for the device tabs */
    private DetailPagerAdapter pagerAdapter;
    /* Tab Layout of the Activity */
    private TabLayout tabLayout;
    /* Snack Bar to show notifications like toasts*/
    private Snackbar snackBar;
    /* View Pager for the current tabPage content*/
    private ViewPager viewPager;
    /* Button to navigate back from a sub page*/
    private ImageButton backButton;
    private CoordinatorLayout snackBarContainer;
    private LinearLayout uploadProgressLayout;
    private TextView uploadProgressMsg;
    private ProgressBar uploadProgressBar;
    /**
     * Last firmware path stored under LAST_FW_PATH in preferences, read once in onCreate.
     */
    private String lastFirmwarePath;
    /* The Smartbox device, represented by this Activity */
    private BleDevice device = null;
    /**
     * Starts as a Version of the empty string and is replaced by VersionReadTask once the device
     * reports its firmware version.
     */
    private Version deviceVersion = new Version("");
    /**
     * A concurrent FIFO because enqueueAction, button clicks and request callbacks add to it from
     * different call sites; runNextAction and execQueueItem both take from the head.
     */
    private Queue<CommandEvent> actionQueue = new ConcurrentLinkedQueue<>();
    /**
     * True from the start of a firmware update until its last step, a failure or the step timeout;
     * while set, notifications go to handleFirmwareStepResult and queue runs leave the progress
     * dialog open.
     */
    private boolean busy = false;
    /**
     * Null until startServer succeeds; stopServer, onDestroy and a change of local address set it
     * back to null.
     */
    private FileUploader uploadServer;
    /**
     * Kept so a stopped server on the same address restarts with the same progress callback.
     */
    private UploadCallback uploadCallback;
    /**
     * Non-null only between a transfer start and its end or the 10 s hide; upload onProgress draws
     * only while it is set.
     */
    private Timer uploadTimer;
    /**
     * Set in onFirmwareFileSelected; its name is both the server entry and the last path segment
     * of the download URL.
     */
    private UpdateFile firmwareFile;
    private UserLevelController userLevelController = new UserLevelController();
    /**
     * Set when runNextAction takes a command and cleared only when a call finds the queue empty or
     * the last command throws, so onQueueIdle restarts the queue only after it last ran dry.
     */
    private boolean executing = false;
    /**
     * Created in onCreate; pages add and remove themselves, and the result fan-out iterates a
     * copy.
     */
    private List<FragmentListener> fragmentListeners;
    /**
     * True until the first onStart, which does the one-time listener setup and version read.
     */
    private boolean firstStart;
    /**
     * Pending timeout for the awaited firmware step, null when none is armed.
     */
    private Timer firmwareStepTimer;
    /**
     * Package-private because SyncListener, WifiConfigListener and their timeout tasks schedule on
     * it and null it. Sync and Wi-Fi config share it, so starting one cancels the other's pending
     * timeout.
     */
    Timer syncTimer;
    /**
     * Guards notificationObservers for find, add and remove.
     */
    private Object observerLock = new Object();
    private List<NotificationObserver> notificationObservers = new ArrayList<>();
    /**
     * While true, onStateChanged ignores connection changes; set after a successful install and by
     * pauseStateHandling, cleared by scheduleFirmwareStepTimeout and resumeStateHandling.
     */
    private boolean stateChangesSuppressed = false;
    /**
     * Set once the options menu has been built.
     */
    private boolean menuCreated = false;

    /**
     * During a firmware update, each notification is a step result and is handled on the UI
     * thread. Otherwise registered observers get first claim, and known message ids go to the
     * snack bar.
     */
    private ProgressListener notificationListener = new ProgressListener() {
        @Override
        public void onProgress(final ErrorCode data) {
            if (busy) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any code but EMPTY and NO_ERRO takes the failure branch of the
                        // current step.
                        handleFirmwareStepResult(data);
                    }
                });
            } else {

                ErrorCode notify = data;
                // Only asks whether any registered observer matches; consume is false, so the
                // observer stays in the list, and a match keeps the code out of the snack bar.
                if (handleNotification(notify, false)) {
                    return;
                }
                //other notification will be shown in the snack bar
                final int msgId = NotificationParser.getMessageId(data);
                final int msgRsrcId = NotificationParser.getMessageResId(data);
                // msgId -1 means the parser has no text for this code, so it is dropped without
                // any message; otherwise msgRsrcId is the string resource shown.
                if (msgId != -1) {
                    /* Show message in snack bar */
                    snackBar = Snackbar.make(snackBarContainer, getString(msgRsrcId), Snackbar.LENGTH_LONG);
                    // The bar is built and shown on the calling thread, while its background
                    // colour is applied in a later handler message.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            snackBar.getView().setBackgroundColor(getResources()
                                    .getColor(R.color.colorPrimary));
                        }
                    });

                    snackBar.show();
                }
            }
        }
    };

    /**
     * Returns the first registered observer whose matches accepts the code, in registration order,
     * or null when none does.
     */
    private NotificationObserver findNextNotificationObserver(ErrorCode notify) {

        synchronized (observerLock) {
            for (NotificationObserver observer : this.notificationObservers) {
                if (observer.matches(notify)) {
                    return observer;
                }
            }
            return null;
        }
    }

    /**
     * EMPTY is ignored, NO_ERRO advances the step, and any other code fails the current step. On
     * success, step 0 re-arms a 60 s timeout. Success at step 1 ends the update, suppresses
     * state changes for the reboot and empties the stored firmware version. Every failure resets
     * firmwareStep to 0 and clears busy.
     */
    private void handleFirmwareStepResult(ErrorCode res) {
        // The step and the running timeout stay as they are, so the timeout still fires if no
        // NO_ERRO or failure code follows.
        if (res == ErrorCode.EMPTY) {
            return;
        }

        // Example: after getUpdat starts, the first NO_ERRO moves step 0 to 1, shows step 1 of 2
        // and arms 60 s; a second NO_ERRO at step 1 ends the update. Before that first NO_ERRO
        // this flow arms no step timer.
        switch (firmwareStep) {
            case 0:
                if (res == ErrorCode.NO_ERRO) {
                    firmwareStep++;
                    updateProgress(firmwareStep, FIRMWARE_UPDATE_STEPS_MAX);
                    // Also clears stateChangesSuppressed and cancels any earlier step timer.
                    scheduleFirmwareStepTimeout(60000L);
                    return;
                } else {
                    // The timer is cancelled before the dialog so it cannot post a second error
                    // for the same step.
                    cancelTimer(firmwareStepTimer);
                    firmwareStepTimer = null;
                    dismissProgressDialog();
                    showErrorDialog(getString(R.string.dlg_error_fw_file_upload_step_0_failed));
                    firmwareStep = 0;
                }
                busy = false;
                break;
            case 1:
                if (res == ErrorCode.NO_ERRO) {
                    firmwareStep++;
                    busy = false;
                    cancelTimer(firmwareStepTimer);
                    firmwareStepTimer = null;
                    firmwareStep = 0;
                    // Keeps onStateChanged from showing the connection-lost dialog when the device
                    // goes away to reboot; the reboot dialog's OK closes the screen instead.
                    stateChangesSuppressed = true;
                    dismissProgressDialog();
                    clearDeviceVersion();
                    showRebootDialog();
                    return;
                } else {
                    cancelTimer(firmwareStepTimer);
                    firmwareStepTimer = null;
                    dismissProgressDialog();
                    showErrorDialog(getString(R.string.dlg_error_fw_file_upload_step_2_failed));
                    firmwareStep = 0;
                    busy = false;
                }
                break;
            // A step outside 0..1 only stops the update, without a dialog.
            default:
                cancelTimer(firmwareStepTimer);
                firmwareStepTimer = null;
                dismissProgressDialog();
                busy = false; //this should never happen - we just try to recover gracefully
                break;

        }
    }


    /**
     * Reports whether any observer matches notify; with consume true it also drops that observer
     * from the list. notificationListener passes false.
     */
    private boolean handleNotification(ErrorCode notify, boolean consume) {
        NotificationObserver observer = findNextNotificationObserver(notify);
        if (consume && observer != null) {
            synchronized (notificationObservers) {
                notificationObservers.remove(observer);
            }
        }

        return observer != null;
    }

    /**
     * Does nothing while no firmware version has been read. The box's parameters hold the version
     * read (DeviceParameter.FW_VERSION, also kept in the device); their listeners are told it.
     */
    private void reportDeviceInfo() {

        if (DeviceParameter.FW_VERSION.isValid()) {
            DeviceParameter.FW_VERSION.notifyListeners();
        }
    }

    /**
     * Runs on the caller's thread over the live list; copyFirmwareFromUri calls it after a
     * complete copy, with filepath null.
     */
    private void notifyFragmentsFileSelected(String file, String filename, String filepath) {
        for (FragmentListener listener : fragmentListeners) {
            listener.setFileInfo(file, filename, filepath);
        }
    }

    private void notifyFragmentsFinished(final CommandEvent event, final String action, final Object result) {
        // Commands end on the Bluetooth thread: the pages are told on the UI thread, where they
        // come and go.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Iterates a copy so a page can remove itself from onRequestFinished without a
                // ConcurrentModificationException.
                for (FragmentListener listener : new ArrayList<>(fragmentListeners)) {
                    listener.onRequestFinished(event, action, result);
                }
            }
        });
    }

    /**
     * Needs firmwareFile set and uploadServer running. busy and firmwareStep are set before the
     * request is queued, so the first notification is already read as the step 0 result.
     */
    private void startFirmwareUpload() {

        busy = true;
        firmwareStep = 0;
        showProgressDialogWithMessage(getString(R.string.dlg_progress_firmware_update_msg));
        try {
            if (uploadServer != null && uploadServer.isServerRunning()) {
                uploadServer.addFile(firmwareFile.getName());
                String url = "http://" + uploadServer.getHostAddress() + ":" + 9999 + "/" + firmwareFile.getName();
                String cmdStr_ = "{\"getUpdat\":{\"url\":\"" + url + "\"}}";
                // With this activity as listener, the end of the request reaches the pages and
                // posts the next queue run.
                actionQueue.add(new JsonRequestCommand("getUpdat", cmdStr_, device, this));
                runNextAction();
            } else {
                showErrorDialog(getString(R.string.dlg_error_fw_file_server_not_started));
                busy = false;
            }
        } catch (Exception e) {
            // Any exception, such as a null firmwareFile, ends the attempt with the generic upload
            // error and clears busy.
            e.printStackTrace();
            showErrorDialog(getString(R.string.dlg_error_fw_file_upload));
            busy = false;
        }
    }

    /**
     * Posts to the UI thread. ratio is a percentage: 512 of 2048 bytes gives 100.00 / 2048 * 512 =
     * 25.00 %. The bar takes the raw byte counts, cast to int, as max and progress.
     */
    private void showUploadProgress(final long fileLength, final long uploaded) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                uploadProgressLayout.setVisibility(View.VISIBLE);
                double ratio = 100.00 / fileLength * uploaded;
                uploadProgressMsg.setText(getString(R.string.msg_file_upload_progress) + String.format(Locale.getDefault(), " %.2f %%", ratio));
                uploadProgressBar.setMax((int) fileLength);
                uploadProgressBar.setProgress((int) uploaded);
            }
        });
    }

    /**
     * Posted, so the upload callback and timer threads can call it.
     */
    private void setUploadProgressVisible(final boolean visible) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                uploadProgressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Shows nothing once the activity is finishing. Any progress dialog is dismissed first, and
     * only OK closes the dialog.
     */
    private void showErrorDialog(String msg) {
        if (this.isFinishing()) {
            return;
        }
        dismissProgressDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dlg_error_title));
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_warning_old);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface_3, int i) {
                if (!isFinishing()) {
                    dialogInterface_3.dismiss();
                }
            }
        });
        builder.create().show();
    }

    /**
     * cb runs on OK only while the activity is not finishing; the firmware step timeout passes one
     * that disconnects the device.
     */
    private void showErrorDialogWithAction(String msg, final WizardActivity.Callback cb) {
        if (this.isFinishing()) {
            return;
        }
        dismissProgressDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dlg_error_title));
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_warning_old);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface_3, int i) {
                if (!isFinishing()) {
                    dialogInterface_3.dismiss();
                    cb.onConfirm();
                }
            }
        });
        builder.create().show();
    }

    /**
     * OK always finishes the activity; the message is a string resource id.
     */
    private void showFatalErrorDialog(int msgResId) {
        if (this.isFinishing()) {
            return;
        }
        dismissProgressDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.fatal_error_title));
        builder.setMessage(msgResId);
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_warning_old);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Shown after the install step succeeds; OK closes this screen.
     */
    private void showRebootDialog() {
        if (this.isFinishing()) {
            return;
        }
        dismissProgressDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dlg_progress_firmware_update_reboot_title));
        builder.setMessage(getString(R.string.dlg_progress_firmware_update_reboot_msg));
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_warning_old);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface_3, int i) {
                if (!isFinishing()) {
                    dialogInterface_3.dismiss();
                    finish();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Shown by copyFirmwareFromUri when the display name lacks a .bin ending; unlike the error
     * dialogs it can be cancelled.
     */
    private void showNoBinFileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.no_bin_file_title));
        builder.setMessage(getString(R.string.no_bin_file_msg));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface_3, int i) {
                if (!isFinishing()) {
                    dialogInterface_3.dismiss();
                }
            }
        });

        builder.show();
    }

    /**
     * Shows ip and the port 9999 that the URL in startFirmwareUpload also uses.
     */
    private void showServerInfoDialog(final String ip) {
        if (this.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dlg_server_info_title));
        builder.setMessage(String.format(getString(R.string.dlg_server_info_message), ip, "9999"));
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface_3, int i) {
                if (!isFinishing()) {
                    dialogInterface_3.dismiss();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Displays the hotspot SSID and key from WifiApManager. Send queues a getWfCfg request
     * carrying them and runs the queue; both buttons end in the server info dialog for the first
     * local address.
     */
    private void showHotspotConfigDialog() {
        if (this.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dlg_init_hotspot_config_title));
        View dialogView = getLayoutInflater().inflate(R.layout.ap_config_dialog_layout, null);
        TextView tvSsid = dialogView.findViewById(R.id.tvSSID);
        TextView tvPasscode = dialogView.findViewById(R.id.tvPassword);
        WifiConfiguration cfg = WifiApManager.getInstance(DetailActivity.this).getConfiguration();
        tvSsid.setText(cfg.SSID);
        tvPasscode.setText(cfg.preSharedKey);
        builder.setMessage(getString(R.string.dlg_init_hotspot_config_msg));
        builder.setView(dialogView);
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_warning_old);
        builder.setPositiveButton(R.string.dlg_init_hotspot_send_cfg_btn_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface_3, int i) {
                dialogInterface_3.dismiss();
                showProgressDialogWithMessage(getResources().getString(R.string.msg_dialog_msg_file_transfer));
                // The configuration is read again at click time, not taken from the values
                // displayed.
                WifiConfiguration config = WifiApManager.getInstance(DetailActivity.this).getConfiguration();
                // Example: SSID net and key k produce {"getWfCfg":{"ssid":"net", "password":"k"}}.
                String cmdStr_ = "{\"getWfCfg\":{\"ssid\":\"" + config.SSID + "\", \"password\":\"" + config.preSharedKey + "\"}}";
                // Uses its own listener, so when it finishes the pages are not told and no next
                // queue run is posted.
                actionQueue.add(new JsonRequestCommand(BleCommand.getWfCfg.getName(), cmdStr_, device, new RequestListener() {
                    @Override
                    public void onRequestStarted(CommandEvent event, String action) {

                        showProgressDialogWithMessage("Sende Wi-Fi-Konfiguration an SENSOR HUB.");
                    }

                    @Override
                    public void onRequestFinished(CommandEvent event, String action, Object result) {

                        dismissProgressDialog();
                        // The server info dialog appears 1 s after the progress closes.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String[] ips = AppUtils.getLocalAddresses(true, true);
                                showServerInfoDialog(ips[0]);
                            }
                        }, 1000);
                    }

                    @Override
                    public void onRequestProgress(CommandEvent event, String action, int current, int max) {

                    }
                }));
                runNextAction();
            }
        });


        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface_3, int i) {
                dialogInterface_3.dismiss();
                String[] ips = AppUtils.getLocalAddresses(true, true);
                showServerInfoDialog(ips[0]);
            }
        });
        builder.create().show();
    }

    /**
     * Asks the user to wait while an AsyncTask starts the phone's hotspot. The task yields 2 when
     * the hotspot reports enabled, 1 when it reports available and a local address appears, and 0
     * after 2 min or without an address; 2 leads to the Wi-Fi config dialog and 1 to the server
     * info dialog, both after starting the server.
     */
    private void startNetworkInit() {
        if (this.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dlg_init_network_title));
        builder.setMessage(getString(R.string.dlg_init_network_message));
        builder.setCancelable(false);
        AsyncTask<AlertDialog, Void, Integer> task = new AsyncTask<AlertDialog, Void, Integer>() {

            WifiApManager.Listener listener;
            AlertDialog pd = null;

            @Override
            protected Integer doInBackground(AlertDialog... pd_) {
                WifiApManager.getInstance(DetailActivity.this).startHotspot();
                pd = pd_[0];
                // A one-element array lets the anonymous listener write the result from its
                // callbacks.
                final int result_[] = new int[]{0};

                listener = new WifiApManager.Listener() {
                    @Override
                    public void onStateChanged(int state) {
                        if (state == WifiApManager.stateEnabled) {
                            result_[0] = 2;
                        }
                    }

                    @Override
                    public void onAvailableChanged(boolean available) {
                        if (available) {
                            result_[0] = 1;
                        }
                    }
                };

                WifiApManager.getInstance(DetailActivity.this).addListener(listener);
                long startMillis = System.currentTimeMillis();
                // Polls every 500 ms for up to 2 min, and reads the state directly as well, so
                // enabled is seen even without a callback.
                while (System.currentTimeMillis() - startMillis < 2 * 60 * 1000 && result_[0] == 0 && !isCancelled()) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                    }
                    if (WifiApManager.getInstance(DetailActivity.this).getState() == WifiApManager.stateEnabled) {
                        result_[0] = 2;
                    }
                }

                // wait until the hotspot reports an IP address
                startMillis = System.currentTimeMillis();
                String[] ips = null;
                // Runs only when the result is 1, looping for up to 2 min until the address list
                // is non-empty; an empty array counts as none.
                while (System.currentTimeMillis() - startMillis < 2 * 60 * 1000 && result_[0] == 1 && !isCancelled() && ips == null) {
                    ips = AppUtils.getLocalAddresses(true, true);
                    if (ips != null && ips.length == 0) {
                        ips = null;
                    }
                }

                // Available but without an address is treated as failure.
                if (result_[0] == 1 && ips == null) {
                    result_[0] = 0;
                }

                return result_[0];
            }

            // Removes the listener and restarts the inactivity timeout; the Cancel button
            // dismisses the dialog itself.
            @Override
            protected void onCancelled(Integer integer) {
                if (listener != null) {
                    WifiApManager.getInstance(DetailActivity.this).removeListener(listener);
                }
                stopBlocking();
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);

                // A cancelled task only restarts the inactivity timeout.
                if (isCancelled()) {
                    stopBlocking();
                    return;
                }
                WifiApManager.getInstance(DetailActivity.this).removeListener(listener);

                // Addresses are read again on the UI thread; with none, the dialog just closes and
                // no server starts.
                switch (integer) {
                    case 1:
                        dismissDialog(pd);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String[] ips = AppUtils.getLocalAddresses(true, true);
                                if (ips != null && ips.length > 0) {
                                    startServer(ips[0]);
                                    showServerInfoDialog(ips[0]);
                                }
                            }
                        });
                        break;
                    case 2:
                        dismissDialog(pd);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String[] ips = AppUtils.getLocalAddresses(true, true);
                                if (ips != null && ips.length > 0) {
                                    startServer(ips[0]);
                                    showHotspotConfigDialog();
                                }
                            }
                        });
                        break;
                    default:
                        dismissDialog(pd);
                        stopBlocking();
                        break;
                }
            }
        };
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface_3, int i) {
                // cancel(true) interrupts the worker's sleep, and both loops also stop on
                // isCancelled.
                task.cancel(true);
                if (!isFinishing()) {
                    dialogInterface_3.dismiss();
                }
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
        // The shown dialog is the task's parameter so onPostExecute can dismiss it.
        task.execute(dlg);
    }

    /**
     * Shown by the startSync observer for MCL_ERROR.
     */
    private void showSyncMclError() {
        if (this.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_error_title);
        builder.setMessage(getString(R.string.dlg_sync_ms_mcl_error));
        builder.setIcon(R.drawable.ic_warning_old);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface_3, int i) {
                if (!isFinishing()) {
                    dialogInterface_3.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Shown by the startSync observer for NO_ERRO.
     */
    private void showSyncSuccess() {
        if (this.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_information_title);
        builder.setMessage(getString(R.string.dlg_sync_ms_success));
        builder.setIcon(R.drawable.ic_info_default_32dp);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface_3, int i) {
                if (!isFinishing()) {
                    dialogInterface_3.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Package-private for SyncTimeoutRunnable, which calls it on the UI thread.
     */
    final void showSyncTimeout() {
        if (this.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dlg_error_title));

        builder.setMessage(getString(R.string.dlg_sync_ms_timeout_msg));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface_3, int i) {
                if (!isFinishing()) {
                    dialogInterface_3.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Shown by the startSync observer for WIFI_CONN_ERROR.
     */
    private void showSyncWifiError() {
        if (this.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_error_title);
        builder.setMessage(getString(R.string.dlg_sync_ms_wifi_error));
        builder.setIcon(R.drawable.ic_warning_old);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface_3, int i) {
                if (!isFinishing()) {
                    dialogInterface_3.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * iconId -1 shows no icon. Called by the startWifiConfig observer and by
     * WifiConfigTimeoutRunnable.
     */
    final void showWifiConfigResult(String msg, int iconId) {
        if (this.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dlg_wificfg_title));
        if (iconId != -1) {
            builder.setIcon(iconId);
        }
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface_3, int i) {
                if (!isFinishing()) {
                    dialogInterface_3.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * At most one step timeout is pending, as the old timer is cancelled before a new one starts.
     */
    private void scheduleFirmwareStepTimeout(long timeout) {
        stateChangesSuppressed = false;
        cancelTimer(firmwareStepTimer);
        firmwareStepTimer = new Timer();
        firmwareStepTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread: busy and the step are reset there, and only the dialog
                // is posted to the UI thread.
                busy = false;
                dismissProgressDialog();
                firmwareStep = 0;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialogWithAction(getString(R.string.dlg_progress_firmware_update_notification_missing), new WizardActivity.Callback() {
                            @Override
                            public void onConfirm() {
                                // finishOnResume is set before disconnect, so onStateChanged
                                // consumes it on the first disconnect state and skips the
                                // connection-lost dialog.
                                finishOnResume = true;
                                device.disconnect();
                            }
                        });
                    }
                });
                firmwareStepTimer = null;
            }
        }, timeout);
    }

    /**
     * Keeps one server per local address: a server bound to another host is stopped and replaced.
     * A new server uses port 9999 and serves the temp folder the picked firmware is copied to.
     * Returns false only when starting throws, after showing a toast.
     */
    private boolean startServer(String localAddress) {
        if (uploadServer != null) {
            // A null host address keeps the existing server.
            if (uploadServer.getHostAddress() != null && !uploadServer.getHostAddress().equals(localAddress)) {
                uploadServer.stopServer();
                uploadServer = null;
                // The hide timer goes with the old server's transfers, so it is cancelled together
                // with it.
                cancelTimer(uploadTimer);
                uploadTimer = null;
            }
        }
        if (uploadServer == null) {
            uploadServer = new FileUploader();
            try {
                // The hide timer is armed only at transfer start, so the progress bar hides 10 s
                // later even while bytes still flow, unless onFinished or onError comes first.
                uploadCallback = (new UploadCallback() {
                    @Override
                    public void onTransferStarted() {
                        cancelTimer(uploadTimer);
                        uploadTimer = new Timer();
                        uploadTimer.schedule(new HideUploadProgressTask(), UPLOAD_PROGRESS_TIMEOUT);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setUploadProgressVisible(true);
                            }
                        });
                    }

                    // The callback's argument order is (uploaded, fileLength), while
                    // showUploadProgress takes (fileLength, uploaded).
                    @Override
                    public void onProgress(final int uploaded, final int fileLength) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing is drawn once the hide timer has fired or the transfer
                                // has finished.
                                if (uploadTimer != null) {
                                    showUploadProgress(fileLength, uploaded);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        // An error ends the transfer display in the same way as a finish.
                        onFinished();
                    }

                    @Override
                    public void onFinished() {
                        cancelTimer(uploadTimer);
                        uploadTimer = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setUploadProgressVisible(false);
                            }
                        });
                    }
                });
                uploadServer.startServer(new File(getExternalFilesDir(null), AppConfig.APP_TEMP_PATH_DIR), uploadCallback);
                return true;
            } catch (Exception e) {
                // The half-built server is dropped, so the next call creates a new one.
                Toast.makeText(this, getString(R.string.msg_error_start_server), Toast.LENGTH_SHORT).show();
                uploadServer = null;
                cancelTimer(uploadTimer);
                uploadTimer = null;
                setUploadProgressVisible(false);
                e.printStackTrace();
            }
        } else {
            try {
                // Same host: a stopped server is restarted with the stored callback, and a running
                // one is reused as is.
                if (!uploadServer.isServerRunning()) {
                    uploadServer.startServer(new File(getExternalFilesDir(null), AppConfig.APP_TEMP_PATH_DIR), uploadCallback);
                }
                return true;
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.msg_error_start_server), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Hides the soft keyboard, then resets the adapter and sets it again so the pages are rebuilt
     * for the current user level.
     */
    private void refreshPagerAdapter() {
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        pagerAdapter.reset();
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Adds com at the tail and runs the head: with an empty queue that is com itself, otherwise
     * the oldest pending command runs now and com waits. It leaves executing untouched.
     */
    private void execQueueItem(CommandEvent com) {
        actionQueue.add(com);
        com = actionQueue.poll();
        if (com != null) {
            try {
                setInteractive(false);
                startBlocking();
                com.execute();
                setInteractive(true);
                stopBlocking();
            } catch (Exception e) {
                // After a throw the progress closes only when nothing is pending and no firmware
                // update is running.
                e.printStackTrace();
                if (actionQueue.isEmpty() && !busy) {
                    dismissProgressDialog();
                }
                setInteractive(true);
                stopBlocking();
            }
        }
    }

    /**
     * Accepts null, and any exception from cancel is ignored.
     */
    private void cancelTimer(Timer timer) {
        if (timer != null) {
            try {
                timer.cancel();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds the pages only on a real level change. With a level above 0 and an uninitialized
     * controller it queues the device info read, then the function list, and always ends by
     * running the queue.
     */
    private synchronized void onUserLevelChanged(int newLvl) {
        if (newLvl != userLevelController.getUserLevel()) {
            userLevelController.setUserLevel(newLvl);
            refreshPagerAdapter();
        }
        if (userLevelController.getUserLevel() > 0 && !userLevelController.isInitialized()) {
            actionQueue.add(new DeviceInfoCommand(this, device));
            actionQueue.add(new FunctionListCommand(this, device, this));
        }
        runNextAction();
    }

    /**
     * onUserLevelChanged touches views, so it is posted to handler.
     */
    private void postUserLevelChange(final int newLvl) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                onUserLevelChanged(newLvl);
            }
        });
    }

    /**
     * Clears the FW_VERSION parameter that reportDeviceInfo checks with isValid.
     */
    private void clearDeviceVersion() {
        DeviceParameter.FW_VERSION.clear();
    }

    /**
     * Skips a null dialog or a finishing or destroyed activity, and ignores errors from dismiss.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog != null && !isFinishing() && !isDestroyed()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Example: display name fw_1.2.bin is copied to temp/fw_1.2.bin under the external files
     * folder, while fw.zip or a name shorter than 4 characters shows the no-bin dialog. Without a
     * cursor or a row the target is fwUpdate.bin. The check is case-sensitive, so .BIN is
     * rejected.
     */
    private void copyFirmwareFromUri(Uri uri) {

        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        File dstFile = null;
        boolean success = false;
        try {
            // Use the display name of the picked document, it has to be a .bin file
            String dstFileName;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    dstFileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    if (dstFileName != null && dstFileName.length() >= 4) {
                        String ending = dstFileName.substring(dstFileName.length() - 4);
                        if (!ending.equals(".bin")) {
                            showNoBinFileDialog();
                            return;
                        }
                    } else {
                        showNoBinFileDialog();
                        return;
                    }
                } else {
                    dstFileName = "fwUpdate.bin";
                }
            } else {
                dstFileName = "fwUpdate.bin";
            }

            File dstDir = new File(getExternalFilesDir(null), "temp");
            // Keeping only the name part drops any path pieces in the display name.
            dstFile = new File(dstDir, new File(dstFileName).getName());
            dstDir.mkdirs();
            try (OutputStream outputStream = new FileOutputStream(dstFile);
                 InputStream inputStream = getContentResolver().openInputStream(uri)) {
                // Copies in 1 KiB chunks; both streams close on exit, even after a failed write.
                byte[] buffer = new byte[1024];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                outputStream.flush();
            }
            success = true;
        } catch (IOException e) {
            // Only IOException is handled here; early returns and other exceptions still close the
            // cursor in finally.
            e.printStackTrace();
            showErrorDialog(getString(R.string.msg_dialog_msg_failed_to_open_file, uri.getPath()));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Pages learn of the file only after a complete copy.
        if (success && dstFile != null) {
            notifyFragmentsFileSelected(dstFile.getAbsolutePath(), dstFile.getName(), null);
        }
    }

    @Override
    public void onRequestStarted(CommandEvent event, String action) {

        // Outside a firmware update each started request shows the transfer progress; during one,
        // the update's own dialog stays.
        if (!busy) {
            if (!action.startsWith("getJsn") && !action.startsWith("gui") && !action.equals("getFunct")) {
                action.equals("UPDATEFW");
            }
            showProgressDialogWithMessage(getResources().getString(R.string.msg_dialog_msg_file_transfer));
        }

    }

    /**
     * Ignored until the device is ready. Without a local address, network init starts and this
     * selection uploads nothing. Otherwise the server is started and the upload begins. Open errors show the
     * file name and clear firmwareFile.
     */
    @Override
    public void onFirmwareFileSelected(String filename) {

        if (!device.isClientReady()) {
            return;
        }
        if (filename != null) {
            try {
                firmwareFile = new UpdateFile(new File(filename));
                String[] ips = AppUtils.getLocalAddresses(true, true);
                if (ips.length == 0) {
                    startNetworkInit();
                } else {
                    // When startServer returns false it has already shown a toast, and nothing
                    // more happens.
                    if (startServer(ips[0])) {
                        uploadServer.addFile(firmwareFile.getName());
                        startFirmwareUpload();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                String failedName = firmwareFile != null ? firmwareFile.getName() : filename;
                showErrorDialog(String.format(getString(R.string.msg_dialog_msg_failed_to_open_file), failedName));
                firmwareFile = null;
            }
        }
    }

    public BleDevice getDevice() {
        return device;
    }

    /**
     * Works only while the device client is ready; the result returns to onActivityResult under
     * request code 600.
     */
    @Override
    public void openFilePicker() {
        if (device.isClientReady()) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/octet-stream");
            startActivityForResult(intent, 600);
        }
    }

    public UserLevelController getUserLevelController() {
        return userLevelController;
    }

    /**
     * The caller supplies the full command JSON, and no server check happens here. busy is set
     * before runNextAction, so notifications during the request count as step results.
     */
    @Override
    public void startFirmwareUpdate(String command) {

        actionQueue.add(new JsonRequestCommand(BleCommand.getUpdat.getName(), command, device, this));
        firmwareStep = 0;
        busy = true;
        showProgressDialogWithMessage(
                getString(R.string.dlg_progress_firmware_update_msg));
        runNextAction();
    }

    /**
     * Executes the head command, with touches blocked and the inactivity timeout paused only for
     * the execute call. A command that throws is skipped and the next one runs at once. With an
     * empty queue and no firmware update, the progress dialog closes.
     */
    @Override
    public void runNextAction() {

        CommandEvent event = actionQueue.poll();
        if (event != null) {
            executing = true;
            try {
                setInteractive(false);
                startBlocking();
                // Completion comes through the event's RequestListener; with this activity as
                // listener, onRequestFinished posts the next run.
                event.execute();
                setInteractive(true);
                stopBlocking();
                return;
            } catch (Exception e) {
                if (!busy) {
                    dismissProgressDialog();
                }
                setInteractive(true);
                stopBlocking();
                if (!actionQueue.isEmpty()) {
                    runNextAction();
                    return;
                }
            }
        } else {
            if (!busy) {
                dismissProgressDialog();
            }
        }
        executing = false;
    }

    /**
     * Does nothing for an observer that is not in the list.
     */
    public void removeNotificationObserver(NotificationObserver observer) {
        synchronized (observerLock) {
            notificationObservers.remove(observer);
        }
    }

    /**
     * The next startServer call builds a new server.
     */
    @Override
    public void stopServer() {
        if (uploadServer != null) {
            uploadServer.stopServer();
            uploadServer = null;
        }
    }

    /**
     * Pages call this as they go away; the fan-out copy lets that happen during a callback.
     */
    public void removeFragmentListener(FragmentListener fragmentListener) {
        fragmentListeners.remove(fragmentListener);
    }

    /**
     * Fragments are told first. CLOSE (DoSecure: the box drops the link) finishes the activity.
     * getUsrLv hands off to the user level change, which continues the queue itself, so result
     * must be an Integer. Anything else continues the queue on the UI thread.
     */
    @Override
    public void onRequestFinished(CommandEvent event, String action, Object result) {

        notifyFragmentsFinished(event, action, result);
        if (action != null) {
            if (BleCommand.DoSecure.getName().equals(action)) {
                finish();
                return;
            }
            if ("getUsrLv".equals(action)) {
                // The cast unboxes result: a null result throws NullPointerException, and any
                // non-Integer a ClassCastException.
                postUserLevelChange((int) result);
                return;
            }
        }
        // Posting lets this callback return before the next command starts on the handler.
        scheduleQueueRun();

    }

    /**
     * Lets callers turn connection handling in onStateChanged back on.
     */
    public void resumeStateHandling() {
        stateChangesSuppressed = false;
    }

    /**
     * Lets callers make onStateChanged ignore connection changes, as after a firmware install.
     */
    public void pauseStateHandling() {
        stateChangesSuppressed = true;
    }

    protected void onBusyChanged(boolean isBusy) {

    }

    @Override
    public void onDynUiButtonClick(String id) {

        if (!actionQueue.isEmpty()) {
            // cannot fire the click event while actions are pending
            return;
        }
        // A clicked button becomes one ActionCommand that runs at once; clicks while commands are
        // pending are dropped, not queued.
        actionQueue.add(new ActionCommand(id, device, this));
        runNextAction();

    }

    /**
     * Setting the adapter again rebuilds the pages; the previous position is restored afterwards.
     */
    @Override
    public void refreshPager() {

        int currPos = viewPager.getCurrentItem();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currPos);
    }

    /**
     * Posts a run only when executing is false, that is when the last runNextAction found nothing
     * to do.
     */
    @Override
    public void onQueueIdle() {

        if (!executing) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runNextAction();
                }
            });
        }
    }

    /**
     * 600 is the picker request from openFilePicker, and a cancelled pick or missing data is
     * ignored. 601 restores touch input and the inactivity timeout and rebuilds the pager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);

        switch (requestCode) {
            case 600:
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    Uri fwUri = resultData.getData();
                    copyFirmwareFromUri(fwUri);
                }
                break;
            case 601:
                setInteractive(true);
                stopBlocking();
                refreshPager();
                break;
            default:
                break;
        }

    }


    /**
     * Always jumps to page 0 first. In a sub page the adapter is set again, and at a sub-page root
     * the back button and title are also cleared; otherwise the default back applies.
     */
    @Override
    public void onBackPressed() {
        viewPager.setCurrentItem(0);
        if (pagerAdapter.isInSubPage()) {
            if (pagerAdapter.isSubPageRoot()) {
                backButton.setVisibility(View.GONE);
                getSupportActionBar().setTitle(null);
            }

            viewPager.setAdapter(pagerAdapter);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_detail);
        // The static flag may still be set by an earlier instance.
        finishOnResume = false;

        initViews();

        AppConfig.currentActivity = this;
        lastFirmwarePath = preferences.getString("LAST_FW_PATH", null);
        // May be null; onStart then finishes the screen.
        device = MyApplication.getInstance().getConnectedDevice();
        if (device != null) {
            FeatureFlags.init(device);
            // onboarded as the device list found the box (commissioned, AppConfig.ready)
            AppConfig.onboarded = AppConfig.ready;
        }
        if (device != null) {
            setTitle(device.getName());
            AppConfig.deviceName = device.getVersion().getDeviceName();
        }

        fragmentListeners = new ArrayList<FragmentListener>();
        firstStart = true;

        // Get the ViewPager and set it's PagerAdapter to display tabbed fragments
        viewPager = (ViewPager) findViewById(R.id.smartbox_fragment_detail_viewpager);
        pagerAdapter = new DetailPagerAdapter(DetailActivity.this, getSupportFragmentManager(), device, viewPager);
        viewPager.setAdapter(pagerAdapter);

        // Set TabLayout to display tabs
        tabLayout = findViewById(R.id.smartbox_fragment_detail_tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        // Acts like back in a sub page, without the fall-back to the default back.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(0);
                pagerAdapter.isInSubPage();
                if (pagerAdapter.isSubPageRoot()) {
                    backButton.setVisibility(View.GONE);
                    getSupportActionBar().setTitle(null);
                }
                viewPager.setAdapter(pagerAdapter);
            }
        });
        snackBarContainer = (CoordinatorLayout) findViewById(R.id.placeSnackBar);
        uploadProgressMsg = (TextView) findViewById(R.id.uploadProgressMsg);
        uploadProgressLayout = (LinearLayout) findViewById(R.id.uploadProgressLayout);
        uploadProgressLayout.setVisibility(View.GONE);
        uploadProgressBar = (ProgressBar) findViewById(R.id.uploadProgress);

        // Register a Page Selection Listener for the tabLayout
        TabLayout.OnTabSelectedListener tabLayoutChangeListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Only tabs whose page has sub-fragment classes open a sub list; the title and
                // back button are set at once, and the list one handler message later.
                if (pagerAdapter.getPage(tab.getPosition()).getSubFragmentClasses() != null) {

                    final CharSequence title = pagerAdapter.getPageTitle(tab.getPosition());
                    final List subItems = pagerAdapter.getPage(tab.getPosition()).getSubFragmentClasses();

                    viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            viewPager.setCurrentItem(0);
                            pagerAdapter.showSubItems(subItems);
                        }
                    }, 1);

                    getSupportActionBar().setTitle(title);
                    backButton.setVisibility(View.VISIBLE);
                }
            }
        };
        tabLayout.addOnTabSelectedListener(tabLayoutChangeListener);
    }

    @Override
    protected void onConnectivityChanged(boolean isConnected) {
        // The file server takes the phone's address when an update starts.
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        menuCreated = true;
        menuRefresh.setActionView(null);
        return true;
    }

    /**
     * Order: stop the server; disable notifications and drop the listener while still connected.
     * The box, its connection and the cloud session stay with the screen that opened this one.
     */
    @Override
    public void onDestroy() {

        // Pauses the inactivity timeout and cancels every timer of the screen, so pending timer
        // tasks are discarded.
        startBlocking();
        cleanup();
        if (uploadServer != null) {
            uploadServer.stopServer();
            uploadServer = null;
        }
        // Done only while connected.
        if (device != null && device.isClientReady()) {
            device.getConnection().removeNotifyListener(notificationListener);
        }
        if (device != null) {
            device.removeListener(this);
        }
        AppConfig.activeActivity = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Set by the firmware timeout confirm and not yet consumed by onStateChanged; returning to
        // this screen then closes it.
        if (finishOnResume) {
            finishOnResume = false;
            finish();
            return;
        }
    }

    /**
     * Re-reads the device on each start. It finishes on a rooted device or when the device is not
     * connected. On first start, the connection, its readiness and the advertising data are
     * checked in that order, and the first missing one shows a fatal dialog. Only with all of
     * them is the notification listener added and the version read started.
     */
    @Override
    public void onStart() {

        super.onStart();
        AppConfig.activeActivity = this;
        device = MyApplication.getInstance().getConnectedDevice();
        // Rooted devices and lost connections close the screen before anything else runs.
        if (RootDetector.isDeviceRooted()) {
            finish();
            return;
        }
        if (device == null || !device.isClientReady()) {
            finish();
            return;
        }
        // Added on every start; onDestroy removes it.
        device.addListener(this);

        if (firstStart) {
            firstStart = false;
            // The box has one GATT service for data, commands and notifications; the connection
            // holds it once paired.
            if (device.getConnection() == null) {
                showFatalErrorDialog(R.string.fatal_error_service_data_missing);
            } else if (!device.isClientReady()) {
                showFatalErrorDialog(R.string.fatal_error_service_command_missing);
            } else if (device.getVersion() == null) {
                showFatalErrorDialog(R.string.fatal_error_service_device_information_missing);
            } else if (device.getConnection() != null) {
                // Listens for every ErrorCode value; the listener splits them between firmware
                // steps, observers and the snack bar.
                device.getConnection().addNotifyListener(ErrorCode.values(), false, notificationListener);
                new VersionReadTask().execute();
            } else {
                showFatalErrorDialog(R.string.fatal_error_service_notification_missing);
            }

        }
        // Each start ends with touch input on, the inactivity timeout running and the menu
        // rebuilt.
        setInteractive(true);
        stopBlocking();
        invalidateOptionsMenu();
    }

    /**
     * Dismisses the previous bar so only the latest text shows; duration is a Snackbar length.
     */
    @Override
    public void showSnackBar(String text, int duration) {

        if (snackBar != null) {
            snackBar.dismiss();
        }
        snackBar = Snackbar.make(snackBarContainer, text, duration);
        handler.post(new Runnable() {
            @Override
            public void run() {

                snackBar.getView()
                        .setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            }
        });
        snackBar.show();
    }

    /**
     * Progress for getUpdat is not shown, since handleFirmwareStepResult drives that dialog. Other
     * progress becomes step current of max, and errors from it are only logged.
     */
    @Override
    public void onRequestProgress(CommandEvent event, final String action, final int current, final int max) {

        handler.post(new Runnable() {

            @Override
            public void run() {

                try {
                    if (!action.equals("getUpdat")) {
                        updateProgress(current, max);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Appended at the end; findNextNotificationObserver picks the first match, so older observers
     * win.
     */
    public void addNotificationObserver(NotificationObserver observer) {
        synchronized (observerLock) {
            notificationObservers.add(observer);
        }
    }

    /**
     * Example: while not suppressed, the first DISCONNECTING or DISCONNECTED after the firmware
     * timeout confirm consumes finishOnResume and shows nothing; any later disconnect state shows
     * the connection-lost dialog, whose OK closes the screen. Other states are ignored.
     */
    @Override
    public void onStateChanged(ConnectionListener.ConnectionState newState, ConnectionListener.ConnectionState oldState) {
        if (stateChangesSuppressed) {
            return;
        }
        switch (newState) {
            case DISCONNECTED:
            case DISCONNECTING:
                if (finishOnResume) {
                    finishOnResume = false;
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
                        builder.setTitle(getString(R.string.ble_error_title));
                        builder.setMessage(getString(R.string.ble_error_msg_connection_timeout));
                        builder.setIcon(R.drawable.ic_warning_old);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface_3, int i) {
                                if (!isFinishing()) {
                                    dismissProgressDialog();
                                    finish();
                                }
                            }
                        });
                        AlertDialog dlg = builder.create();
                        dlg.show();
                    }
                });
            default:
                break;
        }
    }

    /**
     * Pages register here to receive file selections and request results.
     */
    public void addFragmentListener(FragmentListener fragmentListener) {
        fragmentListeners.add(fragmentListener);
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onLoginFinished() {

    }

    /**
     * Cancels any pending sync or Wi-Fi timeout, makes a fresh timer, builds an observer for
     * NO_ERRO, WIFI_CONN_ERROR and MCL_ERROR, then queues StartSyn. SyncListener registers the
     * observer and arms the 50 s timeout only after the request finishes; the first matching
     * result stops the timer, removes the observer and posts its dialog.
     */
    @Override
    public void startSync() {
        cancelTimer(syncTimer);
        syncTimer = new Timer("SyncMSTimer");

        NotificationObserver observer = new NotificationObserver(new ErrorCode[]{ErrorCode.NO_ERRO,
                ErrorCode.WIFI_CONN_ERROR, ErrorCode.MCL_ERROR}) {
            @Override
            public void onNotification(ErrorCode notify) {
                cancelTimer(syncTimer);
                syncTimer = null;
                dismissProgressDialog();
                if (notify == ErrorCode.MCL_ERROR) {
                    removeNotificationObserver(this);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showSyncMclError();
                        }
                    });
                } else if (notify == ErrorCode.WIFI_CONN_ERROR) {
                    removeNotificationObserver(this);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showSyncWifiError();
                        }
                    });
                } else {
                    removeNotificationObserver(this);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showSyncSuccess();
                        }
                    });
                }
            }
        };

        // Runs through execQueueItem, so it starts at once only when nothing else is queued.
        execQueueItem(new ActionCommand("StartSyn", device, new SyncListener(this, observer)));
    }

    /**
     * Same flow as startSync, with a 40 s timeout. Only the first matching notification is
     * evaluated (the box sends one result): count 0 decides, and later ones are skipped.
     * GENERAL_ERROR at count 0 stops the timer and hides progress, but shows nothing and leaves
     * the observer registered.
     */
    @Override
    public void startWifiConfig(String json) {
        cancelTimer(syncTimer);

        syncTimer = new Timer("ConfigWifiTimeOut");

        NotificationObserver observer = new NotificationObserver(new ErrorCode[]{ErrorCode.NO_ERRO,
                ErrorCode.WIFI_CONN_ERROR, ErrorCode.GENERAL_ERROR}) {
            int notifyCount = 0;

            @Override
            public void onNotification(ErrorCode notify) {

                // only the first notification carries the result
                if (notifyCount != 0) {
                    notifyCount++;
                    return;
                }
                cancelTimer(syncTimer);
                syncTimer = null;
                dismissProgressDialog();
                if (notify == ErrorCode.WIFI_CONN_ERROR) {
                    removeNotificationObserver(this);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showWifiConfigResult(getString(R.string.dlg_wificfg_err), R.drawable.ic_warning_old);
                        }
                    });
                } else if (notify == ErrorCode.NO_ERRO) {
                    removeNotificationObserver(this);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showWifiConfigResult(getString(R.string.dlg_wificfg_success), -1);
                            refreshPager();
                        }
                    });
                }
                notifyCount++;
            }
        };

        // As in startSync, it runs through execQueueItem with a listener that arms the timeout and
        // registers the observer once the request finishes.
        execQueueItem(new JsonRequestCommand(BleCommand.getWfCfg.getName(), json, device, new WifiConfigListener(this, observer)));
    }

    /**
     * Only queues: the event reports to this activity, whose onRequestFinished keeps the queue
     * going, and nothing runs until runNextAction is called.
     */
    @Override
    public void enqueueAction(CommandEvent event) {
        event.setListener(this);
        actionQueue.add(event);
    }

    /**
     * Posts rather than runs, so the run happens in a later handler message after the caller
     * returns.
     */
    public void scheduleQueueRun() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                runNextAction();
            }
        });
    }

    /**
     * Shows step current of max in the progress dialog.
     */
    private void updateProgress(int current, int max) {
        showProgressDialogWithMessage(getString(R.string.dlg_progress_step, current, max));
    }

    /**
     * While not interactive, the screen takes no touches.
     */
    private void setInteractive(boolean interactive) {
        if (interactive) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * While blocked, the inactivity timeout cannot close the screen.
     */
    private void startBlocking() {
        InactivityTimer.getInstance().stopTimeout();
    }

    /**
     * noTimer comes from the base class; when it is set, the timeout is not restarted.
     */
    private void stopBlocking() {
        if (!noTimer) {
            InactivityTimer.getInstance().startTimeout();
        }
    }

    /**
     * Stops the sync, Wi-Fi, firmware step and upload timers of this screen.
     */
    private void cleanup() {
        cancelTimer(syncTimer);
        cancelTimer(firmwareStepTimer);
        cancelTimer(uploadTimer);
        syncTimer = null;
        firmwareStepTimer = null;
        uploadTimer = null;
    }


    /**
     * Reads the firmware version off the UI thread: it starts the read, then polls versionRead
     * every 250 ms for up to 10 s. errorResId stays -1 on success; otherwise onPostExecute shows a
     * fatal dialog whose OK finishes the screen. Example: no answer within 10 s gives
     * fatal_error_reading_vw_version.
     */
    class VersionReadTask extends AsyncTask<Void, Void, Void> {

        int errorResId = -1;
        /**
         * Written by the read callback and polled by the wait loop.
         */
        boolean versionRead = false;

        @Override
        protected Void doInBackground(Void... voids) {

            showProgressDialogWithMessage(getResources().getString(R.string.msg_dialog_msg_file_transfer));

            if (device != null) {
                if (device.getVersion() != null) {
                    // The version is read with the system configuration; the device keeps it.
                    device.readData(new DeviceParameter[]{DeviceParameter.FW_VERSION}, true, new ResultCallback() {
                        @Override
                        public void onSuccess() {

                            deviceVersion = new Version(device.getFirmwareVersion());
                            versionRead = true;
                        }

                        @Override
                        public void onError(BleError error) {
                            // versionRead stays false, so the wait below ends in the fatal dialog.
                        }
                    });
                    long start = System.currentTimeMillis();
                    while ((System.currentTimeMillis() - start) < 10000L && !versionRead) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!versionRead) {
                        errorResId = R.string.fatal_error_reading_vw_version;
                    }
                } else {
                    errorResId = R.string.fatal_error_service_device_information_missing;
                }
            } else {
                errorResId = R.string.fatal_error_app_error;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (errorResId != -1) {
                dismissProgressDialog();
                showFatalErrorDialog(errorResId);
            } else {
                // On success, the version parameter's listeners are told 1 s later through the
                // handler.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reportDeviceInfo();
                    }
                }, 1000);
                dismissProgressDialog();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Fires on the upload Timer thread 10 s after a transfer starts; clearing uploadTimer also
     * stops further progress drawing.
     */
    private class HideUploadProgressTask extends TimerTask {
        @Override
        public void run() {
            setUploadProgressVisible(false);
            cancelTimer(uploadTimer);
            uploadTimer = null;
        }
    }
}
