/*
 * OK button of the general onboarding failure dialog. It gets the fragment from the runnable's
 * callback chain, then sets finishOnDisconnect, disconnects BLE and finishes the wizard activity.
 */
package app.wizard2;

import android.view.View;

class OnboardFailClickListener implements View.OnClickListener {
    final private OnboardFailRunnable runnable;

    OnboardFailClickListener(OnboardFailRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(View view) {
        AssetInfoFragment fragment;
        fragment = (AssetInfoFragment) runnable.callback.confirmListener.fragment;
        fragment.wizardActivity.finishOnDisconnect = true;
        fragment.bleClient.disconnect();
        fragment.wizardActivity.finish();
    }
}
