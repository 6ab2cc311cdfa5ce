/*
 * Sends HTTP requests through HttpURLConnection, one URL at a time per adapter. The method,
 * request properties and user agent are kept in fields and copied onto each new connection by
 * open(), which also adds the cookies stored for the URI. The expected order is open(), then
 * execute() to send any body and wait for the response code, then the response getters and
 * openInputStream(), and close() last. The static cookie manager is shared by every instance:
 * execute() stores each response's cookies, and later opens send them until release() clears them.
 */
package com.gallavio.platform.net;

import android.content.Context;

import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.HttpConnectionForbiddenWhileRoamingException;
import com.gallavio.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HttpConnectionAdapter over java.net.HttpURLConnection. The request properties and the user
 * agent may be set before open() and are kept for every URL the adapter opens. The cookies the
 * servers set (the login session) are shared by all the adapters until release().
 */
public class AndroidHttpConnectionAdapter implements HttpConnectionAdapter {

    private static final String TAG_LOG = AndroidHttpConnectionAdapter.class.getSimpleName();

    /**
     * Static so the session survives across adapters; a null store selects the default in-memory
     * store, and every cookie is accepted.
     */
    private static final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    /**
     * Volatile because cancelOperation reads it from another thread; null before open() and after
     * close().
     */
    private volatile HttpURLConnection conn;
    private URI uri;
    /**
     * The stream handed out by openInputStream, kept so close() can close it.
     */
    private InputStream inputStream;

    /**
     * Insertion-ordered, and a repeated key replaces its value; the map outlives each connection,
     * so properties set once apply to every later open().
     */
    private final Map<String,String> requestProperties = new LinkedHashMap<String,String>();
    private String method = "GET";
    private int chunkLength = -1;
    private boolean skipSSL;
    private boolean connectionForbidden;

    public AndroidHttpConnectionAdapter(Context context) {
    }

    /**
     * @param proxyConfig not used: every caller connects directly
     */
    public void open(String url, ProxyConfig proxyConfig) throws IOException {
        // Checked first, so a forbidden adapter fails without touching the network.
        if (connectionForbidden) {
            throw new HttpConnectionForbiddenWhileRoamingException();
        }
        try {
            // The URI is parsed separately because the cookie manager works on URI; a malformed
            // URL becomes an IOException.
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new IOException("Invalid URL " + url);
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Opening " + url);
        }
        HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
        if (skipSSL && c instanceof HttpsURLConnection) {
            trustAll((HttpsURLConnection)c);
        }
        c.setRequestMethod(method);
        for (Map.Entry<String,String> property : requestProperties.entrySet()) {
            c.setRequestProperty(property.getKey(), property.getValue());
        }
        // The manager answers with request headers built from the cookies stored for this URI;
        // each value is added rather than set so none replaces another.
        Map<String,List<String>> cookies = cookieManager.get(uri, Collections.<String,List<String>>emptyMap());
        for (Map.Entry<String,List<String>> header : cookies.entrySet()) {
            for (String value : header.getValue()) {
                c.addRequestProperty(header.getKey(), value);
            }
        }
        inputStream = null;
        conn = c;
    }

    public void close() throws IOException {
        // conn is cleared first so a later cancelOperation finds nothing to disconnect, and the
        // finally block disconnects even if closing the stream throws.
        HttpURLConnection c = conn;
        conn = null;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } finally {
            inputStream = null;
            if (c != null) {
                c.disconnect();
            }
        }
    }

    public void cancelOperation() {
        HttpURLConnection c = conn;
        if (c != null) {
            c.disconnect();
        }
    }

    /**
     * Forgets the cookies of every connection, so the next request starts a new session.
     */
    public void release() {
        cookieManager.getCookieStore().removeAll();
    }

    public void execute(InputStream body, long length) throws IOException {
        HttpURLConnection c = getConnection();
        // A chunk size takes precedence: the fixed length is used only when no chunk size was set
        // and the length is known, e.g. chunkLength -1 and length 1024 streams exactly 1024 bytes.
        if (chunkLength > 0) {
            c.setChunkedStreamingMode(chunkLength);
        }
        if (body != null) {
            c.setDoOutput(true);
            if (chunkLength <= 0 && length >= 0) {
                c.setFixedLengthStreamingMode(length);
            }
            OutputStream os = c.getOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = body.read(buffer)) != -1) {
                    os.write(buffer, 0, n);
                }
            } finally {
                // The output stream is closed even if reading the body fails; the body stream
                // itself is left to the caller.
                os.close();
            }
        }
        // Waits for the response, so that the exchange is over when execute returns
        int code = c.getResponseCode();
        // The header fields include Set-Cookie, so the session cookies are stored before any
        // caller reads the body.
        cookieManager.put(uri, c.getHeaderFields());
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, method + " " + uri + " answered " + code);
        }
    }

    /**
     * @return the response body, or the error body for a response code of 400 or more
     */
    public InputStream openInputStream() throws IOException {
        HttpURLConnection c = getConnection();
        // For codes of 400 or more getInputStream would throw, so the error stream is read; it is
        // null when there is no error body, hence the empty stream.
        InputStream is = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        inputStream = is != null ? is : new ByteArrayInputStream(new byte[0]);
        return inputStream;
    }

    public int getResponseCode() throws IOException {
        return getConnection().getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return getConnection().getResponseMessage();
    }

    public void setRequestMethod(String method) throws IOException {
        this.method = method;
        if (conn != null) {
            conn.setRequestMethod(method);
        }
    }

    public void setChunkedStreamingMode(int chunkLength) throws IOException {
        this.chunkLength = chunkLength;
    }

    public void setRequestProperty(String key, String value) throws IOException {
        requestProperties.put(key, value);
        if (conn != null) {
            conn.setRequestProperty(key, value);
        }
    }

    public String getHeaderField(String key) throws IOException {
        return getConnection().getHeaderField(key);
    }

    public String getHeaderFieldKey(int num) throws IOException {
        return getConnection().getHeaderFieldKey(num);
    }

    public int getLength() throws IOException {
        return getConnection().getContentLength();
    }

    public void setUserAgent(String userAgent) {
        requestProperties.put("User-Agent", userAgent);
        if (conn != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
    }

    /**
     * @param skipSSL true to accept any server certificate and host name on the next open()
     */
    public void setSkipSSL(boolean skipSSL) {
        this.skipSSL = skipSSL;
    }

    /**
     * The program ships no custom certificate, so the platform's trusted certificates are used
     * whatever the flag says.
     */
    public void setUseCustomSSLCertificate(boolean useCustomSSLCertificate) {
    }

    /**
     * HttpsURLConnection always sends the server name (SNI), so the flag changes nothing.
     */
    public void setSniEnabled(boolean sniEnabled) {
    }

    public boolean isConnectionForbidden() {
        return connectionForbidden;
    }

    public void setConnectionForbidden(boolean connectionForbidden) {
        this.connectionForbidden = connectionForbidden;
    }

    /**
     * Guards every response getter, so calling one before open() or after close() throws an
     * IOException instead of a null dereference.
     */
    private HttpURLConnection getConnection() throws IOException {
        HttpURLConnection c = conn;
        if (c == null) {
            throw new IOException("Connection not open");
        }
        return c;
    }

    /**
     * Replaces the socket factory and host name verifier of this one connection with ones that
     * accept any certificate chain and any host name.
     */
    private static void trustAll(HttpsURLConnection c) throws IOException {
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { trustAll }, null);
            c.setSSLSocketFactory(sslContext.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot set up SSL: " + e.getMessage());
        }
        c.setHostnameVerifier(new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
    }
}
