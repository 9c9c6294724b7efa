package com.siemens.lib_ble_v2;

/**
 * Every callback receives the BleDevice it concerns, so one listener can serve several devices.
 */
public interface DeviceEventListener {

    /**
     * Called when a new device has been paired
     */
    void onPaired(BleDevice device);

    /**
     * Called when a read operation has finished
     */
    void onRead(BleDevice device);

    /**
     * Called after a write operation
     */
    void onWrite(BleDevice device);

    /**
     * Called when new data is available
     */
    void onNotify(BleDevice device);
}
