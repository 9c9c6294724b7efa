/*
 * Runs 15 s after a group is sent. Unless the chain already reported, it sets done to stop further
 * groups and reports TIMEOUT once.
 */
package com.siemens.lib_ble_v2;

import java.util.TimerTask;

class EngineWriteTimeoutTask extends TimerTask {

  final EngineWriteCallback owner;

  EngineWriteTimeoutTask(EngineWriteCallback owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    synchronized (owner) {
      if (owner.done[0] || owner.callbacks[0] == null) {
        return;
      }
      owner.done[0] = true;
      owner.callbacks[0].onError(BleError.TIMEOUT);
      owner.callbacks[0] = null;
    }
  }
}
