package com.siemens.configapp.model.notification;

import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.ErrorCode;

/**
 * The message that goes with a box notification. Only the result codes of the box's commands
 * have one; any other notification has the message id -1.
 */
public abstract class NotificationParser {

    /**
     * The notification's result code, 1 to 11, or -1 when it carries no message.
     */
    public static int getMessageId(ErrorCode notify) {
        switch (notify) {
            case NO_ERRO: return 1;
            case NO_ENTITLEMENT: return 2;
            case LOGIN_FAILED: return 3;
            case GENERAL_ERROR: return 4;
            case WIFI_CONN_ERROR: return 5;
            case DOWNLOAD_ERROR: return 6;
            case FILE_INVALID: return 7;
            case DATA_INCORRECT: return 8;
            case MCL_ERROR: return 9;
            case LOGIN_LIMIT: return 10;
            case WIFI_NOT_AVAILABLE: return 11;
            default: return -1;
        }
    }

    /**
     * The text of the notification's message, or 0 when it carries none.
     */
    public static int getMessageResId(ErrorCode notify) {
        switch (notify) {
            case NO_ERRO: return R.string.notification_no_error;
            case NO_ENTITLEMENT: return R.string.notification_no_entitlement;
            case LOGIN_FAILED: return R.string.notification_login_failed;
            case GENERAL_ERROR: return R.string.notification_general_error;
            case WIFI_CONN_ERROR: return R.string.notification_wifi_conn_error;
            case DOWNLOAD_ERROR: return R.string.notification_download_error;
            case FILE_INVALID: return R.string.notification_file_invalid;
            case DATA_INCORRECT: return R.string.notification_data_incorrect;
            case MCL_ERROR: return R.string.notification_mcl_error;
            case LOGIN_LIMIT: return R.string.notification_login_limit;
            case WIFI_NOT_AVAILABLE: return R.string.notification_wifi_not_available;
            default: return 0;
        }
    }
}
