package com.siemens.lib_ble_v2;

import java.util.List;

/**
 * A result list on success, or a BleError on failure. The element type may be given, e.g.
 * ResultListener<List<WifiInfo2>>, or left raw.
 */
public interface ResultListener<T extends List> {
    void onSuccess(T results);
    void onError(BleError error);
}
