package com.gallavio.sapisync.sapi;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.sapisync.HttpErrorException;
import com.gallavio.sapisync.NotAuthorizedCallException;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.Base64;
import com.gallavio.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Makes SAPI calls: http://host:port/sapi/name?action=action&params, where host and port come from
 * the configured server URL. Requests carry the Basic credentials of the CredentialsProvider, if
 * any, and JSON bodies; answers are JSON objects. The HTTP failures become exceptions:
 * 401 NotAuthorizedCallException(INVALID_USERNAME_AND_PASSWORD), 402 PaymentRequiredException,
 * 403 NotAuthorizedCallException(DISABLED_USER), 404 NotSupportedCallException, any other
 * HttpErrorException. A SAPI error ({"error":{...}}) is returned as an answer.
 */
public class SapiHandler {

    private static final String TAG_LOG = SapiHandler.class.getSimpleName();

    /**
     * Follows the sending of the request body of a query.
     */
    public interface SapiQueryListener {
        public void queryStarted(long totalSize);
        public void queryProgress(long size);
        public void queryEnded();
    }

    private final String baseUrl;
    private final CredentialsProvider credentialsProvider;

    /**
     * Read once per call, so changing it affects only later queries.
     */
    private SapiQueryListener listener = null;
    /**
     * Written by call and read by cancel, which may run on another thread.
     */
    private volatile HttpConnectionAdapter connection = null;
    private volatile boolean cancelled = false;

    /**
     * A handler without credentials, for the calls that need none.
     */
    public SapiHandler(String baseUrl) {
        this(baseUrl, null);
    }

    /**
     * @param baseUrl the server URL of the configuration (e.g. http://host:port/sync); only its
     *                scheme, host and port are used
     */
    public SapiHandler(String baseUrl, CredentialsProvider credentialsProvider) {
        this.baseUrl = baseUrl;
        this.credentialsProvider = credentialsProvider;
    }

    /**
     * @param listener follows the next queries; null for none
     */
    public void setSapiRequestListener(SapiQueryListener listener) {
        this.listener = listener;
    }

    /**
     * @param params "key=value" strings, or null
     * @param headers extra request headers (String to String), or null
     * @param request the JSON body, or null for none
     * @param requestMethod "GET" or "POST"
     * @return the answer, null if it is empty
     */
    public JSONObject query(String name, String action, Vector params, Hashtable headers,
                            JSONObject request, String requestMethod)
            throws NotSupportedCallException, IOException, JSONException {
        // Copied so that adding Content-Type never changes the caller's table.
        Hashtable<String, String> allHeaders = copy(headers);
        InputStream body = null;
        long length = 0;
        if (request != null) {
            // The length is counted in UTF-8 bytes, not characters; "é" counts as 2.
            byte[] bytes = request.toString().getBytes("UTF-8");
            body = new ByteArrayInputStream(bytes);
            length = bytes.length;
            allHeaders.put("Content-Type", "application/json; charset=utf-8");
        }
        return call(name, action, params, allHeaders, body, length, requestMethod);
    }

    /**
     * Like query, with a binary body sent as application/octet-stream with POST.
     *
     * @param length the number of bytes of content
     */
    public JSONObject queryWithStream(String name, String action, Vector params, Hashtable headers,
                                      InputStream content, long length)
            throws NotSupportedCallException, IOException, JSONException {
        Hashtable<String, String> allHeaders = copy(headers);
        // Put after the copy, so it overrides any Content-Type the caller gave.
        allHeaders.put("Content-Type", "application/octet-stream");
        return call(name, action, params, allHeaders, content, length, "POST");
    }

    /**
     * Stops the query in progress; it then fails with an IOException. May be called from another
     * thread.
     */
    public void cancel() {
        cancelled = true;
        HttpConnectionAdapter conn = connection;
        if (conn != null) {
            conn.cancelOperation();
        }
    }

    /**
     * @return true if the answer is a SAPI error
     */
    public static boolean hasError(JSONObject response) {
        // A null answer is not an error.
        return response != null && response.has("error");
    }

    /**
     * @return the server time minus the client time in ms, from the last answer of the server;
     * 2147483647 while it is unknown
     */
    public static long getDeltaTime() {
        return SapiStore.getInstance().getDeltaTime();
    }

