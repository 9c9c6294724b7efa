/*
 * Handles OK on LoginFailedRunnable's dialog by clearing loginInProgress, so a later failure can
 * show a dialog.
 */
package app.wizard2;

import android.view.View;

class LoginFailedDismissListener implements View.OnClickListener {

    final LoginFailedRunnable runnable;

    LoginFailedDismissListener(LoginFailedRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(View v) {
        runnable.fragment.loginInProgress = false;
    }
}
