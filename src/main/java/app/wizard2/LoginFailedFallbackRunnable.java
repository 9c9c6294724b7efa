/*
 * Posted for any login result other than -1 or 5, after the session URL has been cleared. It hides
 * the progress and disables Next, then shows the login-failed warning only when loginInProgress is
 * false.
 */
package app.wizard2;

import android.app.Dialog;

import app.dialog.InfoDialog;

import com.siemens.configapp.R;

class LoginFailedFallbackRunnable implements Runnable {
    final GalrinoLoginFragment fragment;

    LoginFailedFallbackRunnable(GalrinoLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.hideProgress();
        fragment.disableNext();

        if (!fragment.loginInProgress) {
            final InfoDialog.InfoDialogBuilder eventDialogBuilder = new InfoDialog.InfoDialogBuilder(fragment.getContext());
            eventDialogBuilder
                    .setMessage(fragment.getString(R.string.dialog_onboarding_login_failed_message))
                    .setTitle(fragment.getString(R.string.dialog_onboarding_login_failed_title))
                    .setIconType(InfoDialog.IconType.WARNING)
                    .setPositiveButton(android.R.string.ok,new LoginFailedFallbackDismissListener(this));
            final Dialog eventDialog = eventDialogBuilder.build();

            // The flag is set before the dialog appears, so an overlapping failure adds no second
            // dialog. LoginFailedFallbackDismissListener clears it on OK.
            fragment.loginInProgress = true;
            eventDialog.show();
        }
    }
}