    private Hashtable<String, String> copy(Hashtable headers) {
        Hashtable<String, String> res = new Hashtable<String, String>();
        if (headers != null) {
            Enumeration keys = headers.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                // Keys and values are stored through toString.
                res.put(key.toString(), headers.get(key).toString());
            }
        }
        return res;
    }

    private String createUrl(String name, String action, Vector params) {
        // Keep scheme://host:port of the server URL and drop its path
        String origin = baseUrl;
        int schemeEnd = origin.indexOf("://");
        int pathStart = origin.indexOf('/', schemeEnd >= 0 ? schemeEnd + 3 : 0);
        if (pathStart >= 0) {
            origin = origin.substring(0, pathStart);
        }
        StringBuffer url = new StringBuffer(origin);
        url.append("/sapi/").append(name).append("?action=").append(action);
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                // Params are appended as they are, with no URL encoding.
                url.append('&').append(params.elementAt(i));
            }
        }
        return url.toString();
    }

    private JSONObject call(String name, String action, Vector params, Hashtable<String, String> headers,
                            InputStream body, long length, String method)
            throws IOException, JSONException {
        String url = createUrl(name, action, params);
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, method + " " + url);
        }
        // Cleared at the start of each call, so only a cancel made during this call stops it.
        cancelled = false;
        HttpConnectionAdapter conn = SapiStore.getInstance().createHttpConnection();
        // Published before open, so cancel can reach the connection at any point of the call.
        connection = conn;
        try {
            conn.open(url, null);
            conn.setRequestMethod(method);
            Enumeration<String> keys = headers.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                conn.setRequestProperty(key, headers.get(key));
            }
            BasicCredentials credentials =
                credentialsProvider != null ? credentialsProvider.getBasicCredentials() : null;
            // Without a username no Authorization header is sent; a null password is sent as
            // empty, for example "user:" before Base64.
            if (credentials != null && credentials.getUsername() != null) {
                String userPass = credentials.getUsername() + ":"
                        + (credentials.getPassword() != null ? credentials.getPassword() : "");
                conn.setRequestProperty("Authorization",
                        "Basic " + new String(Base64.encode(userPass.getBytes("UTF-8")), "UTF-8"));
            }

            SapiQueryListener l = listener;
            if (l != null) {
                // Called even without a body, with a total size of 0.
                l.queryStarted(length);
            }
            conn.execute(body != null ? new ProgressInputStream(body, l) : null, length);
            // A cancel during execute ends the call here even if execute returned normally.
            if (cancelled) {
                throw new IOException("SAPI call cancelled");
            }
            int status = conn.getResponseCode();
            // Read before the status check, so error answers also update the delta. For example, a
            // server 1000 ms ahead of the client gives a delta of 1000.
            String serverTime = conn.getHeaderField("X-Server-Time");
            if (serverTime != null) {
                try {
                    SapiStore.getInstance().setDeltaTime(Long.parseLong(serverTime.trim()) - System.currentTimeMillis());
                } catch (NumberFormatException nfe) {
                    Log.error(TAG_LOG, "Invalid server time " + serverTime);
                }
            }
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "HTTP " + status + " for " + name + "/" + action);
            }
            // Only 200, 201 and 206 go on to read the body; every other status throws before
            // queryEnded.
            switch (status) {
                case 200:
                case 201:
                case 206:
                    break;
                case 401:
                    throw new NotAuthorizedCallException(NotAuthorizedCallException.NotAuthorizedReason.INVALID_USERNAME_AND_PASSWORD);
                case 402:
                    throw new PaymentRequiredException();
                case 403:
                    throw new NotAuthorizedCallException(NotAuthorizedCallException.NotAuthorizedReason.DISABLED_USER);
                case 404:
                    throw new NotSupportedCallException();
                default:
                    throw new HttpErrorException(status);
            }
            String text = readAll(conn.openInputStream());
            if (l != null) {
                l.queryEnded();
            }
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Response: " + text);
            }
            text = text.trim();
            // An empty or blank answer gives null.
            return text.length() == 0 ? null : new JSONObject(text);
        } finally {
            // Runs on every path; a failing close is ignored so it cannot replace the exception of
            // the call.
            connection = null;
            try {
                conn.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    private String readAll(InputStream is) throws IOException {
        // A null stream reads as "", which query turns into null.
        if (is == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            is.close();
        }
    }

    /**
     * Reports the bytes of the body as the connection reads them.
     */
    private static class ProgressInputStream extends FilterInputStream {

        private final SapiQueryListener listener;
        private long count = 0;

        ProgressInputStream(InputStream in, SapiQueryListener listener) {
            super(in);
            this.listener = listener;
        }

        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                progress(1);
            }
            return b;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                progress(n);
            }
            return n;
        }

        /**
         * The listener gets the running total, not the step. For example, reads of 4096 and then
         * 1000 bytes report 4096 and then 5096.
         */
        private void progress(int n) {
            count += n;
            if (listener != null) {
                listener.queryProgress(count);
            }
        }
    }
}
