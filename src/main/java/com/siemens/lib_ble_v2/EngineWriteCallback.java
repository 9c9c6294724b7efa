/*
 * Continues a writeDataQueue() chain by applying each reply to DeviceParameter. Unless the timeout
 * has set done, it then serializes and sends the next queued group under a fresh 15 s
 * EngineWriteTimeoutTask. When the queue is empty, it reports success once, under the lock that
 * the timeout task also takes. The arrays are shared with writeDataQueue() and that task, so a
 * replaced Timer or a nulled callback is seen by all of them.
 */
package com.siemens.lib_ble_v2;

import android.util.Log;

import java.util.Queue;
import java.util.Timer;

class EngineWriteCallback implements ObjectCallback {
  final BleDevice bleDevice;
  final Timer[] timers;
  final BleCommand[] commands;
  final Queue<BleCommand> queue;
  final boolean[] done;
  final ResultCallback[] callbacks;

  EngineWriteCallback(BleDevice bleDevice, Timer[] timers, BleCommand[] commands, Queue<BleCommand> queue, boolean[] done, ResultCallback[] callbacks) {
    this.bleDevice = bleDevice;
    this.timers = timers;
    this.commands = commands;
    this.queue = queue;
    this.done = done;
    this.callbacks = callbacks;
  }

  @Override
  public void onComplete() {
    Log.d(BleDevice.TAG, "onStart for " + commands[0].getName());
  }

  @Override
  public void onResult(Object result) {
    timers[0].cancel();
    timers[0].purge();
    Log.d(BleDevice.TAG, "onFinished for " + commands[0].getName());
    Log.d(BleDevice.TAG, "result: " + result);
    DeviceParameter.applyJsonResponse(commands[0].getName(), result);

    if (!queue.isEmpty()) {
      if (!done[0]) {
        commands[0] = queue.poll();
        timers[0] = new Timer();
        timers[0].schedule(new EngineWriteTimeoutTask(this), 15000L);
        bleDevice.connection.sendJsonWithCallback(DeviceParameter.serializeGroup(commands[0]), true, this, false);
      }
    } else {
      // Under the timeout task's lock, so only one of them reports.
      synchronized (this) {
        if (callbacks[0] != null) callbacks[0].onSuccess();
        callbacks[0] = null;
      }
    }
  }
}
