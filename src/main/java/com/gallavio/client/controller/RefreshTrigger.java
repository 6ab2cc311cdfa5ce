/*
 * Queues refresh requests and runs them in batches on a single background thread. start merges the
 * sources into pendingSources under the lock and spawns refreshLoop only when no loop is running.
 * refreshLoop takes the whole pending list as one batch and hands it to refresh, which syncs the
 * folders and then each source in order. refreshSource blocks on the lock until SourceEndListener,
 * registered on the bus only while a batch runs, marks the current source done. cancelSync flags
 * the batch, stops the folder sync and the current SyncTask, and the source loop stops at its next
 * check.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.FolderSyncTask;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.SyncTask;
import com.gallavio.client.engine.TasksPriorities;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.concurrent.TaskType;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Runs the refresh of a list of sources: the folders first, then one SyncTask per source on the
 * network task executor, one source at a time. The refresh is framed by the RefreshMessage START
 * and END on the bus; each source refresh brings its own SOURCE_START and SOURCE_SUCCESS/FAILURE
 * (sent by the source's SourceRefreshMonitor). Sources asked for while a refresh runs are
 * refreshed right after it.
 */
public class RefreshTrigger {

    private static final String TAG_LOG = RefreshTrigger.class.getSimpleName();

    private final Controller controller;
    private final Configuration configuration;

    /**
     * Guards each mutable field below. It is also the monitor that refreshSource waits on and
     * SourceEndListener notifies.
     */
    private final Object lock = new Object();
    /**
     * True from the moment start claims the loop until refreshLoop finds nothing pending; it
     * decides whether start spawns a thread or only queues.
     */
    private boolean loopRunning = false;
    /**
     * Unlike loopRunning, this is what isRefreshInProgress reports and what cancelSync checks;
     * refresh clears it at its end when nothing waits, just before refreshLoop exits.
     */
    private boolean refreshInProgress = false;
    private boolean cancelled = false;
    private String currentSyncType = null;
    private SyncTask currentTask = null;
    private SourcePlugin currentSource = null;
    /**
     * Set by SourceEndListener when the bus reports the end of currentSource; reset for each
     * source in refreshSource.
     */
    private boolean currentSourceDone = false;
    /**
     * Sync type for the next batch; null once a batch is taken, so the first request after that
     * sets it.
     */
    private String pendingSyncType = null;
    /**
     * Sources waiting for the next batch, without duplicates; a batch takes them all and a cancel
     * empties them.
     */
    private final Vector<SourcePlugin> pendingSources = new Vector<SourcePlugin>();

    /**
     * Created on the first delayed start as a daemon timer and kept for later ones.
     */
    private Timer timer;

    public RefreshTrigger(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
    }

    public void start(String syncType, Vector<SourcePlugin> sources) {
        start(syncType, sources, 0);
    }

