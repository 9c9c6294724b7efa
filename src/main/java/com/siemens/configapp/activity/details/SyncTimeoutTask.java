/*
 * Fires on the syncTimer thread 50 s after the sync request finishes, unless a result notification
 * cancels the timer first.
 */
package com.siemens.configapp.activity.details;

import java.util.TimerTask;

class SyncTimeoutTask extends TimerTask {

    final com.siemens.configapp.activity.details.SyncListener listener;

    SyncTimeoutTask(SyncListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Hides progress and drops the observer so a late result is no longer matched, then hands
        // the dialog to the UI thread.
        listener.detailActivity.dismissProgressDialog();
        listener.detailActivity.removeNotificationObserver(listener.observer);
        listener.detailActivity.syncTimer = null;
        listener.detailActivity.runOnUiThread(new SyncTimeoutRunnable(this));
    }
}
