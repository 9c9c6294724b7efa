package com.siemens.configapp.activity.onboarding;

/**
 * A screen that can continue an onboarding left at an earlier step.
 */
public interface OnboardingView {

    void resumeOnboarding();
}
