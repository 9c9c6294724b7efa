/*
 * Represents one reason for replacing an asset as an index plus a name from JSON. parseList turns
 * the "reasons" array of a JSON object into a list through parseReason, dropping entries with a
 * negative index or a missing or empty name. getLabel maps indexes 1 to 10 to localized strings
 * and falls back to the name for any other index.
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

public class AssetReplacementReason {
    private static final String TAG = "d";

    /**
     * Matches the highest index that getLabel maps to a localized string.
     */
    public static int getMaxIndex() {
        return 10;
    }

    private int index;
    private String name;

    /**
     * A missing index becomes -1 so that parseList drops the entry; a non-integer index throws
     * ClassCastException.
     */
    private static AssetReplacementReason parseReason(JSONObject jsonObject) {
        AssetReplacementReason assetReplacementReason = new AssetReplacementReason();

        assetReplacementReason.setIndex((((Long)jsonObject.get("index")) == null) ? -1 : ((Long)jsonObject.get("index")).intValue());
        assetReplacementReason.setName((String)jsonObject.get("name"));

        return assetReplacementReason;
    }

    /**
     * Expects a top-level object. A top-level array or a missing "reasons" key throws
     * ClassCastException or NullPointerException, neither of which is caught, while malformed JSON
     * is printed and gives an empty list.
     */
    public static List<AssetReplacementReason> parseList(String json) {
        new StringBuilder().append("parsing json: ").append(json);
        List<AssetReplacementReason> reasonList = new ArrayList<>();
        JSONParser parser = new JSONParser();

        try {
            JSONObject jsonObject = (JSONObject)parser.parse(json);
            JSONArray reasons = (JSONArray)jsonObject.get("reasons");
            for(Object o : reasons) {
                if(o instanceof JSONObject) {
                    AssetReplacementReason assetReplacementReason = parseReason((JSONObject)o);
                    // For example, {"index":0,"name":"x"} is kept, but {"name":"x"} (index -1) and
                    // {"index":2,"name":""} are dropped.
                    if(assetReplacementReason.getIndex() >= 0 && assetReplacementReason.getName() != null && !assetReplacementReason.getName().isEmpty()) {
                        reasonList.add(assetReplacementReason);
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

    /**
     * The context is used only for indexes 1 to 10. For 0 or 11 the raw name is returned, which
     * parseList guarantees is non-empty but a directly built instance may leave null.
     */
    public String getLabel(Context ctx) {
        String label;

        switch(index) {
            case 1:
                label = ctx.getString(ReplacementStrings.replace_asset_reason_excessive_vibration);
                break;
            case 2:
                label = ctx.getString(ReplacementStrings.replace_asset_reason_unusua_noises);
                break;
            case 3:
                label = ctx.getString(ReplacementStrings.replace_asset_reason_leakage);
                break;
            case 4:
                label = ctx.getString(ReplacementStrings.replace_asset_reason_overheatin);
                break;
            case 5:
                label = ctx.getString(ReplacementStrings.replace_asset_reason_rotating_parts_not_moving);
                break;
            case 6:
                label = ctx.getString(ReplacementStrings.replace_asset_reason_movement_difficulty);
                break;
            case 7:
                label = ctx.getString(ReplacementStrings.replace_asset_reason_drop_in_speed);
                break;
            case 8:
                label = ctx.getString(ReplacementStrings.replace_asset_reason_imbalance_of_preassure);
                break;
            case 9:
                label = ctx.getString(ReplacementStrings.replace_asset_reason_visible_deformation);
                break;
            case 10:
                label = ctx.getString(ReplacementStrings.replace_asset_reason_other);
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

        builder.append("AssetReplacement Reason:\n");
        builder.append("Index: ").append(index).append("\n");
        builder.append("Name: ").append(name).append("\n");

        return builder.toString();
    }
}
