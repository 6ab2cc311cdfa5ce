package com.gallavio.platform;

import com.gallavio.platform.net.ProxyConfig;

import java.io.IOException;
import java.io.InputStream;

/**
 * One HTTP request and its response. Request properties, the user agent and the SSL options may
 * be set before open(); the request is sent by execute(), after which the response can be read.
 */
public interface HttpConnectionAdapter {

    /**
     * @param proxyConfig null to connect directly
     * @throws HttpConnectionForbiddenWhileRoamingException if connections are forbidden
     */
    public void open(String url, ProxyConfig proxyConfig) throws IOException;

    /**
     * Ends this request only; the state shared by all the connections stays until release().
     */
    public void close() throws IOException;

    /**
     * Aborts the request in progress; may be called from another thread.
     */
    public void cancelOperation();

    /**
     * Frees what all the connections share, e.g. the session cookies.
     */
    public void release();

    /**
     * @return the response body (the error body for an error response)
     */
    public InputStream openInputStream() throws IOException;

    /**
     * Sends the request, with the given body if it is not null.
     *
     * @param length the body length, -1 if unknown
     */
    public void execute(InputStream body, long length) throws IOException;

    public int getResponseCode() throws IOException;

    public String getResponseMessage() throws IOException;

    public void setRequestMethod(String method) throws IOException;

    public void setChunkedStreamingMode(int chunkLength) throws IOException;

    public void setRequestProperty(String key, String value) throws IOException;

    public String getHeaderField(String key) throws IOException;

    public String getHeaderFieldKey(int num) throws IOException;

    /**
     * @return the content length of the response, -1 if unknown
     */
    public int getLength() throws IOException;

    /**
     * Kept as the User-Agent header of every later request.
     */
    public void setUserAgent(String userAgent);

    /**
     * Takes effect on the next open(): any server certificate and host name are then accepted.
     */
    public void setSkipSSL(boolean skipSSL);

    public void setUseCustomSSLCertificate(boolean useCustomSSLCertificate);

    public void setSniEnabled(boolean sniEnabled);

    /**
     * True after setConnectionForbidden(true); open() then throws
     * HttpConnectionForbiddenWhileRoamingException instead of connecting.
     */
    public boolean isConnectionForbidden();

    public void setConnectionForbidden(boolean connectionForbidden);
}
