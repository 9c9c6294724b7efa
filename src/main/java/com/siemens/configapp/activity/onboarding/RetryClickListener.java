/*
 * Handles the button of the unknown-error dialog: it restarts offboarding on the upload callback's
 * connection, with true for both flags.
 */
package com.siemens.configapp.activity.onboarding;

import android.view.View;

class RetryClickListener
  implements View.OnClickListener
{
  
  final ErrorDialogTask task;
  
  
  RetryClickListener(ErrorDialogTask task)
  {
    this.task = task;
  }
  
  
  @Override
  public void onClick(View view)
  {
    UploadCallback uc = task.logListener.callback;
    
    uc.activity.startOffboarding(uc.connection, true, true);
  }
}
