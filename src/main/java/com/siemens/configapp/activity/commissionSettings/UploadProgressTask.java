/*
 * Posted for each progress callback to push the latest percentage into the dialog.
 */
package com.siemens.configapp.activity.commissionSettings;

class UploadProgressTask implements Runnable {
    final FirmwareUpdateListener listener;
    final long progress;

    UploadProgressTask(FirmwareUpdateListener listener, long progress) {
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    public void run() {
        // The value is a 0 to 100 percentage, so the cast to int loses nothing.
        listener.dialog.setUploadProgress((int) this.progress);
    }
}
