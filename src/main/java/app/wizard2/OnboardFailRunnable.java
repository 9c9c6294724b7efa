/*
 * Runs on the UI thread for an onboarding error without a code, including exceptions while
 * building the device data. It hides the progress dialog and shows the general error plus a hint,
 * and its OK ends the wizard.
 */
package app.wizard2;

import com.siemens.configapp.R;

import app.helper.DialogHelper;
import app.network.ErrorCode;

class OnboardFailRunnable implements Runnable {
    final OnboardCallback callback;
    final private ErrorCode error;

    OnboardFailRunnable(OnboardCallback callback, ErrorCode error) {
        this.callback = callback;

        this.error = error;
    }

    @Override
    public void run() {
        AssetInfoFragment fragment = callback.confirmListener.fragment;
        fragment.progressDialog.hide();
        DialogHelper.showMessageDialog(fragment.getActivity(), fragment.context.getString(R.string.wizard_error_general_message) + "\n" + fragment.context.getString(R.string.onboarding_failed_hint),
                new OnboardFailClickListener(this));
    }
}
