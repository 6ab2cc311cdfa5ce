/*
 * Supplies the Android-backed implementations of the platform services, building a new object on
 * every create call. The one exception is the timer handler, which is the shared singleton. The
 * application context and database name are fetched from the process-wide PlatformEnvironment on
 * each call, so that environment must already exist and be a PlatformEnvironmentImpl. Every table
 * and key-value store is opened with the same database name.
 */
package com.gallavio.platform;

import android.content.Context;

import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.net.AndroidHttpConnectionAdapter;
import com.gallavio.platform.net.AndroidNetworkStatus;
import com.gallavio.platform.storage.SQLiteTable;
import com.gallavio.platform.storage.StringKeyValueSQLiteStore;
import com.gallavio.platform.timer.AndroidTimerHandler;
import com.gallavio.platform.util.AndroidDeviceInfo;
import com.gallavio.platform.util.AndroidFileSystemInfo;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.platform.util.AndroidMimeTypeMap;
import com.gallavio.storage.StringKeyValueStore;
import com.gallavio.storage.Table;
import com.gallavio.util.MediaUtils;

public class PlatformFactoryImpl implements IPlatformFactory {

    @Override
    public HttpConnectionAdapter createHttpConnectionAdapter() {
        return new AndroidHttpConnectionAdapter(getAppContext());
    }
    
    /**
     * All tables and key-value stores belong to the SQLite database named by the environment (a
     * file per table), so table and store names must be distinct within it.
     */
    @Override
    public Table createTable(String name, int[] colsType, int keyIdx) {
        // The createTable overloads pass their arguments to SQLiteTable unchanged and differ only
        // in which optional column details they supply.
        return new SQLiteTable(getAppContext(), getDbName(), name, colsType, keyIdx);
    }

    @Override
    public Table createTable(String name, String[] colsName, int[] colsType, int keyIdx) {
        return new SQLiteTable(getAppContext(), getDbName(), name, colsName, colsType, keyIdx);        
    }

    @Override
    public Table createTable(String name, String[] colsName, int[] colsType, int keyIdx, boolean autoincrement) {
        return new SQLiteTable(getAppContext(), getDbName(), name, colsName, colsType, keyIdx, autoincrement);
    }

    @Override
    public Table createTable(String name, String[] colsName, int[] colsType, int[] colsAttr, int keyIdx, boolean autoincrement) {
        return new SQLiteTable(getAppContext(), getDbName(), name, colsName, colsType, colsAttr, keyIdx, autoincrement);
    }

    @Override
    public StringKeyValueStore createStringKeyValueStore(String storeName) {
        // Uses the same context and database name as the tables, so a store name must not collide
        // with a table name.
        return new StringKeyValueSQLiteStore(getAppContext(), getDbName(), storeName);
    }

    @Override
    public NetworkStatus createNetworkStatus() {
        // NetworkStatus, FileSystemInfo and MimeTypeMap are built without the application context,
        // unlike the other services.
        return new AndroidNetworkStatus();
    }
    
    @Override
    public DeviceInfo createDeviceInfo() {
        return new AndroidDeviceInfo(getAppContext());
    }

    @Override
    public FileSystemInfo createFileSystemInfo() {
        return new AndroidFileSystemInfo();
    }

    @Override
    public MediaUtils createMediaUtils() {
        return new AndroidMediaUtils(getAppContext());
    }

    @Override
    public MimeTypeMap createMimeTypeMap() {
        return new AndroidMimeTypeMap();
    }

    @Override
    public AuthenticationController createAuthenticationController(
        Screen screen,
        Controller controller)
    {
        // Not Android-specific: this wraps the given screen and controller in the shared
        // AuthenticationController.
        return new AuthenticationController(screen, controller);
    }

    /**
     * Obtain an instance of the timer handler
     * 
     * @return the TimerHandler singleton
     */
    @Override
    public TimerHandler getTimerHandler() {
        // Every call returns the same handler, so calling reset on it cancels timers set by any
        // caller.
        return AndroidTimerHandler.getInstance();
    }

    /**
     * The name is read from the environment on each call rather than cached here.
     */
    private String getDbName() {
        return getPlatformEnvironment().getDbName();
    }

    private Context getAppContext() {
        return getPlatformEnvironment().getAppContext();
    }

    private PlatformEnvironmentImpl getPlatformEnvironment() {
        // Throws ClassCastException if the registered environment is some other
        // PlatformEnvironment implementation.
        return (PlatformEnvironmentImpl)PlatformEnvironment.getInstance();
    }
}
