/*
 * Commission button of the confirmation dialog. It sends the shared wizard data, as an
 * AssetRegistration, to SessionManager.onboardAsset with an OnboardCallback that keeps a path back
 * to the fragment.
 */
package app.wizard2;

import android.view.View;

import app.galrino.SessionManager;
import app.motor.AssetRegistration;

class ConfirmClickListener implements View.OnClickListener {
    final AssetInfoFragment fragment;
    ConfirmClickListener(AssetInfoFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onClick(View view) {
        SessionManager.onboardAsset(
                ((AssetRegistration) WizardFragment.wizardData),
                new OnboardCallback(this));
    }
}
