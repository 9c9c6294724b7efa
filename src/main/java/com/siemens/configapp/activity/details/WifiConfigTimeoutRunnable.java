/*
 * Shows the Wi-Fi config timeout error with a warning icon on the UI thread, once
 * WifiConfigTimeoutTask has stopped waiting.
 */
package com.siemens.configapp.activity.details;

import com.siemens.configapp.R;

class WifiConfigTimeoutRunnable implements Runnable {

    final WifiConfigTimeoutTask task;

    WifiConfigTimeoutRunnable(WifiConfigTimeoutTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.detailActivity.showWifiConfigResult(task.listener.detailActivity.getString(R.string.dlg_wificfg_err_timeout), R.drawable.ic_warning_old);

    }
}
