package com.siemens.configapp.activity.details.command;

import com.siemens.lib_ble_v2.BleCommand;
import com.siemens.lib_ble_v2.BleDevice;

/**
 * Sends a JSON request under the given name: a group write such as {"getWfCfg":{...}} or the
 * firmware request, whose answer is read back, or one of the box's JSON actions, the login and
 * the password reset, which the box answers only with a notification.
 */
public class JsonRequestCommand extends CommandEvent {

    public JsonRequestCommand(String name, String json, BleDevice device, RequestListener listener) {
        super(name, json, !BleCommand.GetLogin.getName().equals(name) && !BleCommand.FacResPW.getName().equals(name),
                device, listener);
    }
}
