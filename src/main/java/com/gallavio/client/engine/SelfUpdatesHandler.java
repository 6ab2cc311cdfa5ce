package com.gallavio.client.engine;

import com.gallavio.util.Log;
import com.gallavio.util.Semaphore;

import java.util.Hashtable;

/**
 * This class handles sources updates that are triggered by the application.
 * This class serves as a tracker for these changes and helps the controller
 * understand if the changes have to be replicated to the server or not.
 */
public class SelfUpdatesHandler {

    private static final String TAG_LOG = SelfUpdatesHandler.class.getSimpleName();


    // The singleton instance
    private static SelfUpdatesHandler instance;

    // The operations pending.
    private final Hashtable<String, Long> operations = new Hashtable<String, Long>();

    // Semaphore to handle the renames atomically
    private Semaphore renameSemaphore = new Semaphore();

    /**
     * Private constructor by default
     */
    private SelfUpdatesHandler() {
    }

    /**
     * Lazy singleton. The method is synchronized so that concurrent first calls cannot create two
     * instances.
     */
    public static synchronized SelfUpdatesHandler getInstance() {
        if (instance == null) {
            instance = new SelfUpdatesHandler();
        }
        return instance;
    }

    /**
     * Notifies the handler that a self update started on the given resource
     * @param filePath the resource
     */
    public void selfUpdateStarted(String filePath) {
        // Puts the maximum unix time to block any notification until the
        // end of the self update operation
        long ts = Long.MAX_VALUE;
        putTimestamp(filePath, ts);
    }

    /**
     * Notifies the handler of the end of a self update operation
     * @param filePath the resource
     */
    public void selfUpdateEnded(String filePath) {
        long ts = System.currentTimeMillis();
        putTimestamp(filePath, ts);
    }

    private void putTimestamp(String filePath, long ts) {
        synchronized(operations) {
            // Paths are lowercased, so lookups ignore case; a null path throws.
            operations.put(filePath.toLowerCase(), new Long(ts));
        }
    }

    /**
     * Returns true if an update on the given resource is the result of a
     * self update operation, false otherwise. An update is considered self
     * triggered if a self update on the resource has been marked as started
     * or finished at a timestamp greater than lastUpdate.
     *
     * @param filePath the resource to be verified
     * @param lastUpdate a unix timestamp of the latest update in the target source
     * @return true if the update must be ignored, false otherwise
     */
    public boolean isSelfUpdate(String filePath, long lastUpdate) {
        boolean result = false;
        // A lastUpdate of zero or below never counts as a self update.
        if (lastUpdate > 0) {
            synchronized(operations) {
                Long ts = operations.get(filePath.toLowerCase());
                // The comparison is strict: an external change at exactly the stored time is not
                // ignored.
                if (ts != null && ts > lastUpdate) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns the semaphore to be used to synchronize the renames of files
     * during downloads. This is needed to avoid that concurrent downloads will
     * rename two files to the same name.
     * @return the rename semaphore
     */
    public Semaphore getRenameSemaphore() {
        return renameSemaphore;
    }

    /**
     * Clears the self updates cache
     */
    public void reset() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Resetting self updates cache");
        }
        synchronized(operations) {
            operations.clear();
        }
    }

}
