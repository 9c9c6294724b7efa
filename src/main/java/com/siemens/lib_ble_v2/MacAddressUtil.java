package com.siemens.lib_ble_v2;

/**
 * Util which generates ID from MAC-address string
 */
public abstract class MacAddressUtil {
    /**
     * Only six colon-separated groups are read; null, empty or any other group count gives "".
     * Example: tail 12:Ab:0f gives "120105". A group shorter than two characters throws, and
     * non-hex characters are dropped.
     */
    public static String parseMacTail(String macAddress) {
        String result = "";
        if (macAddress == null || macAddress.isEmpty()) return result;
        // last 3 bytes of MAC address
        String[] macStrings = macAddress.split(":");
        if (macStrings.length != 6) return result;
        for (int i = 3; i < 6; i++) {
            String macByteStr = macStrings[i];
            for (int j = 0; j < 2; j++) {
                if (macByteStr.charAt(j) >= '0' && macByteStr.charAt(j) <= '9') {
                    result += macByteStr.charAt(j);
                } else if (macByteStr.charAt(j) >= 'A' && macByteStr.charAt(j) <= 'F') {
                    // hex letters are appended as their offset from 'A'
                    result += (macByteStr.charAt(j) - 'A');
                } else if (macByteStr.charAt(j) >= 'a' && macByteStr.charAt(j) <= 'f') {
                    result += (macByteStr.charAt(j) - 'a');
                }
            }
        }
        return result;
    }

}
