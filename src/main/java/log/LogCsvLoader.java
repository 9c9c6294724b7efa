/*
 * Turns a semicolon-separated asset table into LogRule objects that LogMessages searches for the
 * text of a log entry. loadRules picks the German or the default asset from the device language.
 * It splits each line on semicolons, hands the fields to the LogRule constructor and keeps only
 * rules that got an id. Each rule holds an id, two optional values that may be marked as lower
 * bounds, and up to three texts. getText returns one of those texts for a message type defined in
 * LogEntry.
 */
package log;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class LogCsvLoader {

    private static final String TAG = "b";

    /**
     * Receives each stored rule and any read or close error from loadRules but discards them, so a
     * failed load shows only as a shorter or empty rule list.
     */
    private static void log(String msg) {
        // Logging is disabled.
    }


    /**
     * One table row: id, val1 and val2 are the match keys. A null value marks an empty field,
     * which LogMessages treats as a coarser rule, used only when no rule with that field set fits.
     */
    public static class LogRule {
        private Integer id;		// e.g. 0x010001, parsed to 65537 in the constructor
        private Integer val1;	// e.g. 0xFF; a leading ">" in the CSV sets val1OrGreater
        private boolean val1OrGreater = false;
        private Integer val2; 	// e.g. 0x010101; a leading ">" in the CSV sets val2OrGreater
        private boolean val2OrGreater = false;

        private String statelessText;
        private String comingText;
        private String goingText;

        /**
         * Needs at least four fields: id, val1, val2 and the stateless text. A shorter row leaves
         * id null, so loadRules drops it. A number that cannot be parsed throws
         * NumberFormatException, which loadRules does not catch.
         */
        public LogRule(String[] dataStringArray) {
            if (dataStringArray.length < 4) {
                this.id = null;
                return;
            }

            if (dataStringArray[0] != null && !dataStringArray[0].isEmpty()) {
                // A field holding an x is read as hex after its first two characters, one holding
                // a b as binary, and any other as decimal: 0x010001 gives 65537, 0b101 gives 5, 42
                // gives 42. The x test comes first, so 0xb0 is read as hex.
                if (dataStringArray[0].contains("x"))
                    this.id = Integer.parseInt(dataStringArray[0].substring(2), 16);
                else if (dataStringArray[0].contains("b"))
                    this.id = Integer.parseInt(dataStringArray[0].substring(2), 2);
                else
                    this.id = Integer.parseInt(dataStringArray[0]);
            } else
                this.id = null;

            if (dataStringArray[1] != null && !dataStringArray[1].isEmpty()) {
                // A leading > is cut off and makes the value a lower bound: >0x10 stores 16 with
                // the flag set, and LogMessages then accepts 16 or anything above it. The cut is
                // written back into the caller's array.
                if (dataStringArray[1].startsWith(">")) {
                    this.val1OrGreater = true;
                    dataStringArray[1] = dataStringArray[1].substring(1);
                }
                if (dataStringArray[1].contains("x"))
                    this.val1 = Integer.parseInt(dataStringArray[1].substring(2), 16);
                else if (dataStringArray[1].contains("b"))
                    this.val1 = Integer.parseInt(dataStringArray[1].substring(2), 2);
                else
                    this.val1 = Integer.parseInt(dataStringArray[1]);
            } else
                this.val1 = null;

            if (dataStringArray[2] != null && !dataStringArray[2].isEmpty()) {
                if (dataStringArray[2].startsWith(">")) {
                    this.val2OrGreater = true;
                    dataStringArray[2] = dataStringArray[2].substring(1);
                }
                if (dataStringArray[2].contains("x"))
                    this.val2 = Integer.parseInt(dataStringArray[2].substring(2), 16);
                else if (dataStringArray[2].contains("b"))
                    this.val2 = Integer.parseInt(dataStringArray[2].substring(2), 2);
                else
                    this.val2 = Integer.parseInt(dataStringArray[2]);
            } else
                this.val2 = null;

            // Field 3 is the stateless text. With five fields, field 4 becomes the coming text; with
            // six or more, fields 4 and 5 become the coming and going texts.
            if (dataStringArray.length == 4 || dataStringArray.length == 5) {
                this.statelessText = dataStringArray[3];
                this.comingText = dataStringArray.length == 5 ? dataStringArray[4] : null;
                this.goingText = null;
            } else if (dataStringArray.length >= 6) {
                this.statelessText = dataStringArray[3];
                this.comingText = dataStringArray[4];
                this.goingText = dataStringArray[5];
            }
        }

        public Integer getId() {
            return id;
        }

        public Integer getVal1() {
            return val1;
        }

        public boolean isVal1OrGreater() {
            return val1OrGreater;
        }

        public Integer getVal2() {
            return val2;
        }

        public boolean isVal2OrGreater() {
            return val2OrGreater;
        }

        /**
         * Returns the coming or going text for MSG_COMING or MSG_GOING when that text exists and
         * otherwise falls back to the stateless text, so a four-field rule serves all three
         * message types.
         */
        public String getText(int messageType) {
            if (messageType == LogEntry.MSG_COMING && this.comingText != null)
                return this.comingText;
            if (messageType == LogEntry.MSG_GOING && this.goingText != null)
                return this.goingText;

            return this.statelessText;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("LogDataObject[ID: ");
            if (id != null)
                sb.append(id);
            else
                sb.append("empty");

            sb.append("; Val1: ");
            if (val1 != null)
                sb.append(val1);
            else
                sb.append("empty");
            if (val1OrGreater)
                sb.append(" or greater");

            sb.append("; Val2: ");
            if (val2 != null)
                sb.append(val2);
            else
                sb.append("empty");
            if (val2OrGreater)
                sb.append(" or greater");

            sb.append("; String Stateless: ");
            sb.append(statelessText);
            sb.append("; String Coming: ");
            if (comingText != null)
                sb.append(comingText);
            else
                sb.append("empty");
            sb.append("; String Going: ");
            if (goingText != null)
                sb.append(goingText);
            else
                sb.append("empty");
            sb.append("]");

            return sb.toString();
        }
    }

    /**
     * Reads the whole asset on each call and returns a raw List of LogRule; LogMessages calls it
     * once and caches the result.
     */
    public static List loadRules(Context context)
    {
        List result = new ArrayList();
        BufferedReader reader = null;
        try {
            // Only the language code de selects the German asset; any other language reads the
            // default one.
            switch (Locale.getDefault().getLanguage()) {
                case "de" :
                    reader = new BufferedReader(
                            new InputStreamReader(context.getAssets().open("logstrings/de/log.csv"), "UTF-8")
                    );
                    break;
                default :
                    reader = new BufferedReader(
                            new InputStreamReader(context.getAssets().open("logstrings/default/log.csv"), "UTF-8")
                    );
            }

            // read line by line until the end of the file
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                // String.split drops trailing empty fields, so a row ending in ;; loses its empty
                // coming and going texts and is handled as a four-field row.
                String[] dataStringArray = mLine.split(";");
                LogRule logRule = new LogRule(dataStringArray);
                // Rows that came out with no id, such as blank lines or rows with fewer than four
                // fields, are skipped.
                if (logRule.getId() != null) {
                    result.add(logRule);
                    log(logRule.toString());
                }
            }
        } catch (IOException e) {
            // A missing asset or a read error ends the loop, and the rules read so far are still
            // returned.
            log(e.toString());
        } finally {
            // reader stays null if opening the asset failed, so the close is guarded.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    log(e.toString());
                }
            }
        }
        return result;
    }

}
