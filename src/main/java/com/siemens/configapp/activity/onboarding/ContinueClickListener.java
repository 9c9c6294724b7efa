/*
 * Handles the button of an error dialog that shows a readable message: it passes the upload's
 * connection and the dialog task's log source to handleLoginResult.
 */
package com.siemens.configapp.activity.onboarding;

import android.view.View;

class ContinueClickListener
  implements View.OnClickListener
{
  
  final ErrorDialogTask task;
  
  
  ContinueClickListener(ErrorDialogTask task)
  {
    this.task = task;
  }
  
  
  @Override
  public void onClick(View view)
  {
    UploadCallback uc = task.logListener.callback;
    
    uc.activity.handleLoginResult(uc.connection, task.parser);
  }
}
