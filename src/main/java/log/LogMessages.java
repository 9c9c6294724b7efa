/*
 * Turns a log id, two values and a message type into display text. Three cases are built from the
 * values directly: assert entries, hard faults, and a firmware update with an old version.
 * Everything else is looked up in the rules from LogCsvLoader, which are loaded once and kept in
 * static fields. The lookup tries up to three rounds, from rules fixing id, val1 and val2 down to
 * rules fixing only the id. It returns the match of the first round that finds one and falls back
 * to a generic text with the id.
 */
package log;

import android.content.Context;

import com.siemens.configapp.R;

import java.util.List;

public abstract class LogMessages {

    private static final boolean LOG = false;
    private static final String TAG = "c";

    /**
     * Filled by the first call that reaches the table lookup and never reloaded, so a change of
     * device language after that keeps the first language's texts.
     */
    private static boolean loaded = false;
    private static List rules;

    private static void log(String msg) {
        // Logging is disabled.
    }

    public static String getLogMessage(int id, int val1, int val2, Context context, int messageType) {
        String res = null;

        // Assert entries are built from the values instead of a rule text
        final int ERROR_STATE_ASSERT = 0x0012; // DEC 18
        // val1 carries two 16-bit numbers: val1 0x00030010 with val2 7 shows 3 after part one, 16
        // after part two and 7 after part three.
        if (id == ERROR_STATE_ASSERT)
            return context.getString(R.string.fragment_log_sub_all_log_assert_part1) + " " +
                (val1 >> 16) + context.getString(R.string.fragment_log_sub_all_log_assert_part2) +
                " " + (val1 & 0xFFFF) + context.getString(R.string.fragment_log_sub_all_log_assert_part3) + " " + val2;

        // Hard fault entries show the reason, file and line from the values
        final int ERROR_STATE_HARD = 0x0002; // DEC 2
        if (id == ERROR_STATE_HARD) {
            String multiString;
            int line = (val2 & 0xFFFF);
            int file = (val2 >> 16);
            switch (val1) {
                case 0x01 :
                    multiString = context.getString(R.string.log_hard_fault_init) + " (" +
                            context.getString(R.string.log_hard_fault_file) + ": " + file + ", " +
                            context.getString(R.string.log_hard_fault_line) + ": " + line + ")";
                    return multiString;
                case 0x02 :
                    multiString = context.getString(R.string.log_hard_fault_program) + " (" +
                            context.getString(R.string.log_hard_fault_file) + ": " + file + ", " +
                            context.getString(R.string.log_hard_fault_line) + ": " + line + ")";
                    return multiString;
                case 0x03 :
                    multiString = context.getString(R.string.log_hard_fault_memory) + " (" +
                            context.getString(R.string.log_hard_fault_file) + ": " + file + ", " +
                            context.getString(R.string.log_hard_fault_line) + ": " + line + ")";
                    return multiString;
                case 0x04 :
                    multiString = context.getString(R.string.log_hard_fault_wifi) + " (" +
                        context.getString(R.string.log_hard_fault_file) + ": " + file + ", " +
                        context.getString(R.string.log_hard_fault_line) + ": " + line + ")";
                    return multiString;
                case 0x05 :
                    multiString = context.getString(R.string.log_hard_fault_sensor) + " (" +
                        context.getString(R.string.log_hard_fault_file) + ": " + file + ", " +
                        context.getString(R.string.log_hard_fault_line) + ": " + line + ")";
                    return multiString;
                case 0x06 :
                    multiString = context.getString(R.string.log_hard_fault_mcl) + " (" +
                        context.getString(R.string.log_hard_fault_file) + ": " + file + ", " +
                        context.getString(R.string.log_hard_fault_line) + ": " + line + ")";
                    return multiString;
                case 0x07 :
                    multiString = context.getString(R.string.log_hard_fault_crypt) + " (" +
                        context.getString(R.string.log_hard_fault_file) + ": " + file + ", " +
                        context.getString(R.string.log_hard_fault_line) + ": " + line + ")";
                    return multiString;
                case 0x08 :
                    multiString = context.getString(R.string.log_hard_fault_queue) + " (" +
                        context.getString(R.string.log_hard_fault_file) + ": " + file + ", " +
                        context.getString(R.string.log_hard_fault_line) + ": " + line + ")";
                    return multiString;
                case 0x09 :
                    multiString = context.getString(R.string.log_hard_fault_storage) + " (" +
                            context.getString(R.string.log_hard_fault_file) + ": " + file + ", " +
                            context.getString(R.string.log_hard_fault_line) + ": " + line + ")";
                    return multiString;
            }
            // Unknown hard fault reason
            return context.getString(R.string.fragment_log_sub_all_log_base) + "[ID: " + id + "]";
        }

        // Firmware update entries show the version packed into val2
        final int FW_UPDATE = 0x06;
        final int FW_UPDATE_OLD_VERSION = 0x09;
        if (id == FW_UPDATE && val1 == FW_UPDATE_OLD_VERSION) {
            // One version byte per part: val2 0x0102030A gives v1.2.3.10.
            int major = (val2 & 0xFF000000) >> 24;
            int minor = (val2 & 0xFF0000) >> 16;
            int patch = (val2 & 0xFF00) >> 8;
            int build = (val2 & 0xFF);
            String version = major + "." + minor + "." + patch + "." + build;
            return context.getString(R.string.fragment_log_sub_all_log_fw_update) + " v" + version;
        }

        // If not loaded yet, load rules from csv file
        if (!loaded) {
            log("not parsed, parsing");
            rules = LogCsvLoader.loadRules(context);
            // Set even when loading returned an empty list, so a missing asset is not retried and
            // later table lookups end in the generic text.
            loaded = true;
        }

        // Search for best fit
        log("checking id: " + id + " val1: " + val1 + " val2: " + val2);
        // Round one fits only rules with id, val1 and val2 all set and matching. The loop does not
        // stop at a hit, so the last fitting rule in the table wins.
        for (Object obj : rules) {
            LogCsvLoader.LogRule rule = (LogCsvLoader.LogRule) obj;
            // The loader stores only rules with an id, so this check skips none of the rules it
            // built.
            if (rule.getId() == null)
                continue;
            if (rule.getId() != id)
                continue;
            log("compare to id " + rule.getId());
            if (rule.getVal1() == null)
                continue;
            // A value fits when it is equal, or when the rule's flag is set and the entry's value
            // is larger: a rule >16 accepts 16, 17 and above but not 15.
            if (rule.getVal1() != val1 &&
                    (!rule.isVal1OrGreater() || val1 <= rule.getVal1()))
                continue;
            log("compare to val1 " + rule.getVal1());
            if (rule.getVal2()  == null)
                continue;
            if (rule.getVal2()  != val2 &&
                    (!rule.isVal2OrGreater() || val2 <= rule.getVal2()))
                continue;
            log("compare to val2 " + rule.getVal2());
            // Have full fit
            res = rule.getText(messageType);
        }
        log("round one, res is " + res);
        if (res != null)
            return res;

        // Have no full fit, try fit with id and val1
        for (Object obj : rules) {
            // Round two fits rules with val2 empty and val1 matching as above, again keeping the
            // last fit. A rule with val1 empty but val2 set fits none of the rounds.
            LogCsvLoader.LogRule rule = (LogCsvLoader.LogRule) obj;
            if (rule.getId() == null)
                continue;
            if (rule.getId() != id)
                continue;
            if (rule.getVal1() == null)
                continue;
            if (rule.getVal1() != val1 &&
                    (!rule.isVal1OrGreater() || val1 <= rule.getVal1()))
                continue;
            if (rule.getVal2()  != null)
                continue;
            // Have best fit so far
            res = rule.getText(messageType);
        }
        log("round two, res is " + res);
        if (res != null)
            return res;

        // Have just id fit
        for (Object obj : rules) {
            // Round three fits rules that set only the id, for entries whose values match no finer
            // rule.
            LogCsvLoader.LogRule rule = (LogCsvLoader.LogRule) obj;
            if (rule.getId() == null)
                continue;
            if (rule.getId() != id)
                continue;
            if (rule.getVal1()  != null)
                continue;
            if (rule.getVal2()  != null)
                continue;
            // Have best fit so far
            res = rule.getText(messageType);
        }
        log("round three, res is " + res);
        if (res != null)
            return res;

        // Nothing fitted, or the id is absent from the table: the generic text ends with the id,
        // e.g. [ID: 7].
        return context.getString(R.string.fragment_log_sub_all_log_base) + "[ID: " + id + "]";
    }
}
