/*
 * Handles OK on LoginFailedFallbackRunnable's dialog by clearing loginInProgress, letting the next
 * failure show its dialog again.
 */
package app.wizard2;

import android.view.View;

class LoginFailedFallbackDismissListener implements View.OnClickListener {

    final LoginFailedFallbackRunnable runnable;

    LoginFailedFallbackDismissListener(LoginFailedFallbackRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(View v) {
        runnable.fragment.loginInProgress = false;
    }
}
