/*
 * Callbacks for a sync run: start, Wi-Fi list, data, finish and error.
 */
package com.siemens.lib_ble_v2;

import java.util.List;

public interface SyncListener {

    void onStart();

    void onWifiListReceived(List wifiList);

    void onDataReceived(List data);

    void onFinished();

    void onSyncError();
}
