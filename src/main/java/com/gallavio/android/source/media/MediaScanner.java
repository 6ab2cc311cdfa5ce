/*
 * Runs a background scan of a media source's existing items and feeds each found file through a
 * LocalOperationsHandler, whose digital life constraint and excluded-items constraint decide what
 * is imported. scan() starts a low-priority ScannerThread unless an earlier one is still running.
 * The thread sends SCAN_STARTED, optionally checks metadata integrity, and scans through the media
 * provider or the file system. It always finishes by sending SCAN_COMPLETED. The first-scan flag
 * lives in the plugin's MediaSourcePluginConfig and is only set at the end of the scan, so for the
 * whole first scan the constraint caps new imports and sends FIRST_IMPORT_COMPLETED when the cap
 * runs out.
 */
package com.gallavio.android.source.media;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.client.source.metadata.MediaMetadataIntegrityChecker;
import com.gallavio.client.source.scanner.MediaFileSystemScanner;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import java.io.File;

/**
 * Scan media items (pictures, video, etc) that are already on the device file 
 * system (digital life) and import them in the local tracker. This way the 
 * items will be checked against the digital life constraints and the excluded
 * items.
 */
public class MediaScanner {

    private static final String TAG_LOG = MediaScanner.class.getSimpleName();

    private MediaSourcePlugin sourcePlugin;
    private Controller controller;
    /**
     * The last thread started; it is kept only to refuse overlapping scans and is replaced by each
     * accepted scan call.
     */
    private ScannerThread scannerThread;

    public MediaScanner(MediaSourcePlugin sourcePlugin, Controller controller) {
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
    }

