/*
 * Callback contract with one method for an ErrorCode failure and one for completion.
 */
package app.network;

public interface ErrorCallback {
    void onError(ErrorCode errorCode);

    void onFinished();
}
