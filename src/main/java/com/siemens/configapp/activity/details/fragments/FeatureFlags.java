package com.siemens.configapp.activity.details.fragments;

import com.siemens.lib_ble_v2.BleDevice;

/**
 * The functions the detail screen offers for the connected box. Each flag holds for a range of
 * box API versions and, for most, only while a user is logged in to the box; the ranges follow
 * the gates of the same functions on the dashboard. init() evaluates all flags for a box;
 * before that, and without a box, every flag is off.
 */
public enum FeatureFlags {

    COMMISSIONING_WIZARD(3, FeatureFlags.ANY, true),
    /**
     * Offboarding through the cloud, by OffBoardingActivity.
     */
    OFFBOARDING(3, FeatureFlags.ANY, true),
    /**
     * Offboarding by the box's own command, for boxes the cloud offboarding does not serve; the
     * first API version has neither.
     */
    OFFBOARDING_COMMAND(1, 2, true),
    OFFBOARDING_UNAVAILABLE(0, 0, true),
    BLINK(0, FeatureFlags.ANY, false),
    MSPH_SYNC(0, FeatureFlags.ANY, true),
    BATTERY_RESET(1, FeatureFlags.ANY, true),
    FACTORY_RESET_PW(0, FeatureFlags.ANY, false),
    /**
     * The password reset takes a new Wi-Fi password (JSON form of the command).
     */
    FACTORY_RESET_PW_WIFI(1, FeatureFlags.ANY, false),
    REBOOT(0, FeatureFlags.ANY, true),
    FACTORY_RESET_DF(0, FeatureFlags.ANY, true),
    BATTERY_TIME(0, FeatureFlags.ANY, true),
    writeAccess(0, FeatureFlags.ANY, true),
    serviceAccess(0, FeatureFlags.ANY, true);

    private static final int ANY = Integer.MAX_VALUE;

    private final int minApi;
    private final int maxApi;
    private final boolean loginRequired;
    private boolean enabled = false;

    FeatureFlags(int minApi, int maxApi, boolean loginRequired) {
        this.minApi = minApi;
        this.maxApi = maxApi;
        this.loginRequired = loginRequired;
    }

    public static void init(BleDevice device) {
        for (FeatureFlags flag : values()) {
            flag.enabled = device != null && device.getVersion() != null
                    && device.getVersion().getApiVersion() >= flag.minApi
                    && device.getVersion().getApiVersion() <= flag.maxApi
                    && (!flag.loginRequired || device.isLoggedIn());
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
