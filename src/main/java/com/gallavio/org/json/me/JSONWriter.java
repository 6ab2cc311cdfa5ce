/*
 * Turns values back into JSON text and converts stored values for the typed getters. write
 * recurses through JSONObject and JSONArray, appending to one shared StringBuffer; newLine adds
 * breaks and indentation only when indentFactor is positive, and quote escapes every name and
 * string. toLong and toBoolean return null when a value cannot be converted, leaving the caller to
 * pick the error.
 */
package com.gallavio.org.json.me;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Writes JSON text and converts values for the typed getters.
 */
class JSONWriter {

    private JSONWriter() {
    }

    /**
     * Appends the JSON text of value. With indentFactor 0 the text is compact, otherwise each
     * member goes on its own line, indented by indentFactor spaces per level.
     */
    static void write(StringBuffer sb, Object value, int indentFactor, int indent) {
        // indent is the current depth in spaces: members go at indent + indentFactor and the
        // closing bracket back at indent, so with factor 2 top-level members sit at 2 spaces and
        // the brace at 0.
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            sb.append('{');
            Iterator<Map.Entry<String, Object>> it = obj.entries();
            boolean first = true;
            while (it.hasNext()) {
                Map.Entry<String, Object> e = it.next();
                if (!first) {
                    sb.append(',');
                }
                first = false;
                newLine(sb, indentFactor, indent + indentFactor);
                sb.append(quote(e.getKey())).append(':');
                if (indentFactor > 0) {
                    sb.append(' ');
                }
                write(sb, e.getValue(), indentFactor, indent + indentFactor);
            }
            // An empty object is written as "{}" with no line break, since first is still true.
            if (!first) {
                newLine(sb, indentFactor, indent);
            }
            sb.append('}');
        } else if (value instanceof JSONArray) {
            List<Object> values = ((JSONArray) value).values();
            sb.append('[');
            for (int i = 0; i < values.size(); ++i) {
                if (i > 0) {
                    sb.append(',');
                }
                newLine(sb, indentFactor, indent + indentFactor);
                write(sb, values.get(i), indentFactor, indent + indentFactor);
            }
            if (!values.isEmpty()) {
                newLine(sb, indentFactor, indent);
            }
            sb.append(']');
        } else if (value == null || value == JSONObject.NULL) {
            sb.append("null");
        } else if (value instanceof Boolean) {
            sb.append(value.toString());
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // JSON has no NaN or infinity, so those are written as null.
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                sb.append("null");
            } else if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                sb.append((long) d);
            } else {
                sb.append(Double.toString(d));
            }
        } else if (value instanceof Number) {
            sb.append(value.toString());
        } else {
            // Any other object, Strings included, is written as its toString, quoted.
            sb.append(quote(value.toString()));
        }
    }

    private static void newLine(StringBuffer sb, int indentFactor, int indent) {
        if (indentFactor > 0) {
            sb.append('\n');
            for (int i = 0; i < indent; ++i) {
                sb.append(' ');
            }
        }
    }

    /**
     * @return s as a JSON string literal, with quotes and escapes
     */
    static String quote(String s) {
        StringBuffer sb = new StringBuffer(s.length() + 2);
        sb.append('"');
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || (c >= 0x7f && c <= 0x9f) || c == '\u2028' || c == '\u2029') {
                        String hex = Integer.toHexString(c);
                        sb.append("\\u");
                        for (int k = hex.length(); k < 4; ++k) {
                            sb.append('0');
                        }
                        sb.append(hex);
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * @return value as a long (numbers, and strings holding a number), or null
     */
    static Long toLong(Object value) {
        if (value instanceof Number) {
            // Other numbers are narrowed by longValue, so 2.9 gives 2.
            return Long.valueOf(((Number) value).longValue());
        }
        if (value instanceof String) {
            try {
                return Long.valueOf(Long.parseLong(((String) value).trim()));
            } catch (NumberFormatException e) {
                try {
                    // A string such as "2.5" fails Long.parseLong, is read as a double and
                    // truncated to 2; a value beyond the long range is clamped by the cast.
                    return Long.valueOf((long) Double.parseDouble((String) value));
                } catch (NumberFormatException e2) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * @return value as a boolean (Boolean, or the strings "true"/"false"), or null
     */
    static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // Case is ignored, so "TRUE" and "False" convert, while "1" or "yes" give null.
            if ("true".equalsIgnoreCase((String) value)) {
                return Boolean.TRUE;
            } else if ("false".equalsIgnoreCase((String) value)) {
                return Boolean.FALSE;
            }
        }
        return null;
    }
}
