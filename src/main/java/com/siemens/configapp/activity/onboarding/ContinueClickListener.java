package com.siemens.configapp.activity.onboarding;

import android.content.DialogInterface;

class ContinueClickListener
  implements DialogInterface.OnClickListener
{
  
  final ErrorDialogTask task;
  
  
  ContinueClickListener(ErrorDialogTask task)
  {
    this.task = task;
  }
  
  
  @Override
  public void onClick(DialogInterface dialog, int id)
  {
    // Hands the parsed log to the activity's login-result handling, using the connection from the
    // upload.
    UploadCallback uc = task.logListener.callback;
    
    uc.activity.handleLoginResult(uc.connection, task.parser);
  }
}
