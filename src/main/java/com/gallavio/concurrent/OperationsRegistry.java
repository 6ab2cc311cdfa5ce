package com.gallavio.concurrent;

import com.gallavio.util.Log;

import java.util.ArrayList;

/**
 * Class that represents the registry where all the current running operations
 * are registered. The operations are registered by a combination of:
 * - operationType (ie: upload)
 * - syncSourceName (ie: pictures)
 * - itemId
 *
 * For instance the file foo.bar uploaded in pictures under item with id 33 is
 * registered using the concatenation of the three values:
 *
 * uploadpictures33
 *
 */
public class OperationsRegistry {

    /**
     * Used as the tag of every trace message, so entries from this class share the simple class
     * name.
     */
    private static final String TAG_LOG = OperationsRegistry.class.getSimpleName();

    // List of operationTypes that will be registered
    public static final String OPERATION_TYPE_DOWNLOAD  = "download";
    public static final String OPERATION_TYPE_UPLOAD    = "upload";
    public static final String OPERATION_TYPE_SYNC      = "sync";

    /**
     * Singleton implementation of this class
     */
    private static OperationsRegistry instance = null;

    /**
     * List used to register the operations
     */
    private final ArrayList<String> registry = new ArrayList<String>();

    private OperationsRegistry() {
    }

    /**
     * Static method used to access to the singleton
     */
    synchronized public static OperationsRegistry getInstance() {
        // Creation happens inside the synchronized static method, so concurrent first calls still
        // produce a single registry.
        if (instance==null) {
            instance = new OperationsRegistry();
        }
        return instance;
    }

    /**
     * Register the operation if not already present in the registry
     * @param operationType
     * @param syncSourceName
     * @param profileId
     * @return true if the operation has been registered or false if it was
     *         already present
     */
    public boolean registerOperationIfNotPresent(String operationType, String syncSourceName, Long profileId) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Registering operation (" +
                "operationType=" + operationType + " " +
                "syncSourceName=" + syncSourceName + " " +
                "itemId=" + profileId + ")");
        }
        // Create the key for the registration
        boolean result = false;
        String key = "";

        // The check and the add must happen under the same lock, otherwise two threads could both
        // see the key missing and both register it.
        synchronized (registry) {
            // Keys are plain concatenations with no separator, so different triples can collide,
            // for example "upload" + "pictures" + 33 and "upload" + "pictures3" + 3 both give
            // "uploadpictures33".
            key = createOperationKey(operationType, syncSourceName, profileId).toString();

            // Register the operation if not already present
            if(registry.contains(key)) {
                if(Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Operation was already registered");
                }
                result = false;
            } else {
                if(Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Operation registered");
                }
                // Only one entry per key is kept, so a second register of the same triple returns
                // false until deregistered.
                registry.add(key);
                result = true;
            }
        }

        return result;
    }

    /**
     * Removes the operation from the registry
     * @param operationType
     * @param syncSourceName
     * @param profileId
     * @return true the registration has been removed or false otherwise
     */
    public boolean deregisterOperation(String operationType, String syncSourceName, Long profileId) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Deregistering operation (" +
                "operationType=" + operationType + " " +
                "syncSourceName=" + syncSourceName + " " +
                "itemId=" + profileId + ")");
        }

        synchronized (registry) {
            String key = createOperationKey(operationType, syncSourceName, profileId).toString();

            // Removes one occurrence and returns false when the key was never registered, which
            // makes repeated deregistration harmless.
            return registry.remove(key);
        }
    }

    /**
     * A null argument is appended as the text "null", so a null profileId yields a key ending in
     * "null".
     */
    private String createOperationKey(String oprationType, String syncSourceName, Long profileId) {
        StringBuffer key = new StringBuffer();
        key.append(oprationType);
        key.append(syncSourceName);
        key.append(profileId);
        return key.toString();
    }

}
