/*
 * Fires on the syncTimer thread 40 s after the Wi-Fi config request finishes, unless the first
 * matching notification cancels the timer first.
 */
package com.siemens.configapp.activity.details;

import java.util.TimerTask;

class WifiConfigTimeoutTask extends TimerTask {

    final com.siemens.configapp.activity.details.WifiConfigListener listener;

    WifiConfigTimeoutTask(WifiConfigListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.detailActivity.dismissProgressDialog();
        listener.detailActivity.removeNotificationObserver(listener.observer);
        listener.detailActivity.syncTimer = null;
        // The cleanup above runs even while finishing; only the dialog is skipped then.
        if (listener.detailActivity.isFinishing()) {
            return;
        }
        listener.detailActivity.runOnUiThread(new WifiConfigTimeoutRunnable(this));
    }
}
