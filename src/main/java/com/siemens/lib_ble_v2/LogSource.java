/*
 * Wraps either a bare mode (TIMEOUT or DATA_INCORRECT) or a LogEntry in LOG mode. readLog returns
 * the entry's message only in LOG mode and null otherwise.
 */
package com.siemens.lib_ble_v2;

import android.content.Context;
import log.LogEntry;

public class LogSource {
    private SourceMode mode;
    private LogEntry log;

    public LogSource(SourceMode mode) {
        this.mode = mode;
    }

    public LogSource(LogEntry log) {
        this.mode = SourceMode.LOG;
        this.log = log;
    }

    public String readLog(Context context) {
        if (!isLog()) return null;
        return log.getMessage(context);
    }

    public boolean isLog() {
        return mode == SourceMode.LOG;
    }

    public enum SourceMode {
        TIMEOUT, DATA_INCORRECT, LOG
    }
}
