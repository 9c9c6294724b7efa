/*
 * Posted to the UI thread by OnboardStatusListener.onDataRead when BLE onboarding fails. It hides
 * both progress indicators and shows the failure text read from the LogSource plus a hint, and its
 * OK ends the wizard through ConnectionErrorClickListener.
 */
package app.wizard2;

import com.siemens.configapp.R;

import app.helper.DialogHelper;

import com.siemens.lib_ble_v2.LogSource;

class ConnectionErrorRunnable implements Runnable {
    final OnboardStatusListener statusListener;
    final LogSource error;

    ConnectionErrorRunnable(OnboardStatusListener statusListener, LogSource error) {
        this.statusListener = statusListener;
        this.error = error;

    }
    @Override
    public void run() {
        AssetInfoFragment fragment = statusListener.callback.confirmListener.fragment;
        fragment.progressDialog.hide();
        fragment.hideProgress();
        DialogHelper.showMessageDialog(fragment.getActivity(), error.readLog(fragment.requireContext()) + "\n" + fragment.context.getString(R.string.onboarding_failed_hint),
                new ConnectionErrorClickListener(this));
    }
}
