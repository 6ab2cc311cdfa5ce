package com.gallavio.org.json.me;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object: an ordered map from names to values. Values are String, Integer, Long, Double,
 * Boolean, JSONObject, JSONArray or {@link #NULL}. Numbers parsed from text come back as Integer
 * when they fit in an int, as Long when they fit in a long, otherwise as Double.
 *
 * The get methods throw a JSONException when the name is missing or the value has the wrong
 * type; the opt methods return a default instead.
 */
public class JSONObject {

    /**
     * The JSON null value. A name mapped to it is present ({@link #has} is true).
     */
    public static final Object NULL = new Object() {
        // getString returns this text for a JSON null, and JSONWriter writes null by checking
        // identity with this object.
        public String toString() {
            return "null";
        }
    };

    /**
     * Insertion order is kept, so output lists members in the order they were put or parsed.
     * Putting an existing name keeps its first position but takes the new value.
     */
    private final Map<String, Object> map = new LinkedHashMap<String, Object>();

    public JSONObject() {
    }

    /**
     * Parses the given JSON text, which must hold one object.
     */
    public JSONObject(String json) throws JSONException {
        JSONParser parser = new JSONParser(json);
        Object value = parser.parseDocument();
        if (!(value instanceof JSONObject)) {
            throw new JSONException("A JSON object text must begin with '{'");
        }
        // The parser builds a fresh object, and its entries are copied in order into this one.
        map.putAll(((JSONObject) value).map);
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    public Object get(String key) throws JSONException {
        if (key == null) {
            throw new JSONException("Null key");
        }
        Object value = map.get(key);
        // The map never holds null, because put removes the name instead. Null here therefore
        // always means missing. A JSON null value passes this check.
        if (value == null) {
            throw new JSONException("JSONObject[" + JSONWriter.quote(key) + "] not found");
        }
        return value;
    }

    public String getString(String key) throws JSONException {
        return get(key).toString();
    }

    public long getLong(String key) throws JSONException {
        Object value = get(key);
        // Numbers are truncated (2.9 gives 2), and numeric strings such as "42" are accepted. A
        // JSON null value fails the type check.
        Long res = JSONWriter.toLong(value);
        if (res == null) {
            throw typeError(key, "a number");
        }
        return res.longValue();
    }

    public boolean getBoolean(String key) throws JSONException {
        Object value = get(key);
        // Also accepts the strings "true" and "false" in any letter case.
        Boolean res = JSONWriter.toBoolean(value);
        if (res == null) {
            throw typeError(key, "a boolean");
        }
        return res.booleanValue();
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        Object value = get(key);
        if (!(value instanceof JSONObject)) {
            throw typeError(key, "a JSONObject");
        }
        return (JSONObject) value;
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        Object value = get(key);
        if (!(value instanceof JSONArray)) {
            throw typeError(key, "a JSONArray");
        }
        return (JSONArray) value;
    }

    private JSONException typeError(String key, String type) {
        return new JSONException("JSONObject[" + JSONWriter.quote(key) + "] is not " + type);
    }

    /**
     * @return the value, or an empty string if the name is missing or null
     */
    public String optString(String key) {
        return optString(key, "");
    }

    public String optString(String key, String defaultValue) {
        // A null key is not rejected here: the lookup finds nothing and the default is returned.
        Object value = map.get(key);
        return (value == null || value == NULL) ? defaultValue : value.toString();
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        Boolean res = JSONWriter.toBoolean(map.get(key));
        return res == null ? defaultValue : res.booleanValue();
    }

    public long optLong(String key, long defaultValue) {
        Long res = JSONWriter.toLong(map.get(key));
        return res == null ? defaultValue : res.longValue();
    }

    public JSONObject optJSONObject(String key) {
        Object value = map.get(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public JSONArray optJSONArray(String key) {
        Object value = map.get(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /**
     * Maps key to value; a null value removes the key.
     */
    public JSONObject put(String key, Object value) throws JSONException {
        if (key == null) {
            throw new JSONException("Null key");
        }
        if (value == null) {
            // Removing the name is what keeps the map free of nulls. To store a JSON null, pass
            // NULL.
            map.remove(key);
        } else {
            map.put(key, value);
        }
        return this;
    }

    public JSONObject put(String key, long value) throws JSONException {
        return put(key, Long.valueOf(value));
    }

    public JSONObject put(String key, int value) throws JSONException {
        return put(key, Integer.valueOf(value));
    }

    public JSONObject put(String key, boolean value) throws JSONException {
        return put(key, Boolean.valueOf(value));
    }

    Iterator<Map.Entry<String, Object>> entries() {
        // The iterator is live and fail-fast, so adding or removing names during iteration makes
        // it throw.
        return map.entrySet().iterator();
    }

    int size() {
        return map.size();
    }

    /**
     * @return the compact JSON text of this object
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        JSONWriter.write(sb, this, 0, 0);
        return sb.toString();
    }

    /**
     * @return the JSON text of this object, indented by indentFactor spaces per level
     */
    public String toString(int indentFactor) throws JSONException {
        StringBuffer sb = new StringBuffer();
        // Nesting starts at indent 0. With indentFactor 2, top-level members sit at 2 spaces and
        // their children at 4.
        JSONWriter.write(sb, this, indentFactor, 0);
        return sb.toString();
    }
}
