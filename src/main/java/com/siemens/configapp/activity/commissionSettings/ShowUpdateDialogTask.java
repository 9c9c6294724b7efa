/*
 * Posted when the uploader begins preparing, making the firmware progress dialog visible.
 */
package com.siemens.configapp.activity.commissionSettings;

class ShowUpdateDialogTask implements Runnable {
    final FirmwareUpdateListener listener;

    ShowUpdateDialogTask(FirmwareUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.dialog.show();
    }
}
