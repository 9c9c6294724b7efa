/*
 * Outcome states of a network response; ErrorCode.fromResponseStatus maps some of them to codes.
 */
package app.network;

public enum ResponseStatus {
    WRONG_URL,
    FINISHED,
    SHARING_ASSET,
    NOT_AUTHORIZED,
    ALREADY_DEFINED,
    NOT_FOUND,
    SOME_RESULT_PROPERTIES_NOT_SUPPROTED,
    OPTION_REQUEST,
    INTERNAL_SERVER_ERROR,
    ERROR,
    UPDATE_APP,
    UPDATE_FW,
    QUOTA_EXCEEDED,
    MOTOR_CREATED_BY_OTHER_TENANT,
    NOT_ACCEPTABLE,
    API_ERROR,
    NO_RIGHTS,
    TIMEOUT,
    CREATION_FAILED,
    PLAUSICHECK_FAILED;

    /**
     * Each constant is one shared instance, so these fields are seen by every holder.
     */
    public String details;
    public String message;
}
