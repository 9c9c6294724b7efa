/*
 * Receives FirmwareUploader callbacks and turns each into a small Runnable posted with
 * runOnUiThread, so every dialog and activity change runs on the main thread. It holds the
 * activity, the progress dialog and the picked URI, which those tasks read, and it keeps the
 * activity's uploadPercent current.
 */
package com.siemens.configapp.activity.commissionSettings;

import android.net.Uri;

import app.config.FirmwareUploader;

import app.dialog.FirmwareUpdateDialog;

/**
 * Implements a thin listener interface for the asynchronous firmware update.
 */
class FirmwareUpdateListener implements FirmwareUploader.UploadListener {

    final FirmwareActivity activity;
    final FirmwareUpdateDialog dialog;
    final Uri uri;

    FirmwareUpdateListener(final FirmwareActivity activity, FirmwareUpdateDialog dialog, Uri uri) {
        this.activity = activity;
        this.dialog = dialog;
        this.uri = uri;
    }

    @Override
    public void onTransferStarted() {
        activity.runOnUiThread(new ShowProgressTask(this));
    }

    @Override
    public void onProgress(long currentProgress, long maxProgress) {

        // Integer percentage: 512 of 2048 bytes gives 51200/2048 = 25. maxProgress must be
        // non-zero.
        long p = (currentProgress * 100)/ maxProgress;
        if (p > this.activity.uploadPercent) {
            new StringBuilder().append("FW UPDATE: onUploadProgress, ").append(p).append("%");
        }
        this.activity.uploadPercent = p;
        activity.runOnUiThread(new UploadProgressTask(this, p));
    }

    @Override
    public void onPreparing() {
        activity.runOnUiThread(new ShowUpdateDialogTask(this));
    }

    @Override
    public void onCompleted() {
        // Resetting lets a later update report its progress from 0 again.
        this.activity.uploadPercent = 0;
        activity.runOnUiThread(new ResetProgressTask(this));
    }

    @Override
    public void onFailed(FirmwareUploader.UploadError error) {
        new StringBuilder().append("FW UPDATE: onUpdateFailed because of ").append(error);
        activity.runOnUiThread(new ShowUpdateErrorTask(this, error));
    }

    @Override
    public void onSucceeded() {
        activity.runOnUiThread(new FinishUpdateTask(this));
    }

}
