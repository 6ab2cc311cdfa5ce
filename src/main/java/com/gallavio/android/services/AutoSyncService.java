/*
 * Runs as a sticky Android service that schedules automatic syncs, watches content URIs and
 * storage directories for local changes, and starts sync runs when those changes matter. Intents
 * carry an OPERATION extra, which names the action to perform. Before the application objects are
 * ready, these operations are queued on a one-thread executor behind an initializer task. Once
 * they are ready, operations run directly. Maps keyed by URI or directory keep one observer per
 * item. A content observer checks the sync source's change tracker before starting a push sync,
 * deferring the check through the message bus while a sync for its source is running.
 */
package com.gallavio.android.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.controller.AndroidController;
import com.gallavio.android.source.AndroidSourcePlugin;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.file.AndroidFileObserver;
import com.gallavio.android.source.media.file.AndroidFolderObserver;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PimChangedMessage;
import com.gallavio.client.controller.RefreshTrigger;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.SourceRefreshMonitor;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.sync.SyncSource;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.NotifiableTracker;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every operation except the sync-related ones needs the fields that AppInitializerTask sets,
 * which is why early requests are queued instead of run.
 */
public class AutoSyncService extends Service {

    private final String TAG_LOG = AutoSyncService.class.getSimpleName();

    /**
     * The values from here to LOG_MONITORED_URIS go in the OPERATION extra, and
     * performRequiredOperation compares against them to pick a handler.
     */
    public static final String PROGRAM_SCHEDULED_SYNC = "com.gallavio.android.PROGRAM_SCHEDULED_SYNC";
    public static final String CANCEL_SCHEDULED_SYNC = "com.gallavio.android.CANCEL_SCHEDULED_SYNC";
    public static final String START_MONITORING_URI = "com.gallavio.android.START_MONITORING_URI";
    public static final String START_SYNC = "com.gallavio.android.START_SYNC";
    public static final String START_MONITORING_DIRECTORIES = "com.gallavio.android.START_MONITORING_DIRECTORIES";
    public static final String STOP_MONITORING_DIRECTORIES = "com.gallavio.android.STOP_MONITORING_DIRECTORIES";
    public static final String START_MONITORING_SUBFOLDERS = "com.gallavio.android.START_MONITORING_SUBFOLDERS";
    public static final String STOP_MONITORING_SUBFOLDERS = "com.gallavio.android.STOP_MONITORING_SUBFOLDERS";
    public static final String LOG_MONITORED_DIRECTORIES = "com.gallavio.android.LOG_MONITORED_DIRECTORIES";
    public static final String LOG_MONITORED_URIS = "com.gallavio.android.LOG_MONITORED_URIS";

    /**
     * Intent action of the broadcast that programScheduledSync arms the alarm with.
     */
    public static final String AUTO_SYNC_ACTION = "com.gallavio.android.AUTO_SYNC";

    /**
     * The names from here to URI are intent extra keys that performRequiredOperation reads for
     * each operation.
     */
    public static final String SYNC_MODE = "SYNC_MODE";
    public static final String SOURCES_ID = "SOURCES_ID";
    public static final String DELAY = "DELAY";
    public static final String SOURCE_ID = "SOURCE_ID";
    public static final String DIRECTORIES = "DIRECTORIES";
    public static final String DIRECTORY = "DIRECTORY";
    public static final String URI = "URI";

    public static final String OPERATION = "OPERATION";

    /**
     * Set by programScheduledSync and passed to AlarmManager.cancel by cancelScheduledSync; both
     * stay null until a sync has been programmed once.
     */
    private PendingIntent scheduledSyncIntent;
    private AlarmManager am;

    private AppInitializer initializer;
    private SourcePluginManager sourcePluginManager;
    private AndroidConfiguration configuration;
    private AndroidCustomization customization;

