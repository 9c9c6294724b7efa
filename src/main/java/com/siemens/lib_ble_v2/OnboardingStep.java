package com.siemens.lib_ble_v2;

/**
 * Steps of the onboarding process.
 */
public enum OnboardingStep {
    /**
     * Declaration order fixes ordinal() and compareTo(), so reordering changes both.
     */
    STARTED,
    UPLOADED_ONBOARD_DATA,
    ONBOARD_DATA_PROCESSED,
    UPLOADED_ENGINE_DATA
}
