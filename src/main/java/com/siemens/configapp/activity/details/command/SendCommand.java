package com.siemens.configapp.activity.details.command;

import com.siemens.lib_ble_v2.BleDevice;
import com.siemens.lib_ble_v2.ErrorCode;
import com.siemens.lib_ble_v2.ProgressListener;

/**
 * Asks for the user level after a login, as "getUsrLv". The box has no such command: its answer
 * to the login request is a notification, NO_ERRO for a valid login, LOGIN_FAILED or LOGIN_LIMIT
 * otherwise. A valid login gives level 1, anything else, or no answer within 15 s, level 0. The
 * result is that level as an Integer. The wait for the notification starts when the command is
 * created, right after the login request, so an answer that arrives before the command runs is
 * kept.
 */
public class SendCommand extends CommandEvent implements ProgressListener {

    private Integer level = null;
    private boolean executed = false;

    public SendCommand(BleDevice device, RequestListener listener) {
        super("getUsrLv", null, false, device, listener);
        if (device.getConnection() != null) {
            device.getConnection().addNotifyListener(new ErrorCode[]{
                    ErrorCode.NO_ERRO, ErrorCode.LOGIN_FAILED, ErrorCode.LOGIN_LIMIT}, true, this);
        }
    }

    @Override
    public void execute() {
        Integer known;
        synchronized (this) {
            executed = true;
            known = level;
        }
        onComplete();
        if (known != null) {
            onResult(known);
        } else {
            startTimeout();
        }
    }

    @Override
    public void onProgress(ErrorCode code) {
        boolean report;
        synchronized (this) {
            level = code == ErrorCode.NO_ERRO ? 1 : 0;
            report = executed;
        }
        if (report) {
            onResult(level);
        }
    }

    @Override
    protected void onTimeout() {
        if (device.getConnection() != null) {
            device.getConnection().removeNotifyListener(this);
        }
        onResult(0);
    }
}
