/*
 * Receives the server onboarding result for the request made by ConfirmClickListener. On success
 * it builds the device data and starts BLE onboarding, giving an OnboardStatusListener the
 * registration and the parsed onboarding config. Errors go to showErrorDialog, or to
 * OnboardFailRunnable when there is no code. onCancel, while the activity is alive, creates the
 * progress dialog that onProgress, the step runnable and finishOnboarding update.
 */
package app.wizard2;

import android.util.Log;

import app.ui.ReplacementProgressDialog;
import app.galrino.SessionManager;
import app.motor.AssetRegistration;
import app.network.ErrorCode;
import app.network.RequestCallback;
import org.json.simple.JSONObject;
import app.onboarding.OnboardingConfig;
import regulatory.InactivityTimer;

import com.siemens.lib_ble_v2.AssetInfo;
import com.siemens.lib_ble_v2.BleConstants;

class OnboardCallback implements RequestCallback {
    final ConfirmClickListener confirmListener;
    OnboardCallback( ConfirmClickListener confirmListener){
        this.confirmListener = confirmListener;
    }
    @Override
    public void onSuccess() {
        Log.d(confirmListener.fragment.tag, "onboard success");
        // Any exception while building the device data is printed and reported through onError,
        // which shows the general failure dialog.
        try {
            AssetRegistration req = (AssetRegistration) WizardFragment.wizardData;
            AssetInfo info = new AssetInfo();
            String uploadData;
            // GVS uploads the default motor parameters as JSON with only the serial number and
            // mlfb replaced; the twin is also reset to the default parameters and electrical index
            // 0.
            if(confirmListener.fragment.isGvs) {
                confirmListener.fragment.twin.setParameters(BleConstants.DEFAULT_MOTOR_PARAMS);
                confirmListener.fragment.twin.setSelectedElectricalIndex(0);
                // t is BleConstants.MOTOR_DEFAULTS itself, so the put calls write into that shared
                // object.
                JSONObject t = BleConstants.MOTOR_DEFAULTS;
                t.put("SerialNumber", ((AssetRegistration) WizardFragment.wizardData).getSite().getSerialNumber());
                t.put("MLFB", ((AssetRegistration) WizardFragment.wizardData).getSite().getMlfb());
                uploadData = t.toJSONString();
            } else {
                // Normal assets select the electrical data set and operating mode chosen on the
                // form and upload the twin's JSON for that selection.
                confirmListener.fragment.twin.setSelectedElectricalIndex(req.getSite().getElectricalDataIndex());
                confirmListener.fragment.twin.setSelectedOperatingMode(req.getSite().getOperatingModeIndex());
                uploadData = confirmListener.fragment.twin.toSelectedJson();
            }
            info.setAssetRequestData(uploadData);
            // The config is parsed from the session's onboarding result and gets the asset name
            // and session URL before it becomes the data source. The same config later supplies
            // the client id for the firmware update and the image upload.
            OnboardingConfig config = OnboardingConfig.parse(SessionManager.getOnboardingResult());
            config.setAssetName(req.getSite().getAssetName());
            config.setRegistrationUrl(SessionManager.getSessionUrl());
            info.setDataSource(config);
            confirmListener.fragment.bleClient.onboard(info, new OnboardStatusListener(this,  req, config));
        }catch (Exception e) {
            e.printStackTrace();
            onError(null);
        }
    }

    @Override
    public void onCancel() {
        Log.d(confirmListener.fragment.tag, "onboard cancelled");
        // The dialog is created only while the activity exists and is not finishing. The
        // inactivity timer is stopped here and restarted by the error paths.
        if(confirmListener.fragment.getActivity() != null && !confirmListener.fragment.getActivity().isFinishing()) {
            confirmListener.fragment.progressDialog = new ReplacementProgressDialog(confirmListener.fragment.context);
            confirmListener.fragment.progressDialog.show();
        }
        InactivityTimer.getInstance().stopTimeout();
    }

    @Override
    public void onError(ErrorCode error) {
        Log.d(confirmListener.fragment.tag, "onboard Failed "+error);
        confirmListener.fragment.progressDialog.hide();

        // A null error means a local failure in onSuccess and gets the general message through
        // OnboardFailRunnable on the UI thread. A coded error goes to showErrorDialog, which needs
        // a non-null value.
        if(error == null) {
            confirmListener.fragment.activity.runOnUiThread(new OnboardFailRunnable(this, error));
        } else {
            confirmListener.fragment.showErrorDialog(error);
        }
        InactivityTimer.getInstance().startTimeout();
    }

    @Override
    public void onProgress(int progress) {
        // Server progress fills the first half of the bar with integer division: 100 shows as 50,
        // and 37 as 18.
        confirmListener.fragment.progressDialog.setProgress(progress / 2);
    }
}
