/*
 * Maps numeric status codes, including the 4-byte form read from a device, to named constants,
 * with UNKNOWN as the fallback.
 */
package com.siemens.lib_ble_v2;

public enum ErrorCode {
    EMPTY(0),
    NO_ERRO(1),
    NO_ENTITLEMENT(2),
    LOGIN_FAILED(3),
    GENERAL_ERROR(4),
    WIFI_CONN_ERROR(5),
    DOWNLOAD_ERROR(6),
    FILE_INVALID(7),
    DATA_INCORRECT(8),
    MCL_ERROR(9),
    LOGIN_LIMIT(10),
    WIFI_NOT_AVAILABLE(11),
    PM_OFF(0x2000),
    PM_1(0x2001),
    PM_2(0x2002),
    PM_3(0x2003),
    PM_4(0x2004),
    PM_5(0x2005),
    PM_6(0x2006),
    UNKNOWN(0x9999);

    private int code;
    /**
     * fromBytes sets this flag on the shared enum constant, so it stays true for every later use
     * of that constant.
     */
    private boolean pmMode;

    ErrorCode(int code) {
        this.code = code;
    }

    /**
     * Returns the eleven codes from NO_ERRO through WIFI_NOT_AVAILABLE, and leaves out EMPTY, the
     * PM_ codes and UNKNOWN.
     */
    public static ErrorCode[] errorCodes() {
        return new ErrorCode[]{
                NO_ERRO, NO_ENTITLEMENT, LOGIN_FAILED,
                GENERAL_ERROR, WIFI_CONN_ERROR, DOWNLOAD_ERROR,
                FILE_INVALID, DATA_INCORRECT, MCL_ERROR,
                LOGIN_LIMIT, WIFI_NOT_AVAILABLE
        };
    }

    public static ErrorCode fromCode(int code) {
        ErrorCode result = UNKNOWN;
        for (ErrorCode errorCode : values()) {
            if (errorCode.code == code) return errorCode;
        }
        return result;
    }

    public static ErrorCode fromBytes(byte[] bytes) {
        int result = 0;
        if (bytes != null && bytes.length >= 4) {
            // Little-endian: bytes[0] is the lowest byte. Null input or fewer than 4 bytes gives
            // 0, which maps to EMPTY.
            result = (bytes[3] << 24) |
                    (((int) bytes[2] & 0xff) << 16) |
                    (((int) bytes[1] & 0xff) << 8) |
                    ((int) bytes[0] & 0xff);
        }
        // Example: bytes 05 10 00 00 give 0x1005. Subtracting 0x1000 leaves 5, which gives
        // WIFI_CONN_ERROR with pmMode set.
        if (result >= 0x1000 && result < 0x2000) {
            result -= 0x1000;
            ErrorCode errorCode = fromCode(result);
            errorCode.pmMode = true;
            return errorCode;
        }
        return fromCode(result);
    }
}
