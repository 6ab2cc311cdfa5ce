package com.gallavio.sapisync.source.util;

import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.NetworkTestData;
import com.gallavio.sapisync.sapi.SapiStore;
import com.gallavio.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads a URL with a plain HTTP GET into a stream. resume continues an interrupted download
 * with a byte range request.
 */
public class HttpDownloader {

    private static final String TAG_LOG = HttpDownloader.class.getSimpleName();

    private static final int BUFFER_SIZE = 4096;

    /**
     * Receives the progress of a download. Sizes count the whole item, so a resumed download
     * starts from the resumed offset.
     */
    public interface DownloadListener {
        public void downloadStarted(long totalSize);
        public void downloadProgress(long size);
        public void downloadEnded(long size);
    }

    private DownloadListener listener;
    private volatile HttpConnectionAdapter connection;
    /**
     * Volatile because cancelCurrentDownload sets it from another thread while the read loop
     * checks it.
     */
    private volatile boolean cancelled = false;

    public HttpDownloader() {
    }

    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Downloads the whole content of url into os.
     *
     * @param testData describes the transfer for the network tests; may be null
     * @return the number of bytes written
     */
    public long download(String url, OutputStream os, NetworkTestData testData) throws DownloadException {
        try {
            return get(url, os, 0, testData);
        } catch (ResumeException re) {
            // A request without a range is answered with 200 or an error, never with a refused
            // range
            throw new DownloadException(re.getMessage(), 0, re.getHttpError());
        }
    }

    /**
     * Downloads the content of url from offset on and appends it to os.
     *
     * @return the size of the whole content
     * @throws ResumeException if the server does not send the requested range
     */
    public long resume(String url, OutputStream os, long offset, NetworkTestData testData)
            throws ResumeException, DownloadException {
        return get(url, os, offset, testData);
    }

    /**
     * Stops the download in progress; it then fails with code 1. May be called from another
     * thread.
     */
    public void cancelCurrentDownload() {
        cancelled = true;
        HttpConnectionAdapter conn = connection;
        if (conn != null) {
            conn.cancelOperation();
        }
    }

    private long get(String url, OutputStream os, long offset, NetworkTestData testData)
            throws ResumeException, DownloadException {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Downloading " + url + " from byte " + offset
                    + (testData != null ? " [" + testData + "]" : ""));
        }
        // Cleared at the start, so a cancel of an earlier download does not stop this one.
        cancelled = false;
        long written = offset;
        HttpConnectionAdapter conn = null;
        try {
            conn = SapiStore.getInstance().createHttpConnection();
            // Published before open so that a cancel from another thread can abort a blocking
            // open, execute or read.
            connection = conn;
            conn.open(url, null);
            conn.setRequestMethod("GET");
            if (offset > 0) {
                // Asks for everything from offset to the end. For example, offset 1000 sends
                // "bytes=1000-".
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            conn.execute(null, 0);
            int status = conn.getResponseCode();
            // A 200 would resend the content from byte 0 after the offset bytes already in os. So
            // any status but 206 refuses the resume.
            if (offset > 0 && status != 206) {
                throw new ResumeException("Cannot resume download, HTTP " + status, status);
            }
            if (status != 200 && status != 206) {
                throw new DownloadException("Download failed, HTTP " + status, 0, status);
            }
            long length = conn.getLength();
            // The length of a 206 counts only the remaining bytes. Offset 1000 with length 500
            // gives a total of 1500, and no length gives -1.
            long total = length >= 0 ? offset + length : -1;
            if (listener != null) {
                listener.downloadStarted(total);
            }
            InputStream is = conn.openInputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while (!cancelled && (n = is.read(buffer)) != -1) {
                try {
                    os.write(buffer, 0, n);
                } catch (IOException ioe) {
                    // Partial counts exclude the offset. They are the bytes written by this call
                    // only.
                    throw new DownloadException("Cannot write the local stream", written - offset, 2);
                }
                written += n;
                if (listener != null) {
                    listener.downloadProgress(written);
                }
            }
            is.close();
            if (cancelled) {
                throw new DownloadException("Download cancelled", written - offset, 1);
            }
            // With a known length, a stream that ends early is a transfer failure (code 0), not a
            // success.
            if (total >= 0 && written != total) {
                throw new DownloadException("Download interrupted at byte " + written, written - offset, 0);
            }
            if (listener != null) {
                listener.downloadEnded(written);
            }
            return written;
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Download failed", ioe);
            // An IOException that arrives after a cancel is reported as cancelled (code 1).
            throw new DownloadException(ioe.toString(), written - offset, cancelled ? 1 : 0);
        } finally {
            // Cleared before close so that a later cancel does not reach this connection.
            connection = null;
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                    // nothing left to do with it
                }
            }
        }
    }
}
