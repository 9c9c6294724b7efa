/*
 * OK button of the BLE onboarding error dialog. It reaches the fragment through the runnable,
 * status listener, callback and confirm listener, then sets finishOnDisconnect, disconnects BLE
 * and finishes the wizard activity.
 */
package app.wizard2;

import android.view.View;

class ConnectionErrorClickListener implements View.OnClickListener {
    final ConnectionErrorRunnable runnable;

    ConnectionErrorClickListener(ConnectionErrorRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(View view) {
        AssetInfoFragment fragment = runnable.statusListener.callback.confirmListener.fragment;

        fragment.wizardActivity.finishOnDisconnect = true;
        fragment.bleClient.disconnect();
        fragment.wizardActivity.finish();
    }
}
