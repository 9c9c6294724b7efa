/*
 * Error kinds handed to callbacks; fromResponseStatus turns a network ResponseStatus into one of
 * them.
 */
package app.network;

import java.util.ArrayList;

public enum ErrorCode {
    NO_LOGIN,
    LOGIN_EXPIRED,
    NO_RIGHTS,
    UPDATE_APP,
    UPDATE_FW,
    NOT_AUTHORIZED,
    QUOTA_EXCEEDED,
    ALREADY_DEFINED,
    NOT_FOUND,
    NOT_ACCEPTABLE,
    MOTOR_CREATED_BY_OTHER_TENANT,
    TIMEOUT,
    NO_TEMPLATE,
    SHARING_ASSET,
    ERROR,
    CREATION_FAILED,
    PLAUSICHECK_FAILED,
    INTERNAL_ERROR;

    /**
     * Each enum constant is a single shared instance, so these mutable fields keep whatever was
     * last written for that constant, and every user of it sees the same values.
     */
    public ArrayList details = new ArrayList();
    public String message;

    /**
     * Statuses that have a matching code map to it. All others, including FINISHED,
     * CREATION_FAILED and PLAUSICHECK_FAILED, become ERROR. A null status throws
     * NullPointerException at the switch.
     */
    public static ErrorCode fromResponseStatus(ResponseStatus status) {
        switch (status) {
            case NOT_ACCEPTABLE:
                return NOT_ACCEPTABLE;
            case NOT_AUTHORIZED:
                return NOT_AUTHORIZED;
            case ALREADY_DEFINED:
                return ALREADY_DEFINED;
            case NOT_FOUND:
                return NOT_FOUND;
            case QUOTA_EXCEEDED:
                return QUOTA_EXCEEDED;
            case NO_RIGHTS:
                return NO_RIGHTS;
            case MOTOR_CREATED_BY_OTHER_TENANT:
                return MOTOR_CREATED_BY_OTHER_TENANT;
            case UPDATE_APP:
                return UPDATE_APP;
            case UPDATE_FW:
                return UPDATE_FW;
            case TIMEOUT:
                return TIMEOUT;
            case SHARING_ASSET:
                return SHARING_ASSET;
            default:
                return ERROR;
        }
    }
}
