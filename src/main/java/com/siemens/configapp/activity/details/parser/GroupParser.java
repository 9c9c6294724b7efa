package com.siemens.configapp.activity.details.parser;

import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a box answer of one parameter group, {"<command>":{"key":"value",...}}, into its values.
 * Each parse replaces the values of the parse before; an answer that cannot be read leaves the
 * values read up to the fault.
 */
abstract class GroupParser {

    protected final Map<String, String> values = new LinkedHashMap<>();

    public void parse(String json) {
        values.clear();
        if (json == null) {
            return;
        }
        JsonReader reader = new JsonReader(new StringReader(json));
        try {
            reader.beginObject();
            reader.nextName();
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                values.put(key, reader.nextString());
            }
            reader.endObject();
            reader.endObject();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    protected String get(String key) {
        return values.get(key);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + values;
    }
}
