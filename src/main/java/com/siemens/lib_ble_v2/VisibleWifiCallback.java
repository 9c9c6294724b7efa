/*
 * Handles the getVisWf reply for loadVisibleWifi(). It cancels the 30 s timeout and hands the raw
 * result to a VisibleWifiDelayTask on the delay timer 2 s later. That gap lets a
 * WIFI_NOT_AVAILABLE notification cancel the delay timer, so no list is reported.
 */
package com.siemens.lib_ble_v2;

import android.util.Log;

import java.util.Timer;

class VisibleWifiCallback implements ObjectCallback {
  final BleDevice bleDevice;
  final Timer timeoutTimer;
  final Timer delayTimer;
  final ProgressListener progressListener;
  final ResultListener listener;

  VisibleWifiCallback(BleDevice bleDevice, Timer timeoutTimer, Timer delayTimer, ProgressListener progressListener, ResultListener listener) {
    this.bleDevice = bleDevice;
    this.timeoutTimer = timeoutTimer;
    this.delayTimer = delayTimer;
    this.progressListener = progressListener;
    this.listener = listener;
  }

  @Override
  public void onComplete() {
  }

  @Override
  public void onResult(Object result) {
    timeoutTimer.cancel();
    Log.d(BleDevice.TAG, "onFinished for getVisWf, result: " + result);
    delayTimer.schedule(new VisibleWifiDelayTask(this, result), 2000L);
  }
}
