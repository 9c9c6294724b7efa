package com.siemens.configapp.activity.onboarding;

import com.siemens.configapp.R;

import sdk.device.core.BaseSettingsFragment;
import sdk.device.core.Connection;
import sdk.device.core.command.request.CommandRequest;
import sdk.device.core.command.type.CommandType;
import sdk.device.core.result.ResultCode;

/**
 * Handles notifications during the onboarding upload. The one-element "step" array is shared with
 * the caller, so the stage survives between notifications: 0 is the On_Board reply, 1 is the
 * onboarding result, and later notifications only count up.
 */
class UploadCallback
  extends BaseSettingsFragment.Listener
{
  final int[] step;
  final Connection connection;
  final OnBoardingV3Activity activity;

  UploadCallback(final OnBoardingV3Activity activity, int[] step, final Connection connection)
  {
    this.activity = activity;
    this.step = step;
    this.connection = connection;
  }
  
    @Override
    public void onNotify(final BaseSettingsFragment settingFragment, final byte[] value)
    {
        ResultCode nt = ResultCode.fromBytes(value);

        String msg = "uploadOnBoardingDataToSmabo: notify '" + nt + "' received!";

        // notify that command ended successfully
        if (nt != ResultCode.EMPTY)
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
                if (nt == ResultCode.NO_ERRO)
                {
                    // use a global available field over all activities for onboarding being in progress (or succeeded on device)
                    com.siemens.configapp.AppConfig.onboardingSucceeded = true;

                    final String uploadDataJson = activity.onboardingItem.getEngineData();

                    if (uploadDataJson != null && !uploadDataJson.isEmpty())
                    {
                        msg = "uploading following engine Data: " + uploadDataJson;

                        Connection c = connection;

                        activity.sendGetEnSet(c, uploadDataJson);

                        // disconnect connection after onboarding is completed!
                        connection.getManager().disconnect();
                    }
                    else
                    {
                        // if no engine Data available -> upload successful, well done!

                        activity.onUploadSuccess(connection);
                    }
                }
                else
                {
                    // fetch error log from device and show it
                    UploadLogListener onCompleteListener = new UploadLogListener(this);
                    CommandRequest cr = new CommandRequest(connection, CommandType.FETCH_LOG.getCommand(), onCompleteListener);

                    // show progress dialog while fetching the log
                    activity.showProgressDialog(
                            activity.getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_title),
                            activity.getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message)
                    );

                    cr.execute();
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