    // State variables
    private boolean initStarted = false;
    /**
     * Set only after configuration, customization and sourcePluginManager are assigned;
     * onStartCommand uses it to choose between queuing an operation and running it at once.
     */
    private boolean initCompleted = false;
    /**
     * Limited to one thread, so the initializer and queued operations run one at a time rather
     * than concurrently.
     */
    private TaskExecutor pendingTaskExecutor;
    /**
     * Incremented by each PendingOperationTask to give it a distinct id, for example
     * PendingOperationTask0, then PendingOperationTask1.
     */
    private int taskId = 0;
    
    // Monitored items
    private Hashtable<Uri, AndroidSourcePlugin> monitoredUris = new Hashtable<Uri, AndroidSourcePlugin>();
    /**
     * Keys are directory strings exactly as received, so two spellings of the same path give two
     * observers; entries are never removed, only stopped.
     */
    private Hashtable<String, AndroidFileObserver> fileObservers = new Hashtable<String, AndroidFileObserver>();
    private Hashtable<String, AndroidFolderObserver> folderObservers = new Hashtable<String, AndroidFolderObserver>();

    @Override
    public void onCreate() {
        super.onCreate();

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Service Created");
        }

        // The initializer task is scheduled here before any onStartCommand can queue work, so it
        // comes first on the executor.
        pendingTaskExecutor = new TaskExecutor();
        pendingTaskExecutor.setMaxThreads(1);

        // Start a task to initialize the application
        AppInitializerTask initializerTask = new AppInitializerTask();
        pendingTaskExecutor.scheduleTask(initializerTask);

        // Wait for the initTask to start
        try {
            // Polls every 100 ms until the initializer task has begun running; onCreate therefore
            // returns once initialization has started, not once it has finished.
            while(!initStarted) {
                Thread.sleep(100);
            }
        } catch (Exception e) {
            // Nothing to do
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Service Started");
        }
        
        // A null intent, which START_STICKY allows when the system restarts the service, leaves
        // operation null and takes the foreground branch below.
        String operation = null;
        if (intent != null) {
            operation = intent.getStringExtra(AutoSyncService.OPERATION);
        }
        if (operation != null) {
            // While initialization is still in progress, the operation is deferred to the executor
            // so it runs after the initializer and can use its fields.
            if (initCompleted == false) {
                // Add the operation to be carried out in background and return
                PendingOperationTask pot = new PendingOperationTask(operation, intent);
                pendingTaskExecutor.scheduleTask(pot);
            } else {
                // Runs on the calling thread, which for onStartCommand is the main thread.
                performRequiredOperation(operation, intent);
            }
        } else {
            // An intent without an OPERATION extra only puts the service into the foreground with
            // the same notification id used by onBind.
            startForeground(getForegroundNotificationId(), foregroundNotificationHandler());
        }

