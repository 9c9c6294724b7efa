package com.siemens.configapp.activity.details.command;

import com.siemens.configapp.activity.details.DetailActivity;
import com.siemens.configapp.activity.details.fragments.FeatureFlags;
import com.siemens.lib_ble_v2.BleDevice;

/**
 * Works out the list of functions the box offers, "getFunct". The box has no such command: the
 * functions follow from its API version and login state, which FeatureFlags evaluates. Nothing is
 * sent; the command ends at once without a result.
 */
public class FunctionListCommand extends CommandEvent {

    private final DetailActivity activity;

    public FunctionListCommand(DetailActivity activity, BleDevice device, RequestListener listener) {
        super("getFunct", null, false, device, listener);
        this.activity = activity;
    }

    @Override
    public void execute() {
        onComplete();
        FeatureFlags.init(device);
        activity.getUserLevelController().setFunctionsLoaded(true);
        onResult(null);
    }
}
