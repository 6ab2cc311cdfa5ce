/*
 * Encodes the services an item was exported to as a single string of alternating names and values,
 * and reads the names back out. encode turns a Hashtable of service name to Long timestamp into
 * pairs and can append an email pair whose value is "N/A". decodeServices keeps only the names,
 * and the public addEmail appends the email pair to an encoded string unless it is already there.
 */
package com.gallavio.client.source;

import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;

public class ExportsInfoHandler {

    private static final String TAG_LOG = ExportsInfoHandler.class.getSimpleName();

    /**
     * Fictional service name
     */
    public static final String EMAIL = "email";

    /**
     * SEP separates a name from its value and also one pair from the next, so an encoded string
     * splits into pieces with names at the even indexes.
     */
    public static final char SEP = '\u001F';

    /**
     * Converts the Hashtable with the services name - exportDate to a string.
     * The string is in the format:
     * service_name + SEP + export_date
     * export_date is a timestamp
     * Email share info will always be of the form: "email" + SEP + "N/A"
     *
     */
    public static String encode(Hashtable info, boolean email) {
        StringBuffer res = new StringBuffer();
        if (info != null) {
            Enumeration keys = info.keys();
            // Hashtable enumeration order is unspecified, so the order of the pairs can vary. Each
            // value must be a non-null Long, or the cast or toString throws.
            while (keys.hasMoreElements()) {
                String service = (String)keys.nextElement();
                Long exportDate = (Long)info.get(service);
                // The separator goes before every pair except the first; for example, {a=5} with
                // email gives a, SEP, 5, SEP, email, SEP, N/A.
                if (res.length() > 0) {
                    res.append(SEP);
                }
                res.append(service).append(SEP).append(exportDate.toString());
            }
        }
        if (email) {
            addEmail(res);
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Exports info " + (email ? " and email share" : " without email share") + " encoded as " + res.toString());
        }
        return res.toString();
    }

    /**
     * Enumerates the services contained in the encoded string
     */
    public static String[] decodeServices(String info) {
        String[] res;
        if (info == null || info.length() == 0) {
            res = new String[0];
        } else {
            String[] exportedComps = StringUtil.split(info, SEP + "");
            // For a, SEP, 5, SEP, email, SEP, N/A the split gives four pieces, so the result is
            // {"a", "email"}.
            res = new String[exportedComps.length/2];
            for (int i = 0; i < exportedComps.length; i +=2) {
                res[i/2] = exportedComps[i];
            }
        }
        return res;
    }

    public static String addEmail(String exports) {
        // The email pair counts as present only at the very start or when it is enclosed by
        // separators. A service name that merely ends in "email" therefore does not block the
        // append.
        if (!exports.startsWith(ExportsInfoHandler.EMAIL + ExportsInfoHandler.SEP) &&
            !exports.contains(ExportsInfoHandler.SEP + ExportsInfoHandler.EMAIL + ExportsInfoHandler.SEP)) {
            StringBuffer sb = new StringBuffer(exports);
            addEmail(sb);
            exports = sb.toString();
        }
        return exports;
    }

    private static StringBuffer addEmail(StringBuffer sb) {
        // An empty buffer gets no leading separator, so empty input becomes just email, SEP, N/A.
        if (sb.length() > 0) {
            sb.append(SEP);
        }
        sb.append(EMAIL).append(SEP).append("N/A");
        return sb;
    }
}
