/*
 * Sends a firmware file to the connected BLE device and reports the outcome to registered
 * listeners. startUpload checks that the phone has a local network address. prepareUploader then
 * restarts a FileUploader server over the activity's external "temp" folder with a fresh callback,
 * and uploadFile publishes the file and asks the device to download it over HTTP and then install
 * it. The server callbacks share uploadedBytes, totalBytes, timeoutTimer and a timedOut flag to
 * drive progress, completion and a 20-second timeout, posting listener events to mainHandler.
 * notifyFailed, notifySucceeded and notifyCompleted stop the server and drop the uploader, so a
 * later startUpload builds a new one.
 */
package app.config;

import android.os.Handler;

import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.MyApplication;
import com.siemens.lib_ble_v2.BleDevice;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.ResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util2.AppUtils;
import regulatory.UpdateFile;
import upload.FileUploader;
import upload.UploadCallback;

public class FirmwareUploader {

    private final static String TAG = "d";

    /**
     * Milliseconds, counted from the server's transfer start; when it elapses, listeners get
     * onCompleted even if the server never reported onFinished.
     */
    private final static long UPLOAD_PROGRESS_TIMEOUT = 20000L;

    public static interface UploadListener {
        void onPreparing();
        void onTransferStarted();
        void onProgress(long sent, long total);
        void onCompleted();
        void onSucceeded();
        void onFailed(UploadError error);
    }

    public static enum UploadError {
        FILE_NOT_FOUND,
        SERVER_NOT_STARTED,
        FILE_UPLOAD_FAILED,
        WRONG_NET,
        SIGCHECK_FAILED,
        FLASH_FAILED,
        GENERAL_ERROR
    }

    private FileUploader uploader;
    /**
     * Raw list that every notify helper casts back to UploadListener; nothing removes entries, and
     * a listener added twice gets every event twice.
     */
    private List listeners = new ArrayList<UploadListener>();
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * that thread needs a looper, and posted listener events run on it.
     */
    private Handler mainHandler = new Handler();
    private Handler progressHandler = new Handler();
    private BaseActivity activity;
    /**
     * Last byte counts from the server's onProgress; onFinished compares them to decide whether to
     * finish the progress display itself.
     */
    private int uploadedBytes;
    private int totalBytes;
    private Timer timeoutTimer;

