package app.motor;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import a4.a_2;
import a4.c_2;
import b4.b_2;
import app.galrino.ReplacementStrings;

public class MotorReplacementReason {

    private static final String TAG = "p";

    private int index;
    private String name;

    public static int getLimit() {
        return 10;
    }

    /**
     * A missing index becomes -1, so parseList drops the entry. A non-Long index throws
     * ClassCastException, which parseList does not catch.
     */
    private static MotorReplacementReason fromMap(c_2 reasonMap) {
        MotorReplacementReason result = new MotorReplacementReason();
        result.setIndex(reasonMap.get("index")==null ? -1 : ((Long) reasonMap.get("index")).intValue());
        result.setName((String) reasonMap.get("name"));
        return result;
    }

    /**
     * Keeps only object entries with index >= 0 and a non-empty name, in input order. A b4.c_2
     * exception yields an empty list. A missing "reasons" array throws a NullPointerException in
     * the loop.
     */
    public static List parseList(final String json) {
        new StringBuilder().append("parsing json: ").append(json);
        final List result  = new ArrayList<MotorReplacementReason>();

        b_2 jsonParser = new b_2();
        try {
            c_2 jsonObj = (c_2) jsonParser.f(json);
            a_2 jsonArray = (a_2) jsonObj.get("reasons");
            for (Object obj : jsonArray) {
                if (obj instanceof c_2) {
                    MotorReplacementReason item = MotorReplacementReason.fromMap((c_2)obj);
                    if ((item.getIndex() >= 0) && (item.getName() != null) && (!item.getName().isEmpty())) {
                        result.add(item);
                    }
                }
            }
        } catch (b4.c_2 e) {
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

    /**
     * Indices 1, 2, 3 and 10 map to built-in strings. Any other index falls back to the name from
     * the server, which may be null.
     */
    public String getLocalizedName(Context context) {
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
