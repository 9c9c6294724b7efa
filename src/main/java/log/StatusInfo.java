package log;

/**
 * Severity of a log entry, taken from bits 16-23 of its code: 0 OK, 1 WARNING, 2 ERROR, 3 INFO.
 */
public enum StatusInfo {
    OK, WARNING, ERROR, INFO;

    /**
     * Returns null for a severity without a name.
     */
    public static StatusInfo fromCode(int code) {
        int severity = (code & 0xFF0000) >> 16;
        return severity < values().length ? values()[severity] : null;
    }
}
