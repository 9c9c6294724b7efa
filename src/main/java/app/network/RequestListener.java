/*
 * Listener contract for a request's start, integer progress, ErrorCode failure and finish.
 */
package app.network;

public interface RequestListener {
    void onError(ErrorCode errorCode);

    void onFinished();

    void onProgress(int progress);

    void onStart();
}
