/*
 * Pairs an index with a name, and shows a localized form of the name when
 * GalriNoConstants.optionResources has an entry for it.
 */
package app.motor;

import android.content.Context;

import app.galrino.GalriNoConstants;
import org.json.simple.JSONObject;

public class IndexedLabel implements LocalizedItem {
    private int index;
    private String name;

    /**
     * Returns null instead of throwing when "index" is missing (unboxing null fails) or is not a
     * whole number, so callers must check for null.
     */
    public static IndexedLabel fromJson(JSONObject json) {
        IndexedLabel indexedLabel = new IndexedLabel();
        try {
            // A JSON number with a fraction is parsed as Double and fails this Long cast.
            indexedLabel.setIndex(((Long)json.get("index")).intValue());
            indexedLabel.setName((String)json.get("name"));
            return indexedLabel;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    @Override
    public String getDisplayName(Context ctx) {
        if(GalriNoConstants.optionResources.containsKey(name)) {
            // use localized label as display name
            return ctx.getString(GalriNoConstants.optionResources.get(name));
        } else {
            // use raw label as display name
            return name;
        }
    }

    @Override
    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
