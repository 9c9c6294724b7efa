package com.siemens.lib_ble_v2;

/**
 * Manager-level events. onDeviceFound reports the device's onboarding step, not the device itself.
 */
public interface ManagerListener {

    /**
     * Called when the manager is ready.
     */
    void onReady();

    /**
     * Called when a device has been found.
     * @param onboardingStep onboarding step of the found device
     */
    void onDeviceFound(OnboardingStep onboardingStep);

    /**
     * Called when a data request has finished
     */
    void onDataRead(LogSource source);
}
