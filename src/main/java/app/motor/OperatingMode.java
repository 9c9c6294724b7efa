/*
 * Represents one operating mode from the catalog. fromMap builds it from an index and a name, and
 * returns null when building fails. getDisplayName localizes the name through the shared option
 * resource map when it finds the name there.
 */
package app.motor;

import android.content.Context;

import org.json.simple.JSONObject;
import app.galrino.GalriNoConstants;

public class OperatingMode implements LocalizedItem {
    private int index;
    private String name;

    public static OperatingMode fromMap(final JSONObject map) {
        final OperatingMode item = new OperatingMode();
        try {
            // A missing index fails when it is unboxed, and a non-Long index fails its cast. Both
            // are caught and give null. A missing name is not an error and leaves the name null.
            item.setIndex(((Long) map.get("index")).intValue());
            item.setName((String) map.get("name"));
            return item;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getDisplayName(Context context) {
        if (GalriNoConstants.optionResources.containsKey(name)) {
            return context.getString((Integer) GalriNoConstants.optionResources.get(name));
        }
        return name;
    }

    @Override
    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

}
