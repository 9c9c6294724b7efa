/*
 * Callback contract for a request: cancellation, ErrorCode failure, integer progress, success.
 */
package app.network;

public interface RequestCallback {
    void onCancel();

    void onError(ErrorCode errorCode);

    void onProgress(int progress);

    void onSuccess();
}