    /**
     * Null timers are ignored and any exception from cancel is swallowed, so callers may pass a
     * timer that already fired or was cancelled.
     */
    private void cancelTimer(Timer timer) {
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception e) { }
        }
    }

    /**
     * Informs every listener first, then stops the server and clears uploader, so the next upload
     * starts with a new FileUploader.
     */
    private void notifyFailed(UploadError error) {
        for (Object ot : listeners) {
            ((UploadListener)ot).onFailed(error);
        }
        releaseUploader();
    }

    private void notifySucceeded() {
        for (Object ot : listeners) {
            ((UploadListener)ot).onSucceeded();
        }
        releaseUploader();

    }

    private void notifyPreparing() {
        for (Object ot : listeners) {
            ((UploadListener)ot).onPreparing();
        }
    }

    private void notifyCompleted() {
        for (Object ot : listeners) {
            ((UploadListener)ot).onCompleted();
        }
        releaseUploader();
    }

    private void notifyProgress(long sent, long total) {
        for (Object ot : listeners) {
            ((UploadListener)ot).onProgress(sent, total);
        }
    }

    private void notifyTransferStarted() {
        for (Object ot : listeners) {
            ((UploadListener)ot).onTransferStarted();
        }
    }

    /**
     * Requires prepareUploader to have started the server. The device downloads first, and only a
     * successful download leads to installFirmware; notifySucceeded fires only when the install
     * also succeeds.
     */
    private void uploadFile(UpdateFile file) {
        notifyPreparing();

        // prepare file upload
        MyApplication myApplication = MyApplication.getInstance();
        final BleDevice device = myApplication.getConnectedDevice();

        try {
            boolean serverStarted = uploader.isServerRunning();
            if (serverStarted) {

                // make the file available on the local server
                uploader.addFile(file.getName());

                // The device fetches the file from the phone's host address on port 9999, with the
                // file name as the path, the same name just registered with addFile.
                final String downloadUrl = "http://" + uploader.getHostAddress() + ":9999/" + file.getName();

                // These device callbacks call the notify helpers directly instead of posting to
                // mainHandler, unlike the server callbacks in prepareUploader.
                device.downloadFirmware(downloadUrl, new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        device.installFirmware(new ResultCallback() {
                            @Override
                            public void onSuccess() {
                                notifySucceeded();
                            }

                            @Override
                            public void onError(BleError error) {
                                // Install errors map the same way as download errors: Wi-Fi
                                // connection error to WRONG_NET, download error to
                                // FILE_UPLOAD_FAILED, incorrect data to SIGCHECK_FAILED, and
                                // anything else to GENERAL_ERROR.
                                if (error == BleError.WIFI_CON_ERROR) {
                                    notifyFailed(UploadError.WRONG_NET);
                                } else if (error == BleError.DOWNLOAD_ERROR) {
                                    notifyFailed(UploadError.FILE_UPLOAD_FAILED);
                                } else if (error == BleError.DATA_INCORRECT) {
                                    notifyFailed(UploadError.SIGCHECK_FAILED);
                                } else {
                                    notifyFailed(UploadError.GENERAL_ERROR);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(BleError error) {
                        if (error == BleError.WIFI_CON_ERROR) {
                            notifyFailed(UploadError.WRONG_NET);
                        } else if (error == BleError.DOWNLOAD_ERROR) {
                            notifyFailed(UploadError.FILE_UPLOAD_FAILED);
                        } else if (error == BleError.DATA_INCORRECT) {
                            notifyFailed(UploadError.SIGCHECK_FAILED);
                        } else {
                            notifyFailed(UploadError.GENERAL_ERROR);
                        }
                    }
                });
            } else {
                // If the server is not running at this point, the upload ends before the device is
                // contacted.
                notifyFailed(UploadError.SERVER_NOT_STARTED);
            }
        } catch (Exception e) {
            // Any exception from the server or device calls is reported as FILE_UPLOAD_FAILED
            // instead of being thrown to the caller.
            e.printStackTrace();
            notifyFailed(UploadError.FILE_UPLOAD_FAILED);
        }


    }

    /**
     * Restarts a running server so that it picks up this fresh callback. The server serves files
     * from the temp folder of the activity's external files directory, where the file was copied.
     */
    private boolean prepareUploader() {
        MyApplication.getInstance().getConnectedDevice();


        // An uploader left from a previous run is reused; after a release it is null and a new one
        // is built.
        if (uploader == null) {
            uploader = new FileUploader();
        }

        // Only the timeout task sets this flag; once it is true, onFinished and onError return
        // early, so listeners get no second outcome after the timeout has reported completion.
        final AtomicBoolean timedOut = new AtomicBoolean(false);
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onFinished() {
                cancelTimer(timeoutTimer);
                timeoutTimer = null;
                if (timedOut.get()) return;
                // When the byte counts differ at finish, progress is simulated in percent.
                // Example: 40 of 100 bytes starts at 40, and each 1800 ms tick reports the next
                // percent. The tick that reports 99 also reports 100 and schedules notifyCompleted
                // 1000 ms later, so from 40 it takes 60 ticks (108 s).
                if (uploadedBytes != totalBytes) {
                    // One-element array so the Runnable can increment the value it captured.
                    final int[] progress = {uploadedBytes * 100 / totalBytes};
                    progressHandler = new Handler();
                    progressHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("myHandler: here!");
                            notifyProgress(progress[0]++, 100);
                            if (progress[0] < 100) {
                                progressHandler.postDelayed(this, 1800);
                            } else {
                                notifyProgress(100, 100);
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyCompleted();
                                    }
                                }, 1000);
                            }
                        }
                    }, 1800);
                } else
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyProgress(100, 100);
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                notifyCompleted();
                            }
                        }, 1000);
                    }
                });
            }

            @Override
            public void onError() {
                // Cancelling first keeps the timeout from firing onCompleted after this failure.
                cancelTimer(timeoutTimer);
                timeoutTimer = null;
                if (timedOut.get()) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyFailed(UploadError.FILE_UPLOAD_FAILED);
                    }
                });
            }

            @Override
            public void onTransferStarted() {
                // Any earlier timer is cancelled, so only one timeout is pending per transfer.
                cancelTimer(timeoutTimer);
                // Report completion if the timeout elapses after the transfer has started
                final Timer timer = new Timer();
                timeoutTimer = timer;
                // The timeout counts from transfer start, and progress callbacks do not restart
                // it. The task reports completion through mainHandler.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The flag is set before posting so that late onFinished or onError calls
                        // are ignored; the listeners are looped here directly because
                        // notifyCompleted would also release the uploader.
                        timedOut.set(true);
                        cancelTimer(timer);
                        timeoutTimer = null;
                        // The box may still be downloading: the server stays up until the
                        // owner releases it.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (Object ot : listeners) {
                                    ((UploadListener)ot).onCompleted();
                                }
                            }
                        });
                    }
                }, UPLOAD_PROGRESS_TIMEOUT);
                // Listeners hear onTransferStarted through the main handler, after the timer is
                // armed.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyTransferStarted();
                    }
                });
            }

            @Override
            public void onProgress(final int sent, final int total) {
                // Stored at once on the calling thread, so onFinished sees the latest counts even
                // before the posted notification runs.
                uploadedBytes = sent;
                totalBytes = total;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // timeoutTimer is null before onTransferStarted and after a finish, error
                        // or timeout, so late progress posts are dropped.
                        if(timeoutTimer != null) {
                            // Progress is only reported while the timeout timer is running
                            notifyProgress(sent, total);
                        }
                    }
                });
            }
        };


        if (uploader.isServerRunning()) {
            uploader.stopServer();
        }

        // The activity must be set before this call, because the served folder is the "temp"
        // subfolder of its external files directory.
        uploader.startServer(new File(activity.getExternalFilesDir(null), "temp"), callback);

        // Always true here; startUpload still checks the result before calling uploadFile.
        return true;
    }

    /**
     * Start uploading the given file. The results are reported to attached listeners.
     * @param activity Base activity needed for external files
     * @param filePath Single file to be uploaded to the device
     */
    public void startUpload(String filePath, BaseActivity activity) {

        // Kept for prepareUploader, which needs the activity's external files directory.
        this.activity = activity;

        // A null path does nothing: no listener is told, and no server starts.
        if (filePath != null) {
            try {
                // Exceptions from building the UpdateFile, from the address lookup or from
                // prepareUploader all end as FILE_NOT_FOUND.
                UpdateFile file = new UpdateFile(new File(filePath));
                String[] addresses = AppUtils.getLocalAddresses(true, true);
                // With no local address there is no host for the download URL, so the upload fails
                // as WRONG_NET before any server starts.
                if (addresses.length == 0) {
                    notifyFailed(UploadError.WRONG_NET);
                } else {
                    if(prepareUploader()) {
                        uploadFile(file);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                notifyFailed(UploadError.FILE_NOT_FOUND);
            }
        }
    }

    /**
     * Does nothing when uploader is already null, so it can be called after a notify helper has
     * released it; in this class it is the only way to stop a server left running after the
     * timeout reported completion.
     */
    public void releaseUploader() {
        if (uploader!=null) {
            uploader.stopServer();
            uploader = null;
        }
    }
    /**
     * Add an upload listener to get informed about upload progress and result.
     * @param listener
     */
    public void addListener(UploadListener listener) {
        // Listeners added after startUpload miss the events already sent, such as onPreparing.
        listeners.add(listener);
    }

}
