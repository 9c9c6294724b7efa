/*
 * Single callback that reports progress steps as ErrorCode values.
 */
package com.siemens.lib_ble_v2;

public interface ProgressListener {
    void onProgress(ErrorCode errCode);
}
