/*
 * Represents one reason for replacing a box as an index and a name. parseList reads the "reasons"
 * array of a JSON object through parseReason and keeps entries with a non-negative index and a
 * non-empty name. getLabel localizes indexes 1, 2, 3 and 10 and shows the raw name for the others.
 */
package app.motor;

import android.content.Context;

import app.galrino.ReplacementStrings;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class BoxReplacementReason {

    /**
     * Returns 10, while getLabel localizes only 1, 2, 3 and 10, so indexes 4 to 9 show their name.
     */
    public static int getMaxIndex() {
        return 10;
    }

    private int index;
    private String name;

    private static BoxReplacementReason parseReason(JSONObject jsonObject) {
        BoxReplacementReason boxReplacementReason = new BoxReplacementReason();

        // An absent index becomes -1, which parseList rejects.
        boxReplacementReason.setIndex((((Long)jsonObject.get("index")) == null) ? -1 : ((Long)jsonObject.get("index")).intValue());
        boxReplacementReason.setName((String)jsonObject.get("name"));

        return boxReplacementReason;
    }

    public static List<BoxReplacementReason> parseList(String json) {
        List<BoxReplacementReason> reasonList = new ArrayList<>();
        JSONParser parser = new JSONParser();

        try {
            JSONObject jsonObject = (JSONObject)parser.parse(json);
            // A missing "reasons" key leaves null here, and the loop then throws
            // NullPointerException, which is not caught; only a ParseException gives an empty
            // list.
            JSONArray reasons = (JSONArray)jsonObject.get("reasons");

            for(Object o : reasons) {
                if(o instanceof JSONObject) {
                    BoxReplacementReason reason = parseReason((JSONObject)o);
                    // Same filter as AssetReplacementReason, so index 0 is accepted.
                    if(reason.getIndex() >= 0 && reason.getName() != null && !reason.getName().isEmpty()) {
                        reasonList.add(reason);
                    }
                }
            }
        }
        catch(ParseException e) {
            e.printStackTrace();
        }

        return reasonList;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getLabel(Context ctx) {
        String label;

        // For example, index 5 has no case and returns name, while index 10 returns the localized
        // text whatever the name is.
        switch(index) {
            case 1:
                label = ctx.getString(ReplacementStrings.replace_box_reason_mechanical_damage);
                break;
            case 2:
                label = ctx.getString(ReplacementStrings.replace_box_reason_electrical_defect);
                break;
            case 3:
                label = ctx.getString(ReplacementStrings.replace_box_reason_upgrade_to_new_type);
                break;
            case 10:
                label = ctx.getString(ReplacementStrings.replace_box_reason_other);
                break;
            default:
                label = name;
        }

        return label;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("Boxreplacement Reason:\n");
        builder.append("Index: ").append(index).append("\n");
        builder.append("Name: ").append(name).append("\n");

        return builder.toString();
    }
}
