package com.siemens.configapp.activity.details.command;

import com.siemens.lib_ble_v2.BleDevice;

/**
 * Sends an action command such as "LEDBlink" or "StartSyn". The box reads no answer back; it
 * reports the action's result later as a notification.
 */
public class ActionCommand extends CommandEvent {

    public ActionCommand(String id, BleDevice device, RequestListener listener) {
        super(id, null, false, device, listener);
    }
}
