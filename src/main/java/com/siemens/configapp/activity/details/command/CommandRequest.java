package com.siemens.configapp.activity.details.command;

import com.siemens.lib_ble_v2.BleDevice;

/**
 * Reads a parameter group: the box answers the command name with the group as JSON, e.g.
 * "getSyCfg" with {"getSyCfg":{...}}.
 */
public class CommandRequest extends CommandEvent {

    public CommandRequest(BleDevice device, String command, RequestListener listener) {
        super(command, null, true, device, listener);
    }
}
