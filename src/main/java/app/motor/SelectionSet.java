/*
 * Holds a numbered set of option labels with a housing, a key and the current choice. addOption
 * fills the map lazily and returns this, so calls can be chained. getOptionLabels turns the map
 * into a localized array ordered by key. At least one addOption call must come before
 * getOptionLabels or toString, because both of them use the map.
 */
package app.motor;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.galrino.GalriNoConstants;

public class SelectionSet {
    private static final String TAG = "s";

    private String housing;
    private String key;
    /**
     * Keys are autoboxed Integers. Adding an existing key again replaces its label.
     */
    HashMap options;
    /**
     * Starts at -1 until select is called.
     */
    private int selection = -1;

    public SelectionSet addOption(int key, String value) {
        if(this.options == null) {
            this.options = new HashMap();
        }
        this.options.put(key, value);
        return this;
    }

    public String getHousing() {
        return this.housing;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Labels are looked up by keys 0 to size-1, so the keys must run without gaps from 0. Example:
     * keys 0, 1 and 5 give size 3, and slot 2 reads options.get(2), which is null.
     */
    public String[] getOptionLabels(Context context) {
        String[] optionsList = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            optionsList[i] = (String) options.get(i);
            if (GalriNoConstants.optionResources.containsKey(optionsList[i])) {
                optionsList[i] = context.getString((Integer) GalriNoConstants.optionResources.get(optionsList[i]));
            }
        }
        return optionsList;
    }

    public int getSelection() {
        return this.selection;
    }

    public void select(int selection) {
        this.selection = selection;
    }

    public void setHousing(String housing) {
        this.housing = housing;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Key: ");
        sb.append(this.getKey());
        sb.append(" housing: ");
        sb.append(this.getHousing());
        sb.append(" / selection: ");
        sb.append(this.getSelection());
        sb.append(" / [");
        // HashMap iteration order is used here, so the options may print in any order, not in key
        // or insertion order.
        for(Map.Entry entry : (Set<Map.Entry>) options.entrySet()) {
            sb.append(entry.getKey());
            sb.append(" - ");
            sb.append((String) entry.getValue());
            sb.append(" / ");
        }
        sb.append("]");
        return sb.toString();
    }

}
