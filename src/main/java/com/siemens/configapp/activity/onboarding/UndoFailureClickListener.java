package com.siemens.configapp.activity.onboarding;

import android.content.DialogInterface;

class UndoFailureClickListener
  implements DialogInterface.OnClickListener
{
  
  final UndoFailureTask task;
  
  UndoFailureClickListener(UndoFailureTask task)
  {
    this.task = task;
  }
  
  
  @Override
  public void onClick(final DialogInterface dialog, final int which)
  {
    // The isFinishing guard avoids calling dismissProgressDialog and finish again when the
    // activity is already closing.
    if (!task.callback.activity.isFinishing())
    {
      task.callback.activity.dismissProgressDialog();
      task.callback.activity.finish();
    }
  }
}
