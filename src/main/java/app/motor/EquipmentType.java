/*
 * Models one equipment-type option from the catalog. fromMap requires an integer index and a
 * string name. It copies the optional speed flags and the application link only when they are
 * present with the right type, and otherwise keeps their defaults. getDisplayName maps the name to
 * a localized string resource when the shared option map knows it, and otherwise returns the name
 * as it is.
 */
package app.motor;

import android.content.Context;

import org.json.simple.JSONObject;
import app.galrino.GalriNoConstants;

public class EquipmentType implements LocalizedItem {
    private int index;
    private String name;
    /**
     * The flags default to false and the link defaults to -1. These stay in place whenever the
     * JSON omits a value or gives it the wrong type.
     */
    private boolean speedOut = false;
    private boolean speedIn = false;
    private boolean speed = false;
    private boolean speedOptional = false;
    private int linkToApplication = -1;

    public static EquipmentType fromMap(final JSONObject map) {
        final EquipmentType item = new EquipmentType();
        try {
            // json-simple parses whole numbers as Long, so an index such as 2.0 (a Double) or "2"
            // (a String) rejects the whole entry.
            if (!map.containsKey("index") || map.get("index") == null || !(map.get("index") instanceof Long)) {
                return null;
            }
            // intValue keeps only the low 32 bits of a larger Long.
            item.setIndex(((Long) map.get("index")).intValue());

            if (!map.containsKey("name") || map.get("name") == null || !(map.get("name") instanceof String)) {
                return null;
            }
            item.setName((String) map.get("name"));

            if (map.containsKey("speedOut") && map.get("speedOut") != null &&
                    map.get("speedOut") instanceof Boolean) {
                item.setSpeedOut((Boolean) map.get("speedOut"));
            }
            if (map.containsKey("speedIn") && map.get("speedIn") != null &&
                    map.get("speedIn") instanceof Boolean) {
                item.setSpeedIn((Boolean) map.get("speedIn"));
            }
            if (map.containsKey("speed") && map.get("speed") != null && map.get("speed") instanceof Boolean) {
                item.setSpeed((Boolean) map.get("speed"));
            }
            if (map.containsKey("linkToApplication") && map.get("linkToApplication") != null
               && (map.get("linkToApplication") instanceof Long)) {
                item.setLinkToApplication(((Long) map.get("linkToApplication")).intValue());
            }
            // The JSON key is "isSpeedOptional", but it fills the speedOptional field.
            if (map.containsKey("isSpeedOptional") && map.get("isSpeedOptional") != null
            && (map.get("isSpeedOptional") instanceof Boolean)) {
                item.setSpeedOptional((Boolean) map.get("isSpeedOptional"));
            }

            return item;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getDisplayName(Context context) {
        // When the name is a key in optionResources, its value is cast to Integer and used as a
        // string resource id. When it is not, the raw catalog name is shown.
        if (GalriNoConstants.optionResources.containsKey(name)) {
            return context.getString((Integer) GalriNoConstants.optionResources.get(name));
        }
        return name;
    }

    @Override
    public int getIndex() {
        return index;
    }

    public int getLinkToApplication() {
        return linkToApplication;
    }

    public boolean isSpeed() {
        return speed;
    }

    public boolean isSpeedIn() {
        return speedIn;
    }

    public boolean isSpeedOptional() {
        return speedOptional;
    }

    public boolean isSpeedOut() {
        return speedOut;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLinkToApplication(int linkToApplication) {
        this.linkToApplication = linkToApplication;
    }

    public void setSpeed(boolean speed) {
        this.speed = speed;
    }

    public void setSpeedIn(boolean speedIn) {
        this.speedIn = speedIn;
    }

    public void setSpeedOptional(boolean speedOptional) {
        this.speedOptional = speedOptional;
    }

    public void setSpeedOut(boolean speedOut) {
        this.speedOut = speedOut;
    }
}
