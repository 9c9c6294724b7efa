/*
 * Runs on the UI thread after a successful login: it restarts the inactivity timer, then asks
 * SessionManager to check rights and report to TenantCheckCallback.
 */
package app.wizard2;

import app.galrino.SessionManager;
import regulatory.InactivityTimer;

class TenantCheckRunnable implements Runnable {
    final GalrinoLoginFragment fragment;

    TenantCheckRunnable(GalrinoLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        InactivityTimer.getInstance().startTimeout();
        SessionManager.checkRightsThenRun(new TenantCheckCallback(this));
    }
}
