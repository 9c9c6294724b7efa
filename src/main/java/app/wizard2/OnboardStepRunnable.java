/*
 * Maps BLE onboarding steps to progress bar values on the UI thread, continuing after the 0 to 50
 * range from onProgress. Started gives 52, onboard data uploaded 72, processed 78 and engine data
 * uploaded 85, and finishOnboarding later sets 100. Any other step leaves the bar unchanged.
 */
package app.wizard2;

import com.siemens.lib_ble_v2.OnboardingStep;

class OnboardStepRunnable implements Runnable {
    final private OnboardStatusListener statusListener;
    final private OnboardingStep step;

    OnboardStepRunnable(OnboardStatusListener statusListener, OnboardingStep step) {
        this.statusListener = statusListener;
        this.step = step;
    }

    @Override
    public void run() {
        AssetInfoFragment fragment = statusListener.callback.confirmListener.fragment;
        switch (step) {
            case STARTED:
                fragment.progressDialog.setProgress(52);
                break;
            case UPLOADED_ONBOARD_DATA:
                fragment.progressDialog.setProgress(72);
                break;
            case ONBOARD_DATA_PROCESSED:
                fragment.progressDialog.setProgress(78);
                break;
            case UPLOADED_ENGINE_DATA:
                fragment.progressDialog.setProgress(85);
                break;
        }
    }
}
