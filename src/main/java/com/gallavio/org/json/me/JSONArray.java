package com.gallavio.org.json.me;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array: an ordered list of values, of the types described in {@link JSONObject}.
 */
public class JSONArray {

    /**
     * Elements are never null, because put stores JSONObject.NULL instead. A null from opt
     * therefore always means the index is out of range.
     */
    private final List<Object> list = new ArrayList<Object>();

    public JSONArray() {
    }

    public int length() {
        return list.size();
    }

    public Object get(int index) throws JSONException {
        if (index < 0 || index >= list.size()) {
            throw new JSONException("JSONArray[" + index + "] not found");
        }
        return list.get(index);
    }

    public String getString(int index) throws JSONException {
        // A JSON null element yields "null" here, unlike optString, which yields an empty string.
        return get(index).toString();
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        Object value = get(index);
        if (!(value instanceof JSONObject)) {
            throw new JSONException("JSONArray[" + index + "] is not a JSONObject");
        }
        return (JSONObject) value;
    }

    public JSONObject optJSONObject(int index) {
        Object value = opt(index);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * @return the value at index, or an empty string if there is none or it is null
     */
    public String optString(int index) {
        Object value = opt(index);
        return (value == null || value == JSONObject.NULL) ? "" : value.toString();
    }

    private Object opt(int index) {
        // Returns null only for an out-of-range index, because stored elements are never null.
        return (index < 0 || index >= list.size()) ? null : list.get(index);
    }

    /**
     * Appends value; null is appended as {@link JSONObject#NULL}.
     */
    public JSONArray put(Object value) {
        list.add(value == null ? JSONObject.NULL : value);
        return this;
    }

    public JSONArray put(int value) {
        return put(Integer.valueOf(value));
    }

    public JSONArray put(long value) {
        return put(Long.valueOf(value));
    }

    List<Object> values() {
        // Returns the live list, not a copy, so changes made through it change this array.
        // JSONWriter reads it directly.
        return list;
    }

    /**
     * @return the compact JSON text of this array
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        JSONWriter.write(sb, this, 0, 0);
        return sb.toString();
    }
}
