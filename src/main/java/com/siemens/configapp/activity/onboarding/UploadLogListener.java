package com.siemens.configapp.activity.onboarding;

import sdk.device.core.command.request.CommandEvent;
import sdk.device.core.command.request.CommandListener;

import com.siemens.configapp.activity.onboarding.log.LogParser;

/**
 * Listener for the FETCH_LOG command. Only onComplete does anything.
 */
class UploadLogListener
  implements CommandListener
{
  
  @Override
  public void onStart(final CommandEvent ce, final String tag) {}
  
  
  @Override
  public void onProgress(final CommandEvent ce, final String tag, final int progress, final int total) {}
  
  
  final UploadCallback callback;
  
  UploadLogListener(final UploadCallback fragment)
  {
    this.callback = fragment;
  }
  
  
  @Override
  public void onComplete(final CommandEvent e, final String tag, final Object data)
  {
    callback.activity.runningTasks();
    
    // The command data must be a String. Any other type throws ClassCastException here.
    String log = (String) data;
    
    String msg = "logs are: " + log;
    
    // parse the log into a readable error message
    
    LogParser onboardingLog = LogParser.parse(log);
    
    String fmtErrMsg = onboardingLog.format(callback.activity.activityContext);
  
    // The dialog goes through runOnUiThread so it is shown on the UI thread, whichever thread
    // delivers the completion.
    callback.activity.runOnUiThread(new ErrorDialogTask(this, fmtErrMsg, onboardingLog));
    
    // disconnect
    
    callback.connection.getManager().disconnect();
  }
  
  
}
