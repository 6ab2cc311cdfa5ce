/*
 * Listens for metadata bus messages only while resumed. On resume and on each change to the
 * source's metadata table, it queries the summary ordered view and compares its first items with
 * the ids already shown, so only changed positions are rebuilt. Every strip update runs under the
 * displayedIds monitor, because refreshThumbnails is called both from onResume and from the bus
 * listener.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SourceBarView;
import com.gallavio.client.ui.view.SourceOpener;
import com.gallavio.client.ui.view.SourceThumbnailsView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.Vector;

/**
 * Controller of a source bar of the home screen summary: it fills the strip of thumbnails with
 * the latest items of the source (at most Customization.getMaxThumbnailsCountInMainScreen, with a
 * link to the rest) and keeps it up to date while the source's metadata change.
 */
public class SourceThumbnailsViewController extends SourceBarViewController {

    private static final String TAG_LOG = SourceThumbnailsViewController.class.getSimpleName();

    private SourceThumbnailsView view;

    /** The ids of the items shown, in the order of the strip */
    private final Vector<Long> displayedIds = new Vector<Long>();
    /**
     * Total number of items the query reports, which can exceed the shown ones; it feeds the
     * counter and decides the link to more.
     */
    private int thumbnailsCount = 0;

    private final MetadataListener metadataListener = new MetadataListener();

    public SourceThumbnailsViewController() {
    }

    public SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    @Override
    public void setSourceBarView(SourceBarView sourceBarView) {
        // The cast needs a SourceThumbnailsView; any other SourceBarView throws
        // ClassCastException.
        view = (SourceThumbnailsView) sourceBarView;
        view.setTitle(sourcePlugin.getLabel());
        view.setEnabled(sourcePlugin.getConfig().getEnabled());
        view.setSourceOpener(new SourceOpener() {
            public void openSource(SourcePlugin source) {
                globalController.getMainScreenController().showDetailedSourceScreen(source.getId());
            }
        });
    }

    @Override
    public SourceBarView getSourceBarView() {
        return view;
    }

    @Override
    public int getThumbnailsCount() {
        return thumbnailsCount;
    }

    @Override
    public int getDisplayedThumbnailsCount() {
        // Read under the same monitor that refreshThumbnails holds while it changes the list.
        synchronized (displayedIds) {
            return displayedIds.size();
        }
    }

    @Override
    public void onResume(Widget widget) {
        super.onResume(widget);
        // Registered before the first refresh, so a change arriving during it starts another
        // refresh once this one releases the monitor.
        BusService.registerMessageHandler(MetadataBusMessage.class, metadataListener);
        refreshThumbnails();
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, changes are not tracked; the full refresh in onResume catches up.
        BusService.unregisterMessageHandler(MetadataBusMessage.class, metadataListener);
    }

    public void onDestroy() {
        // Reuses onPause to unregister, then forgets the shown ids and the view, so a later
        // refresh returns at once.
        onPause();
        synchronized (displayedIds) {
            displayedIds.removeAllElements();
        }
        view = null;
    }

    /**
     * Brings the strip in line with the latest items of the source.
     */
    protected void refreshThumbnails() {
        // The view is read once into a local, so an onDestroy that nulls the field mid-refresh
        // does not affect this pass.
        SourceThumbnailsView v = view;
        if (v == null) {
            return;
        }
        synchronized (displayedIds) {
            Vector<Tuple> items = new Vector<Tuple>();
            int max = customization.getMaxThumbnailsCountInMainScreen();
            MediaOrderedView orderedView = sourcePlugin.createSummaryMediaOrderedView(sourcePlugin.getMetadataTable());
            QueryResult result = null;
            try {
                result = orderedView.getItems();
                thumbnailsCount = result.getCount();
                // Only the first max items are read, but getCount gives the total; e.g. 40 items
                // with max 10 shows 10 thumbnails and the counter 40.
                while (result.hasMoreElements() && items.size() < max) {
                    items.addElement(result.nextElement());
                }
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot load the items of " + sourcePlugin.getTag(), e);
                // On a query failure the strip stays as it was; the finally still closes the
                // result and the view.
                return;
            } finally {
                if (result != null) {
                    result.close();
                }
                // A failure closing the view is ignored, so it does not discard the items already
                // read.
                try {
                    orderedView.close();
                } catch (Exception e) {
                }
            }
            String counter = String.valueOf(thumbnailsCount);
            for (int i = 0; i < items.size(); i++) {
                Tuple item = items.elementAt(i);
                Long id = (Long) item.getKey();
                // Same id at the same position keeps the thumbnail; e.g. shown [5, 7, 9] and new
                // [5, 8, 9] keep positions 0 and 2 and replace position 1 with 8.
                if (i < displayedIds.size() && id.equals(displayedIds.elementAt(i))) {
                    continue;
                }
                ThumbnailView thumbnail = v.createThumbnailView();
                thumbnail.setItem(item);
                // Positions already shown are replaced in place; positions past the end are
                // appended.
                if (i < displayedIds.size()) {
                    v.replaceThumbnail(thumbnail, i);
                    displayedIds.setElementAt(id, i);
                } else {
                    v.addThumbnail(thumbnail, i, null, counter);
                    displayedIds.addElement(id);
                }
            }
            // Extra thumbnails are removed from the end. The id goes first, so the new size is the
            // index of the thumbnail to remove; e.g. 3 shown and 1 item removes index 2, then
            // index 1.
            while (displayedIds.size() > items.size()) {
                displayedIds.removeElementAt(displayedIds.size() - 1);
                v.removeThumbnail(displayedIds.size(), null, counter);
            }
            v.setCounter(counter);
            // The link appears only when the source holds more items than the strip shows.
            if (thumbnailsCount > displayedIds.size()) {
                v.showLinkToMore(new SourceThumbnailsView.OnMoreListener() {
                    public void onMore() {
                        globalController.getMainScreenController().showDetailedSourceScreen(sourcePlugin.getId());
                    }
                });
            } else {
                v.hideLinkToMore();
            }
        }
    }

    /**
     * Refreshes the strip when the metadata of the source change.
     */
    private class MetadataListener implements BusMessageHandler {

        public void receiveMessage(BusMessage message) {
            MetadataBusMessage mbm = (MetadataBusMessage) message;
            // Identity checks on both source and table skip messages about other sources, or about
            // other tables of this one.
            if (mbm.getSource() == sourcePlugin && mbm.getTable() == sourcePlugin.getMetadataTable()) {
                refreshThumbnails();
            }
        }

        public boolean runOnSeparateThread() {
            return true;
        }
    }
}
