package com.siemens.configapp.activity.onboarding;

import androidx.appcompat.app.AlertDialog;

import com.siemens.configapp.R;

class UndoSuccessTask
  implements Runnable
{
  
  final UndoCallback callback;
  
  UndoSuccessTask(UndoCallback callback)
  {
    this.callback = callback;
  }
  
  
  @Override
  public void run()
  {
    // The progress dialog is hidden first on both paths, so it never stays on top of the reset or
    // the success alert.
    callback.progressDialog.hide();
    
    // start reset if requested, otherwise report success. OFFBOARD takes back what On_Board
    // changed on the box; the activity shows its result.
    
    if(callback.startReset){
      callback.connection.offboard(callback.activity);
    }else
    {
      // The progress is dismissed before the dialog is shown and again when it is confirmed.
      callback.activity.dismissProgressDialog();
      new AlertDialog.Builder(callback.activity)
        .setTitle(callback.activity.getString(R.string.undo_changes_progress_title))
        .setMessage(callback.activity.getString(R.string.undo_changes_success))
        .setIcon(R.drawable.ic_info_default_32dp)
        .setPositiveButton(
          android.R.string.ok,
          new UndoSuccessClickListener(this)
        )
        .create()
        .show();
    }
  }
}
