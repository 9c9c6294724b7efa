package com.siemens.configapp.activity.onboarding;

import com.siemens.configapp.R;

import com.siemens.lib_ble_v2.BleDevice;
import com.siemens.lib_ble_v2.ErrorCode;
import com.siemens.lib_ble_v2.ProgressListener;

/**
 * Handles notifications during the onboarding upload. The one-element "step" array is shared with
 * the caller, so the stage survives between notifications: 0 is the On_Board reply, 1 is the
 * onboarding result, and later notifications only count up.
 */
class UploadCallback
  implements ProgressListener
{
  final int[] step;
  final BleDevice connection;
  final OnBoardingV3Activity activity;

  UploadCallback(final OnBoardingV3Activity activity, int[] step, final BleDevice connection)
  {
    this.activity = activity;
    this.step = step;
    this.connection = connection;
  }
  
    @Override
    public void onProgress(final ErrorCode nt)
    {
        String msg = "uploadOnBoardingDataToSmabo: notify '" + nt + "' received!";

        // notify that command ended successfully
        if (nt != ErrorCode.EMPTY)
        {
          switch (step[0])
          {
            case 0:

            msg = "CMD On_Board sent : step 0: nt = " + nt;

            // switch to next stage
            step[0]++;
            break;
            case 1:
                msg = "CMD onboarding result : step 1: nt = " + nt;

                // only continue if no error occurred!
                if (nt == ErrorCode.NO_ERRO)
                {
                    // use a global available field over all activities for onboarding being in progress (or succeeded on device)
                    com.siemens.configapp.AppConfig.onboardingSucceeded = true;

                    final String uploadDataJson = activity.onboardingItem.getEngineData();

                    if (uploadDataJson != null && !uploadDataJson.isEmpty())
                    {
                        msg = "uploading following engine Data: " + uploadDataJson;

                        BleDevice c = connection;

                        activity.sendGetEnSet(c, uploadDataJson);
                    }
                    else
                    {
                        // if no engine Data available -> upload successful, well done!

                        activity.onUploadSuccess(connection);
                    }
                }
                else
                {
                    // fetch the pending error log from device and show it
                    UploadLogListener onCompleteListener = new UploadLogListener(this);

                    // show progress dialog while fetching the log
                    activity.showProgressDialogWithMessage(
                            activity.getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message)
                    );

                    connection.loadPens(onCompleteListener);
                }
                // The step advances on both outcomes, so a later notification never runs the step
                // 1 handling again.
                step[0]++;
                break;
            default:
                step[0]++;
                break;
          }
        }

    }
  }
