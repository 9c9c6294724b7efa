package com.siemens.configapp.activity.details.command;

import com.siemens.configapp.activity.details.DetailActivity;
import com.siemens.lib_ble_v2.BleCommand;
import com.siemens.lib_ble_v2.BleDevice;

/**
 * Reads the box's device information, its factory data (serial number, order number, production
 * site and date, MAC addresses), and keeps it in the activity's UserLevelController.
 */
public class DeviceInfoCommand extends CommandRequest {

    private final DetailActivity activity;

    public DeviceInfoCommand(DetailActivity activity, BleDevice device) {
        super(device, BleCommand.getFaSet.getName(), activity);
        this.activity = activity;
    }

    @Override
    public void onResult(Object result) {
        if (result != null) {
            activity.getUserLevelController().setDeviceInfo((String) result);
        }
        super.onResult(result);
    }
}
