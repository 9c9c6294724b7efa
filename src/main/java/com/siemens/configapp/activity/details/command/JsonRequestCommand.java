package com.siemens.configapp.activity.details.command;

import com.siemens.lib_ble_v2.BleDevice;

/**
 * Sends a JSON request, e.g. a group write {"getWfCfg":{...}}, under the given name.
 */
public class JsonRequestCommand extends CommandEvent {

    public JsonRequestCommand(String name, String json, BleDevice device, RequestListener listener) {
        super(name, json, true, device, listener);
    }
}
