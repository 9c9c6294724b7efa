/*
 * Listener for the StartSyn action queued by startSync: when the request finishes it switches the
 * progress text to the sync wait message, arms a 50 s SyncTimeoutTask on the activity's syncTimer,
 * and only then registers the result observer, so earlier notifications never reach it.
 */
package com.siemens.configapp.activity.details;

import com.siemens.configapp.activity.details.command.CommandEvent;
import com.siemens.configapp.activity.details.command.RequestListener;

import com.siemens.configapp.R;
import com.siemens.configapp.model.notification.NotificationObserver;

class SyncListener implements RequestListener {

    final NotificationObserver observer;
    final DetailActivity detailActivity;


    SyncListener(DetailActivity activity, NotificationObserver observer) {
        this.detailActivity = activity;
        this.observer = observer;
    }


    @Override
    public void onRequestStarted(CommandEvent event, String action) {

    }

    @Override
    public void onRequestFinished(CommandEvent event, String action, Object result) {

        detailActivity.showProgressDialogWithMessage(detailActivity.getString(R.string.dlg_sync_info_msg));
        // syncTimer must be non-null here; startSync creates it before queueing.
        detailActivity.syncTimer.schedule(new SyncTimeoutTask(this), 50000L);
        detailActivity.addNotificationObserver(observer);

    }

    @Override
    public void onRequestProgress(CommandEvent event, String action, int current, int max) {

    }

}
