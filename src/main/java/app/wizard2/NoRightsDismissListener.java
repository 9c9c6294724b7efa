/*
 * Handles OK on the no-rights dialog: it clears loginInProgress and, when the wizard activity is
 * attached, finishes that activity.
 */
package app.wizard2;

import android.view.View;

class NoRightsDismissListener implements View.OnClickListener {
    final TenantCheckCallback callback;

    NoRightsDismissListener(TenantCheckCallback tenantCheckCallback) {
        callback = tenantCheckCallback;
    }

    @Override
    public void onClick(View v) {
        callback.runnable.fragment.loginInProgress = false;

        if (callback.runnable.fragment.wizardActivity != null)
            callback.runnable.fragment.wizardActivity.finish();
    }
}
