/*
 * Reports plain success, or failure with its BleError reason.
 */
package com.siemens.lib_ble_v2;

public interface ResultCallback {
    void onSuccess();
    void onError(BleError bleError);
}
