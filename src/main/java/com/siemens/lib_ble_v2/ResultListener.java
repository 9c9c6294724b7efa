package com.siemens.lib_ble_v2;

import java.util.List;

/**
 * A raw result list on success, or a BleError on failure.
 */
public interface ResultListener {
    void onSuccess(List results);
    void onError(BleError error);
}
