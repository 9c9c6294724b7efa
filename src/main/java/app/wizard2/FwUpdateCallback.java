/*
 * Result of the automatic firmware update that OnboardStatusListener starts for vibration
 * monitoring assets. Success and failure both continue to finishOnboarding with the same config,
 * so a failed update is only logged and does not stop onboarding.
 */
package app.wizard2;

import android.util.Log;

import app.network.ErrorCallback;
import app.network.ErrorCode;

class FwUpdateCallback implements ErrorCallback {
    final OnboardStatusListener statusListener;

    FwUpdateCallback(OnboardStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public void onFinished() {
        Log.d(statusListener.callback.confirmListener.fragment.tag, "auto fw update successfull!");
        statusListener.callback.confirmListener.fragment.finishOnboarding(statusListener.config);
    }

    @Override
    public void onError(ErrorCode error) {
        Log.d(statusListener.callback.confirmListener.fragment.tag, "auto fw update failed: " + error);
        statusListener.callback.confirmListener.fragment.finishOnboarding(statusListener.config);
    }
}
