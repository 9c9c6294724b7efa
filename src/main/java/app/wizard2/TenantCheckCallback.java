/*
 * Receives the result of the rights check started by TenantCheckRunnable and updates the login
 * fragment through runnable.fragment. On success it hides the progress, enables Next and logout,
 * and moves the wizard to the next page. On an error it disables Next and shows a warning dialog,
 * guarded by loginInProgress so only one shows at a time.
 */
package app.wizard2;

import android.app.Dialog;

import app.dialog.InfoDialog;
import app.network.ErrorCode;
import app.network.ErrorCallback;

import com.siemens.configapp.R;

class TenantCheckCallback implements ErrorCallback {

    final TenantCheckRunnable runnable;

    TenantCheckCallback(TenantCheckRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onFinished() {
        runnable.fragment.hideProgress();
        runnable.fragment.enableNext();
        runnable.fragment.logoutButton.setEnabled(true);
        runnable.fragment.wizardActivity.goToNextPage();
    }

    @Override
    public void onError(ErrorCode errorCode) {
        // NO_RIGHTS gets its own message and a dismiss listener that closes the wizard. Every
        // other code gets the general login-failed dialog, after which the user stays on the page
        // and can retry.
        if (errorCode == ErrorCode.NO_RIGHTS) {
            runnable.fragment.hideProgress();
            runnable.fragment.disableNext();

            if (!runnable.fragment.loginInProgress) {
                final InfoDialog.InfoDialogBuilder eventDialogBuilder = new InfoDialog.InfoDialogBuilder(runnable.fragment.getContext());
                eventDialogBuilder.setMessage(runnable.fragment.getString(R.string.onboarding_message_error_no_rights)).setTitle(runnable.fragment.getString(R.string.onboarding_message_dlg_information_title)).setIconType(InfoDialog.IconType.WARNING).setPositiveButton(android.R.string.ok, new NoRightsDismissListener(this));
                final Dialog eventDialog = eventDialogBuilder.build();

                // The flag is set before show, so a second error arriving while the dialog is open
                // shows nothing new. The OK listener clears it again.
                runnable.fragment.loginInProgress = true;
                eventDialog.show();
            }
        } else {
            runnable.fragment.hideProgress();
            runnable.fragment.disableNext();

            if (!runnable.fragment.loginInProgress) {
                final InfoDialog.InfoDialogBuilder eventDialogBuilder = new InfoDialog.InfoDialogBuilder(runnable.fragment.getContext());
                eventDialogBuilder
                        .setMessage(runnable.fragment.getString(R.string.dialog_onboarding_login_failed_message))
                        .setTitle(runnable.fragment.getString(R.string.dialog_onboarding_login_failed_title))
                        .setIconType(InfoDialog.IconType.WARNING)
                        .setPositiveButton(android.R.string.ok,new LoginErrorDismissListener(this));
                final Dialog eventDialog = eventDialogBuilder.build();

                runnable.fragment.loginInProgress = true;
                eventDialog.show();
            }
        }
    }
}
