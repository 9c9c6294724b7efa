package com.siemens.configapp.activity.onboarding;

import android.content.DialogInterface;

class RetryClickListener
  implements DialogInterface.OnClickListener
{
  
  final ErrorDialogTask task;
  
  
  RetryClickListener(ErrorDialogTask task)
  {
    this.task = task;
  }
  
  
  @Override
  public void onClick(DialogInterface dialog, int id)
  {
    // Retry starts offboarding on the same connection, with both flags passed as true.
    UploadCallback uc = task.logListener.callback;
    
    uc.activity.startOffboarding(uc.connection, true, true);
  }
}
