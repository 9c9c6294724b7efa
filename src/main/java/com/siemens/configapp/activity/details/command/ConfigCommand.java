package com.siemens.configapp.activity.details.command;

import android.content.Context;

import com.siemens.lib_ble_v2.BleCommand;
import com.siemens.lib_ble_v2.BleDeviceConnection;
import com.siemens.lib_ble_v2.BleDevice;
import com.siemens.lib_ble_v2.ObjectCallback;

/**
 * Updates the motor data, "updEnSet": writes the given {"getEnSet":{...}} JSON and then reads the
 * group back. The result is the data read back, so a null result means the update failed.
 */
public class ConfigCommand extends CommandEvent {

    public ConfigCommand(String json, BleDevice device, RequestListener listener, Context context) {
        super("updEnSet", json, true, device, listener);
    }

    @Override
    public void execute() {
        final BleDeviceConnection connection = device.getConnection();
        if (connection == null) {
            throw new IllegalStateException("no connection for " + name);
        }
        startTimeout();
        connection.sendJsonWithCallback(json, true, new ObjectCallback() {
            @Override
            public void onComplete() {
                ConfigCommand.this.onComplete();
            }

            @Override
            public void onResult(Object result) {
                connection.sendStringQueued(BleCommand.getEnSet.getName(), true, ConfigCommand.this);
            }
        }, false);
    }
}
