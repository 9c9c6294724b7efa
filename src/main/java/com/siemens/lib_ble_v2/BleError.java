/*
 * Failure reasons passed to the onError methods of ResultCallback and ResultListener.
 */
package com.siemens.lib_ble_v2;

public enum BleError {
    LOGIN_FAILED,
    LOGIN_LIMIT,
    SYNC_FAILED_MCL,
    SYNC_FAILED_WIFI,
    GENERAL_ERROR,
    DATA_INCORRECT,
    WIFI_NOT_AVAILABLE,
    TIMEOUT,
    DOWNLOAD_ERROR,
    WIFI_CON_ERROR,
    NOT_SUPPORTED
}
