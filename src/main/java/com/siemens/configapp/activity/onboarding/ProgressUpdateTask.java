/*
 * Runnable posted to the UI thread that sets the callback's progress dialog to a fixed progress
 * value.
 */
package com.siemens.configapp.activity.onboarding;

class ProgressUpdateTask
  implements Runnable
{
  
  final UndoCallback callback;
  final int progress;
  
  ProgressUpdateTask(UndoCallback callback, final int p)
  {
    this.callback = callback;
    this.progress = p;
  }
  
  
  @Override
  public void run()
  {
    // update actual progress
    callback.progressDialog.setProgress(progress);
  }
}
