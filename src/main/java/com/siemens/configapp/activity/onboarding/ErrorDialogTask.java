/*
 * Shows the failed-upload dialog on the UI thread with a button whose action depends on the
 * message. With no message it shows a generic unknown-error text, and its button retries
 * offboarding through RetryClickListener. Otherwise it shows the message, and its button continues
 * through ContinueClickListener with the stored log source.
 */
package com.siemens.configapp.activity.onboarding;

import android.app.Activity;

import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.LogSource;

import app.helper.DialogHelper;

class ErrorDialogTask
  implements Runnable
{
  
  final UploadLogListener logListener;
  final String message;
  final LogSource parser;
  
  ErrorDialogTask(
    final UploadLogListener uploadLogListener,
    final String message,
    final LogSource pe)
  {
    this.logListener = uploadLogListener;
    this.message = message;
    this.parser = pe;
  }
  
  
  @Override
  public void run()
  {
    // A null message means the log source produced no readable text.
    if (message == null)
    {
      Activity activity = logListener.callback.activity;
      
      DialogHelper
        .showMessageDialog(activity, activity.getString(R.string.onboarding_message_error_unknown), new RetryClickListener(this));
    }
    else
    {
      DialogHelper.showMessageDialog(
        logListener.callback.activity,
        message,
        new ContinueClickListener(this)
      );
    }
  }
}
