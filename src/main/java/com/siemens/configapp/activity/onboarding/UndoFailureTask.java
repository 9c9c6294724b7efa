/*
 * Runs on the UI thread after an undo request fails. It hides the progress dialog and shows an
 * alert whose OK button, through UndoFailureClickListener, dismisses the progress dialog and
 * finishes the activity.
 */
package com.siemens.configapp.activity.onboarding;

import androidx.appcompat.app.AlertDialog;

import com.siemens.configapp.R;

class UndoFailureTask
  implements Runnable
{
  
  final UndoCallback callback;
  
  UndoFailureTask(UndoCallback callback)
  {
    this.callback = callback;
  }
  
  
  @Override
  public void run()
  {
    callback.progressDialog.hide();
    
    new AlertDialog.Builder(callback.activity)
      .setTitle(callback.activity.getString(R.string.undo_changes_progress_title))
      .setMessage(callback.activity.getString(R.string.undo_changes_failed))
      .setIcon(R.drawable.ic_info_default_32dp)
      .setPositiveButton(
        android.R.string.ok,
        new UndoFailureClickListener(this)
      )
      .create()
      .show();
  }
}
