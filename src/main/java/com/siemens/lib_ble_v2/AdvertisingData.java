/*
 * Decodes a raw advertising payload from fixed offsets: byte 16 packs battery bits and API
 * version, byte 17 is a status bitmask, and byte 18 is a second status field. The getters check
 * null and length first and return -1, false or "N/A" when the array is too short. Flags and
 * setter overrides kept on the object take precedence over the bytes for readiness, pairing,
 * onboarding and Wi-Fi.
 */
package com.siemens.lib_ble_v2;

public class AdvertisingData {

    // beacon content offsets
    // byte variables
    public final static int ADV_DATA_API_VERSION_IDX = 16;                                                      // device API version
    public final static int ADV_DATA_STATUS_IDX = 17;
    public final static int ADV_DATA_STATUS_2_IDX = 18;                                                         // used since API version 6
    // byte masks
    public final static int ADV_DATA_ONBD_OK = 0b01000000;                                                      // 1 = On_Board
    public final static int ADV_DATA_TIME_AKT = 0b00100000;
    public final static int ADV_DATA_FW_AKT = 0b00010000;
    public final static int ADV_DATA_WIFI_OK = 0b00001000;
    public final static int ADV_DATA_MIND_OK = 0b00000100;
    public final static int ADV_DATA_BAT_OK = 0b00000010;
    public final static int ADV_DATA_SMABO_OK = 0b00000001;

    /**
     * Held by reference, not copied; equals and hashCode use this array's identity.
     */
    private byte[] advData;

    /**
     * When true, isReady returns false whatever the status byte says.
     */
    public boolean disabled = false;
    public boolean paired = false;

    private boolean wifiOverridden = false;
    private boolean wifiValue = false;
    private boolean onboardOverridden = false;
    private boolean onboardValue = false;
    private boolean pairedOverridden = false;

    public AdvertisingData(byte[] value) {
        this.advData = value;
    }

    public int getApiVersion() {
        if (advData != null && advData.length > ADV_DATA_API_VERSION_IDX + 1) {
            // The low six bits are the version; for example, byte 0xC6 gives 6, leaving 3 in the
            // top two bits for getBatteryStatus.
            return advData[ADV_DATA_API_VERSION_IDX] & 0b00111111;
        }
        return -1;
    }

    public int getStatus2() {
        if (advData != null && advData.length > ADV_DATA_STATUS_2_IDX) {
            // From API 6 the low three bits of byte 18 are used, so 0x0D gives 5; older devices
            // get 0 when isReady holds, else 4.
            if (this.getApiVersion() >= 6) {
                return advData[ADV_DATA_STATUS_2_IDX] & 0b00000111;
            } else if (this.getApiVersion() < 6) {
                return this.isReady() ? 0 : 4;
            }
        }
        return -1;
    }

    public int getBatteryStatus() {
        if (advData != null && advData.length > ADV_DATA_API_VERSION_IDX + 1) {
            // Masking before the shift keeps the sign-extended byte from leaking in, so the result
            // stays between 0 and 3.
            return (advData[ADV_DATA_API_VERSION_IDX] & 0b11000000) >> 6;
        }
        return -1;
    }

    /**
     * The "not supported" bits of the beacon: the top 2 bits of byte 16, as getBatteryStatus()
     * reads them. 0 means the device is supported by this app; -1 when the array is too short.
     */
    public int getCompatibilityCode() {
        return getBatteryStatus();
    }

    public String getDeviceName() {
        if (advData != null && advData.length > 12) {
            byte[] deviceName = new byte[7];
            // Takes bytes 5 to 11 and decodes them with the platform default charset.
            System.arraycopy(advData, 5, deviceName, 0, 7);
            return new String(deviceName);
        }
        return "N/A";
    }

    public boolean isReady() {
        if (disabled) {
            return false;
        }
        if (advData != null && advData.length > ADV_DATA_STATUS_IDX) {
            return (advData[ADV_DATA_STATUS_IDX] & ADV_DATA_BAT_OK) == ADV_DATA_BAT_OK;
        }
        return false;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (object.getClass() != getClass()) {
            return false;
        }
        AdvertisingData other = (AdvertisingData) object;
        if (this.advData == null || other.advData == null) {
            return false;
        }
        // Equal only when both wrap the same array instance; equal contents held in separate
        // arrays compare unequal.
        return this.advData == other.advData;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(advData);
    }

    public boolean isPaired() {
        if (pairedOverridden) {
            return paired;
        }
        // A set paired flag wins; otherwise a cleared ADV_DATA_MIND_OK bit counts as paired.
        if (paired) {
            return true;
        }

        if (advData != null && advData.length > ADV_DATA_STATUS_IDX) {
            return (advData[ADV_DATA_STATUS_IDX] & ADV_DATA_MIND_OK) != ADV_DATA_MIND_OK;
        }
        return false;
    }

    public boolean isOnboardingPending() {
        if (onboardOverridden) {
            return onboardValue;
        }
        if (advData != null && advData.length > ADV_DATA_STATUS_IDX) {
            // Pending when the ADV_DATA_ONBD_OK bit is clear.
            return (advData[ADV_DATA_STATUS_IDX] & ADV_DATA_ONBD_OK) != ADV_DATA_ONBD_OK;
        }
        return false;
    }

    public boolean isProtocolValid() {
        // Bytes 14 and 15 must hold 0x02 and 0x2e; the length check on index 17 also covers them.
        return advData != null && advData.length > ADV_DATA_STATUS_IDX && advData[14] == 0x02 && advData[15] == 0x2e;
    }

    public boolean isWifiAvailable() {
        if (wifiOverridden) {
            return wifiValue;
        }
        if (advData != null && advData.length > ADV_DATA_STATUS_IDX) {
            // Available when the ADV_DATA_WIFI_OK bit is clear.
            return (advData[ADV_DATA_STATUS_IDX] & ADV_DATA_WIFI_OK) != ADV_DATA_WIFI_OK;
        }
        return false;
    }

    public void setOnboardPending(boolean value) {
        // Once set, the beacon bits are no longer read for this value, and nothing in this class
        // clears the override.
        onboardOverridden = true;
        this.onboardValue = value;
    }

    public void setWifiAvailable(boolean value) {
        wifiOverridden = true;
        this.wifiValue = value;
    }

}
