/*
 * Receives untyped results through onResult, plus a separate completion signal.
 */
package com.siemens.lib_ble_v2;

public interface ObjectCallback {
    void onResult(Object result);
    void onComplete();
}
