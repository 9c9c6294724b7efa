/*
 * Parses and localizes the reasons given for replacing a motor. parseList reads the "reasons"
 * array, and turns each object into an instance through fromMap. It keeps only entries that have a
 * usable index and a name. getLocalizedName swaps four known indexes for fixed localized strings
 * and falls back to the parsed name for any other index.
 */
package app.motor;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import app.galrino.ReplacementStrings;

public class MotorReplacementReason {

    private static final String TAG = "p";

    private int index;
    private String name;

    /**
     * This is a fixed 10 and does not depend on any parsed list.
     */
    public static int getLimit() {
        return 10;
    }

    private static MotorReplacementReason fromMap(JSONObject reasonMap) {
        MotorReplacementReason result = new MotorReplacementReason();
        // A missing or null index becomes -1, so parseList drops that entry. An index that is not
        // a Long throws ClassCastException. parseList does not catch that exception, so it escapes
        // to the caller.
        result.setIndex(reasonMap.get("index")==null ? -1 : ((Long) reasonMap.get("index")).intValue());
        result.setName((String) reasonMap.get("name"));
        return result;
    }

    /**
     * Keeps only object entries with index >= 0 and a non-empty name, in input order. A ParseException
     * exception yields an empty list. A missing "reasons" array throws a NullPointerException in
     * the loop.
     */
    public static List parseList(final String json) {
        new StringBuilder().append("parsing json: ").append(json);
        final List result  = new ArrayList<MotorReplacementReason>();

        JSONParser jsonParser = new JSONParser();
        try {
            JSONObject jsonObj = (JSONObject) jsonParser.parse(json);
            JSONArray jsonArray = (JSONArray) jsonObj.get("reasons");
            for (Object obj : jsonArray) {
                if (obj instanceof JSONObject) {
                    MotorReplacementReason item = MotorReplacementReason.fromMap((JSONObject)obj);
                    // Example: {"index":2,"name":""} is dropped, {"index":-1,"name":"x"} is
                    // dropped, and {"index":2,"name":"x"} is kept.
                    if ((item.getIndex() >= 0) && (item.getName() != null) && (!item.getName().isEmpty())) {
                        result.add(item);
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;

    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getLocalizedName(Context context) {
        // Indexes 10, 1, 2 and 3 always show the app's own strings, whatever name the server sent.
        // Any other index shows the parsed name.
        switch (index) {
            case 10:
                return context.getString(ReplacementStrings.replace_motor_reason_other);

            case 1:
                return context.getString(ReplacementStrings.replace_motor_reason_bearing_damage);

            case 2:
                return context.getString(ReplacementStrings.replace_motor_reason_winding_defect);

            case 3:
                return context.getString(ReplacementStrings.replace_motor_reason_fan_defect);

            default:
                return name;
        }
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "MotorReplacement Reason:" + "\n" +
                "Index: " + index + "\n" +
                "Name: " + name + "\n";
    }
}
