/*
 * Adds the Android steps to the setup flow. setupCompleted copies every row of each media source's
 * excluded metadata table into that source's initial import list before handing over to the
 * superclass. startInitialImport later walks that list and moves each item from the excluded table
 * into the source's metadata table, one item at a time through startItemImport. startFirstSync
 * hands the given sources and delay to an AutoSyncServiceHandler as a "push" sync.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SetupScreenController;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The android specific SetupScreenController
 */
public class AndroidSetupScreenController extends SetupScreenController {

    private static final String TAG_LOG = AndroidSetupScreenController.class.getSimpleName();

    /**
     * Kept only to reach the application context when the first sync is started.
     */
    protected final Context context;

    public AndroidSetupScreenController(Context context, Controller controller) {
        super(controller);
        this.context = context;
    }

    /**
     * The items that the first scan left excluded are the initial import of each chosen media
     * source.
     */
    @Override
    public void setupCompleted(Vector sources) {
        // Sources that are not MediaSourcePlugin instances are passed on untouched; only media
        // sources collect import items.
        for (int i = 0; i < sources.size(); ++i) {
            if (sources.elementAt(i) instanceof MediaSourcePlugin) {
                MediaSourcePlugin source = (MediaSourcePlugin) sources.elementAt(i);
                Table excluded = source.getExcludedMetadataTable();
                try {
                    excluded.open();
                    QueryResult items = excluded.query();
                    while (items.hasMoreElements()) {
                        // Each row is appended to the source's list, so this list is what
                        // startInitialImport later reads.
                        source.getInitialImportItems().add(items.nextElement());
                    }
                    items.close();
                } catch (IOException e) {
                    // On a read error the rows gathered so far stay in the list and the loop goes
                    // on with the next source.
                    Log.error(TAG_LOG, "Cannot read the excluded items of " + source.getTag(), e);
                } finally {
                    // A failure to close is swallowed so that the remaining sources and the
                    // superclass call still run.
                    try {
                        excluded.close();
                    } catch (IOException e) {
                        // Nothing to do here
                    }
                }
            }
        }
        // Runs after every media source's list has been filled, even when some reads failed.
        super.setupCompleted(sources);
    }

    @Override
    public void startInitialImport(Vector sources) {
        for (int i = 0; i < sources.size(); ++i) {
            SourcePlugin sourcePlugin = (SourcePlugin)sources.elementAt(i);
            if (sourcePlugin instanceof MediaSourcePlugin) {
                // The bandwidth saver status is read again for each media source, so with status 2
                // no media source imports anything.
                if (configuration.getBandwidthSaverStatus() == 2) {
                    // no import as bandwidth saver traffic light is red
                } else {
                    MediaSourcePlugin mediaSourcePlugin = (MediaSourcePlugin)sourcePlugin;
                    ArrayList<Tuple> initialImportItems = mediaSourcePlugin.getInitialImportItems();
                    for (Tuple item: initialImportItems) {
                        // Items go one by one, each opening and closing both tables itself.
                        startItemImport(mediaSourcePlugin, item);
                    }
                }
            }
        }
    }

    @Override
    public void startFirstSync(Vector sources, int delay) {
        // The handler is given the application context rather than the context passed to the
        // constructor.
        Context appContext = context.getApplicationContext();
        AutoSyncServiceHandler ash = new AutoSyncServiceHandler(appContext);
        ash.startSync("push", sources, delay);
    }

    /**
     * An item found in the excluded table is deleted there before it is inserted into the metadata
     * table; an item not found there is simply inserted.
     */
    protected void startItemImport(SourcePlugin sourcePlugin, Tuple item) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Importing initial item into digital life");
        }
        Table digitalLifeTable = sourcePlugin.getMetadataTable();
        Table excludedItemsTable = sourcePlugin.getExcludedMetadataTable();
        try {
            digitalLifeTable.open();
            excludedItemsTable.open();
            if (excludedItemsTable.contains(item.getKey())) {
                excludedItemsTable.delete(item.getKey());
            }
            digitalLifeTable.insert(item);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to import item into digital life", e);
        } finally {
            try {
                digitalLifeTable.close();
                excludedItemsTable.close();
            } catch (IOException e1) {
                // Nothing to do here
            }
        }
    }
}
