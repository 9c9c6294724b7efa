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
    // The isFinishing guard avoids calling runningTasks and finish again when the activity is
    // already closing.
    if (!task.callback.activity.isFinishing())
    {
      task.callback.activity.runningTasks();
      task.callback.activity.finish();
    }
  }
}
