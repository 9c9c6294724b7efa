/*
 * Timeout for a readData() chain, run 15 s after a group is requested. Under the callback's lock,
 * it sets done and reports TIMEOUT unless the chain already reported.
 */
package com.siemens.lib_ble_v2;

import java.util.TimerTask;

class WriteTimeoutTask extends TimerTask {
  final DataWriteCallback owner;

  WriteTimeoutTask(DataWriteCallback owner) {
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
