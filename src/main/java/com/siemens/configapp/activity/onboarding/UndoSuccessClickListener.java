package com.siemens.configapp.activity.onboarding;

import android.content.DialogInterface;

class UndoSuccessClickListener
  implements DialogInterface.OnClickListener
{
  
  final UndoSuccessTask task;
  
  UndoSuccessClickListener(UndoSuccessTask task)
  {
    this.task = task;
  }
  
  
  @Override
  public void onClick(final DialogInterface dialog, final int which)
  {
    // dismissProgressDialog is skipped once the activity is finishing. Unlike the failure path,
    // the activity is left open.
    if (!task.callback.activity.isFinishing())
    {
      task.callback.activity.dismissProgressDialog();
    }
  }
}
