/*
 * Posted when the transfer starts, switching the progress dialog to its upload-started state.
 */
package com.siemens.configapp.activity.commissionSettings;

class ShowProgressTask implements Runnable {
    final FirmwareUpdateListener listener;

    ShowProgressTask(FirmwareUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.dialog.showUploadStarted();
    }
}
