/*
 * Posted when the transfer completes: it marks the upload finished in the dialog and then shows
 * the signature check step.
 */
package com.siemens.configapp.activity.commissionSettings;

class ResetProgressTask implements Runnable {
    final FirmwareUpdateListener listener;

    ResetProgressTask(FirmwareUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.dialog.showUploadFinished();
        listener.dialog.showSignatureCheck();
    }
}
