/*
 * Ends a loadVisibleWifi() call 2 s after the reply. It removes the notification listener if a
 * connection exists, then parses the result with the device's API version and reports the list.
 */
package com.siemens.lib_ble_v2;

import java.util.TimerTask;

class VisibleWifiDelayTask extends TimerTask {
  final VisibleWifiCallback owner;
  final Object result;

  VisibleWifiDelayTask(VisibleWifiCallback owner, Object result) {
    this.owner = owner;
    this.result = result;
  }

  @Override
  public void run() {
    if (owner.bleDevice.connection != null) {
      owner.bleDevice.connection.removeNotifyListener(owner.progressListener);
    }
    owner.listener.onSuccess(WifiInfo2.parseWifiList((String) result, owner.bleDevice.getVersion().getApiVersion()));
  }
}
