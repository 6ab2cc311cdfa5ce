/*
 * Keeps the list of external services in memory and mirrors it in a table. The constructor loads
 * the table into a Vector. Each refresh request schedules a RefreshTask on the task executor. The
 * task fetches all services through ExternalServiceHandler, keeps or revalidates each service's
 * last used album, installs the new Vector and rewrites the table row by row.
 * createServiceFromTuple and createTupleFromService convert between rows and Service objects,
 * storing flags as 1 or 0, string lists joined with SEP, and icons as files whose path is kept in
 * the table. Every read or replacement of the in-memory list holds servicesCacheLock.
 */
package com.gallavio.client.services;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.concurrent.TaskType;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class ExternalServiceCache {

    private static final String TAG_LOG = "ExternalServiceCache";
    
    /**
     * Delay before the cache refresh 
     */
    private static final long REFRESH_DELAY_DEFAULT = 10000;

    // Error codes returned by this class
    public static final int ERROR_CODE_NONE = -1;
    /**
     * Passed to RefreshListener.onRefreshCompleted: NETWORK when the refresh failed with an
     * IOException, GENERIC for any other exception, and ERROR_CODE_NONE when nothing failed.
     */
    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NETWORK = 1001;

    /**
     * A listener called when the refresh process of the cache starts and when
     * it ends.
     */
    public interface RefreshListener {
        /**
         * Called when refresh starts
         */
        public void onRefreshStarted();

        /**
         * Called when refresh has been completed
         * @param error true if an error occurs during refresh
         * @param errorCode is the code of the error or ERROR_CODE_NONE
         */
        public void onRefreshCompleted(boolean error, int errorCode);
    }

    // Fields definition
    public static final String SERVICE_ID = "_id";
    /**
     * These strings are both the column names of the services table and the keys used to look up
     * column indexes when rows are read or built.
     */
    public static final String SERVICE_NAME = "name";
    public static final String SERVICE_DISPLAY_NAME = "display_name";
    public static final String SERVICE_ACCOUNT_NAME = "account_name";
    public static final String SERVICE_ICON_PATH = "icon";
    public static final String SERVICE_AUTH_URL = "authUrl";
    public static final String SERVICE_AUTH_TYPE = "authType";
    public static final String SERVICE_LAST_USED_ALBUM_ID = "last_used_album_id";
    public static final String SERVICE_LAST_USED_ALBUM_NAME = "last_used_album_name";
    public static final String SERVICE_LAST_USED_ALBUM_PRIVACY = "last_used_album_privacy";
    public static final String SERVICE_LAST_USED_ITEM_PRIVACY_TYPE = "last_used_item_privacy_type";
    public static final String SERVICE_HAS_ALBUMS = "has_albums";
    public static final String SERVICE_HAS_PRIVACY = "has_privacy";
    public static final String SERVICE_SUPPORTS_RECIPIENTS = "supports_recipients";
    public static final String SERVICE_AUTHORIZED = "authorized";
    public static final String SERVICE_ITEM_ATTRIBUTES = "item_attributes";
    public static final String SERVICE_ITEM_PRIVACY_TYPES = "item_privacy_types";
    public static final String SERVICE_SOURCES = "item_sources";
    public static final String SERVICE_API_KEY = "api_key";
    
    /**
     * Separator char for arrays of strings persistence
     */
    private static final char SEP = 31;
    
    /**
     * The names of the columns of the services table.
     */
    private static final String[] SERVICE_COL_NAMES = {
        SERVICE_ID,
        SERVICE_NAME,
        SERVICE_DISPLAY_NAME,
        SERVICE_ACCOUNT_NAME,
        SERVICE_ICON_PATH,
        SERVICE_AUTH_URL,
        SERVICE_AUTH_TYPE,
        SERVICE_LAST_USED_ALBUM_ID,
        SERVICE_LAST_USED_ALBUM_NAME,
        SERVICE_LAST_USED_ALBUM_PRIVACY,
        SERVICE_HAS_ALBUMS,
        SERVICE_HAS_PRIVACY,
        SERVICE_SUPPORTS_RECIPIENTS,
        SERVICE_AUTHORIZED,
        SERVICE_ITEM_ATTRIBUTES,
        SERVICE_ITEM_PRIVACY_TYPES,
        SERVICE_LAST_USED_ITEM_PRIVACY_TYPE,
        SERVICE_SOURCES,
        SERVICE_API_KEY,
    };

    /**
     * The type of the columns (1 for numeric, 0 for text). See
     * {@link com.gallavio.storage.Table}
     */
    private static final int[] SERVICE_COL_TYPES = {
        1,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        1,
        1,
        1,
        1,
        0,
        0,
        0,
        0,
        0,
    };
    
    private TaskExecutor taskExecutor;
    /**
     * Priority and task type given to every RefreshTask this cache schedules.
     */
    private final int refreshTaskPriority;
    private final int refreshTaskType;
    /**
     * Directory where icons are written as files named after the service followed by _icon; it is
     * created when the first icon is saved.
     */
    private String serviceIconsBaseDirectory;

    private Table servicesTable;
    /**
     * In-memory list of Service objects. load and a refresh replace it with a new Vector, so a
     * reference obtained earlier keeps the old list.
     */
    private Vector servicesCache;
    /**
     * Guards every read and replacement of servicesCache. RefreshTask holds it while rebuilding
     * the list and rewriting the table.
     */
    private final Object servicesCacheLock = new Object();

    /**
     * Fetches the service list and per-service album lists for RefreshTask.
     */
    protected ExternalServiceHandler serviceHandler;
    
    /**
     * Creates a new instance of the loader.
     */
    public ExternalServiceCache(Controller controller, TaskExecutor taskExecutor, int refreshTaskPriority, String serviceIconsBaseDirectory, int refreshTaskType) {
        this.taskExecutor = taskExecutor;
        this.refreshTaskPriority = refreshTaskPriority;
        this.refreshTaskType = refreshTaskType;
        this.serviceIconsBaseDirectory = serviceIconsBaseDirectory;

        // The handler is built with priority -1 and TYPE_REFRESH_SERVICES, not with the refresh
        // priority and type passed to this constructor.
        serviceHandler = new ExternalServiceHandler(controller, taskExecutor, -1, TaskType.TYPE_REFRESH_SERVICES);

        // Create the table holding the cached services
        this.servicesTable = PlatformFactory.createTable("external_services3",
                                                         SERVICE_COL_NAMES,
                                                         SERVICE_COL_TYPES,
                                                         0,
                                                         true);

        // Filled synchronously from the table, so getCachedServices returns stored services before
        // any refresh has run.
        load();
    }

    /**
     * Rebuilds servicesCache from every row under the lock. The table is opened before the new
     * Vector is assigned. If opening fails, the previous list stays, which is null on the first
     * load. If the query or a row read fails later, the cache holds the rows read so far.
     * IOExceptions are logged, not thrown.
     */
    private void load() {
        synchronized (servicesCacheLock) {
            QueryResult result = null;
            try {
                servicesTable.open();
                // Load all the services
                servicesCache = new Vector();
                result = servicesTable.query();
                if (result != null) {
                    while(result.hasMoreElements()) {
                        Tuple tuple = result.nextElement();
                        Service s = createServiceFromTuple(tuple);
                        servicesCache.addElement(s);
                    }
                }
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Failed to load services cache", ex);
            } finally {
                try {
                    // Close failures are swallowed so they do not replace the load outcome. The
                    // table is closed before the query result.
                    servicesTable.close();
                } catch (Exception ex) {
                }
                try {
                    if (result != null) {
                        result.close();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Clears the in-memory Vector in place, so a caller holding it from getCachedServices sees it
     * empty, and then resets the persistent table. An IOException is logged and the in-memory list
     * stays cleared.
     */
    public void reset() {
        synchronized (servicesCacheLock) {
            if(servicesCache != null ) {
                servicesCache.clear();
            }
            try {
                servicesTable.open();
                servicesTable.reset();
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Failed to load services cache", ex);
            } finally {
                try {
                    servicesTable.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Return the underlying table used to keep the services
     */
    public Table getTable() {
        return servicesTable;
    }

    /**
     * Returns the list of the available services.
     *
     * @return a Vector of {@link com.gallavio.client.services.Service}s
     */
    public Vector getCachedServices() {
        // Returns the Vector itself, not a copy, and the lock covers only reading the field. A
        // later refresh installs a new Vector that this reference does not follow, while reset
        // clears this same Vector.
        synchronized (servicesCacheLock) {
            return servicesCache;
        }
    }

    /**
     * Reloads the in memory cache from the table.
     */
    public void reload() {
        // Replaces the in-memory list with a fresh read of the table, which picks up rows changed
        // directly through getTable.
        load();
    }
    
    /**
     * Returns the {@link com.gallavio.client.services.Service} identified by
     * the given name.
     *
     * @return the {@link com.gallavio.client.services.Service} or null if
     *         it does not exist.
     */
    public Service getCachedService(String name) {
        // Linear search by service name that returns the first match. A null name or an unloaded
        // cache gives null. The lock is reentrant, so RefreshTask can call this while already
        // holding it.
        synchronized (servicesCacheLock) {
            if (servicesCache != null) {
                for (int i = 0; i < servicesCache.size(); ++i) {
                    Service current = (Service) servicesCache.elementAt(i);
                    if (!current.getServiceName().equals(name)) {
                        continue;
                    }
                    return current;
                }
            }
            return null;
        }
    }

    /**
     * Update the cache with the list of services on the server. Schedule the
     * task to be executed immediately.
     */
    public void refreshServiceCache() {
        refreshServiceCache(null, false);
    }

    /**
     * Update the cache with the list of services on the server. The scheduled
     * task waits for a delay before refreshing.
     */
    public void refreshServiceCacheDelayed() {
        refreshServiceCache(null, true);
    }

    /**
     * Update the cache with the list of services on the server. Schedule the
     * task to be executed immediately.
     *
     * @param listener A listener notified about the refresh status
     */
    public void refreshServiceCache(RefreshListener listener) {
        refreshServiceCache(listener, false);
    }

    /**
     * Each call schedules a separate RefreshTask with this cache's priority and type. A requested
     * delay is spent inside the task's run, not before scheduling.
     */
    private void refreshServiceCache(RefreshListener listener, boolean delayed) {
        RefreshTask task = new RefreshTask(listener, delayed);
        taskExecutor.scheduleTaskWithPriority(
            task,
            refreshTaskPriority,
            refreshTaskType);
    }

    /**
     * Refresh the cache with the list of services on the server.
     */
    private class RefreshTask extends BasicTask {

        private RefreshListener listener;
        private boolean delayed;
        
        /**
         * Reset at the start of each run and reported to the listener in finally, so the
         * completion callback also fires after a failure.
         */
        private boolean hadErrors;
        private int lastErrorCode;
        
        public RefreshTask(RefreshListener listener, boolean delayed) {
            this.listener = listener;
            this.delayed = delayed;
        }

        public String getId() {
            return "ExternalServiceCache.RefreshTask";
        }

        /**
         * Runs these steps in order: an optional sleep, the start notice, fetching every service,
         * fixing last used albums against the previous cache, installing the new list and
         * rewriting the table. Any Exception is logged and classified into an error code. The
         * table is closed and the listener told of completion in finally.
         */
        public void run() {
            hadErrors = false;
            lastErrorCode = ERROR_CODE_NONE;
            
            // Wait before refreshing if a delayed refresh was requested
            if (delayed) {
                try {
                    // An interrupted or failed sleep is ignored and the refresh proceeds at once.
                    Thread.sleep(REFRESH_DELAY_DEFAULT);
                } catch (Exception ex) {
                }
            }

            // The listener is notified that the refresh starts
            if (listener != null) {
                // Called after the optional delay, so a delayed refresh reports its start only
                // when work begins.
                listener.onRefreshStarted();
            }
            
            try {
                // The table stays open across the server calls and is closed in finally.
                servicesTable.open();

                // For each available external service
                Vector newServices = serviceHandler.getAllServices();

                //
                // Update in memory cache
                //
                synchronized (servicesCacheLock) {

                    // The album checks run before servicesCache is replaced, so getCachedService
                    // still searches the previous list.
                    for (int i=0; i<newServices.size(); ++i) {
                        Service newService = (Service) newServices.elementAt(i);

                        // If the service has albums, check if the previous last
                        // used album is still valid
                        if (newService.hasAlbums()) {

                            Service cachedService = getCachedService(newService.getServiceName());
                            
                            Album newServiceLUA = newService.getLastUsedAlbum();
                            Album cachedServiceLUA = null;
                            if (cachedService != null) {
                                cachedServiceLUA = cachedService.getLastUsedAlbum();
                            }

                            // If the old last used album is the same as the
                            // new one, keep the cached one
                            if (cachedServiceLUA != null && newServiceLUA != null) {
                                // When the ids are equal, the cached Album object replaces the
                                // server's and no album list is fetched. Example: cached id a1 and
                                // new id a1 keep the cached album, while new id a2 goes to the
                                // else branch.
                                if (newServiceLUA.getId().equals(cachedServiceLUA.getId())) {
                                    newService.setLastUsedAlbum(cachedServiceLUA);
                                // In this case we need to retrieve the current
                                // list of albums from the server
                                } else {
                                    // Check if the new last used album is still
                                    // valid.
                                    if (newServiceLUA != null) {
                                        // Fetches the server's albums and sets the one whose id
                                        // equals the new last used album's id. The loop does not
                                        // stop at a match, so the last matching entry wins. With
                                        // no match or a null list, the server's own Album stays.
                                        Vector albums = serviceHandler.getServiceAlbums(newService);
                                        if (albums != null) {
                                            for (int j=0; j<albums.size(); ++j) {
                                                Album album = (Album) albums.elementAt(j);
                                                if (album.getId().equals(newServiceLUA.getId())) {
                                                    newService.setLastUsedAlbum(album);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Reached when there is no cached service or album to compare, or
                                // the new album is null. A non-null new album is checked against
                                // the fetched album list the same way as above.
                                if (newServiceLUA != null) {
                                    Vector albums = serviceHandler.getServiceAlbums(newService);
                                    if (albums != null) {
                                        for (int j=0; j<albums.size(); ++j) {
                                            Album album = (Album) albums.elementAt(j);
                                            if (album.getId().equals(newServiceLUA.getId())) {
                                                newService.setLastUsedAlbum(album);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Installed while the lock is still held, so readers never see the list half
                    // processed.
                    servicesCache = newServices;

                    //
                    // Update persistent cache (the table will be reloaded the
                    // next time the cache is loaded)
                    //

                    servicesTable.reset();
                    // The table was just reset, so every service becomes a new row. Building each
                    // row also writes that service's icon file.
                    for (int i=0; i<servicesCache.size(); ++i) {
                        Tuple tuple = createTupleFromService((Service) servicesCache.elementAt(i));
                        servicesTable.insert(tuple);
                    }
                }
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to refresh services cache", ex);
                hadErrors = true;
                // IOException maps to ERROR_CODE_NETWORK. Anything else, including runtime
                // exceptions from the album loop, maps to ERROR_CODE_GENERIC.
                if (ex instanceof IOException) {
                    lastErrorCode = ERROR_CODE_NETWORK;
                } else {
                    lastErrorCode = ERROR_CODE_GENERIC;
                }
            } finally {
                try {
                    servicesTable.close();
                } catch (Exception ex) {
                }
                if (listener != null) {
                    listener.onRefreshCompleted(hadErrors, lastErrorCode);
                }
            }
        }
    }

    /**
     * Rebuilds a Service from a row. Undefined string columns become null and undefined flags
     * become false, and only a stored value of exactly 1 reads as true. A last used Album is
     * always attached, with null fields when its three columns are undefined.
     */
    private Service createServiceFromTuple(Tuple tuple) {
        Service ret = new Service();

        ret.setServiceName(readStringField(tuple, SERVICE_NAME));
        ret.setDisplayName(readStringField(tuple, SERVICE_DISPLAY_NAME));
        ret.setAccountName(readStringField(tuple, SERVICE_ACCOUNT_NAME));
        ret.setAuthUrl(readStringField(tuple, SERVICE_AUTH_URL));
        ret.setAuthType(readStringField(tuple, SERVICE_AUTH_TYPE));
        ret.setApikey(readStringField(tuple, SERVICE_API_KEY));
        ret.setLastUsedAlbum(
            new Album(
                readStringField(tuple, SERVICE_LAST_USED_ALBUM_ID),
                readStringField(tuple, SERVICE_LAST_USED_ALBUM_NAME),
                readStringField(tuple, SERVICE_LAST_USED_ALBUM_PRIVACY)));
        ret.setLastUsedItemPrivacyType(
            readStringField(tuple, SERVICE_LAST_USED_ITEM_PRIVACY_TYPE));
        ret.setHasAlbums(readLongField(tuple, SERVICE_HAS_ALBUMS, 0) == 1);
        ret.setHasPrivacy(readLongField(tuple, SERVICE_HAS_PRIVACY, 0) == 1);
        ret.setSupportsRecipients(
            readLongField(tuple, SERVICE_SUPPORTS_RECIPIENTS, 0) == 1);
        ret.setIsAuthorized(
            readLongField(tuple, SERVICE_AUTHORIZED, 0) == 1);

        // Null when the column is undefined, since splitValues passes null through.
        Vector itemAttributes =
            splitValues(readStringField(tuple, SERVICE_ITEM_ATTRIBUTES));
        ret.setSupportedItemAttributes(itemAttributes);

        Vector sources =
            splitValues(readStringField(tuple, SERVICE_SOURCES));
        ret.setSupportedSources(sources);

        Vector privacyTypes =
            splitValues(readStringField(tuple, SERVICE_ITEM_PRIVACY_TYPES));
        ret.setItemPrivacyTypes(privacyTypes);

        // The icon column holds a file path, and the file's bytes are read one at a time into
        // memory. Any Throwable while reading is logged and the service is returned without an
        // icon.
        String iconPath = readStringField(tuple, SERVICE_ICON_PATH);
        if (iconPath != null) {
            FileAdapter file = null;
            try {
                file = new FileAdapter(iconPath);
                InputStream is = file.openInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                for(int i = is.read() ; i != -1 ; i = is.read()) {
                    baos.write(i);
                }
                byte[] bytes = baos.toByteArray();
                ret.setIcon(bytes);
            } catch (Throwable t) {
                Log.error(TAG_LOG, "Failed to read service icon: " + ret.getServiceName(), t);
            } finally {
                if (file != null) {
                    try { file.close(); } catch (Exception ex) {}
                }
            }
        }

        return ret;
    }

    /**
     * Looks up the column index by name on each call and returns null when the tuple's field is
     * undefined.
     */
    private String readStringField(Tuple tuple, String field) {
        String ret = null;
        int fld = servicesTable.getColIndexOrThrow(field);
        if (!tuple.isUndefined(fld)) {
            ret = tuple.getStringField(fld);
        }
        return ret;
    }

    /**
     * Same lookup as readStringField, returning defValue when the field is undefined.
     */
    private long readLongField(Tuple tuple, String field, long defValue) {
        long ret = defValue;
        int fld = servicesTable.getColIndexOrThrow(field);
        if (!tuple.isUndefined(fld)) {
            ret = tuple.getLongField(fld).longValue();
        }
        return ret;
    }

    /**
     * Builds a new row for insertion from a Service; the id column is not set here. A null last
     * used album is written as empty strings in its three columns rather than left undefined.
     */
    private Tuple createTupleFromService(Service service) {
        Tuple tuple = servicesTable.createNewRow();
        tuple.setField(servicesTable.getColIndexOrThrow(SERVICE_NAME), service.getServiceName());
        tuple.setField(servicesTable.getColIndexOrThrow(SERVICE_DISPLAY_NAME), service.getDisplayName());
        tuple.setField(servicesTable.getColIndexOrThrow(SERVICE_ACCOUNT_NAME), service.getAccountName());
        tuple.setField(servicesTable.getColIndexOrThrow(SERVICE_AUTH_URL), service.getAuthUrl());
        tuple.setField(servicesTable.getColIndexOrThrow(SERVICE_AUTH_TYPE), service.getAuthType());
        tuple.setField(servicesTable.getColIndexOrThrow(SERVICE_API_KEY), service.getApikey());
        Album lastUsedAlbum = service.getLastUsedAlbum();
        if (lastUsedAlbum != null) {
            tuple.setField(servicesTable.getColIndexOrThrow(SERVICE_LAST_USED_ALBUM_ID), service.getLastUsedAlbum().getId());
            tuple.setField(servicesTable.getColIndexOrThrow(SERVICE_LAST_USED_ALBUM_NAME), service.getLastUsedAlbum().getName());
            tuple.setField(servicesTable.getColIndexOrThrow(SERVICE_LAST_USED_ALBUM_PRIVACY), service.getLastUsedAlbum().getPrivacy());
        } else {
            tuple.setField(servicesTable.getColIndexOrThrow(SERVICE_LAST_USED_ALBUM_ID), "");
            tuple.setField(servicesTable.getColIndexOrThrow(SERVICE_LAST_USED_ALBUM_NAME), "");
            tuple.setField(servicesTable.getColIndexOrThrow(SERVICE_LAST_USED_ALBUM_PRIVACY), "");
        }
        tuple.setField(servicesTable.getColIndexOrThrow(SERVICE_LAST_USED_ITEM_PRIVACY_TYPE), service.getLastUsedItemPrivacyType());
        // Flags are stored as 1L or 0L, which createServiceFromTuple reads back by comparing with
        // 1.
        tuple.setField(servicesTable.getColIndexOrThrow(SERVICE_HAS_ALBUMS), service.hasAlbums() ? 1L:0L);
        tuple.setField(servicesTable.getColIndexOrThrow(SERVICE_HAS_PRIVACY), service.hasPrivacy() ? 1L:0L);
        tuple.setField(servicesTable.getColIndexOrThrow(SERVICE_SUPPORTS_RECIPIENTS), service.getSupportsRecipients() ? 1L:0L);
        tuple.setField(servicesTable.getColIndexOrThrow(SERVICE_AUTHORIZED), service.isAuthorized() ? 1L:0L);

        // A null or empty list is stored as null, so an empty list reads back as null rather than
        // as an empty Vector.
        String itemAttributes = joinValues(service.getSupportedItemAttributes());
        tuple.setField(servicesTable.getColIndexOrThrow(SERVICE_ITEM_ATTRIBUTES), itemAttributes);

        String sources = joinValues(service.getSupportedSources());
        tuple.setField(servicesTable.getColIndexOrThrow(SERVICE_SOURCES), sources);

        String privacyTypes = joinValues(service.getItemPrivacyTypes());
        tuple.setField(servicesTable.getColIndexOrThrow(SERVICE_ITEM_PRIVACY_TYPES), privacyTypes);
        
        // The icon is written to the icons directory, a file separator, the service name and
        // _icon. For example, directory /icons and service photos with a / separator give
        // /icons/photos_icon. If writing fails, the icon column stays unset and the reloaded
        // service has no icon.
        byte[] icon = service.getIcon();
        if (icon != null) {
            FileAdapter directory = null;
            FileAdapter file = null;
            try {
                try {
                    directory = new FileAdapter(serviceIconsBaseDirectory);
                    if (!directory.exists()) {
                        // Created on first use, so the icon file can be opened inside it.
                        directory.mkdirs();
                    }
                    StringBuffer fullname = new StringBuffer();
                    fullname.append(serviceIconsBaseDirectory);
                    fullname.append(FileAdapter.getFileSeparator());
                    fullname.append(service.getServiceName());
                    fullname.append("_icon");
                    file = new FileAdapter(fullname.toString());

                    // The output stream is flushed and closed here; the file adapter is closed in
                    // finally.
                    OutputStream os = file.openOutputStream();
                    
                    try {
                        for (int i=0; i<icon.length; ++i) {
                            os.write(icon[i]);
                        }
                        os.flush();
                    } finally {
                        os.close();
                    }

                    // Set only after all bytes were written and the stream closed without an
                    // IOException.
                    tuple.setField(servicesTable.getColIndexOrThrow(SERVICE_ICON_PATH), fullname.toString());
                } catch (IOException ex) {
                    Log.error(TAG_LOG, "Failed save service icon: " + service.getServiceName(), ex);
                }
            } finally {
                if (directory != null) {
                    try { directory.close(); } catch (Exception ex) {}
                }
                if (file != null) {
                    try { file.close(); } catch (Exception ex) {}
                }
            }
        }

        return tuple;
    }

    /**
     * Splits a string joined by joinValues back into a Vector of strings; null gives null.
     * Example: a, SEP, b gives the two elements a and b.
     */
    public static Vector splitValues(String itemAttributes) {
        if (itemAttributes == null) {
            return null;
        }
        String[] attrs = StringUtil.split(itemAttributes, String.valueOf(SEP));
        Vector a = new Vector();
        for (int i=0; i<attrs.length; ++i) {
            a.addElement(attrs[i]);
        }
        return a;
    }

    /**
     * Joins the elements' string forms with SEP between them; null or empty input gives null.
     * Example: the elements a and b give a, SEP, b. splitValues restores the same list only when
     * no element contains SEP.
     */
    public static String joinValues(Vector v) {
        if (v == null || v.isEmpty()) {
            return null;
        }
        StringBuffer ret = new StringBuffer();
        for (int i=0; i<v.size(); ++i) {
            if (i > 0) {
                ret.append(SEP);
            }
            ret.append(v.elementAt(i));
        }
        return ret.toString();
    }

}
