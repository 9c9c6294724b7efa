/*
 * Runs on the UI thread after the sync timeout and shows the activity's timeout dialog.
 */
package com.siemens.configapp.activity.details;

class SyncTimeoutRunnable implements Runnable {

    final SyncTimeoutTask task;

    SyncTimeoutRunnable(SyncTimeoutTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.detailActivity.showSyncTimeout();

    }
}