    /**
     * Starts the refresh of the given sources after delay milliseconds.
     *
     * @param syncType SyncTask.PUSH, MANUAL or SCHEDULED
     */
    public void start(final String syncType, final Vector<SourcePlugin> sources, int delay) {
        // A positive delay only schedules a zero-delay call to this same method, so the
        // credentials check and the queuing run when the timer fires; e.g. delay 5000 defers both
        // by five seconds.
        if (delay > 0) {
            synchronized (lock) {
                if (timer == null) {
                    timer = new Timer(TAG_LOG, true);
                }
                timer.schedule(new TimerTask() {
                    public void run() {
                        start(syncType, sources, 0);
                    }
                }, delay);
            }
            return;
        }
        // A request made while the credentials check is pending is dropped, not queued for later.
        if (configuration.getCredentialsCheckPending()) {
            Log.info(TAG_LOG, "No user logged in, refresh ignored");
            return;
        }
        synchronized (lock) {
            // contains uses equals, so a source already waiting is not queued twice; null entries
            // are skipped.
            for (SourcePlugin source : sources) {
                if (source != null && !pendingSources.contains(source)) {
                    pendingSources.addElement(source);
                }
            }
            // A manual request wins over an automatic one waiting with it
            if (pendingSyncType == null || SyncTask.MANUAL.equals(syncType)) {
                // E.g. SCHEDULED waiting and MANUAL arriving gives MANUAL; MANUAL waiting and
                // SCHEDULED arriving keeps MANUAL.
                pendingSyncType = syncType;
            }
            // The running loop picks the merged sources up on its next pass, so no second thread
            // is started.
            if (loopRunning) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "A refresh is in progress, the sources will follow it");
                }
                return;
            }
            // Both flags are set inside the lock before the thread starts, so a concurrent start
            // sees loopRunning and only queues.
            loopRunning = true;
            refreshInProgress = true;
        }
        // refreshLoop gets its own thread because refreshSource blocks until each source ends.
        new Thread(new Runnable() {
            public void run() {
                refreshLoop();
            }
        }, TAG_LOG).start();
    }

    public boolean isRefreshInProgress() {
        synchronized (lock) {
            return refreshInProgress;
        }
    }

    /**
     * Cancels the refresh in progress: the running sync is stopped and the sources still to be
     * refreshed are dropped.
     */
    public void cancelSync() {
        SyncTask task;
        String syncType;
        // The task and the sync type are copied under the lock, and the calls below then run
        // without holding it.
        synchronized (lock) {
            // Nothing running, or this batch is already cancelled: a second call does nothing.
            // refreshLoop clears the flag when it takes the next batch.
            if (!refreshInProgress || cancelled) {
                return;
            }
            cancelled = true;
            // With the queue empty, refreshLoop exits after this batch unless start queues more
            // meanwhile.
            pendingSources.removeAllElements();
            task = currentTask;
            syncType = currentSyncType;
        }
        Log.info(TAG_LOG, "Cancelling the refresh");
        BusService.sendMessage(new RefreshMessage(syncType, RefreshMessage.USER_CANCEL));
        controller.getNotificationController().hideNotification(NotificationController.NOTIFICATION_ID_REFRESH_IN_PROGRESS);
        controller.getNotificationController().showNotificationCancelingRefresh();
        FoldersPlugin foldersPlugin = controller.getSourcePluginManager().getFoldersSource();
        if (foldersPlugin != null) {
            // This covers a cancel that arrives while refreshFolders runs; refreshFolders resets
            // the task's flag before its next sync.
            foldersPlugin.getFolderSyncTask().cancel();
        }
        // task is null between sources; the source loop in refresh then stops at its next
        // isCancelled check.
        if (task != null) {
            task.cancelSync();
        }
    }

    /**
     * Each pass takes the whole pending list under the lock, so sources queued during a refresh
     * form the next batch. The loop ends, and clears both flags, only when a pass finds nothing
     * pending.
     */
    private void refreshLoop() {
        while (true) {
            String syncType;
            Vector<SourcePlugin> sources;
            synchronized (lock) {
                if (pendingSources.isEmpty()) {
                    loopRunning = false;
                    refreshInProgress = false;
                    return;
                }
                refreshInProgress = true;
                // A cancel applies to one batch; clearing it here lets a batch queued after a
                // cancel run.
                cancelled = false;
                syncType = pendingSyncType;
                currentSyncType = syncType;
                sources = new Vector<SourcePlugin>(pendingSources);
                pendingSources.removeAllElements();
                pendingSyncType = null;
            }
            // A failing batch is logged and the loop goes on, so the loop keeps serving new
            // requests even if one batch throws.
            try {
                refresh(syncType, sources);
            } catch (Throwable t) {
                Log.error(TAG_LOG, "Refresh failed", t);
            }
        }
    }

    /**
     * Sends START, shows the in-progress notification and runs the start tasks, then folders, then
     * each source in turn. The outer finally makes the cleanup and the END message happen even if
     * a step throws.
     */
    private void refresh(String syncType, Vector<SourcePlugin> sources) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Refresh started: " + syncType + ", " + sources.size() + " sources");
        }
        MainScreenController mainScreenController = controller.getMainScreenController();
        BusService.sendMessage(new RefreshMessage(syncType, RefreshMessage.START));
        controller.getNotificationController().showNotificationRefreshInProgress();
        if (mainScreenController != null) {
            mainScreenController.executeRefreshStartTasks();
        }
        try {
            if (!isCancelled()) {
                refreshFolders();
            }
            // Registered for the whole source loop and removed in the inner finally, so end
            // messages are watched only while this batch runs.
            SourceEndListener endListener = new SourceEndListener();
            BusService.registerMessageHandler(RefreshMessage.class, endListener);
            try {
                for (SourcePlugin source : sources) {
                    if (isCancelled()) {
                        break;
                    }
                    // Only a source that is working and enabled is asked about the bandwidth
                    // saver.
                    boolean denied = source.isWorking() && source.getConfig().getEnabled()
                            && controller.getBandwidthSaverController().isSyncDenied(syncType, source.isMedia());
                    // With global auto sync off, a denied source is skipped without saving a
                    // pending sync type.
                    if (denied && PlatformEnvironment.isGlobalAutoSyncEnabled()) {
                        // Held back by the bandwidth saver: ConnectivityChangedReceiver resumes it
                        source.getConfig().setPendingSyncType(syncType);
                        source.getConfig().commit();
                    }
                    // A source that is not working, disabled or denied is skipped; only the denied
                    // case above may have stored a pending sync type.
                    if (!source.isWorking() || !source.getConfig().getEnabled() || denied) {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Not refreshing source " + source.getTag());
                        }
                        continue;
                    }
                    // A source about to be refreshed clears any pending sync type left by the
                    // bandwidth saver.
                    source.getConfig().setPendingSyncType(null);
                    source.getConfig().commit();
                    refreshSource(syncType, source);
                }
            } finally {
                BusService.unregisterMessageHandler(RefreshMessage.class, endListener);
            }
        } finally {
            synchronized (lock) {
                // Cleared under the lock, so a cancelSync after this point finds no task to
                // cancel.
                currentTask = null;
                currentSource = null;
                // Another refresh follows at once when sources are waiting
                refreshInProgress = !pendingSources.isEmpty();
            }
            controller.getNotificationController().hideNotification(NotificationController.NOTIFICATION_ID_REFRESH_IN_PROGRESS);
            controller.getNotificationController().hideNotification(NotificationController.NOTIFICATION_ID_REFRESH_CANCELING);
            if (mainScreenController != null) {
                mainScreenController.executeRefreshEndTasks();
            }
            // END is sent whether the batch finished, was cancelled or threw.
            BusService.sendMessage(new RefreshMessage(syncType, RefreshMessage.END));
            Log.info(TAG_LOG, "Refresh ended");
        }
    }

    /**
     * Runs the sync of one source and waits until the source's refresh has ended (its sync and
     * the tasks belonging to it).
     */
    private void refreshSource(String syncType, SourcePlugin source) {
        // A new SyncTask for each source, set up with the batch's sync type before it is
        // scheduled.
        SyncTask task = new SyncTask(controller.getCustomization(), configuration);
        task.setSyncType(syncType);
        task.setSourceToSync(source);
        source.getMonitor().init();
        // The flag is reset before the task is scheduled, so an end message that arrives at once
        // is not lost: the listener sets the flag and the wait loop below finds it set.
        synchronized (lock) {
            currentTask = task;
            currentSource = source;
            currentSourceDone = false;
        }
        controller.getNetworkTaskExecutor().scheduleTaskWithPriority(task,
                TasksPriorities.SYNC_PRIORITY, TaskType.TYPE_REFRESH);
        synchronized (lock) {
            // Only the flag ends the wait, so other wakeups go back to waiting. There is no
            // timeout: the batch waits until SourceEndListener sees SOURCE_SUCCESS or
            // SOURCE_FAILURE for this source.
            while (!currentSourceDone) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Log.error(TAG_LOG, "Interrupted while waiting for " + source.getTag());
                    // On interrupt this source is given up and refresh goes on to the next one.
                    return;
                }
            }
            currentTask = null;
        }
    }

    /**
     * Synchronizes the folders tree, framed by FOLDERS_START and FOLDERS_SUCCESS/FAILURE.
     */
    private void refreshFolders() {
        FoldersPlugin foldersPlugin = controller.getSourcePluginManager().getFoldersSource();
        // Without a folders source, or with one that has no sync source, folders are skipped and
        // no FOLDERS message is sent.
        if (foldersPlugin == null || foldersPlugin.getSyncSource() == null) {
            return;
        }
        BusService.sendMessage(new RefreshMessage(foldersPlugin, RefreshMessage.FOLDERS_START));
        FolderSyncTask folderSyncTask = foldersPlugin.getFolderSyncTask();
        // A cancel of an earlier refresh may have left the task flagged
        folderSyncTask.resetFlag();
        // sync runs on the calling thread, so the source loop starts only after the folder sync
        // returns.
        if (folderSyncTask.sync() == FolderSyncTask.STATUS_CODE_SUCCESS) {
            BusService.sendMessage(new RefreshMessage(foldersPlugin, RefreshMessage.FOLDERS_SUCCESS));
        } else {
            BusService.sendMessage(new RefreshMessage(foldersPlugin, RefreshMessage.FOLDERS_FAILURE)
                    .setErrorCode(folderSyncTask.getLastErrorCode()));
        }
    }

    private boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    /**
     * Wakes the refresh up when the source being refreshed reports its end.
     */
    private class SourceEndListener implements BusMessageHandler {

        public void receiveMessage(BusMessage message) {
            RefreshMessage rm = (RefreshMessage) message;
            // Only the two end codes matter here; START and the other codes are ignored.
            if (rm.getCode() == RefreshMessage.SOURCE_SUCCESS || rm.getCode() == RefreshMessage.SOURCE_FAILURE) {
                // 153: the server quota is full
                if (rm.getReport() != null && rm.getReport().getMetadataReport() != null
                        && rm.getReport().getMetadataReport().getStatusCode() == 153) {
                    controller.getNotificationController().showNotificationServerFull();
                }
                synchronized (lock) {
                    // Compared by identity with the source being refreshed, so end messages of
                    // other sources, or ones arriving after currentSource is cleared, wake nobody.
                    if (rm.getSourcePlugin() != null && rm.getSourcePlugin() == currentSource) {
                        currentSourceDone = true;
                        lock.notifyAll();
                    }
                }
            }
        }

        public boolean runOnSeparateThread() {
            return false;
        }
    }
}
