package upload;

/**
 * Events of one file transfer from the phone's file server, all delivered on the main thread.
 */
public interface UploadCallback {
    /**
     * The box has started to read a served file.
     */
    void onTransferStarted();

    /**
     * Bytes sent so far of the file's total size.
     */
    void onProgress(int sent, int total);

    /**
     * The transfer has ended: after the last byte, or when the box closed the connection early.
     */
    void onFinished();

    /**
     * A served file could not be read.
     */
    void onError();
}
