/*
 * Listener for the getWfCfg request queued by startWifiConfig: the start shows the transfer
 * message, and the finish switches to the finishing message, arms a 40 s WifiConfigTimeoutTask on
 * the activity's syncTimer and then registers the result observer.
 */
package com.siemens.configapp.activity.details;

import com.siemens.configapp.activity.details.command.CommandEvent;
import com.siemens.configapp.activity.details.command.RequestListener;

import com.siemens.configapp.R;
import com.siemens.configapp.model.notification.NotificationObserver;

class WifiConfigListener implements RequestListener {

    final NotificationObserver observer;
    final DetailActivity detailActivity;


    WifiConfigListener(DetailActivity activity, NotificationObserver observer) {
        this.detailActivity = activity;
        this.observer = observer;
    }


    @Override
    public void onRequestStarted(CommandEvent event, String action) {

        detailActivity.showProgressDialogWithMessage(detailActivity.getString(R.string.msg_dialog_msg_file_transfer));

    }

    @Override
    public void onRequestFinished(CommandEvent event, String action, Object result) {

        detailActivity.showProgressDialogWithMessage(detailActivity.getString(R.string.dlg_wificfg_wait_finishing));
        // syncTimer must be non-null here; startWifiConfig creates it before queueing.
        detailActivity.syncTimer.schedule(new WifiConfigTimeoutTask(this), 40000L);
        detailActivity.addNotificationObserver(observer);

    }

    @Override
    public void onRequestProgress(CommandEvent event, String action, int current, int max) {

    }

}
