/*
 * Stand-in for the third-party JSON path reader that RequestBuilder imports under a shortened
 * name. It reads a dotted path such as "$.properties.get_state" or "$type" (the dot after "$" is
 * optional) from JSON text or from a tree it made, and hands the parsing to Android's org.json.
 * Objects come back as d_2, arrays as a_2, whole numbers as Integer, decimals as Float; a missing
 * key reads as null.
 */
package b.a.a;

import c.a.a.a_2;
import c.a.a.d_2;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class e {

    private e() {
    }

    /** Parses json and reads path from it. */
    public static Object f(String json, String path) throws JSONException {
        return e(convert(new JSONTokener(json).nextValue()), path);
    }

    /** Reads path from a tree that f or this method returned. */
    public static Object e(Object tree, String path) {
        Object node = tree;
        for (String key : path.replaceFirst("^\\$\\.?", "").split("\\.")) {
            if (key.isEmpty()) {
                continue;
            }
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    private static Object convert(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            d_2 map = new d_2();
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String key = keys.next();
                map.put(key, convert(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            a_2 list = new a_2();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).floatValue();
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == JSONObject.NULL ? null : value;
    }
}
