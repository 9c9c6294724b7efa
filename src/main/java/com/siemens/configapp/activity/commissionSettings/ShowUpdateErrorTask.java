/*
 * Posted on the UI thread when an upload fails. It hides the progress dialog and shows the
 * activity's error dialog with a message chosen by the UploadError value.
 */
package com.siemens.configapp.activity.commissionSettings;

import com.siemens.configapp.R;

import app.config.FirmwareUploader;

class ShowUpdateErrorTask implements Runnable {
    final FirmwareUpdateListener listener;
    final FirmwareUploader.UploadError error;

    ShowUpdateErrorTask(FirmwareUpdateListener listener, FirmwareUploader.UploadError error) {
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void run() {
        // The progress dialog is hidden before the error dialog, so the error is not covered.
        listener.dialog.hide();
        switch (error) {
            case FILE_NOT_FOUND:
                // The message names the path of the URI the user picked, not the temporary copy
                // that was uploaded.
                this.listener.activity.showErrorDialog(
                        this.listener.activity.getString(
                                R.string.msg_dialog_msg_failed_to_open_file,
                                this.listener.uri.getPath()));
                break;
            case FILE_UPLOAD_FAILED:
                this.listener.activity.showErrorDialog(
                        this.listener.activity.getString(
                                R.string.dlg_error_fw_upload_failed));
                break;
            case SERVER_NOT_STARTED:
                this.listener.activity.showErrorDialog(
                        this.listener.activity.getString(
                                R.string.dlg_error_fw_file_server_not_started));
                break;
            case SIGCHECK_FAILED:
                this.listener.activity.showErrorDialog(
                        this.listener.activity.getString(
                                R.string.dlg_error_fw_sig_fail));
                break;
            case WRONG_NET:
                this.listener.activity.showErrorDialog(
                        this.listener.activity.getString(
                                R.string.dlg_error_fw_wrong_net));
                break;
            // Any other UploadError value falls back to the generic flash-failed message.
            default:
                this.listener.activity.showErrorDialog(
                        this.listener.activity.getString(
                                R.string.dlg_error_fw_flash_failed));
                break;
        }
    }
}
