/*
 * Handles OK on TenantCheckCallback's login-failed dialog by clearing loginInProgress, so later
 * errors can show again.
 */
package app.wizard2;

import android.view.View;

class LoginErrorDismissListener implements View.OnClickListener {

    final TenantCheckCallback callback;

    LoginErrorDismissListener(TenantCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        callback.runnable.fragment.loginInProgress = false;
    }
}
