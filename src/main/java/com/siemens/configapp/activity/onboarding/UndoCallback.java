package com.siemens.configapp.activity.onboarding;

import sdk.device.core.Connection;

import com.siemens.configapp.activity.onboarding.dialog.ProgressDialogHelper;
import com.siemens.configapp.activity.offboarding.request.OffboardingRequest;

/**
 * Every offboarding callback is moved onto the UI thread before the progress dialog or activity is
 * touched.
 */
class UndoCallback
  implements OffboardingRequest.OffboardingCallback
{
  
  final ProgressDialogHelper progressDialog;
  final OnBoardingV3Activity activity;
  final Connection connection;
  /**
   * When true, a successful undo sends a RESET command instead of showing the success dialog.
   */
  final boolean startReset;
  
  UndoCallback(
    final OnBoardingV3Activity activity,
    final ProgressDialogHelper progressDialog,
    final boolean startReset,
    final Connection connection)
  {
    this.activity = activity;
    this.progressDialog = progressDialog;
    this.startReset = startReset;
    this.connection = connection;
  }
  
  
  @Override
  public void onSuccess()
  {
    activity.runOnUiThread(new UndoSuccessTask(this));
  }
  
  
  @Override
  public void onFailure(final OffboardingRequest.OffboardingError error, final String message)
  {
    // Every failure leads to the same dialog, whatever the error or message.
    activity.runOnUiThread(new UndoFailureTask(this));
  }
  
  
  @Override
  public void onProgress(final int progress)
  {
    activity.runOnUiThread(new ProgressUpdateTask(this, progress));
  }
}
