/*
 * Typed getters over json-simple objects that return a default instead of failing when the map is
 * null or the key is missing or mapped to null.
 */
package app.network;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public abstract class MapValues {

    public static boolean getBoolean(JSONObject map, String key) {
        if ((map != null) && map.containsKey(key) && map.get(key) != null) {
            // A value that is not a Boolean throws ClassCastException here.
            return (boolean) map.get(key);
        }
        return false;
    }

    public static Double getDouble(JSONObject map, String key) {
        if ((map != null) && map.containsKey(key) && map.get(key) != null) {
            // A whole number is parsed as Long, a fractional one as Double.
            return ((Number) map.get(key)).doubleValue();
        }
        // Returns 0.0 for a null map or a missing or null key.
        return (double) 0;
    }

    public static Integer getInteger(JSONObject map, String key) {
        if ((map != null) && map.containsKey(key) && map.get(key) != null) {
            // json-simple gives whole numbers as Long, so a fractional value fails this cast.
            // intValue keeps only the low 32 bits, so 4294967297 becomes 1.
            Long value = (Long) map.get(key);
            return value.intValue();
        }
        return 0;
    }

    public static JSONArray getArray(JSONObject map, String key) {
        if (map == null) {
            return null;
        }
        if (map.containsKey(key) && map.get(key) != null) {
            return (JSONArray) map.get(key);
        }
        return null;
    }

    public static JSONObject getMap(JSONObject map, String key) {
         // Unlike the other getters, this one does not check map for null, so callers must pass a
         // non-null map.
         if (map.containsKey(key) && map.get(key) != null) {
             return (JSONObject) map.get(key);
        }
        return null;
    }

    public static String getString(JSONObject map, String key) {
        if ((map != null) && map.containsKey(key) && map.get(key) != null) {
            return (String) map.get(key);
        }
        // Returns "" rather than null, so callers cannot tell a missing key from an empty string.
        return "";
    }
}
