/*
 * Holds one device log record, built from raw numbers or from a JSON object whose members are
 * strings, and renders it for display. The int code packs three parts that the getters split
 * apart: the low 16 bits are the log id, the next byte indexes STATUS_NAMES, and the top byte
 * selects stateless, coming or going. getMessage hands the id, both values and that message type
 * to LogMessages for the text. toTableRow joins time, status, numbers, sign and message into one
 * line of a box-drawn table.
 */
package log;

import android.content.Context;
import android.util.JsonReader;

import org.json.simple.JSONObject;

import com.siemens.lib_ble_v2.BleConstants;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class LogEntry {

    private static final String TAG = "a";
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss - dd.MM.yyyy");
    /**
     * Keys are the severity byte of code; the labels are padded to the same width so the status
     * column of toTableRow lines up.
     */
    private static HashMap STATUS_NAMES = new HashMap(){{
        put(0, "MSPH OK");
        put(1, "WARNING");
        put(2, "ERROR  ");
        put(3, "INFO   ");
    }};

    public static final int MSG_STATELESS = -1;
    public static final int MSG_COMING = -2;
    public static final int MSG_GOING = -3;

    /*********************************
     * private member objects        *
     ********************************/

    private Calendar calendar;

    /**
     * Recomputed from code by every setCode call, so it follows the current code.
     */
    private StatusInfo statusInfo;

    /*********************************
     * private member variables      *
     ********************************/

    private int code = 0;
    private int val1 = 0;
    private int val2 = 0;

    /**
     * Seconds since the epoch; it stays 0 when no time was read, which getTimeText shows as the
     * epoch.
     */
    private long time = 0;

    /*********************************
     * constructor                   *
     ********************************/

    public LogEntry(int code, int val1, int val2) {
        calendar = Calendar.getInstance();
        setCode(code);
        setVal1(val1);
        setVal2(val2);
    }

    /**
     * Creates an instance of the LogEntry class
     * @param reader reader positioned inside the JSON object of the entry
     */
    public LogEntry(JsonReader reader) throws IOException {
        // calendar is created by every constructor, so getTimeText and toTableRow work on any
        // entry.
        calendar = Calendar.getInstance();
        // The caller must call beginObject before this constructor and endObject after it; this
        // loop only consumes the members. Members that are absent keep their 0 defaults, and
        // unknown ones are skipped.
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch(name) {
                case "id":
                    // Values are read with nextString and then parsed, so a value that is not a
                    // decimal integer throws NumberFormatException.
                    setCode(Integer.parseInt(reader.nextString()));
                    log("found id " + code);
                    break;
                case "val1":
                    setVal1(Integer.parseInt(reader.nextString()));
                    log("found val1 " + val1);
                    break;
                case "val2":
                    setVal2(Integer.parseInt(reader.nextString()));
                    log("found val2 " + val2);
                    break;
                case "time":
                    setTime( Long.parseLong(reader.nextString()) );
                    log("found time " + time);
                    break;
                default:
                    // skip other members
                    reader.skipValue();
            }
        }
    }

    /**
     * Creates an instance of the LogEntry class
     * @param jo JSON object holding the entry's members as strings
     */
    public LogEntry(JSONObject jo) {
        calendar = Calendar.getInstance();
        // Every member must be present as a string: a missing one gives null, and parseInt or
        // parseLong then throws NumberFormatException.
        setCode(Integer.parseInt((String) jo.get("id")));
        setVal1(Integer.parseInt((String) jo.get("val1")));
        setVal2(Integer.parseInt((String) jo.get("val2")));
        setTime(Long.parseLong((String) jo.get("time")));
    }

    private static void log(String msg) {
        // Logging is disabled.
    }

    /*********************************
     * public methods                *
     ********************************/

    public int getId() {
        // Low 16 bits: code 0x01020005 gives id 5.
        return (code & 0xFFFF);
    }

    public int getSeverity() {
        // Second byte as severity: code 0x01020005 masks to 0x020000, and 131072 / 65535 gives 2,
        // the ERROR key of STATUS_NAMES.
        return ((code & 0xFF0000) / 0xFFFF);
    }

    private String getStatusName() {
        // A severity with no entry in STATUS_NAMES gives null, which toTableRow prints as the text
        // null.
        return (String) STATUS_NAMES.get((code & 0xFF0000 ) / 0xFFFF);
    }

    public String getStatusString() {
        return "[Status code: " + val1 + " / " + val2 + ", LogId: " + (code & 0xFFFF) + " ]";
    }

    public String getMessage(Context c) {
        return LogMessages.getLogMessage((code & 0xFFFF), val1, val2, c, getMessageType());
    }

    public String getSeveritySymbol() {
        // A top byte of 0 gives a blank, 1 gives + (coming), and any other value gives - (going),
        // matching getMessageType.
        return ((code & 0xFF000000) / 0xFFFFFF == 0) ? " " : (((code & 0xFF000000) / 0xFFFFFF == 1)) ?
                "+" : "-";
    }

    private int getMessageType() {
        return ((code & 0xFF000000) / 0xFFFFFF == 0) ? MSG_STATELESS : (((code & 0xFF000000) / 0xFFFFFF == 1)) ?
                MSG_COMING : MSG_GOING;
    }

    public String getTimeText() {
        // time is in seconds and Calendar wants milliseconds; the entry's own calendar is
        // overwritten on each call.
        calendar.setTimeInMillis(time * 1000);
        return DATE_FORMAT.format(calendar.getTime());
    }

    public boolean isEmpty() {
        // time is not checked, so an entry whose three numbers are all 0 counts as empty whatever
        // its time.
        return (code == 0) && (val1 == 0) && (val2 == 0);
    }

    public boolean isKnown() {
        log("checking log (id: " + (code & 0xFFFF) + ", val1: " + val1 + ", val2: " + val2);
        // Matches on id, val1 and val2 only; the severity and message-type bytes of code are
        // ignored, so a known error is found in any state.
        for (LogEntry le : (List<LogEntry>) BleConstants.ERROR_CODES) {
            if ((le.code & 0xFFFF) == (this.code & 0xFFFF) && le.val1 == this.val1 && le.val2 == this.val2)
                return true;
        }
        return false;
    }

    public void setCode(int code) {
        this.code = code;
        statusInfo = StatusInfo.fromCode(code);
    }

    public int getVal1() {
        return val1;
    }

    public void setVal1(int val1) {
        this.val1 = val1;
    }

    public int getVal2() {
        return val2;
    }

    public void setVal2(int val2) {
        this.val2 = val2;
    }

    public void setTime(long time) { this.time = time; }

    public String toTableRow(Context c) {
        final String newLine = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        sb.append("\u2551 ");
        sb.append(getTimeText());
        sb.append(" \u2551 ");
        sb.append(getStatusName());
        sb.append("   \u2551 ");
        // Columns are padded to fixed widths so rows line up: code 0x1020005 prints right-aligned
        // in 13 characters, then id 5 in 3.
        sb.append(String.format("%13s", "0x" + Integer.toHexString(code)));
        sb.append(" \u2551 ");
        sb.append(String.format("%3s", "" + (code & 0xFFFF)));
        sb.append(" \u2551 ");
        sb.append(String.format("%10s", val1));
        sb.append(" \u2551 ");
        sb.append(String.format("%8s", val2));
        sb.append(" \u2551  ");
        sb.append(getSeveritySymbol());
        sb.append("  \u2551 ");
        sb.append(getMessage(c));
        sb.append(newLine);
        return sb.toString();
    }

}
