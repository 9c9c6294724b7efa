/*
 * Listens to the BLE onboarding started in OnboardCallback.onSuccess. When ready it continues to
 * finishOnboarding, running an automatic firmware update first when the registration is vibration
 * monitoring. Onboarding steps become progress updates on the UI thread. A LogSource failure is
 * logged, shown through ConnectionErrorRunnable and restarts the inactivity timer.
 */
package app.wizard2;

import android.util.Log;

import app.galrino.SessionManager;
import app.motor.AssetRegistration;
import app.onboarding.OnboardingConfig;
import regulatory.InactivityTimer;

import com.siemens.lib_ble_v2.LogSource;
import com.siemens.lib_ble_v2.ManagerListener;
import com.siemens.lib_ble_v2.OnboardingStep;

class OnboardStatusListener implements ManagerListener {
    final OnboardCallback callback;
    final AssetRegistration registration;
    final OnboardingConfig config;

    OnboardStatusListener(OnboardCallback callback, AssetRegistration registration, OnboardingConfig config) {
        this.callback = callback;
        this.registration = registration;

        this.config = config;
    }

    @Override
    public void onReady() {
        // The firmware update uses the config's client id, and FwUpdateCallback calls
        // finishOnboarding whatever the outcome.
        if (registration.isVibrationMonitoring()) {
            Log.d(callback.confirmListener.fragment.tag, "starting fw update");
            SessionManager.activateAutoFwUpdate(config.getClientId(), new FwUpdateCallback(this));
        } else {
            callback.confirmListener.fragment.finishOnboarding(config);
        }
    }

    @Override
    public void onDeviceFound(OnboardingStep onboardingStep) {
        callback.confirmListener.fragment.getActivity().runOnUiThread(new OnboardStepRunnable(this, onboardingStep));
    }

    @Override
    public void onDataRead(LogSource error) {
        Log.d(callback.confirmListener.fragment.tag, "failed due to " + error.readLog(callback.confirmListener.fragment.requireContext()));
        callback.confirmListener.fragment.activity.runOnUiThread(new ConnectionErrorRunnable(this, error));
        InactivityTimer.getInstance().startTimeout();

    }
}
