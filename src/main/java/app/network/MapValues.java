package app.network;

import json.JsonArray;
import json.JsonObject;

/**
 * When the key is missing or maps to null, lookups return false, 0.0, 0 or an empty string, and
 * getArray and getMap return null. A null map gives the same defaults everywhere except getMap.
 */
public abstract class MapValues {

    public static boolean getBoolean(JsonObject map, String key) {
        if ((map != null) && map.containsKey(key) && map.get(key) != null) {
            return (boolean) map.get(key);
        }
        return false;
    }

    public static Double getDouble(JsonObject map, String key) {
        if ((map != null) && map.containsKey(key) && map.get(key) != null) {
            // Only a Double is accepted. A whole number stored as Long throws ClassCastException.
            return (double) map.get(key);
        }
        return (double) 0;
    }

    public static Integer getInteger(JsonObject map, String key) {
        if ((map != null) && map.containsKey(key) && map.get(key) != null) {
            // The value must be a Long. intValue keeps the low 32 bits, so values outside the int
            // range wrap.
            Long value = (Long) map.get(key);
            return value.intValue();
        }
        return 0;
    }

    public static JsonArray getArray(JsonObject map, String key) {
        if (map == null) {
            return null;
        }
        if (map.containsKey(key) && map.get(key) != null) {
            return (JsonArray) map.get(key);
        }
        return null;
    }

    public static JsonObject getMap(JsonObject map, String key) {
         if (map.containsKey(key) && map.get(key) != null) {
             return (JsonObject) map.get(key);
        }
        return null;
    }

    public static String getString(JsonObject map, String key) {
        if ((map != null) && map.containsKey(key) && map.get(key) != null) {
            return (String) map.get(key);
        }
        return "";
    }
}
