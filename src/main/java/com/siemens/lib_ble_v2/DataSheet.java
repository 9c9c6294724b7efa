/*
 * Four ordered progress steps. AssetInfo.state starts at FETCH_EN_SERIAL.
 */
package com.siemens.lib_ble_v2;

public enum DataSheet {
    FETCH_EN_SERIAL, REGISTER_MS,  UPLOAD_TO_SMABO, FINISHED
}