        // START_STICKY asks the system to recreate the service after it is killed, which keeps
        // monitoring and scheduling alive.
        return Service.START_STICKY;
    }

    /**
     * Returns true from API 18 on; for example, API 17 gives false, and
     * foregroundNotificationHandler then builds a notification with no icon.
     */
    public static boolean useForegroundNotification() {
        // On API 18 and above we send a generic notification to put the service
        // in foreground.
        return Build.VERSION.SDK_INT > 17;
    }

    /**
     * Shared by onStartCommand and onBind, so both foreground calls post the same single
     * notification instead of two.
     */
    public static int getForegroundNotificationId() {
        return 64;
    }

    public static Notification createForegroundNotification(Context context) {
        // Reads its collaborators from the application-wide AppInitializer, so it can be called
        // from any context.
        AppInitializer appInitializer = AppInitializer.i(context.getApplicationContext());
        Controller controller = appInitializer.getController();
        AndroidDisplayManager displayManager = appInitializer.getDisplayManager();
        Localization localization = appInitializer.getLocalization();

        // Intent to be invoked when the user clicks on the status bar
        // notification
        AppFlowNavigator navigator = controller.getAppFlowNavigator();
        // Tapping the notification opens the screen that follows the splash screen in the app
        // flow, not the splash screen itself.
        int sId = navigator.getNextScreenInFlow(Controller.SPLASH_SCREEN_ID);
        Intent intentMain = new Intent(context.getApplicationContext(), displayManager.getScreenClass(sId));
        // FLAG_IMMUTABLE stops receivers from altering the wrapped intent; request code 0 together
        // with the same intent yields the same PendingIntent on every call.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intentMain, PendingIntent.FLAG_IMMUTABLE);

        // Minimum priority and a hidden timestamp keep the persistent notification as unobtrusive
        // as the platform allows.
        return new Notification.Builder(context)
                .setContentTitle(localization.getLanguage("app_name"))
                .setContentText(localization.getLanguage("persistent_foreground_notification_message"))
                .setSmallIcon(R.drawable.ic_logo_notify)
                .setContentIntent(pIntent)
                .setShowWhen(false)
                .setPriority(Notification.PRIORITY_MIN)
                .build();
    }

    /**
     * Unknown operations match no branch and are silently ignored; a missing SOURCE_ID extra
     * becomes -1 and a missing DELAY extra becomes 0.
     */
    private void performRequiredOperation(String operation, Intent intent) {
        // Dispatch the requested operation
        if (START_MONITORING_URI.equals(operation)) {
            int sourceId = intent.getIntExtra(SOURCE_ID, -1);
            String uri = intent.getStringExtra(URI);
            startMonitoringUri(uri, sourceId);
        } else if (START_SYNC.equals(operation)) {
            String syncMode = intent.getStringExtra(SYNC_MODE);
            int[] sourcesId = intent.getIntArrayExtra(SOURCES_ID);
            int delay = intent.getIntExtra(DELAY, 0);
            startSync(syncMode, sourcesId, delay);
        } else if (PROGRAM_SCHEDULED_SYNC.equals(operation)) {
            programScheduledSync();
        } else if (CANCEL_SCHEDULED_SYNC.equals(operation)) {
            cancelScheduledSync();
        } else if (START_MONITORING_DIRECTORIES.equals(operation)) {
            int sourceId = intent.getIntExtra(SOURCE_ID, -1);
            String[] dirs = intent.getStringArrayExtra(DIRECTORIES);
            startMonitoringDirectories(dirs, sourceId);
        } else if (STOP_MONITORING_DIRECTORIES.equals(operation)) {
            String[] dirs = intent.getStringArrayExtra(DIRECTORIES);
            stopMonitoringDirectories(dirs);
        } else if (START_MONITORING_SUBFOLDERS.equals(operation)) {
            int sourceId = intent.getIntExtra(SOURCE_ID, -1);
            String dir = intent.getStringExtra(DIRECTORY);
            startMonitoringSubfolders(dir, sourceId);
        } else if (STOP_MONITORING_SUBFOLDERS.equals(operation)) {
            String dir = intent.getStringExtra(DIRECTORY);
            stopMonitoringSubfolders(dir);
        } else if (LOG_MONITORED_DIRECTORIES.equals(operation)) {
            logMonitoredDirectories();
        } else if (LOG_MONITORED_URIS.equals(operation)) {
            logMonitoredUris();
        }
    }

    public Notification foregroundNotificationHandler() {
        Notification notification;
        // Picks the visible notification on API 18 and above and an icon-less one below.
        if (useForegroundNotification()) {
            notification = createForegroundNotification(this);
        } else {
            // We want the notification to be hidden, so we use one with no icon
            notification = new Notification(0, null, System.currentTimeMillis());
        }
        return notification;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding also puts the service into the foreground; AutoSyncBinder exposes no methods, so
        // a bind has no effect beyond this and keeping the service alive.
        startForeground(getForegroundNotificationId(), foregroundNotificationHandler());
        return new AutoSyncBinder();
    }

    public class AutoSyncBinder extends Binder {


    }

    /**
     * Arms a single RTC_WAKEUP alarm one period from now; a new alarm comes only when startSync
     * reschedules it after a sync in mode 0.
     */
    private void programScheduledSync() {
        // The interval between scheduled syncs is extracted from the preferences and sent to the
        // function which programs the auto sync to occur
        long period = configuration.getAutoSyncPeriod();
        // A configured period of 0 falls back to the customization default.
        if (period == 0) {
            period = customization.getAutoSyncPeriod();
        }

        // We convert the period to milliseconds
        period = period * 1000 * 60;

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Programming repeating sync with interval: " + period + " milliseconds");
        }

        Intent intent = new Intent(AUTO_SYNC_ACTION);
        // Only a broadcast aimed at this package reaches the manifest's AutoSyncReceiver
        intent.setPackage(getPackageName());

        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent, so setting a new alarm
        // replaces the earlier one and cancelScheduledSync cancels whichever is current.
        scheduledSyncIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        am = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP measures against wall-clock time and wakes the device when the alarm fires.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period, scheduledSyncIntent);
    }

    @Override
    public void onDestroy() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Service Stopped");
        }
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    // ------------------------------------------------------------------ Helper Classes

    private class AppInitializerTask extends BasicTask {

        public AppInitializerTask() {
        }

        /**
         * Sets initStarted first, so onCreate's wait ends as early as possible, and initCompleted
         * last, after every field it guards has been assigned.
         */
        public void run() {
            initStarted = true;
            initializer = AppInitializer.i(getApplicationContext());
            configuration = initializer.getConfiguration();
            customization = initializer.getCustomization();
            sourcePluginManager = initializer.getSourcePluginManager();

            initCompleted = true;
        }

        public String getId() {
            return "AppInitializerTask";
        }
    }

    /**
     * Holds an operation received before initialization finished and runs it on the executor
     * thread through the same dispatcher as a direct call.
     */
    private class PendingOperationTask extends BasicTask {

        private int id;
        private String operation;
        private Intent intent;

        public PendingOperationTask(String operation, Intent intent) {
            // The id is used only to build a distinct task id from the shared counter.
            this.id = taskId++;
            this.operation = operation;
            this.intent = intent;
        }

        public void run() {
            performRequiredOperation(operation, intent);
        }

        public String getId() {
            return "PendingOperationTask" + id;
        }
    }

    /**
     * Monitors the external storage directories to intercept changes.
     */
    private void startMonitoringDirectories(String[] directories, int sourceId) {
        // The lookup is done once for all directories; the id must belong to a media source
        // because the result is cast to MediaSourcePlugin.
        MediaSourcePlugin sourcePlugin = (MediaSourcePlugin)sourcePluginManager.getSource(sourceId);
        for (String directory : directories) {
            startMonitoringDirectory(directory, sourcePlugin);
        }
    }

    /**
     * The observer is created with this plugin on first use and stored even when the directory
     * does not exist, so a later call finds it and adds plugins to it instead of recreating it.
     */
    private void startMonitoringDirectory(String directory, MediaSourcePlugin sourcePlugin) {
        AndroidFileObserver fileObserver = fileObservers.get(directory);
        if (fileObserver == null) {
            AndroidController controller = initializer.getController();

            fileObserver = new AndroidFileObserver(sourcePlugin ,directory,
                                                   getApplicationContext(), controller);
            // A missing or non-directory path is not watched, but its observer is still stored
            // below.
            if (isValidDirectory(directory)) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Start watching directory: "+directory);
                }
                fileObserver.startWatching();
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Start watching failed: Cannot find directory: "+directory);
                }
            }
            fileObservers.put(directory, fileObserver);
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Start watching directory: "+directory);
            }
            // An existing observer, possibly stopped earlier, gets the extra plugin and is started
            // again, which lets several sources share one directory watch.
            fileObserver.add(sourcePlugin);
            fileObserver.startWatching();
        }
    }

    /**
     * Mirrors startMonitoringDirectory for folder-level changes: one AndroidFolderObserver per
     * directory, with each plugin's media storage handler added as a listener.
     */
    private void startMonitoringSubfolders(String directory, int sourceId) {
        MediaSourcePlugin sourcePlugin = (MediaSourcePlugin)sourcePluginManager.getSource(sourceId);
        AndroidFolderObserver folderObserver =  folderObservers.get(directory);
        if (folderObserver == null) {
            folderObserver = new AndroidFolderObserver(directory);
            if (isValidDirectory(directory)) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Start watching subfolders: "+directory);
                }
                folderObserver.startWatching();
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Start watching failed: Cannot find directory: "+directory);
                }
            }
            // The listener is added whether or not the directory exists, so an observer stored for
            // a missing path still carries its listeners.
            folderObserver.addListener(sourcePlugin.getMediaStorageHandler());
            folderObservers.put(directory, folderObserver);
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Start watching subfolders: "+directory);
            }
            folderObserver.addListener(sourcePlugin.getMediaStorageHandler());
            folderObserver.startWatching();
        }
    }

    /**
     * Directories with no stored observer are skipped by stopMonitoringDirectory.
     */
    private void stopMonitoringDirectories(String[] directories) {
        for (String directory : directories) {
            stopMonitoringDirectory(directory);
        }
    }

    private void stopMonitoringDirectory(String directory) {
        AndroidFileObserver fileObserver = fileObservers.get(directory);
        if (fileObserver != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Stop watching directory: "+directory);
            }
            // Only stops watching; the observer stays in fileObservers with its plugins, so a
            // later start reuses it.
            fileObserver.stopWatching();
        }
    }

    private void stopMonitoringSubfolders(String directory) {
        AndroidFolderObserver folderObserver =  folderObservers.get(directory);
        if (folderObserver != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Stop watching subfolders: "+directory);
            }
            // As with files, the stopped observer stays in folderObservers with its listeners.
            folderObserver.stopWatching();
        }
    }

    private boolean isValidDirectory(String baseDirectory) {
        File dir = new File(baseDirectory);
        // Both checks are needed: a path that exists but names a regular file returns false.
        return dir.exists() && dir.isDirectory();
    }

    /**
     * Walks both maps, so stopped observers are logged too, because stopping never removes an
     * entry.
     */
    private void logMonitoredDirectories() {
        Log.info(TAG_LOG, "*********** Android File Observers ***********");
        Enumeration<String> directories = fileObservers.keys();
        while(directories.hasMoreElements()) {
            String directory = directories.nextElement();
            AndroidFileObserver observer = AutoSyncService.this.fileObservers.get(directory);
            observer.logDebugInformation();
        }

        Log.info(TAG_LOG, "*********** Android Subfolders Observers ***********");
        directories = folderObservers.keys();
        while(directories.hasMoreElements()) {
            String directory = directories.nextElement();
            AndroidFolderObserver observer = AutoSyncService.this.folderObservers.get(directory);
            observer.logDebugInformation();
        }
    }

    /**
     * Observe changes for the given uri
     */
    private void startMonitoringUri(String uriString, int sourceId) {

        // The id must belong to an AndroidSourcePlugin because of the cast; it is looked up before
        // the map is checked.
        AndroidSourcePlugin sourcePlugin = (AndroidSourcePlugin)sourcePluginManager.getSource(sourceId);

        Uri uri = Uri.parse(uriString);
        ContentResolver contentResolver = getApplicationContext().getContentResolver();

        SourcePlugin monitoredPlugin = monitoredUris.get(uri);
        // A second request for an already monitored URI is ignored, even with a different source
        // id, and the first plugin keeps the observer.
        if (monitoredPlugin == null) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Start monitoring uri " + uri);
            }
            monitoredUris.put(uri, sourcePlugin);

            // Passing true also delivers changes to URIs beneath this one.
            contentResolver.registerContentObserver(uri,
                    true,
                    new AndroidContentObserver(sourcePlugin, uri));
        }
    }

    private void logMonitoredUris() {
        Log.info(TAG_LOG, "*********** Monitored Uris ***********");
        Enumeration<Uri> uris = monitoredUris.keys();
        while(uris.hasMoreElements()) {
            Uri uri = uris.nextElement();
            Log.info(TAG_LOG, "Uri: " + uri);
        }
    }
    
    /**
     * Turns content-provider notifications for one URI into tracker updates, PimChangedMessage
     * events and, in sync mode 0, push syncs; while a sync for its source runs, it waits for the
     * end of a refresh on the message bus.
     */
    private class AndroidContentObserver extends ContentObserver implements BusMessageHandler {

        private static final String TAG_LOG = "AndroidContentObserver";

        private NotifiableTracker notifiableTracker = null;

        /**
         * Guards checkPending and the bus registration so that concurrent changes and refresh
         * messages register and unregister the handler only once.
         */
        private final Object checkPendingLock = new Object();
        private boolean checkPending = false;

        private AndroidSourcePlugin sourcePlugin;
        private Uri uri;

        public AndroidContentObserver(AndroidSourcePlugin sourcePlugin, Uri uri)  {
            // A null Handler means onChange is delivered without being posted to a specific looper
            // thread.
            super(null);
            this.sourcePlugin = sourcePlugin;
            this.uri = uri;

            // Notifications are enabled only when the sync source is trackable and its tracker is
            // a NotifiableTracker; otherwise notifiableTracker stays null and verifyChange uses
            // the plain tracker or assumes changes.
            SyncSource ss = sourcePlugin.getSyncSource();
            if (ss instanceof TrackableSyncSource) {
                TrackableSyncSource tss = (TrackableSyncSource)ss;
                ChangesTracker tracker = tss.getTracker();
                if (tracker instanceof NotifiableTracker) {
                    this.notifiableTracker = (NotifiableTracker)tracker;
                    notifiableTracker.enableNotifications();
                }
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Detected change for uri: " + uri + " self: " + selfChange);
            }

            Controller controller = initializer.getController();
            Configuration configuration = controller.getConfiguration();
            // If the user is not logged in we should not perform any action,
            // since the syncs are not enabled
            if (configuration.getCredentialsCheckPending()) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Ignoring change because user is not logged in");
                }
                return;
            }

            SourceRefreshMonitor syncMonitor = sourcePlugin.getMonitor();
            // Checking during a running sync is postponed, so the change is compared with the
            // tracker state after that sync ends.
            if (syncMonitor.isRunning()) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "A sync is currently running for " + sourcePlugin.getLabel() +
                            ", this change will be checked once that sync completes");
                }

                schedulePendingCheck();
            } else {
                verifyChange();
            }
        }

        /**
         * Schedules a check to run once the current sync completes, registering the message handler.
         */
        private void schedulePendingCheck() {
            // However many changes arrive during one sync, the handler is registered once; three
            // changes during a sync lead to a single verifyChange when it ends.
            synchronized(checkPendingLock) {
                if (!checkPending) {
                    BusService.registerMessageHandler(RefreshMessage.class, this);
                    checkPending = true;
                }
            }
        }

        /**
         * Stops tracking pending checks, unregistering the message handler.
         */
        private void checkCompleted() {
            // Safe to call when nothing is pending, which is why verifyChange can call it
            // unconditionally.
            synchronized(checkPendingLock) {
                if (checkPending) {
                    BusService.unregisterMessageHandler(RefreshMessage.class, this);
                    checkPending = false;
                }
            }
        }
        
        /**
         * Check if the current notification is related to a change on the device. 
         */
        private void verifyChange() {
            // Defaults to true so that a source whose changes cannot be checked still triggers a
            // sync.
            boolean hasChanges = true;
            boolean checked = false;
            try {
                SyncSource ss = sourcePlugin.getSyncSource();
                if (ss instanceof TrackableSyncSource) {
                    ChangesTracker tracker = ((TrackableSyncSource)ss).getTracker();
                    if (notifiableTracker != null) {
                        // By using the force hasChanges will check also the ids
                        hasChanges = notifiableTracker.hasChanges(true);
                    } else {
                        hasChanges = tracker.hasChanges();
                    }
                    checked = true;
                }
                if (! checked) {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Cannot check if change is on our account, schedule a sync");
                    }
                    // If we cannot check if the change is on our account schedule a sync
                    hasChanges = true;
                }

                // The tracker is told about the change only when changes were found.
                if (notifiableTracker != null && hasChanges) {
                    // Notify the tracker about this change
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Notifying tracker about this change");
                    }
                    notifiableTracker.changed();
                }

                // Send a PimChangedMessage on the bus in any case. 
                PimChangedMessage pimChangedMessage = new PimChangedMessage(sourcePlugin);
                // Sent whether or not changes were found, so listeners on the bus hear about every
                // checked notification.
                BusService.sendMessage(pimChangedMessage);
                                                                                           
                // Reads the service's configuration field, not the Controller configuration read
                // in onChange; a push sync starts only in sync mode 0 and when changes exist.
                if (configuration.getSyncMode() == 0 && hasChanges) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "C2S push is enabled, programming a sync");
                    }
                    Vector<SourcePlugin> sourcesToSync = new Vector<SourcePlugin>();
                    // Depending on customization, a local change pushes every enabled and working
                    // source or only this observer's source.
                    if (customization.getTriggerC2SPushForAllSources()) {
                        Enumeration<SourcePlugin> sourcesEnum = sourcePluginManager.getEnabledAndWorkingSources();
                        while(sourcesEnum.hasMoreElements()) {
                            SourcePlugin source = sourcesEnum.nextElement();
                            sourcesToSync.add(source);
                        }
                    } else {
                        sourcesToSync.add(sourcePlugin);
                    }
                    int delay = customization.getC2SPushDelay();
                    // Hands the sources to AutoSyncServiceHandler with mode "push" and the
                    // customized delay.
                    new AutoSyncServiceHandler(AutoSyncService.this.getApplicationContext()).startSync("push", sourcesToSync, delay);
                }
            } finally {
                // Stop listening to the bus messages (this will be a no-op if we are not listening)
                checkCompleted();
            }
        }

        /**
         * This handler is invoked when the sync ends to check if the pending notification is due to
         * a local change or not.
         */
        public void receiveMessage(BusMessage message) {
            RefreshMessage rm = (RefreshMessage)message;
            // Only the end of a source refresh, successful or failed, is acted on; the source in
            // the message is not compared, so any source finishing triggers the check.
            switch(rm.getCode()) {
                case RefreshMessage.SOURCE_SUCCESS:
                case RefreshMessage.SOURCE_FAILURE:
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Source sync ended");
                    }
                    // verifyChange calls checkCompleted, which takes this same lock again; Java
                    // monitors are reentrant, so this cannot deadlock the thread.
                    synchronized(checkPendingLock) {
                        if (checkPending) {
                            verifyChange();
                        }
                    }
                    break;
            }
        }

        /**
         * Always returns true for this handler.
         */
        public boolean runOnSeparateThread() {
            return true;
        }
    }

    private void cancelScheduledSync() {
        // am stays null until programScheduledSync has run, so cancelling before any alarm was
        // programmed does nothing.
        if (am != null) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Cancelling scheduled sync");
            }
            am.cancel(scheduledSyncIntent);
        }
    }

    private void startSync(String syncMode, int[] sourcesId, int delay) {
        // Reloads the initializer fields itself instead of relying on those AppInitializerTask
        // set.
        initializer = AppInitializer.i(getApplicationContext());
        sourcePluginManager = initializer.getSourcePluginManager();
        configuration= initializer.getConfiguration();
        Controller controller = initializer.getController();

        // If the user is not logged in we should not perform any action,
        // since the syncs are not enabled
        if (configuration.getCredentialsCheckPending()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "No user logged in, leaving");
            }
            return;
        }

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "startSync " + sourcesId.length);
        }
        // An empty array starts no sync but still reaches the rescheduling below.
        if(sourcesId.length > 0) {
            RefreshTrigger rt = controller.getRefreshTrigger();
            Vector<SourcePlugin> sources = new Vector<SourcePlugin>();
            for(int i = 0; i < sourcesId.length; ++i) {
                AndroidSourcePlugin sp = (AndroidSourcePlugin)sourcePluginManager.getSource(sourcesId[i]);
                sources.addElement(sp);
            }
            // Only a positive delay uses the delayed start; 0 or a negative value starts
            // immediately.
            if(delay > 0) {
                rt.start(syncMode, sources, delay);
            }
            else {
                rt.start(syncMode, sources);
            }
        }

        // Reschedule the next automatic sync
        if (configuration.getSyncMode() == 0) {
            cancelScheduledSync();
            programScheduledSync();
        }
    }
}
