package com.siemens.lib_ble_v2;

import android.util.Log;

import java.util.Queue;
import java.util.Timer;

/**
 * Continues a readData() chain. Each response is applied to DeviceParameter, and the next queued
 * group is requested with a fresh 15 s timer unless the timeout already fired. The arrays are
 * shared with readData() and WriteTimeoutTask.
 */
class DataWriteCallback implements ObjectCallback {
  final BleDevice bleDevice;
  final Timer[] timers;
  final BleCommand[] commands;
  final Queue<BleCommand> queue;
  final boolean[] done;
  final ResultCallback[] callbacks;

  DataWriteCallback(BleDevice bleDevice, Timer[] timers, BleCommand[] commands, Queue<BleCommand> queue, boolean[] done, ResultCallback[] callbacks) {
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
    // Purging after cancel drops the cancelled task from the timer queue.
    timers[0].purge();
    Log.d(BleDevice.TAG, "onFinished for " + commands[0].getName());
    final BleCommand command = commands[0];
    Log.d(BleDevice.TAG, "result: " + result);
    DeviceParameter.applyJsonResponse(commands[0].getName(), result);
    if (commands[0].getName().equals("getEnSet")) {
      // engine data counts as valid when P6 to P8 hold these marker values
      if (Double.parseDouble((String) DeviceParameter.PAR_P6.getValue()) == 71.123001
        && Double.parseDouble((String) DeviceParameter.PAR_P7.getValue()) == 86.456001
        && Double.parseDouble((String) DeviceParameter.PAR_P8.getValue()) == 83.789001) {
        // Only ever set here, never cleared, so an earlier match stays valid until offboard or
        // factory reset.
        bleDevice.engineDataValid = true;
      }
    }
    // Copies the firmware version read with getSyCfg into the device.
    if (command.equals(BleCommand.getSyCfg)) {
      Log.d(BleDevice.TAG, "setting fw version " + DeviceParameter.FW_VERSION.getValue() + " in Device " + bleDevice.getAddress2());
      bleDevice.firmwareVersion = (String) DeviceParameter.FW_VERSION.getValue();
    }
    if (!queue.isEmpty()) {
      if (!done[0]) {

        commands[0] = queue.poll();
        timers[0] = new Timer();
        timers[0].schedule(new WriteTimeoutTask(this), 15000L);
        bleDevice.connection.sendStringQueued(commands[0].getName(), true, this);
      }
    } else {
      // Null once the timeout fired, so a late last response reports nothing. Under the timeout
      // task's lock, so only one of them reports.
      synchronized (this) {
        if (callbacks[0] != null) callbacks[0].onSuccess();
        callbacks[0] = null;
      }
    }
  }
}
