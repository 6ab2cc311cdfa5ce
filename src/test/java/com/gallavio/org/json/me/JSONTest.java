/*
 * Checks the bundled JSON library: escapes and number types when parsing, round trips through
 * compact and indented output, building with chained put, the defaults of the opt accessors, the
 * JSONException from get accessors on missing or wrong-typed values, and the rejection of
 * malformed text.
 */
package com.gallavio.org.json.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JSONTest {

    @Test
    public void parseAndSerialiseRoundTrip() throws JSONException {
        // The name holds an escaped quote, a newline, a unicode escape and a slash, and 5000000000
        // is too large for an int.
        String text = "{\"data\":{\"name\":\"a \\\"b\\\"\\n\\u00e8/\",\"id\":7,\"size\":5000000000,"
                + "\"ok\":true,\"none\":null,\"items\":[1,\"x\",{\"k\":-2.5}],\"empty\":{}}}";
        JSONObject root = new JSONObject(text);
        JSONObject data = root.getJSONObject("data");

        assertEquals("a \"b\"\n\u00e8/", data.getString("name"));
        // Numbers that fit in an int come back as Integer (SyncTask casts them), larger ones as Long
        assertEquals(Integer.valueOf(1), data.getJSONArray("items").get(0));
        assertEquals(7L, data.getLong("id"));
        assertEquals(5000000000L, data.getLong("size"));
        assertTrue(data.getBoolean("ok"));
        assertTrue(data.has("none"));
        // A key holding null is present, yet optString gives an empty string for it.
        assertEquals("", data.optString("none"));
        assertEquals(-2.5, ((Double) data.getJSONArray("items").getJSONObject(2).get("k")).doubleValue(), 0);

        String compact = root.toString();
        // Compact output parses back to itself, and indented output with 2 spaces parses back to
        // the same compact form; a key at depth two is indented by 4 spaces.
        assertEquals(compact, new JSONObject(compact).toString());
        assertEquals(compact, new JSONObject(root.toString(2)).toString());
        assertTrue(root.toString(2).contains("\n    \"name\": "));

        JSONObject built = new JSONObject();
        JSONArray arr = new JSONArray().put("s").put(3).put(4L).put(new JSONObject().put("b", false));
        // A null value leaves gone out of the output, and 4L prints as plain 4, as the expected
        // string shows.
        built.put("arr", arr).put("n", 10L).put("i", 1).put("t", true).put("gone", (Object) null);
        assertEquals("{\"arr\":[\"s\",3,4,{\"b\":false}],\"n\":10,\"i\":1,\"t\":true}", built.toString());
    }

    @Test
    public void missingOrWrongTypedValuesThrowAndOptionalsDefault() throws JSONException {
        JSONObject o = new JSONObject("{\"s\":\"text\",\"a\":[],\"n\":3}");
        assertFalse(o.has("x"));
        assertEquals("", o.optString("x"));
        assertEquals("d", o.optString("x", "d"));
        assertEquals(9L, o.optLong("x", 9L));
        assertEquals(3L, o.optLong("n", 9L));
        assertTrue(o.optBoolean("x", true));
        // An opt accessor for the wrong type returns null instead of throwing.
        assertNull(o.optJSONArray("s"));
        assertNull(o.optJSONObject("a"));
        assertEquals("", o.getJSONArray("a").optString(0));

        expectFailure(o, "getString", "x");
        expectFailure(o, "getLong", "s");
        expectFailure(o, "getJSONObject", "a");
        expectFailure(o, "getJSONArray", "s");
        try {
            // Get on an empty array index throws instead of returning null.
            o.getJSONArray("a").get(0);
            fail();
        } catch (JSONException expected) {
        }
    }

    /**
     * Picks the accessor by name; any name other than the first three falls through to
     * getJSONArray.
     */
    private void expectFailure(JSONObject o, String method, String key) {
        try {
            if (method.equals("getString")) {
                o.getString(key);
            } else if (method.equals("getLong")) {
                o.getLong(key);
            } else if (method.equals("getJSONObject")) {
                o.getJSONObject(key);
            } else {
                o.getJSONArray(key);
            }
            fail(method + "(" + key + ") should throw");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void malformedTextThrows() {
        // Each text must be rejected: empty input, an array at top level, a missing brace, colon
        // or closing quote, a trailing comma, a bad literal, a leading zero, an unquoted key,
        // trailing text and markup.
        String[] bad = { "", "[1,2]", "{\"a\":1", "{\"a\" 1}", "{\"a\":1,}", "{\"a\":tru}", "{\"a\":01}",
                "{\"a\":\"x}", "{a:1}", "{\"a\":1} x", "<html>" };
        for (String text : bad) {
            try {
                new JSONObject(text);
                fail("parsed: " + text);
            } catch (JSONException expected) {
            }
        }
    }
}
