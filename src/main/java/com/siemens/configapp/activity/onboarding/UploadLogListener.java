package com.siemens.configapp.activity.onboarding;

import com.siemens.lib_ble_v2.LogSource;
import com.siemens.lib_ble_v2.SyncListener;

import java.util.ArrayList;
import java.util.List;

import log.LogEntry;

/**
 * Listener for the pending log the box is asked for after a failed onboarding. Only the end of
 * the log does anything.
 */
class UploadLogListener
  implements SyncListener
{
  
  @Override
  public void onStart() {}
  
  
  @Override
  public void onWifiListReceived(final List list) {}
  
  
  final UploadCallback callback;
  
  /**
   * The entries of every page read so far.
   */
  final List<LogEntry> entries = new ArrayList<>();
  
  UploadLogListener(final UploadCallback fragment)
  {
    this.callback = fragment;
  }
  
  
  @Override
  public void onDataReceived(final List data)
  {
    entries.addAll(data);
  }
  
  
  /**
   * The log could not be read to its end; the entries read so far are used.
   */
  @Override
  public void onFinished()
  {
    onComplete();
  }
  
  
  /**
   * The normal end of the pending log.
   */
  @Override
  public void onSyncError()
  {
    onComplete();
  }
  
  
  private void onComplete()
  {
    callback.activity.dismissProgressDialog();
    
    String msg = "logs are: " + entries.size() + " entries";
    
    // the first entry the app knows is the readable error message
    
    LogSource onboardingLog = new LogSource(LogSource.SourceMode.DATA_INCORRECT);
    for (LogEntry entry : entries)
    {
      if (entry.isKnown())
      {
        onboardingLog = new LogSource(entry);
        break;
      }
    }
    
    String fmtErrMsg = onboardingLog.readLog(callback.activity.activityContext);
  
    // The dialog goes through runOnUiThread so it is shown on the UI thread, whichever thread
    // delivers the completion.
    callback.activity.runOnUiThread(new ErrorDialogTask(this, fmtErrMsg, onboardingLog));
  }
  
  
}
