/*
 * Runs on the UI thread once the upload listener reports success: it marks flashing finished,
 * hides the progress dialog, then asks the activity to show the reboot dialog.
 */
package com.siemens.configapp.activity.commissionSettings;

class FinishUpdateTask implements Runnable {
    final FirmwareUpdateListener listener;

    FinishUpdateTask(FirmwareUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.dialog.showFlashingFinished();
        listener.dialog.hide();
        //show reboot ui message
        listener.activity.showRebootDialog();
    }
}
