/*
 * Relays request events to the activity's UI thread. onStart posts UndoSuccessTask, onError posts
 * UndoFailureTask whatever the error code is, onProgress posts a ProgressUpdateTask, and
 * onFinished does nothing. The posted tasks read the dialog, the activity, the connection and
 * startReset from this object.
 */
package com.siemens.configapp.activity.onboarding;

import com.siemens.lib_ble_v2.BleDevice;

import app.network.ErrorCode;
import app.network.RequestListener;
import app.ui.ReplacementProgressDialog;

class UndoCallback
  implements RequestListener
{
  
  final ReplacementProgressDialog progressDialog;
  final OnBoardingV3Activity activity;
  final BleDevice connection;
  /**
   * UndoSuccessTask reads this to choose between starting offboard on the connection and showing
   * the success dialog.
   */
  final boolean startReset;
  
  UndoCallback(
    final OnBoardingV3Activity activity,
    final ReplacementProgressDialog progressDialog,
    final boolean startReset,
    final BleDevice connection)
  {
    this.activity = activity;
    this.progressDialog = progressDialog;
    this.startReset = startReset;
    this.connection = connection;
  }
  
  
  /**
   * Called when the request starts.
   */
  @Override
  public void onFinished()
  {
  }
  
  
  /**
   * Called when the cloud has offboarded the asset.
   */
  @Override
  public void onStart()
  {
    activity.runOnUiThread(new UndoSuccessTask(this));
  }
  
  
  @Override
  public void onError(final ErrorCode error)
  {
    // Every failure leads to the same dialog, whatever the error.
    activity.runOnUiThread(new UndoFailureTask(this));
  }
  
  
  @Override
  public void onProgress(final int progress)
  {
    // Each update becomes its own task, so the values reach the dialog in the order they are
    // posted.
    activity.runOnUiThread(new ProgressUpdateTask(this, progress));
  }
}
