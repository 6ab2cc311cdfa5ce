package com.gallavio.platform;

import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;
import com.gallavio.storage.StringKeyValueStore;
import com.gallavio.storage.Table;
import com.gallavio.util.MediaUtils;

/**
 * A factory that create platform-related objects.
 */
public interface IPlatformFactory {

    /**
     * Creates an HttpConnectionAdapter object.
     */
    public HttpConnectionAdapter createHttpConnectionAdapter();
    
    /**
     * Builds an authentication controller bound to the given screen and controller.
     */
    public AuthenticationController createAuthenticationController(Screen screen, Controller controller);

    /**
     * Creates an Table object.
     *
     * @param baseName DB table name
     * @param colsType int[] of colums datatype
     */
    public Table createTable(String baseName, int[] colsType, int primaryKey);

    /**
     * Creates an Table object.
     *
     * @param baseName DB table name
     * @param colsName String[] of colums name
     * @param colsType int[] of colums datatype
     */
    public Table createTable(String baseName, String[] colsName, int[] colsType, int primaryKey);
    
    /**
     * Creates an Table object.
     *
     * @param baseName DB table name
     * @param colsName String[] of colums name
     * @param colsType int[] of colums datatype
     */
    public Table createTable(String baseName, String[] colsName, int[] colsType, int primaryKey, boolean colAutoinc);

    /**
     * Creates an Table object.
     *
     * @param baseName DB table name
     * @param colsName String[] of colums name
     * @param colsType int[] of colums datatype
     * @param primaryKey integer value of primary key column
     */
    public Table createTable(String baseName, String[] colsName, int[] colsType, int[] colsAttr,
        int primaryKey, boolean colAutoinc);

    /**
     * Creates an StringKeyValueStore object.
     */
    public StringKeyValueStore createStringKeyValueStore(String baseName);

    /**
     * Creates an DeviceInfo object.
     */
    public DeviceInfo createDeviceInfo();

    /**
     * This is named get rather than create, so implementations may return a shared handler.
     */
    public TimerHandler getTimerHandler();
    
    /**
     * Creates an NetworkStatus object.
     */
    public NetworkStatus createNetworkStatus();

    /**
     * Creates a MediaUtils object.
     */
    public MediaUtils createMediaUtils();


    /**
     * Creates and MimeTypeMap object.
     */
    public MimeTypeMap createMimeTypeMap();
    
    /**
     * Supplies the storage queries declared in FileSystemInfo.
     */
    public FileSystemInfo createFileSystemInfo();
}
