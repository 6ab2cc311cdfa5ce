/*
 * Turns JSON text into JSONObject, JSONArray, String, Boolean, Integer, Long, Double and
 * JSONObject.NULL values by recursive descent over one string. Every method shares the cursor pos
 * and advances it past what it consumed. parseValue picks the object, array, string, number or
 * literal parser from the first non-white-space character, and objects and arrays call back into
 * parseValue for their members. parseDocument is the entry point, and each failure is a
 * JSONException whose message carries the cursor index.
 */
package com.gallavio.org.json.me;

/**
 * Parses JSON text (RFC 8259) into JSONObject, JSONArray and the plain value types.
 */
class JSONParser {

    private final String text;
    private int pos;

    JSONParser(String text) throws JSONException {
        if (text == null) {
            throw new JSONException("Null JSON text");
        }
        this.text = text;
    }

    /**
     * Parses the whole text as one value; only white space may follow it.
     */
    Object parseDocument() throws JSONException {
        // Trailing text such as "1 2" or "truex" is rejected here: parseValue stops after "1" or
        // "true", so pos is still short of the length.
        Object value = parseValue();
        skipWhiteSpace();
        if (pos < text.length()) {
            throw error("Unexpected text after the JSON value");
        }
        return value;
    }

    private Object parseValue() throws JSONException {
        skipWhiteSpace();
        if (pos >= text.length()) {
            throw error("Unexpected end of JSON text");
        }
        char c = text.charAt(pos);
        switch (c) {
            case '{':
                return parseObject();
            case '[':
                return parseArray();
            case '"':
                return parseString();
            case 't':
                expectWord("true");
                return Boolean.TRUE;
            case 'f':
                expectWord("false");
                return Boolean.FALSE;
            case 'n':
                expectWord("null");
                return JSONObject.NULL;
            default:
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return parseNumber();
                }
                throw error("Unexpected character '" + c + "'");
        }
    }

    /**
     * Called with pos on '{' and reads name/value pairs separated by commas until '}'. An empty
     * "{}" returns at once, while a trailing comma as in {"a":1,} fails with "Expected a quoted
     * name" because peek then sees '}'.
     */
    private JSONObject parseObject() throws JSONException {
        JSONObject res = new JSONObject();
        pos++; // '{'
        skipWhiteSpace();
        if (peek() == '}') {
            pos++;
            return res;
        }
        while (true) {
            skipWhiteSpace();
            if (peek() != '"') {
                throw error("Expected a quoted name");
            }
            String key = parseString();
            skipWhiteSpace();
            expect(':');
            res.put(key, parseValue());
            skipWhiteSpace();
            char c = next();
            if (c == '}') {
                return res;
            } else if (c != ',') {
                // Steps back so the error index points at the unexpected character and not the one
                // after it; at the end of the text next() has already thrown.
                pos--;
                throw error("Expected ',' or '}'");
            }
        }
    }

    /**
     * Same loop as parseObject without names; "[1,]" fails inside parseValue with "Unexpected
     * character ']'".
     */
    private JSONArray parseArray() throws JSONException {
        JSONArray res = new JSONArray();
        pos++; // '['
        skipWhiteSpace();
        if (peek() == ']') {
            pos++;
            return res;
        }
        while (true) {
            res.put(parseValue());
            skipWhiteSpace();
            char c = next();
            if (c == ']') {
                return res;
            } else if (c != ',') {
                pos--;
                throw error("Expected ',' or ']'");
            }
        }
    }

    /**
     * Called with pos on the opening quote; returns the decoded content and leaves pos after the
     * closing quote. Raw characters below 0x20 are refused, so a newline inside a string must be
     * written as \n.
     */
    private String parseString() throws JSONException {
        pos++; // opening quote
        StringBuffer sb = new StringBuffer();
        while (true) {
            if (pos >= text.length()) {
                throw error("Unterminated string");
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                return sb.toString();
            } else if (c < 0x20) {
                pos--;
                throw error("Control character in string");
            } else if (c == '\\') {
                char e = next();
                switch (e) {
                    case '"':  sb.append('"'); break;
                    case '\\': sb.append('\\'); break;
                    case '/':  sb.append('/'); break;
                    case 'b':  sb.append('\b'); break;
                    case 'f':  sb.append('\f'); break;
                    case 'n':  sb.append('\n'); break;
                    case 'r':  sb.append('\r'); break;
                    case 't':  sb.append('\t'); break;
                    case 'u':
                        if (pos + 4 > text.length()) {
                            throw error("Bad unicode escape");
                        }
                        try {
                            sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("Bad unicode escape");
                        }
                        pos += 4;
                        break;
                    default:
                        pos--;
                        throw error("Bad escape '\\" + e + "'");
                }
            } else {
                sb.append(c);
            }
        }
    }

    /**
     * Follows the JSON number grammar: an optional minus, then either a single 0 or a run of
     * digits, an optional fraction and an optional exponent. After a leading 0 no more digits are
     * read, so "012" ends at "0" and the caller rejects the '1'.
     */
    private Object parseNumber() throws JSONException {
        int start = pos;
        if (peek() == '-') {
            pos++;
        }
        if (!isDigit(peek())) {
            throw error("Bad number");
        }
        if (peek() == '0') {
            pos++;
        } else {
            skipDigits();
        }
        boolean integral = true;
        if (peek() == '.') {
            integral = false;
            pos++;
            if (!isDigit(peek())) {
                throw error("Bad number");
            }
            skipDigits();
        }
        if (peek() == 'e' || peek() == 'E') {
            integral = false;
            pos++;
            if (peek() == '+' || peek() == '-') {
                pos++;
            }
            if (!isDigit(peek())) {
                throw error("Bad number");
            }
            skipDigits();
        }
        String num = text.substring(start, pos);
        // Worked cases: "42" gives Integer, "3000000000" gives Long, "9223372036854775808"
        // overflows Long.parseLong and falls through to Double, and "1.0" or "1e2" are Double even
        // though whole.
        if (integral) {
            try {
                long l = Long.parseLong(num);
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                    return Integer.valueOf((int) l);
                }
                return Long.valueOf(l);
            } catch (NumberFormatException e) {
                // Too large for a long: kept as a double
            }
        }
        return Double.valueOf(num);
    }

    private void skipDigits() {
        while (isDigit(peek())) {
            pos++;
        }
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private void expectWord(String word) throws JSONException {
        // Only the word's own letters are checked, so "nullx" passes here and the caller rejects
        // the 'x'.
        if (!text.startsWith(word, pos)) {
            throw error("Unexpected word");
        }
        pos += word.length();
    }

    private void expect(char c) throws JSONException {
        if (peek() != c) {
            throw error("Expected '" + c + "'");
        }
        pos++;
    }

    /** The current character, or 0 at the end of the text. */
    private char peek() {
        // Returning 0 at the end lets callers compare without a bounds check, as 0 is never a
        // digit, quote, bracket or sign they test for.
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private char next() throws JSONException {
        if (pos >= text.length()) {
            throw error("Unexpected end of JSON text");
        }
        return text.charAt(pos++);
    }

    private void skipWhiteSpace() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                pos++;
            } else {
                break;
            }
        }
    }

    private JSONException error(String message) {
        return new JSONException(message + " at character " + pos);
    }
}
