package com.gallavio.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.regex.Pattern;

import com.gallavio.client.localization.Localization;

/**
 * Null-tolerant string helpers. Every search and replace here is literal, never a regular
 * expression.
 */
public class StringUtil {

    private static final String PROTOCOL_SEPARATOR = "://";

    /**
     * Binary units: 1 MB is 1,048,576 bytes and 1 GB is 1024 MB.
     */
    private static final long MB = 1024L * 1024L;
    private static final long GB = 1024L * MB;

    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+'\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$");

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotNullNorEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    /**
     * Replaces every occurrence of the literal from with to. A null string gives null.
     */
    public static String replaceAll(String s, String from, String to) {
        // An empty "from" leaves s unchanged, because replacing "" would insert "to" between every
        // character. A null "to" deletes each occurrence.
        if (s == null || isNullOrEmpty(from)) {
            return s;
        }
        return s.replace(from, to == null ? "" : to);
    }

    public static String replaceAll(String s, char from, char to) {
        return s == null ? null : s.replace(from, to);
    }

    /**
     * Splits s at each occurrence of the literal separator. Empty elements are kept, so
     * split(join(v, sep), sep) gives v back when no value contains sep.
     */
    public static String[] split(String s, String sep) {
        // e.g. split("a,,b", ",") gives {"a", "", "b"}, and split("", ",") gives {""}. Neither s
        // nor sep may be null.
        Vector<String> parts = new Vector<String>();
        int start = 0;
        int idx;
        while ((idx = s.indexOf(sep, start)) != -1) {
            parts.add(s.substring(start, idx));
            start = idx + sep.length();
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * A null value is appended as "null". An empty array gives "".
     */
    public static String join(String[] values, String sep) {
        StringBuffer res = new StringBuffer();
        for (int i = 0; i < values.length; ++i) {
            if (i > 0) {
                res.append(sep);
            }
            res.append(values[i]);
        }
        return res.toString();
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean endsWithIgnoreCase(String s, String suffix) {
        if (s == null || suffix == null || suffix.length() > s.length()) {
            return false;
        }
        // Compares only the tail of s, ignoring case, without building lower-case copies.
        return s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static boolean areEqualOrBothNull(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static int lastIndexOf(String s, char c) {
        return s.lastIndexOf(c);
    }

    /**
     * Returns the extension of the file name in path, without the dot; empty when there is none.
     */
    public static String getFileExtension(String path) {
        int dot = extensionDot(path);
        return dot == -1 ? "" : path.substring(dot + 1);
    }

    public static String removeExtensionFromFilename(String fileName) {
        int dot = extensionDot(fileName);
        return dot == -1 ? fileName : fileName.substring(0, dot);
    }

    private static int extensionDot(String path) {
        if (path == null) {
            return -1;
        }
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        // The dot must come after the last slash with at least one character between them. So
        // ".profile", "a/.profile" and "dir.d/file" have no extension, and "file." has an empty
        // one.
        return dot > slash + 1 ? dot : -1;
    }

    /**
     * Encodes s for a URL query or a form body (UTF-8).
     */
    public static String encodeURLString(String s) {
        // A null string encodes to "", not to "null".
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }

    public static boolean isValidEmail(String email) {
        // Whitespace around the address is trimmed before matching.
        return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
    }

    /**
     * True for an http:// or https:// URL with a host after the protocol.
     */
    public static boolean isValidProtocol(String url) {
        String protocol = getProtocolFromUrl(url);
        return protocol != null
                && ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))
                && extractAddressFromUrl(url, protocol).length() > 0;
    }

    /**
     * Returns the protocol of url without "://" (e.g. "https"), or null if it has none.
     */
    public static String getProtocolFromUrl(String url) {
        if (url == null) {
            return null;
        }
        int idx = url.indexOf(PROTOCOL_SEPARATOR);
        return idx <= 0 ? null : url.substring(0, idx);
    }

    public static String removeProtocolFromUrl(String url) {
        if (url == null) {
            return null;
        }
        int idx = url.indexOf(PROTOCOL_SEPARATOR);
        // A URL with no protocol is returned unchanged.
        return idx <= 0 ? url : url.substring(idx + PROTOCOL_SEPARATOR.length());
    }

    /**
     * Returns the address of url: without the given protocol and without the path.
     */
    public static String extractAddressFromUrl(String url, String protocol) {
        if (url == null) {
            return null;
        }
        String address = url;
        if (protocol != null && address.regionMatches(true, 0, protocol + PROTOCOL_SEPARATOR, 0,
                protocol.length() + PROTOCOL_SEPARATOR.length())) {
            address = address.substring(protocol.length() + PROTOCOL_SEPARATOR.length());
        }
        int slash = address.indexOf('/');
        return slash == -1 ? address : address.substring(0, slash);
    }

    /**
     * Formats a size in MB, or in GB from 1 GB up, with at most one decimal,
     * e.g. "1.5 GB" or "100 MB".
     */
    public static String getFormattedSize(long bytes, String mbUnitLabel, String gbUnitLabel) {
        // GB is used from exactly 1 GB up. Anything smaller is in MB, even under 1 MB, e.g.
        // 524,288 bytes gives "0.5 MB".
        if (bytes >= GB) {
            return formatTenths(bytes, GB) + " " + gbUnitLabel;
        } else {
            return formatTenths(bytes, MB) + " " + mbUnitLabel;
        }
    }

    /**
     * Formats a file size with the localized units; an unknown size gives an empty string.
     */
    public static String getFileSizeAsHuman(Long bytes, Localization loc) {
        // A negative size is treated as unknown, like null.
        if (bytes == null || bytes.longValue() < 0) {
            return "";
        }
        return getFormattedSize(bytes.longValue(), loc.getLanguage("accountsettings_unitsMB"),
                loc.getLanguage("accountsettings_unitsGB"));
    }

    private static String formatTenths(long value, long unit) {
        // Rounds to the nearest tenth. e.g. 1,610,612,736 bytes in GB gives "1.5". 1,073,700,000
        // bytes stays below GB but rounds to 10240 tenths of an MB, giving "1024 MB".
        long tenths = Math.round(value * 10.0 / unit);
        long whole = tenths / 10;
        long fraction = tenths % 10;
        return fraction == 0 ? String.valueOf(whole) : whole + "." + fraction;
    }

    /**
     * Formats a duration in milliseconds as m:ss, or h:mm:ss from one hour up.
     */
    public static String getStringDuration(long millis) {
        // Milliseconds are truncated to whole seconds. e.g. 65,000 gives "1:05" and 3,725,000
        // gives "1:02:05". Minutes are zero-padded only when hours are shown.
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        StringBuffer res = new StringBuffer();
        if (hours > 0) {
            res.append(hours).append(':');
            if (minutes < 10) {
                res.append('0');
            }
        }
        res.append(minutes).append(':');
        if (seconds < 10) {
            res.append('0');
        }
        res.append(seconds);
        return res.toString();
    }
}
