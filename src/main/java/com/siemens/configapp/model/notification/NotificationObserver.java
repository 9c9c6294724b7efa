package com.siemens.configapp.model.notification;

import com.siemens.lib_ble_v2.ErrorCode;

import java.util.Arrays;

/**
 * Waits for box notifications of some codes. matches() hands a notification of one of these
 * codes to onNotification and tells that it did.
 */
public abstract class NotificationObserver {

    private final ErrorCode[] types;

    public NotificationObserver(ErrorCode[] types) {
        this.types = types;
    }

    public abstract void onNotification(ErrorCode notify);

    public boolean matches(ErrorCode notify) {
        if (Arrays.asList(types).contains(notify)) {
            onNotification(notify);
            return true;
        }
        return false;
    }
}
