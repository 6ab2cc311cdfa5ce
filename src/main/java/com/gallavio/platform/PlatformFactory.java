/*
 * Static facade whose methods each forward to one IPlatformFactory instance, created lazily by
 * reflection from a fixed implementation class name and then reused. Callers never hold the
 * instance. Every call goes through getInstance: tables, key/value stores, network status, device
 * and file-system info, MIME maps, media utilities, the timer handler and authentication
 * controllers. Whether a call hands back a new object or a shared one is decided by the
 * implementation.
 */
package com.gallavio.platform;

import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;
import com.gallavio.storage.StringKeyValueStore;
import com.gallavio.storage.Table;
import com.gallavio.util.MediaUtils;

/**
 * A factory for platform-related objects. It does not clearly follow the 
 * platform independent static factory singleton pattern, but this is needed
 * since client base components use the resulting abstractions.
 */
public class PlatformFactory {

    private static final String IMPL_CLASS_NAME = "com.gallavio.platform.PlatformFactoryImpl";
    
    /**
     * Creates an HttpConnectionAdapter object.
     *
     * @return the HttpConnectionAdapter just created
     */
    public static HttpConnectionAdapter createHttpConnectionAdapter() {
        return getInstance().createHttpConnectionAdapter();
    }

    /**
     * All four createTable overloads pass their arguments through unchanged and differ only in how
     * much column detail they supply. Column names, attributes and autoincrement defaults for the
     * shorter forms are left to the implementation.
     */
    public static Table createTable(String baseName, int[] colsType, int primaryKey) {
        return getInstance().createTable(baseName, colsType, primaryKey);
    }
    
    public static Table createTable(String baseName, String[] colsName, int[] colsType, int primaryKey) {
        return getInstance().createTable(baseName, colsName, colsType, primaryKey);
    }
    
    public static Table createTable(String baseName, String[] colsName, int[] colsType, int primaryKey, boolean colAutoinc) {
        return getInstance().createTable(baseName, colsName, colsType, primaryKey, colAutoinc);
    }
    
    public static Table createTable(String tableName, String[] colsName, int[] colsType, int[] colsAttr, int primaryKey, boolean colAutoinc) {
        return getInstance().createTable(tableName, colsName, colsType, colsAttr, primaryKey, colAutoinc);
    }
    
    public static StringKeyValueStore createStringKeyValueStore(String baseName) {
        return getInstance().createStringKeyValueStore(baseName);
    }
    
    public static NetworkStatus createNetworkStatus() {
        return getInstance().createNetworkStatus();
    }

    public static DeviceInfo createDeviceInfo() {
        return getInstance().createDeviceInfo();
    }
    public static FileSystemInfo createFileSystemInfo() {
        return getInstance().createFileSystemInfo();
    }
    /**
     * Creates an MimeTypeMap object.
     *
     * @return the MimeTypeMap just created
     */
    public static MimeTypeMap createMimeTypeMap() {
        return getInstance().createMimeTypeMap();
    }

    /**
     * This is named as a getter rather than a create method, but it still just forwards to the
     * implementation's getTimerHandler.
     */
    public static TimerHandler getTimerHandler() {
        return getInstance().getTimerHandler();
    }

    public static MediaUtils createMediaUtils() {
        return getInstance().createMediaUtils();
    }

    private static IPlatformFactory instance;
    
    /**
     * The null check runs on every call. Once createInstance succeeds, that object serves every
     * later call. If it throws, instance stays null and the next call retries the reflective load.
     */
    private static IPlatformFactory getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }
    
    /**
     * Class.forName plus newInstance needs a public no-argument constructor. Any exception,
     * including ClassCastException when the class is not an IPlatformFactory, becomes an
     * IllegalStateException that does not keep the original cause.
     */
    private static IPlatformFactory createInstance() {
        try {
            return (IPlatformFactory)Class.forName(IMPL_CLASS_NAME).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Can't find " + IMPL_CLASS_NAME + " class");
        }
    }

    /**
     * Like the other methods, this triggers the lazy load, so the first call from here can also
     * throw IllegalStateException.
     */
    public static AuthenticationController createAuthenticationController(Screen screen, Controller controller) {
        return getInstance().createAuthenticationController(screen, controller);
    }
}
