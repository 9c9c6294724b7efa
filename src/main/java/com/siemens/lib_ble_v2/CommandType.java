/*
 * Two command kinds; each BleCommand constant carries one as its kind.
 */
package com.siemens.lib_ble_v2;

public enum CommandType {
    NOTIFY,
    DATA_READ
}