    /**
     * Returns at once, because the work runs on a new thread. While the previous thread is not
     * done, the call is dropped and its options are ignored, not queued.
     */
    public void scan(MediaScannerOptions options) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Starting scan for source: " + sourcePlugin.getTag() + " options: " + options);
        }
        if (scannerThread != null && !scannerThread.isDone()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Scan is already in progress for source: " + sourcePlugin.getLabel());
            }
            return;
        }

        scannerThread = new ScannerThread(options);
        scannerThread.start();
    }

    /**
     * Each call builds a fresh handler and a fresh constraint. The constraint reads the import
     * counter from the options and the first-scan flag at construction, so a file-system fallback
     * after a provider scan starts again with the full counter.
     */
    private LocalOperationsHandler createLocalOperationsHandler(MediaScannerOptions options) {
        return new LocalOperationsHandler(
                sourcePlugin.getMediaMetadata(),
                sourcePlugin,
                new ScannerDigitalLifeConstraint(options),
                new SourceExcludedItemsConstraint(sourcePlugin)
                );
    }

    /**
     * Called by the constraint on the scanner thread when the first-scan import counter reaches
     * zero, so it is sent at most once per constraint instance.
     */
    private void importCompleted() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "importCompleted");
        }

        // 2: import completed
        ScanMessage msg = new ScanMessage(ScanMessage.FIRST_IMPORT_COMPLETED, sourcePlugin);
        BusService.sendMessage(msg);
    }

    /**
     * Returns true if it is the first scan for this source.
     * Returns false otherwise.
     */
    private boolean getIsFirstScan() {
        // The config is cast to MediaSourcePluginConfig, so a plugin with any other config type
        // throws ClassCastException here.
        MediaSourcePluginConfig config = (MediaSourcePluginConfig) sourcePlugin.getConfig();
        return !config.isFirstScanDone();
    }

    /**
     * Mark the first scan as completed. Future scan will be considered as non-first ones.
     */
    private void firstScanCompleted() {
        MediaSourcePluginConfig config = (MediaSourcePluginConfig) sourcePlugin.getConfig();
        config.setFirstScanDone(true);
        config.commit();
    }

    private class ScannerThread extends Thread {

        /**
         * Guarded by lock because the scanner thread writes it and the thread calling
         * MediaScanner.scan reads it.
         */
        private boolean done = false;
        private final Object lock = new Object();
        private MediaScannerOptions options;

        public ScannerThread(MediaScannerOptions options) {
            this.options = options;
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {
            // The finally block makes scanCompleted run even if the integrity check or the scan
            // throws. The thread then still becomes done and later scan calls are accepted.
            try {
                scanStarted();
                checkItemsIntegrity();
                scan();
            } finally {
                scanCompleted();
            }
        }

        private void checkItemsIntegrity() {
            // Skips building the checker when neither integrity flag is set.
            if (options.checkMetadataIntegrity || options.checkExcludedMetadataIntegrity) {
                MediaMetadataIntegrityChecker integrityChecker = 
                        new MediaMetadataIntegrityChecker(sourcePlugin.getMediaMetadata());
                if (options.checkMetadataIntegrity) {
                    integrityChecker.checkMetadataIntegrity();
                }
                if (options.checkExcludedMetadataIntegrity) {
                    integrityChecker.checkExcludedMetadataIntegrity();
                }
            }
        }

        private void scan() {
            // The file system option wins over the provider option. If neither is set, nothing is
            // scanned, but the started and completed messages are still sent.
            if (options.scanFromFileSystem) {
                scanFromFileSystem();
            } else if (options.scanFromMediaProvider) {
                boolean scanPerformed = scanFromMediaProvider();
                // Falls back only when the provider scanner reports that no scan was performed.
                if (!scanPerformed && options.fallbackToFileSystem) {
                    scanFromFileSystem();
                }
            }
        }

        private boolean scanFromMediaProvider() {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "scanFromMediaProvider");
            }

            MediaProviderScanner scanner =
                    new MediaProviderScanner(sourcePlugin, createLocalOperationsHandler(options), controller);

            return scanner.scan();
        }

        private void scanFromFileSystem() {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "scanFromFileSystem");
            }

            MediaFileSystemScanner scanner = new MediaFileSystemScanner(sourcePlugin,
                    sourcePlugin.getDirectoriesToScan(),
                    createLocalOperationsHandler(options),
                    controller);
            scanner.scan();
        }

        public boolean isDone() {
            synchronized (lock) {
                return done;
            }
        }

        private void scanStarted() {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "scanStarted");
            }

            synchronized (lock) {
                done = false;
            }

            // 0: scan started
            ScanMessage msg = new ScanMessage(ScanMessage.SCAN_STARTED, sourcePlugin);
            BusService.sendMessage(msg);
        }

        private void scanCompleted() {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "scanCompleted");
            }

            // The flag is set after any scan, even one that imported nothing or threw. The next
            // scan is therefore treated as non-first.
            if  (getIsFirstScan()) {
                firstScanCompleted();
            }

            // Done is set before SCAN_COMPLETED goes out, so a listener that starts a new scan on
            // that message is not refused.
            synchronized (lock) {
                done = true;
            }

            // 1: scan completed
            ScanMessage msg = new ScanMessage(ScanMessage.SCAN_COMPLETED, sourcePlugin);
            BusService.sendMessage(msg);
        }
    }

    /**
     * This is the digital life constraint for the media scanner.
     * 
     * Updated items are always checked against the source constraint.
     * New items are all excluded if the options ask so. On the first scan
     * new items are allowed until the configured number of imports is reached,
     * on any other scan they are checked against the source constraint.
     */
    private class ScannerDigitalLifeConstraint extends SourceDigitalLifeConstraint {

        private final boolean excludeAllNewItems;
        /**
         * Counts down as new items are allowed during the first scan. It is not final because
         * allowsItemOnFirstScan decrements it.
         */
        private int numberOfImportsOnFirstScan; 

        public ScannerDigitalLifeConstraint(MediaScannerOptions options) {
            super(sourcePlugin, controller.getConfiguration());
            excludeAllNewItems = options.excludeAllNewItems;
            numberOfImportsOnFirstScan = options.numberOfImportsOnFirstScan;

            // On the first scan, bandwidth-saver status is ignored and no item-ignored
            // notifications are generated.
            if (getIsFirstScan()) {
                setIgnoreBandwidthSaverStatus(true);
                setGenerateItemIgnoredNotifications(false);
            }
        }

        @Override
        public boolean allowsItem(File file, boolean itemDeleted) {
            // Deleted items always go to the source constraint, even when excludeAllNewItems is
            // set. Example: with excludeAllNewItems true, a deleted file gets the super result and
            // any other file gets false.
            return itemDeleted ? super.allowsItem(file, itemDeleted) :
                excludeAllNewItems ? false :
                getIsFirstScan() ? allowsItemOnFirstScan(file) :
                super.allowsItem(file, itemDeleted);
        }

        private boolean allowsItemOnFirstScan(File file) {
            boolean allowed = false;
            // Example with a counter of 2: the first allowed file makes it 1, and the second makes
            // it 0 and sends FIRST_IMPORT_COMPLETED. Every later file is refused without asking
            // the source constraint. A counter starting at 0 or below refuses every new item and
            // never sends the message.
            if (numberOfImportsOnFirstScan > 0) {
                allowed = super.allowsItem(file, false);
                if (allowed) {
                    numberOfImportsOnFirstScan--;
                    if (numberOfImportsOnFirstScan == 0) {
                        importCompleted();
                    }
                }
            }
            return allowed;
        }
    }

}
