/*
 * Drives a screen that shows one item of a media set at a time: the id array is turned into a
 * Playback held by the source's ItemPlayer, and the current item's tuple is read from the metadata
 * table and pushed to the screen as preview, counters, details, play control and info bar.
 * receiveMessage reacts to bus messages about metadata, downloads, uploads, connectivity and
 * player status, and from them reloads the item, removes deleted items from the playback or sets a
 * freshly downloaded preview. Preview and thumbnail downloads go to the controller's network task
 * executor as OpenItemDownloadTask, which refreshes the remote url before downloading.
 * setController builds its handlers from the plugin already set, so setSourcePlugin comes first,
 * then setMediaSet and setOpenItemScreen; a null screen means detached, and most UI work is
 * skipped then. A Timer restarted on each loadUI hides the action bar after a delay when the
 * subclass allows it.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.ItemDownloadToGalleryTask;
import com.gallavio.client.engine.RefreshChildTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.source.ExportsInfoHandler;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.LabelPickerResultReceiver;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.SaveToResultReceiver;
import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.concurrent.TaskType;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * A screen controller that groups the logic shared by the open item screens.
 * It shows a preview, grouped with info, and supports downloading, sharing
 * and deleting the item.
 * Playback is delegated to the source's item player, whose status changes
 * are received over the bus.
 * To jump from one item to another we call the player 
 *
 */
public abstract class OpenItemScreenController implements BusMessageHandler, OpenItemScreen.OnPlayListener{

	// The interval in milliseconds that the screen will wait before it will hide the action bar.
    private static final int HIDE_ACTIONBAR_TIMEOUT = 4000;
    
    // The interval in milliseconds that the screen will wait before showing a NEATER OpenItem to display the preview
    private static final int SHOW_NEATER_OPEN_ITEM_TIMEOUT = 2000;

    private static final String TAG_LOG = OpenItemScreenController.class.getSimpleName();

    protected Controller controller;
    protected Configuration configuration;
    protected Customization customization;
    protected DisplayManager displayManager;
    protected Localization localization;
    protected SourcePlugin sourcePlugin;
    protected Table metadata;
    protected OpenItemScreen screen;
    protected Runnable onCancelAction;
    protected ActionBarListener actionBarListener;
    /**
     * size, currentTimestamp and name are cached from currentItemTuple by
     * refreshFieldsFromCurrentItemTuple and set to null by loadItem when the item row cannot be
     * read; the details helpers and isAudio read these cached values instead of the tuple.
     */
    protected Long size;
    protected Long currentTimestamp;
    /**
     * Last tuple of the current item; loadItem replaces it only when MediaMetadataUtils reports a
     * different tuple, and that difference is what triggers a preview download and a full loadUI.
     */
    protected Tuple currentItemTuple;
    protected String name;
    /**
     * Taken from the source plugin in setSourcePlugin, or created as a NoItemPlayer by setMediaSet
     * when the plugin gave none; it owns the Playback and the current item location that nearly
     * every method here reads.
     */
    protected ItemPlayer player;

    // Whether the previews of the adjacent items are preloaded
    protected boolean previewsPreloading = true;

    // True if the counters are up-to-date, invalidate when a modification
    // to the metadata table is detected
    protected boolean countersValid = false;

    /**
     * Passed to the info bar by attachItemToInfoBar; set by startDownloadIfRequired and
     * defineDownloadingStatus and cleared by completed download messages in receiveMessage.
     */
    private boolean isDownloading = false;

    // needs to be true as long as the preview is being downloaded
    // and have the preview image being set when downloading done
    protected boolean waitingForPreview;

    // Guards waitingForPreview and isDownloading
    protected final Object downloadPreviewLock = new Object();
    /**
     * Starts at -1 and takes the current item id on player statuses -2, 1 and 2; showCorrectDialog
     * treats a value still at -1 together with an unsupported codec as the case for the
     * compatibility or download dialog rather than skipping the item.
     */
    private long previewsItemId = -1;

    /** Set when moving forward while the player is preparing, so that the
        following stop status of the player is ignored. It is reset on the
        next handled status change.
    */
    private boolean stickyPrepareUntilNext = false;
    /**
     * Non-null when the screen shows the items of a label; it enables
     * removeFromLabelButtonSelected and is the only input of doesCurrentItemBelongToLabel.
     */
    private Label labelFilter = null;

    /**
     * A new Timer is made on every restart because a cancelled java.util.Timer accepts no further
     * tasks; onDestroyScreen cancels it so no hide task fires after the screen is gone.
     */
    private Timer hideActionBarTimer;

    /**
     * Created in setController and recreated on demand by getInfoBarController after
     * setOpenItemScreen(null) clears it.
     */
    private InfoBarController infoBarController;
	private AddToLabelHandler addToLabelHandler;
	private RemoveFromLabelHandler removeFromLabelHandler;
	private SaveItemsHandler saveItemsHandler;

    /**
     * Runnables queued by postponeUntilScreenReady, run and removed by screenReady, and dropped
     * without running when the screen is detached.
     */
    private Vector<Runnable> onScreenReady;
    
    /**
     * Registers this instance on the shared Bus for metadata, download, upload, player status and
     * connectivity messages, all of which arrive in receiveMessage; registration happens before
     * any plugin or screen is set, so the handlers must cope with a detached controller.
     */
    public OpenItemScreenController() {
        super();
        Bus.getInstance().registerMessageHandler(MetadataBusMessage.class, this);
        Bus.getInstance().registerMessageHandler(DownloadTaskMessage.class, this);
        Bus.getInstance().registerMessageHandler(UploadTaskMessage.class, this);
        Bus.getInstance().registerMessageHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class, this);
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class, this);
    }

    /**
     * Reads through the player on each call, so it follows any later setPlayback; a null player is
     * not handled here.
     */
    private Playback getPlayback(){
        return player.getPlayback();
    }

    /**
     * Pastes only the two neighbours of the current position so the pager can swipe to them;
     * firstStartOfScreen is used for the trace only, and without a playback nothing is pasted.
     */
    public void initScreen(boolean firstStartOfScreen){
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initScreen firstStartOfScreen="+firstStartOfScreen);
        }
        if(getPlayback() != null) {
            // Paste the adjacent items
            Log.debug(TAG_LOG, "Pasting next item into pager");
            pasteItemOnto(getPlayback().getPosition().getNext());
            Log.debug(TAG_LOG, "Pasting previous item into pager");
            pasteItemOnto(getPlayback().getPosition().getPrevious());
        } else {
            Log.info(TAG_LOG, "No playback set");
        }
    }

    /**
     * Both the player and the metadata table come from the plugin; every query in this class opens
     * and closes this same table.
     */
    public void setSourcePlugin(SourcePlugin sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
        player = sourcePlugin.getItemPlayer();
        metadata = sourcePlugin.getMetadataTable();
    }

     /**
     * After setting the controller we can initialize the infoBarController.
     * @param controller
     */
    public void setController(Controller controller) {
        // Caches the controller's services and builds the info bar and the label and save handlers
        // from the sourcePlugin field as it is now, so calling this before setSourcePlugin gives
        // them a null plugin.
        this.controller = controller;

        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();

        setInfoBarController(new InfoBarController(sourcePlugin, controller));

        addToLabelHandler = new AddToLabelHandler(sourcePlugin, controller);
        removeFromLabelHandler = new RemoveFromLabelHandler(sourcePlugin, controller);
        saveItemsHandler = new SaveItemsHandler(sourcePlugin, controller);
    }

    /**
     * A null screen detaches: the info bar controller and pending ready actions are dropped. A
     * non-null screen first gets the info bar, then the progress bar if a preview download is
     * still awaited, then onCreateScreen attaches the player, then the zoom setting and a full
     * loadUI, in that order so the player is attached before the play control is drawn.
     */
    public void setOpenItemScreen(OpenItemScreen screen) {
        this.screen = screen;
        if(screen == null) {
            setInfoBarController(null);
            onScreenReady = null;
        } else {
            // Before loading the UI we have to set the infoBarController's screen
            getInfoBarController().setInfoScreen(screen);

            countersValid = false;
            // The progress bar is restored when a preview download started while no screen was
            // attached; reading both flags under the lock keeps them consistent with the download
            // message handler that clears them.
            synchronized(downloadPreviewLock){
                if(waitingForPreview && isDownloading && (screen != null)){
                    screen.setProgressBarVisible(true);
                }
            }
            onCreateScreen();
            screen.setImageZoomable(isPreviewImageZoomable());
            loadUI();
        }
    }

    /**
     * Creates the queue lazily; adding the same Runnable twice makes it run twice, because a
     * Vector keeps duplicates and screenReady removes one occurrence per run.
     */
    public void postponeUntilScreenReady(Runnable toDoOnce) {
        if(onScreenReady == null) {
            onScreenReady = new Vector<Runnable>();
        }
        onScreenReady.add(toDoOnce);
    }

    /**
     * Each action is removed only after it has run, so if one throws, it and the ones after it
     * stay queued for the next screenReady call.
     */
    public void screenReady() {
        if(onScreenReady != null) {
            // Iterate over a copy since the actions are removed while running
            for(Runnable r : new Vector<Runnable>(onScreenReady)) {
                r.run();
                onScreenReady.remove(r);
            }
        }
    }

    public OpenItemScreen getOpenItemScreen() {
        return screen;
    }
    
    /**
     * Null when the player has no current item location; otherwise the location's id, which itself
     * may be null.
     */
    public Long getId() {
        return getCurrentItemLocation() == null ? null : getCurrentItemLocation().getId();
    }

    /**
     * Retrieve the current item from the metadata table and refresh the UI
     * if it has changed.
     */
    protected void loadItem() {
        // Queries the table by the player's current id; the row is compared with currentItemTuple
        // so a redraw happens only when the item really changed, while an unchanged row only
        // brings stale counters up to date. The current item's preview is requested at priority 9,
        // above the 2 used for neighbours.
        Long id = player.getCurrentItem().getId();
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "loadItem with ID " + id);
        }
        QueryResult qr = null;
        Tuple item = null;
        QueryFilter qf;
        try {
            metadata.open();
            qf = metadata.createQueryFilter(id);
            qr = metadata.query(qf);
            if (qr.hasMoreElements()) {
                item = qr.nextElement();
                if(hasTupleChanged(item, currentItemTuple)) {
                    Log.trace(TAG_LOG, "Current item has changed, refresh UI");
                    // Update the current item tuple
                    currentItemTuple = item;
                    // Request preview download for this item with high priority
                    startDownloadIfRequired(item, 9, TaskType.TYPE_DOWNLOAD);
                    loadUI();
                } else {
                    // Since the item has not changed we are sure that this event
                    // has been triggered by the insertion of a different tuple,
                    // thus we need to update the counters
                    if(!countersValid) {
                        updateCounters();
                    }
                }
            } else {
                // There's no tuple linked to this id
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "This id (" + id + ") does not correspond to any item");
                }
                // With no row for the id, the cached preview, timestamp, name and size are dropped
                // so values of the previous item are not shown for this one.
                getCurrentItemLocation().forgetPreviewAndThumbnail();
                currentTimestamp = null;
                name = null;
                size = null;
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot get item meta information", e);
            // A read failure is treated like a missing row: the cached fields are cleared and
            // nothing is redrawn.
            getCurrentItemLocation().forgetPreviewAndThumbnail();
            currentTimestamp = null;
            name = null;
            size = null;
        } finally {
            // Don't forget to close the query result
            if (qr != null) {
                qr.close();
            }
            try {
                metadata.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Runs on a new thread so the two metadata queries and scheduling calls do not block the
     * caller; the neighbours are requested at priority 2, lower than the 9 of the current preview,
     * and a null id skips that side.
     */
    private void downloadSideItems() {
        // Download previous and next item preview to allow faster
        // visualization in swipe fling between the items
        Thread preloaderThread = new Thread(new Runnable() {
            public void run() {
                Playback.Position nextPosition = getPlayback().getPosition().getNext();
                Playback.Position previousPosition = getPlayback().getPosition().getPrevious();
                Long next = getPlayback().getItemAt(nextPosition).getId();
                Long previous = getPlayback().getItemAt(previousPosition).getId();
                if(next != null) {
                    preloadPreview(next, 2, TaskType.TYPE_DOWNLOAD);
                }
                if(previous != null) {
                    preloadPreview(previous, 2, TaskType.TYPE_DOWNLOAD);
                }
            }
        });
        preloaderThread.start();
    }


    /**
     * The download icon is shown exactly when the item file is missing locally; a null answer (no
     * player) or no screen leaves the icon as it is.
     */
    public void updateMenu() {
        Boolean isCloudOnly = isCloudOnlyItem();
        if(isCloudOnly != null && screen != null) {
            screen.setDownloadIconVisibile(isCloudOnly);
        }
    }

    /**
     * Sets the complete media set to be played back, with itemId finding the current item
     * @param itemId
     * @param mediaSet
     */
    public void setMediaSet(Long itemId, Long[] mediaSet) {
        // mediaSet must be non-null; its length is logged here and createPlayback iterates over
        // it.
        if(Log.isLoggable(Log.TRACE)) {
        	StringBuffer logMsg = new StringBuffer();
        	logMsg.append("setMediaSet mediaSet=")
        		.append(mediaSet.length)
        		.append(" id=")
        		.append(itemId);
            Log.trace(TAG_LOG, logMsg.toString());
        }
        // Falls back to a NoItemPlayer so the rest of the controller has a player to call even for
        // sources that provide none.
        if(player == null) {
            player = new NoItemPlayer(sourcePlugin, configuration);
        }
        // A new playback is built unless the player is already in status STATUS_PLAYING on the
        // requested item, so reopening the item that is playing does not restart it.
        if(player.getPlayback() == null || player.getCurrentItem().getId() == null
            ||
            player.getStatus() != ItemPlayer.STATUS_PLAYING
            ||
            (player.getStatus() == ItemPlayer.STATUS_PLAYING && !player.getCurrentItem().getId().equals(itemId))
           ) {
            player.setPlayback(createPlayback(itemId, mediaSet));
        }
    }

    public void setLabelFilter(Label labelFilter) {
    	this.labelFilter = labelFilter;
    }

	/**
	 * Every id becomes an ItemLocation in order, and the last index equal to id becomes the start;
	 * for example id 7 in [3, 7, 9] starts at position 1, while id 5 in the same set logs an error
	 * and starts at position 0. id must be non-null since equals is called on it.
	 */
	private Playback createPlayback(Long id, Long[] mediaSet) {
        // Convert the media set (array) to a playback structure
        Playback p = new Playback();
        Long mediaSetItemId;
        int position = -1;
        for(int i=0; i<mediaSet.length; i++) {
            mediaSetItemId = mediaSet[i];
            if(id.equals(mediaSetItemId)) {
                position = i;
            }
            ItemLocation itemLocation = new ItemLocation(mediaSetItemId, sourcePlugin);
            p.add(itemLocation);
        }
        if(position == -1) {
            StringBuffer msg = new StringBuffer();
            msg.append("Unable to find position for given id ").append(id)
                    .append(" in the mediaset passed").append(" (sized ")
                    .append(mediaSet.length).append(") starting from position 0");
            Log.error(TAG_LOG, msg.toString());
            position = 0;
        }
        p.moveTo(p.new Position(position));
        return p;
    }
	
    /**
     * Rereads the current id's row directly, bypassing loadItem's change check, download request
     * and redraw; callers redraw themselves where needed.
     */
    private void loadCurrentItemTuple() {
        currentItemTuple = MediaMetadataUtils.retrieveItemTuple(getCurrentItemLocation().getId(), metadata);
    }

    /**
     * The screen communicates with the player: this function will just pass the command
     */
    public synchronized void next() {
        // Moving forward while the player is in status STATUS_PREPARING would produce a stop status
        // (STATUS_IDLE) that belongs to the abandoned item; the flag makes the status handler
        // ignore it.
        if(player.getStatus() == ItemPlayer.STATUS_PREPARING) {
            // It will remain preparing till the first call of prepare -> we remember that
            stickyPrepareUntilNext = true;
        }
        player.next();
    }

    /**
     * Moving backward never sets the sticky flag, so a stop status that follows a backward move is
     * handled normally.
     */
    public synchronized void previous() {
        player.previous();
    }

    public ShareDialogOption[] shareButtonDropdownOptions() {
        if(isConnectionAvailableOrDisplayMessage()) {
            Vector<Long> items = new Vector<Long>();
            items.addElement(getCurrentItemLocation().getId());
            OpenItemDialogController sd = new ShareDialogController(items, sourcePlugin, screen, controller,
                    MediaMetadataUtils.isCopyrighted(currentItemTuple));
            return sd.getDropdownShareOptions();
        }
        return new ShareDialogOption[0];
    }

    /**
     * Saves to the default directory unless the source forces choosing a location, and never opens
     * the item afterwards.
     */
    public void downloadButtonSelected() {
    	saveCurrentItem(!sourcePlugin.getForceSelectionOfDownloadLocation(), false);
    }

    /**
     * Saves only the current id; the first Runnable given to saveItems hides the download icon
     * when a screen is attached, the second plays the item only if autoOpen, which is final so the
     * anonymous class can capture it.
     */
    protected void saveCurrentItem(boolean saveToDefaultDirectory, final boolean autoOpen) {
	    if(isConnectionAvailableOrDisplayMessage()) {
            Vector<Long> items = new Vector<Long>();
	        items.addElement(getCurrentItemLocation().getId());
	        saveItemsHandler.saveItems(items, saveToDefaultDirectory, screen, 
	        		new Runnable() {
						public void run() {
							if(screen != null) {
								screen.setDownloadIconVisibile(false);
							}
						}
	        		},
	        		new Runnable() {
						public void run() {
							if(autoOpen) {
								onPlay();
							}
						}
	        		});
        }
    }

    /**
     * A local-only item can be deleted offline; any other needs a connection. Returns true when
     * the deletion prompt was shown and false when nothing happened.
     */
    public boolean deleteButtonSelected() {
        if(getCurrentItemLocation().getFullItem().isLocalOnly() || isConnectionAvailableOrDisplayMessage()) {
            Vector items = new Vector();
            items.addElement(getCurrentItemLocation().getId());
            // Computed before prompting so the callback knows whether the deleted item was the
            // only one; in that case the player is paused and the screen closed, as there is
            // nothing left to show.
            final boolean last = getPlayback().size() == 1;
            DeleteDialogController dc = new DeleteDialogController(items, sourcePlugin, screen, controller);
            dc.promptItemDeletion(new Runnable() {
                public void run() {
					if(last) {
						if(player != null) {
							player.pause();
						}
						if(screen != null) {
							screen.close();
						}
					}
                }
            });
            return true;
        }
        return false;
    }

	/**
	 * Wraps the single current id for the label picker; the picker's answer comes back through
	 * getLabelPickerResultReceiver, which returns the same handler.
	 */
	public void addToLabelButtonSelected() {
		if(isConnectionAvailableOrDisplayMessage()) {
			Vector<Long> itemsIds = new Vector<Long>(1);
			itemsIds.add(getId());
			addToLabelHandler.handlePromptLabelPickerForItems(itemsIds, screen);
		}
	}

	/**
	 * Requires a label filter and a connection; the screen is closed right after the removal is
	 * handed to the handler, without waiting for its result.
	 */
	public void removeFromLabelButtonSelected() {
		if(labelFilter != null && isConnectionAvailableOrDisplayMessage()) {
			Vector<Long> itemsIds = new Vector<Long>(1);
			itemsIds.add(getId());
			removeFromLabelHandler.handleRemoveItemsFromLabel(itemsIds, labelFilter, screen);
			screen.close();
		}
	}

	/**
	 * The screen routes the label picker result to this handler, the one that started the picker
	 * in addToLabelButtonSelected.
	 */
	public LabelPickerResultReceiver getLabelPickerResultReceiver() {
		return addToLabelHandler;
	}

    /**
     * The save handler also receives the chosen destination, closing the loop started by
     * saveCurrentItem.
     */
    public SaveToResultReceiver getSaveToResultReceiver() {
        return saveItemsHandler;
    }

    /**
     * Shows the no_connection_toast text when offline; every caller simply skips its action on
     * false.
     */
    private boolean isConnectionAvailableOrDisplayMessage() {
        return displayManager.isConnectionAvailableOrDisplayMessage(screen,
		                localization.getLanguage("no_connection_toast"));
    }

    /**
     * Throws IllegalStateException for any other sync source type; the download helpers call it to
     * get the thumbnails and temp directories.
     */
    protected GallavioMediaSyncSource getGallavioMediaSyncSource() {
        if(!(sourcePlugin.getSyncSource() instanceof GallavioMediaSyncSource)) {
        	throw new IllegalStateException("Invalid source type: " + sourcePlugin.getSyncSource());
        }
        return (GallavioMediaSyncSource)sourcePlugin.getSyncSource();
    }

    /**
     * Dispatches on the message class. Download and upload messages are filtered to this source
     * and the current item id, player status messages to this plugin, metadata messages to this
     * plugin with an attached screen.
     */
    public void receiveMessage(BusMessage message) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "receiveMessage " + message.toString());
        }
        if(message instanceof ConnectivityChangeMessage) {
            NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
            // Any definite connected or disconnected state re-attaches the info bar so its
            // download state is recomputed.
            if(networkStatus.isConnected() || networkStatus.isDisconnected()) {
                attachItemToInfoBar();
            }
        } else if (message instanceof MetadataBusMessage) {
            // Metadata changes are ignored while detached; the next setOpenItemScreen reloads the
            // UI anyway.
            if(screen == null) {
                return;
            }
            final MetadataBusMessage metadataMessage = (MetadataBusMessage) message;
            if (Log.isLoggable(Log.DEBUG)) {
                String s = (sourcePlugin == null) ? null : sourcePlugin.getLabel();
                Log.debug(TAG_LOG, "Detected metadata message about source " + s);
            }
            if (metadataMessage.getSource() == sourcePlugin) {
                // Actions ACTION_INSERTED and ACTION_DELETED change the item set, so the counters
                // are invalidated; only action ACTION_DELETED removes the item from the playback.
                if(metadataMessage.getAction() == MetadataBusMessage.ACTION_INSERTED || metadataMessage.getAction() == MetadataBusMessage.ACTION_DELETED) {
                    // The set of items changed, update the count
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Metadata table modification detected, updating UI counters");
                    }
                    // Invalidating the counters will force updating at next item load
                    countersValid = false;
                    if(metadataMessage.getAction() == MetadataBusMessage.ACTION_DELETED) {
                        itemRemoved(metadataMessage.getKey());
                    }
                } else if(metadataMessage.getAction() == MetadataBusMessage.ACTION_UPDATED) {
                    // An update carrying a non-zero deleted field is treated as a removal;
                    // otherwise only a non-empty exported field on the current item rereads the
                    // tuple and redraws the details.
                    Tuple modification = metadataMessage.getTuple();
                    // Check if the item has been deleted
                    Long deleted = modification.getLongFieldOrNullIfUndefined(metadata.getColIndexOrThrow("deleted"));
                    if(deleted != null && deleted != 0) {
                        itemRemoved(modification.getKey());
                    } else {
                        if(getCurrentItemLocation().getId() != null && getCurrentItemLocation().getId().equals(modification.getKey())) {
                            // Check if exported field was updated
                            String exports = modification.getStringFieldOrNullIfUndefined(metadata.getColIndexOrThrow("exported"));
                            if(StringUtil.isNotNullNorEmpty(exports)) {
                                if(Log.isLoggable(Log.DEBUG)) {
                                    // The separator character inside the exports text is replaced
                                    // by '#' only for the log line; the stored value is not
                                    // changed.
                                    Log.debug(TAG_LOG, "The exports info for current item was updated to " + exports.replace('\u001f', '#'));
                                }
                                loadCurrentItemTuple();
                                setDetails(currentItemTuple);
                            }
                        }
                    }
                }
            }
        } else if (message instanceof DownloadTaskMessage) {
            // Messages about other sources or items return early; getItemId must be non-null here
            // because equals is called on it.
            DownloadTaskMessage dm = (DownloadTaskMessage) message;
            if (dm.getSyncSource() != sourcePlugin.getSyncSource() || !dm.getItemId().equals(getCurrentItemLocation().getId())) {
                 // The message does not refer to the opened item or item source, ignore
                 return;
            }

            // A full device is reported to the controller whatever the column or message code is.
            if(dm.isDeviceFull()) {
                // If the device is full, notify the user
                controller.notifyClientFull();
            }

            // Match the current filename with the one downloaded
            if ("item_path".equals(dm.getColumnName())) {
                // Check whether the item download failed or succeeded
                if (dm.getMessageCode() == RefreshChildTaskMessage.MESSAGE_SCHEDULED || dm.getMessageCode() == RefreshChildTaskMessage.MESSAGE_RESTARTED) {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Item download begins for " + dm.getFullName());
                    }
                    // Re-attaching recomputes isDownloading from the executor, so the info bar
                    // shows the download that just began or restarted.
                    attachItemToInfoBar();
                } else if (dm.getMessageCode() == RefreshChildTaskMessage.MESSAGE_COMPLETED) {
                    // The download completed (successfully or not)
                    if (!dm.isFailed() && !dm.isCancelled()) {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Item download succeeded for " + dm.getFullName());
                        }
                        // In case the user is trying to play the item that he tried to download
                        // we have to signal to continue into playback
                        loadCurrentItemTuple();
                        // The just downloaded file path is written into the reread tuple before
                        // loadItem, which compares the table row against this tuple and redraws
                        // only if they differ.
                        int fieldIdx = currentItemTuple.getColIndexOrThrow("item_path");
                        currentItemTuple.setField(fieldIdx, dm.getFullName());
                        loadItem();
                        if ( Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Playing item after download");
                        }
                    } else {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Item download failed for " + dm.getFullName());
                        }
                        getInfoBarController().onDownloadError();
                        // After a failed or cancelled item download the tuple is reread and
                        // showPlayControl(-2) falls into its default case, showing RESUME, PLAY or
                        // OPEN again instead of a pending control.
                        loadCurrentItemTuple();
                        showPlayControl(-2);
                    }
                }
            }

            // Match the current preview path with the one downloaded
            synchronized(downloadPreviewLock){
                // Only a completed preview download that is being waited for touches the screen
                // image; both flags change under the lock so setOpenItemScreen and
                // startDownloadIfRequired see a consistent pair.
                if(waitingForPreview && "preview_path".equals(dm.getColumnName())) {
                    // Check whether the download failed or succeeded
                    if (dm.getMessageCode() == RefreshChildTaskMessage.MESSAGE_COMPLETED) {
                        // The preview download is not pending anymore
                        waitingForPreview = false;
                        // Neighbour previews are preloaded only once the current preview finished,
                        // whether it succeeded or not, so they do not compete with it for the
                        // executor.
                        if(previewsPreloading) {
                            downloadSideItems();
                        }
                        if (!dm.isFailed() && !dm.isCancelled()) {
                            if (Log.isLoggable(Log.TRACE)) {
                                Log.trace(TAG_LOG, "Setting preview path after downloading at " + dm.getFullName());
                            }
                            int fieldIdx = currentItemTuple.getColIndexOrThrow("preview_path");
                            currentItemTuple.setField(fieldIdx, dm.getFullName());
                            if(screen != null){
                                OpenItemRepresentation oir = new OpenItemRepresentation(dm.getFullName());
                                screen.setImage(oir, getCurrentPosition().getTrack());
                            }
                            isDownloading = false;
                            // The argument is false here, since this branch only handles
                            // preview_path messages.
                            getInfoBarController().onDownloadSuccess("item_path".equals(dm.getColumnName()));
                        } else {
                            if (Log.isLoggable(Log.INFO)) {
                                Log.info(TAG_LOG, "Item download failed for " + dm.getFullName());
                            }
                            isDownloading = false;
                            getInfoBarController().onDownloadError();
                        }
                    }
                } else {
                    // Any other non failed completion message, including item_path downloads and
                    // previews nobody waits for, clears the download state and reloads the item.
                    if(!dm.isFailed() && dm.getMessageCode() == RefreshChildTaskMessage.MESSAGE_COMPLETED){
                        isDownloading = false;
                        getInfoBarController().onDownloadSuccess("item_path".equals(dm.getColumnName()));
                        loadItem();
                    }
               }
            }
        } else if (message instanceof UploadTaskMessage) {
            // Uploads affect only the info bar: scheduling attaches it, completion reports success
            // or error and rereads the tuple without redrawing the screen.
            UploadTaskMessage um = (UploadTaskMessage) message;
            if (um.getSyncSource() != sourcePlugin.getSyncSource() || !um.getItemId().equals(getCurrentItemLocation().getId())) {
                 // The message does not refer to the opened item or item source, ignore
                 return;
            }

            if (um.getMessageCode() == RefreshChildTaskMessage.MESSAGE_SCHEDULED) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Item upload begins");
                }
                attachItemToInfoBar();
            } else if (um.getMessageCode() == RefreshChildTaskMessage.MESSAGE_COMPLETED) {
                // The upload completed (successfully or not)
                if (um.isFailed()) {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Item upload failed");
                    }
                    getInfoBarController().onUploadError();
                } else {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Item upload succeeded");
                    }
                    getInfoBarController().onUploadSuccess();
                }
                loadCurrentItemTuple();
            }
        } else if (message instanceof ItemPlayer.ItemPlayerStatusChangeMessage) {
            // Only statuses from this plugin's player are handled; with no screen they are logged
            // and dropped, and the sticky flag is left as it is.
            ItemPlayer.ItemPlayerStatusChangeMessage msg = (ItemPlayer.ItemPlayerStatusChangeMessage)message;
            if(sourcePlugin == msg.getSourcePlugin()){
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Status of player changed " + msg);
                }
                int newStatus = msg.getStatus();
                if(screen == null) {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Screen is null, not changing button layout");
                    }
                } else if(stickyPrepareUntilNext && newStatus == -2) {
                    Log.debug(TAG_LOG, "Sticky prepare, ignore stop");
                } else {
                    // Any handled status clears the flag, so it suppresses at most the stop
                    // statuses that arrive before the next different status.
                    stickyPrepareUntilNext = false;
                    switch(newStatus){
                        // Statuses -2, 1 and 2 redraw the current item and store its id in
                        // previewsItemId, keeping the old value when the id is null.
                        case -2:
                        case 1:
                        case 2:
                            loadUI();
                            previewsItemId = (getCurrentItemLocation().getId() != null) ?
                                        getCurrentItemLocation().getId() : previewsItemId;
                            break;
                        case -1:
                            // The message's direction is used as the track of a new Position, and
                            // the item there is pasted into the pager.
                            pasteItemOnto(getPlayback().new Position(msg.getDirection()));
                            break;
                        // A 0 status leads to showCorrectDialog, which pauses the player and picks
                        // a dialog, a message or a skip.
                        case 0:
                            Log.error(TAG_LOG, "There must have been an error while preparing, show alert message");
                            showCorrectDialog();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keys arrive as Long or numeric String; a String that is not a number throws
     * NumberFormatException, and any other type leaves id null. Counters are invalidated even when
     * the playback does not hold the item.
     */
    private void itemRemoved(Object itemKey) {
        Long id = null;
        if(itemKey instanceof Long){
            id = (Long)itemKey;
        } else if(itemKey instanceof String){
            id = Long.valueOf((String)itemKey);
        } else if (Log.isLoggable(Log.ERROR)) {
            Log.error(TAG_LOG, "Unknown key type "+itemKey);
        }
        // Invalidating the counters will force updating at next item load
        countersValid = false;
        // Only when the playback actually held the item and a screen is attached: with no current
        // location or an empty playback the screen closes; otherwise the screen is told of the
        // deletion, redrawn and its neighbours pasted again.
        boolean removed = getPlayback().removeItem(id, sourcePlugin);
        if(removed && screen!=null){
            if(getCurrentItemLocation() == ItemLocation.NO_ITEM_LOCATION || getPlayback().size() == 0){
                screen.close();
            } else {
                screen.onFileDeleted();
                loadUI();
                initScreen(false);
            }
        }
    }

    /**
     * Chooses the reaction to a failed prepare. A local item with previewsItemId still -1 and an
     * unsupported codec gets an OK dialog; a remote item in the same case while connected gets a
     * download offer; other cases show a cannot-play message, set STATUS_BROKEN and move on with
     * next(); a remote item while offline shows the message and reloads.
     */
    private void showCorrectDialog() {
        player.pause();
        NetworkStatus nStatus = PlatformFactory.createNetworkStatus();
        // currentItemTuple must be non-null here; the codec read from it decides isSupported for
        // both branches.
        String codec = currentItemTuple.getStringFieldOrNullIfUndefined(currentItemTuple.getColIndexOrThrow("trackCodec"));
        boolean isSupported = sourcePlugin.isCodecSupported(codec);
        if(MediaMetadataUtils.isLocalItem(currentItemTuple)) {
            if(previewsItemId == -1 && !isSupported){
                DialogController dc = new DialogController(displayManager, controller);
                dc.showOkDialog(screen, localization.getLanguage("open_item_music_compatible_player"));
            } else {
                if(player != null) {
                    displayManager.showMessage(screen, localization.getLanguage("open_item_music_cannot_play"));
                    // skip to the next item
                    player.setStatus(ItemPlayer.STATUS_BROKEN);
                    next();
                } else {
                    Log.error(TAG_LOG, "Severe player failure, closing the screen");
                    screen.close();
                }
            }
        } else if(nStatus.isConnected()) {
            if(previewsItemId == -1 && !isSupported){
                // Unsupported remote item: offer to download it
                player.pause();
                // Skips the download offer while an ItemDownloadTask for this item is already
                // queued, so the user is not asked twice.
                if(isDownloadingCurrentItem() == false) {
                    showDownloadDialog();
                }
            } else {
                if(player != null) {
                    displayManager.showMessage(screen, localization.getLanguage("open_item_music_cannot_play"));
                    // skip to the next item
                    player.setStatus(ItemPlayer.STATUS_BROKEN);
                    next();
                } else {
                    Log.error(TAG_LOG, "Severe player failure, closing the screen");
                    screen.close();
                }
            }
        } else {
            displayManager.showMessage(screen, localization.getLanguage("open_item_music_cannot_play"));
            // Ensure the load on current item 
            loadItem();
        }
    }

    /**
     * Confirming saves the current item to the default directory without opening it; the cancel
     * answer has no action.
     */
    private void showDownloadDialog() {
        displayManager.askGeneralTwoAnswersQuestion(screen,
                        localization.getLanguage("open_item_music_download_player"),
                        new Runnable() {
                            public void run() {
                                saveCurrentItem(true, false);
                            }
                        },
                        localization.getLanguage("dialog_download"),
                        null,
                        localization.getLanguage("dialog_cancel"),
                        -1L);
    }

    /**
     * Returns true if the current item is being downloaded to the gallery
     */
    public boolean isCurrentItemDownloadingToGallery() {
        // NO_ITEM_LOCATION is compared by identity and always yields false.
        ItemLocation currentItemLocation = getCurrentItemLocation();
        return (currentItemLocation != ItemLocation.NO_ITEM_LOCATION) ?
            isDownloadingToGallery(currentItemLocation.getId()) :
            false;
    }

    /**
     * Returns true if a download task for the current item is scheduled
     */
    public boolean isDownloadingCurrentItem() {
        // Same identity check as above; the lookup in the executor's task list is done by
        // isDownloading.
        ItemLocation currentItemLocation = getCurrentItemLocation();
        return (currentItemLocation != ItemLocation.NO_ITEM_LOCATION) ?
            isDownloading(currentItemLocation.getId()) :
            false;
    }

    /**
     * Reports only whether a label filter is set; the current item's own labels are not read.
     */
    public boolean doesCurrentItemBelongToLabel() {
    	return (labelFilter != null) ? true : false;
    }

    /**
     * Scans the executor's task list linearly; ids are compared as long values, so two distinct
     * Long objects for the same id match, and a null id returns false.
     */
    private boolean isDownloadingToGallery(Long itemId) {
        if(itemId != null) {
            // First check if download is already in process
            TaskExecutor taskExecutor = controller.getNetworkTaskExecutor();
            Vector<Task> tasks = taskExecutor.getTasks();
            for(int i = 0; i < tasks.size(); ++i){
                Task task = tasks.elementAt(i);
                if(task instanceof ItemDownloadToGalleryTask){
                    ItemDownloadToGalleryTask downloadTask = (ItemDownloadToGalleryTask) task;
                    if(itemId.longValue() == downloadTask.getItemId().longValue()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * OpenItemDownloadTask extends ItemDownloadTask, so the preview and thumbnail downloads
     * scheduled by this class also count as downloads of the item here.
     */
    private boolean isDownloading(Long itemId) {
        if(itemId != null) {
            // First check if download is already in process
            TaskExecutor taskExecutor = controller.getNetworkTaskExecutor();
            Vector<Task> tasks = taskExecutor.getTasks();
            for(int i = 0; i < tasks.size(); ++i){
                Task task = tasks.elementAt(i);
                if(task instanceof ItemDownloadTask){
                    ItemDownloadTask downloadTask = (ItemDownloadTask) task;
                    if(itemId.longValue() == downloadTask.getItemId().longValue()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Just to conform to the basic Bus interface we need to implement this method
     */
    public boolean runOnSeparateThread() {
        return false;
    }

    /*
     * 
     * Image retrieval (cover/preview) 
     * 
     */

    /**
     * Requests the download of the item's preview and thumbnail when they are
     * only available remotely.
     */
    protected void startDownloadIfRequired(Tuple item, int priority, int taskType) {

        // The preview and the thumbnail are checked independently, each scheduled only when
        // remote-only.
        FileLocation previewLocation = FileLocation.createPreviewLocationFromTuple(item);
		if(previewLocation.isRemoteOnly()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Preview is remote only, requesting preview download");
            }
            // Only a preview task, new or already queued, sets the progress bar and both flags;
            // the preview completion branch of receiveMessage is what clears them again.
            Task downloadTask = downloadRequestedPreview(previewLocation, priority, taskType);
            if(downloadTask != null) {
                synchronized(downloadPreviewLock){
                	if(screen != null) {
                		screen.setProgressBarVisible(true);
                	}
                    isDownloading = true;
                    waitingForPreview = true;
                }
            }
        } else {
            Log.trace(TAG_LOG, "Preview is not remote only, we do not need to request thumbnail download");
        }

		// The thumbnail download changes no flag and shows no progress; its result is not awaited
		// here.
		FileLocation thumbnailLocation = FileLocation.createThumbnailLocationFromTuple(item);
        if(thumbnailLocation.isRemoteOnly()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Thumbnail is remote only, requesting thumbnail download");
            }
            downloadRequestedThumbnail(thumbnailLocation, priority, taskType);
        } else {
            Log.trace(TAG_LOG, "Thumbnail is not remote only we do not need to request thumbnail download");
        }
    }

    /**
     * The flag is only revalidated and logged here; the title is rebuilt from the playback on
     * every call regardless of its value.
     */
    protected void updateCounters() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateCounters with countersValid = " + countersValid);
        }
        if(!countersValid) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Updating counters using position "+ getPlayback().getPosition());
            }
            countersValid = true;
        }
        String title = createScreenTitle();
        setTitle(title);
    }


    /**
     * Subclasses may override this to use createScreenTitleWithName instead of the counter.
     */
    protected String createScreenTitle() {
        return createScreenTitleWithCounter();
    }

    /**
     * Returns the screen title with the counter for the given item position
     */
    public String createScreenTitle(int itemNumber) {
        // Public entry point for a title with a given zero-based position, for example while the
        // pager shows another item.
        return createScreenTitleWithCounter(itemNumber);
    }

    /**
     * Given a position within the media set, returns the localized
     * "i of n" title, or an empty string if there is no playback or position
     */
    protected String createScreenTitleWithCounter(int position) {
        // Without a playback the title is empty; total is read before the position check, so it is
        // logged even for position -1.
        if(getPlayback() == null) {
            return "";
        }
        int total = getPlayback().size();
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "createScreenTitle " + (position+1) + "/" + total);
        }
        // Position -1 means no current item and gives an empty title.
        if (position == -1) {
            return "";
        }
        // The localized open_item_i_of_n text is chosen for the source tag and total, then ${I} is
        // replaced by the one-based position; for example position 2 of 10 items fills 3 into the
        // text chosen for 10.
        String title = localization.getLanguageWithNumber("open_item_i_of_n",sourcePlugin.getTag(), total);
        return StringUtil.replaceAll(title, "${I}", String.valueOf((position+1)));
    }

    /**
     * Same as create screen title (not allowing to specify the position of the item in the media set)
     * but using the player's current position
     */
    protected String createScreenTitleWithCounter() {
        return createScreenTitleWithCounter(getPlayback().getPosition().getTrack().intValue());
    }

    /**
     * Uses the name of the current item as title
     */
    protected String createScreenTitleWithName() {
        return name;
    }

    /**
     * The file name and item id come from the current location, not from fileLocation, so this
     * only fits the current item.
     */
    protected Task downloadRequestedPreview(FileLocation fileLocation, int priority, int taskType) {
        String fileName = composePreviewFileName(String.valueOf(getCurrentItemLocation().getId()));
        return downloadRequestedImage(fileLocation, "preview_remote_url", "preview_path", "preview_remote_dirty", fileName, getCurrentItemLocation().getId(), priority, taskType);
    }

    /**
     * Same as the preview request, but with the thumbnail columns and file name.
     */
    protected Task downloadRequestedThumbnail(FileLocation fileLocation, int priority, int taskType) {
        String fileName = composeThumbnailFileName(String.valueOf(getCurrentItemLocation().getId()));
        return downloadRequestedImage(fileLocation, "thumbnail_remote_url", "thumbnail_path", "thumbnail_remote_dirty", fileName, getCurrentItemLocation().getId(), priority, taskType);
    }

    /**
     * Returns the newly scheduled task, or an equal task already queued, or null when the row is
     * missing, the file is local, the location is neither local nor remote, or the table cannot be
     * read.
     */
    protected Task downloadRequestedImage(FileLocation fileLocation, String remoteUrlColumn, String localPathColumn, String remoteDirtyColumn,String fileName, Long itemId, int priority, int taskType) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Requested download for item " + itemId + " with name " + fileName);
        }

        Tuple item = null;
        QueryResult itemRows = null;
        QueryFilter qf;
        Task res = null;
        try {
            metadata.open();
            qf = metadata.createQueryFilter(itemId);
            itemRows = metadata.query(qf);
            if(itemRows.hasMoreElements()){
                // The item is in the metadata table, now check whether
                // the download of a resource has to be scheduled
                item = itemRows.nextElement();
                // A local file needs no task, so res stays null.
                if (fileLocation.isLocal()) {
                    // Already downloaded, nothing to do here
                } else if (fileLocation.isRemote()) {
                    // The guid is handed to the task so it can refresh the item's expiring remote
                    // url before downloading.
                    int guidIdx = item.getColIndexOrThrow("guid");
                    String guid = item.getStringFieldOrNullIfUndefined(guidIdx);
                    // We have to refresh the expiring url in a safe thread
                    OpenItemDownloadTask task = new OpenItemDownloadTask(fileLocation.getRemoteUrl(), fileName,
                                                   itemId, guid,
                                                   this.getGallavioMediaSyncSource().getThumbnailsDataDirectory(),
                                                   this.getGallavioMediaSyncSource().getTempDataDirectory(), metadata,
                                                   remoteUrlColumn, localPathColumn, remoteDirtyColumn);
                    task.setSyncSource(sourcePlugin.getSyncSource());
                    TaskExecutor taskExecutor = controller.getNetworkTaskExecutor();
                    // Verify whether there's a task on this item there
                    Task t = taskExecutor.findTask(task);
                    // findTask decides whether an equal task is already queued; a new one is
                    // scheduled with the given priority and task type.
                    if(t == null) {
                        res = task;
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Scheduling a task with priority: " + priority + " to get item thumb or preview, item: " + item.getStringField(item.getColIndexOrThrow("name")));
                        }
                        taskExecutor.scheduleTaskWithPriority(task, priority, taskType);
                    } else {
                        // The queued task is reused and only its priority moves to the requested
                        // one; for example a neighbour preview queued at 2 by the preloader is
                        // raised to 9 once that item becomes current.
                        res = t;
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Changing the priority of an existing task to: " + priority);
                        }
                        taskExecutor.changePriority(t, priority);                    }
                } else {
                    if (Log.isLoggable(Log.ERROR)) {
                        Log.error(TAG_LOG, "Item " + itemId + " cannot be located");
                    }
                }
            }
        } catch(IOException ioe){
            Log.error(TAG_LOG, "Cannot access metadata table", ioe);
        } finally {
            if (itemRows != null) {
                itemRows.close();
            }
            try {
                metadata.close();
            } catch (IOException e) {
            }
        }
        return res;
    }

    /**
     * The player's tuple is preferred; when it is null the stored currentItemTuple is kept, which
     * must then be non-null.
     */
    private void refreshFieldsFromCurrentItemTuple() {
        Tuple t = player.getCurrentItem().getTuple();
        if(t != null) {
            // Update current item metadata
            currentItemTuple = t;
        }
        // The three columns must exist, since getColIndexOrThrow is used for each.
        int currentTSIdx = currentItemTuple.getColIndexOrThrow("modification_date");
        int nameIdx = currentItemTuple.getColIndexOrThrow("name");
        int sizeIdx = currentItemTuple.getColIndexOrThrow("size");

        currentTimestamp = currentItemTuple.getLongField(currentTSIdx);
        name = currentItemTuple.getStringField(nameIdx);
        size = currentItemTuple.getLongField(sizeIdx);
    }

    /**
     * Without a screen or tuple nothing is drawn, yet the hide countdown is still restarted. The
     * drawing order is cached fields, play control, current preview, info bar, title and details.
     */
    public void loadUI(){
        Log.trace(TAG_LOG, "loadUI begin");
        if(screen != null) {
            if(currentItemTuple != null) {
                refreshFieldsFromCurrentItemTuple();
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Showing representation of item named " + name);
                    Log.debug(TAG_LOG, getCurrentItemLocation().toString());
                }
                // The play control appears only when both the source and this item are playable;
                // otherwise it is hidden without a message.
                if(sourcePlugin.isSourcePlayable()
                        &&
                   getCurrentItemLocation().isPlayable()
                  ) {
                    showPlayControl(player.getStatus());
                } else {
                    hidePlayControl();
                }
                pasteItemOnto(getCurrentPosition());
                attachItemToInfoBar();
                updateCounters();
                setDetails(currentItemTuple);
            }
        }
        restartHideActionBarCountdown();
        Log.trace(TAG_LOG, "loadUI end");
    }

    /**
     * isDownloading is recomputed from the executor before the info bar is attached, so the bar
     * reflects what is queued now.
     */
    protected void attachItemToInfoBar() {
        defineDownloadingStatus();
        getInfoBarController().attachToItem(currentItemTuple, isDownloading);
    }

    /**
     * Builds an OpenItemDownloadTask with the preview columns only to look it up with findTask; it
     * is never scheduled. With no tuple the flag keeps its previous value.
     */
    private void defineDownloadingStatus(){
        if(currentItemTuple != null) {
            // The id read from the tuple names the preview file the same way
            // downloadRequestedPreview does, so findTask can match a task it queued.
            Long id = currentItemTuple.getLongFieldOrNullIfUndefined(currentItemTuple.getColIndexOrThrow("id"));
            OpenItemDownloadTask downloadTask =  new OpenItemDownloadTask(currentItemTuple.getStringFieldOrNullIfUndefined(currentItemTuple.getColIndexOrThrow("item_remote_url")),
                    composePreviewFileName(String.valueOf(id)), id,
                    currentItemTuple.getStringFieldOrNullIfUndefined(currentItemTuple.getColIndexOrThrow("guid")),
                    this.getGallavioMediaSyncSource().getThumbnailsDataDirectory(), 
                    this.getGallavioMediaSyncSource().getTempDataDirectory() , 
                    		metadata, "preview_remote_url", "preview_path", "preview_remote_dirty");
            downloadTask.setSyncSource(sourcePlugin.getSyncSource());
            TaskExecutor taskExecutor = controller.getNetworkTaskExecutor();
            Task existingTask = taskExecutor.findTask(downloadTask);
            if(existingTask != null) {
                isDownloading = true;
            } else {
                isDownloading = false;
            }
        }
    }
    
    protected void showPlayControl(int playbackStatus) {
        if(screen != null) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Showing play control for playback status " + playbackStatus);
            }
            // Status 1 maps to control PREPARE and status 2 to control PAUSE; any other status
            // shows control RESUME for local audio with a saved offset, PLAY for other audio and
            // OPEN for other media.
            switch(playbackStatus){
                case 1:
                    screen.showPlayControl(this, OpenItemScreen.PREPARE);
                    break;
                case 2:
                    screen.showPlayControl(this, OpenItemScreen.PAUSE);
                    break;
                default:
                    if(isAudio()) {
                        // RESUME needs a local file and a saved offset above 0 ms; for example a
                        // local track stopped at 30000 ms gets RESUME, while the same track at 0
                        // ms, or a cloud-only track, gets PLAY.
                        boolean canResume = getPlayback().getCurrentItemLocation().getFullItem().isLocal();
                        if(canResume && getPlayback().getPosition().getMilliseconds() > 0) {
                            screen.showPlayControl(this, OpenItemScreen.RESUME);
                        } else {
                            screen.showPlayControl(this, OpenItemScreen.PLAY);
                        }
                    } else {
                        screen.showPlayControl(this, OpenItemScreen.OPEN);
                    }
                    break;
            }
            
        }
    }

    /**
     * A null message hides the control without showing any text.
     */
    protected void hidePlayControl() {
        if(screen != null) {
            screen.hidePlayControl(null);
        }
    }

    /**
     * The unplayable text is localized for the source tag; nothing is shown without a screen.
     */
    protected void hidePlayControlWithMessage() {
        String message =
                localization.getLanguageWithSource("open_item_unplayable" , sourcePlugin.getTag());
        if(screen != null) {
            screen.hidePlayControl(message);
        }
    }

    /**
     * The extension is taken from the cached name parsed as a url, so the answer depends on loadUI
     * having filled name; customization decides which extensions are audio.
     */
    protected boolean isAudio() {
        MimeTypeMap mimeTypeMap = PlatformFactory.createMimeTypeMap();
        String extension = mimeTypeMap.getFileExtensionFromUrl(name);
        return controller.getCustomization().isAudio(extension);
    }

    /**
     * Falls back to the raw key when the source is not a GallavioMediaSyncSource.
     */
    private String composePreviewFileName(String key) {
        // On a GallavioMediaSyncSource the source names the preview file; on any other source the
        // bare key is returned, for example 42 for item 42.
        SyncSource ss = sourcePlugin.getSyncSource();
        if (ss instanceof GallavioMediaSyncSource) {
        	GallavioMediaSyncSource fss = (GallavioMediaSyncSource)ss;
            key = fss.composePreviewFileName(key);
        } else {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot get a preview file name for an unknown source, fallback to item key");
            }
        }
        return key;
    }

    /**
     * Same fallback rule as composePreviewFileName, applied to thumbnail file names.
     */
    private String composeThumbnailFileName(String key) {
        SyncSource ss = sourcePlugin.getSyncSource();
        if (ss instanceof GallavioMediaSyncSource) {
        	GallavioMediaSyncSource fss = (GallavioMediaSyncSource)ss;
            key = fss.composeThumbnailFileName(key);
        } else {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot get a thumbnail file name for an unknown source, fallback to item key");
            }
        }
        return key;
    }

    /**
     * Requires an attached screen; unlike most screen calls here it is not guarded.
     */
    public void toggleDetails() {
        screen.toggleDetails();
    }

    /**
     * The placeholder image is looked up in customization by the source id.
     */
    protected Box getDefaultImage() {
        return controller.getCustomization().getSourcePlaceHolderIcon(sourcePlugin.getId());
    }

    /**
     * Passes the current tuple to the source; nothing happens for other source types.
     */
    protected void restoreLocallyMissingFiles(){
        if (this.sourcePlugin.getSyncSource() instanceof GallavioMediaSyncSource) {
            ((GallavioMediaSyncSource)this.sourcePlugin.getSyncSource()).restoreLocallyMissingFiles(currentItemTuple);
        }
    }

    /**
     * A title set while detached is dropped; loadUI sets it again on the next screen.
     */
    public void setTitle(String title) {
        if(screen != null) {
            screen.setTitle(title);
        }
    }
    
    /*
     *
     * Set the details section 
     *
     */
     
    protected void addFileSizeToDetails(Vector labels, Vector values) {
        // A value and its label are appended together, so index i of both vectors forms one row of
        // the details.
        String fileSizeValue = StringUtil.getFileSizeAsHuman(size, localization);
        values.add(fileSizeValue);
        labels.add(localization.getLanguage("open_item_file_size"));
    }

    /**
     * A zero timestamp is left out; if formatting throws IllegalArgumentException the value is
     * never added, and the label is added only after the value, so the two vectors stay paired.
     */
    protected void addLastModToDetails(Vector labels, Vector values) {
        try {
            if(currentTimestamp.longValue() != 0) {
                values.add(localization.getDate(currentTimestamp.longValue()));
                labels.add(localization.getLanguage("open_item_date_modified"));
            }
        } catch(IllegalArgumentException iae) {
            // Invalid dates are not shown
        }
    }

    /**
     * Null when exported is undefined or empty; otherwise ExportsInfoHandler decodes it into
     * service names.
     */
    protected String[] getExportsInfoForDetails(Tuple item) {
        String[] servicesValues = null;
        if (!item.isUndefined(item.getColIndexOrThrow("exported"))) {
            String exported = item.getStringField(item.getColIndexOrThrow("exported"));
            if (exported != null && exported.length() != 0) {
                servicesValues = ExportsInfoHandler.decodeServices(exported);
            }
        }
        return servicesValues;
    }

    /**
     * Subclasses fill the details section from the tuple; loadUI and the exports update in
     * receiveMessage call it with the current tuple.
     */
    protected abstract void setDetails(Tuple item);

    /**
     * Tells the caller which screen class to open for this controller.
     */
    public abstract Class<? extends OpenItemScreen> getOpenItemScreenClass();

    /**
     * Return false if the UI should be containing an action bar always visible
     */
    public abstract boolean isActionBarHidable();

    /**
     * Notified with true by onCreateScreen; showActionBar and hideActionBar hand it to the screen.
     */
    public interface ActionBarListener {
    	void onActionBarVisibilityChanged(boolean visible);
    }

    /**
     * Subclasses place the item at the given position into the pager; it is called for the current
     * position, its neighbours and positions taken from player status messages.
     */
    protected abstract void pasteItemOnto(Playback.Position position);

    /**
     * Runs on the preloader thread for a neighbour: it fetches only the preview and touches
     * neither the progress bar nor the download flags.
     */
    private void preloadPreview(Long previewId, int priority, int taskType) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Preloading preview " + previewId);
        }
        try {
            metadata.open();
            QueryFilter qf = metadata.createQueryFilter(previewId);
            QueryResult qr = metadata.query(qf);
            if(qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                FileLocation previewLocation = FileLocation.createPreviewLocationFromTuple(item);
                // Only a remote-only preview is requested; a local or missing one needs nothing.
                if(previewLocation.isRemoteOnly()) {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Preview is not available for adjacent item, start downloading it");
                    }
                    String fileName = composePreviewFileName(String.valueOf(previewId));
                    downloadRequestedImage(previewLocation, "preview_remote_url", "preview_path", "preview_remote_dirty", fileName, previewId, priority, taskType);
                }
            }
            qr.close();
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot retrieve item position", ioe);
        } finally {
            try{ metadata.close(); }catch(IOException ioe){}
        }
    }

    /**
     * Read once when a screen is set, through setImageZoomable.
     */
    protected abstract boolean isPreviewImageZoomable();

    /**
     * True when MediaMetadataUtils does not consider the two tuples the same; loadItem uses it to
     * skip redundant redraws.
     */
    private boolean hasTupleChanged(Tuple oldTuple, Tuple newTuple) {
        return !MediaMetadataUtils.areTheSameTuple(oldTuple, newTuple);
    }
    
    /**
     * The player quits with the current screen, then the timer is cancelled so no hide task fires
     * later, and finally setOpenItemScreen(null) drops the screen, info bar and queued ready
     * actions; quitting comes first because the screen reference is cleared last.
     */
    public void onDestroyScreen() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onDestroyScreen");
        }

        if(player != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Player status is "+player.getStatus()+", quitting the player");
            }
            player.quit(screen);
        }

        if(hideActionBarTimer != null) {
            hideActionBarTimer.cancel();
            hideActionBarTimer = null;
        }

        setOpenItemScreen(null);
    }

    /**
     * Called by setOpenItemScreen before loadUI, so the player is attached when the play control
     * is first drawn; the listener is told the action bar starts visible.
     */
    public void onCreateScreen() {
        Log.debug(TAG_LOG, "onCreateScreen");

        if(player != null) {
            player.attach(screen);
        }

        if(actionBarListener != null) {
            actionBarListener.onActionBarVisibilityChanged(true);
        }
    }

    /**
     * updateMenu reads the player's current tuple and loadItem then reads and draws the item from
     * the table.
     */
    public void open() {
        updateMenu();
        loadItem();
    }

    /**
     * Delegates to the player, so the player must be set before any caller asks.
     */
    public ItemLocation getCurrentItemLocation() {
        return player.getCurrentItem();
    }

    /**
     * Attaches the player to the current screen and redraws it, e.g. when the screen comes back
     * without being recreated.
     */
    public void attach() {
        player.attach(getOpenItemScreen());
        loadUI();
    }

    /**
     * Shows the action bar and, after a second, restarts the timeout
     * that will hide it again
     */
    public void showActionBar() {
        // The one-second delayed restart runs on its own thread; restartHideActionBarCountdown is
        // synchronized, so it cannot interleave with a restart from loadUI.
        Log.trace(TAG_LOG, "showActionBar");
        if(screen != null) {
        	screen.showActionBar(actionBarListener);
            new Thread() {
                public void run() {
                    try {
                        Log.trace(TAG_LOG, "waiting one second to catch force persistent change before restart the countdown");
                        this.sleep(1000l);
                        restartHideActionBarCountdown();
                    } catch(Exception e) {}
                }
            }.start();
        } else {
            Log.info(TAG_LOG, "No open-item screen, cannot show action bar");
        }
    }
    
    /**
     * Hides the action bar
     */
    public void hideActionBar() {
        if(screen != null) {
            screen.hideActionBar(actionBarListener);
        }
    }
    
    /**
     * Returns null when the subclass keeps the action bar always visible, so no hide is scheduled.
     */
    private TimerTask getHideActionBarTask() {
        return ((!isActionBarHidable()) ? null : new TimerTask() {
            public void run() {
                hideActionBar();
            }
        });
    }

    /**
     * Restarts the timer that shows the neater open item and hides
     * the action bar, so that the countdown starts again after a user interaction.
     */
    protected synchronized void restartHideActionBarCountdown() {
        // Cancelling first discards pending tasks from a previous interaction; with the defaults
        // the show task (null unless a subclass overrides it) fires after 2000 ms and the hide
        // task after 4000 ms, both on this timer's thread.
        if(hideActionBarTimer != null) {
            hideActionBarTimer.cancel();
            hideActionBarTimer = null;
        }
        Log.debug(TAG_LOG, "Creating timer for displaying neater open item and hiding action bar");
        hideActionBarTimer = new Timer();
        TimerTask hideActionBarTask = getHideActionBarTask();
        TimerTask showNeaterOpenItemTask = getShowNeaterOpenItemTask();
        // Timer.schedule throws IllegalStateException if the timer was cancelled in the meantime,
        // for example by onDestroyScreen on another thread; that case is only logged.
        try {
            if(showNeaterOpenItemTask != null) {
                hideActionBarTimer.schedule(showNeaterOpenItemTask, SHOW_NEATER_OPEN_ITEM_TIMEOUT);
            }
            if(hideActionBarTask != null) {
                hideActionBarTimer.schedule(hideActionBarTask, HIDE_ACTIONBAR_TIMEOUT);
            }
        } catch(IllegalStateException ise) {
            Log.error(TAG_LOG, "Error scheduling task", ise);
        }
    }

    /**
     * Subclasses return a task to show the neater open item; null schedules nothing.
     */
    protected TimerTask getShowNeaterOpenItemTask() {
        return null;
    }

    /**
     * Recreated lazily after setOpenItemScreen(null) cleared it, so callers get a controller built
     * from the current plugin and controller.
     */
    protected InfoBarController getInfoBarController() {
        if(infoBarController == null){
            infoBarController = new InfoBarController(sourcePlugin, controller);
        }
        return infoBarController;
    }

    protected void setInfoBarController(InfoBarController infoBarController) {
        this.infoBarController = infoBarController;
    }

    public Playback.Position getCurrentPosition() {
        return getPlayback().getPosition();
    }

    /**
     * Only forward jumps set the sticky flag, matching next().
     */
    public synchronized void jump(int step) {
        if(step > 0 && player.getStatus() == ItemPlayer.STATUS_PREPARING) {
            // It will remain preparing till the first call of prepare -> we remember that
            stickyPrepareUntilNext = true;
        }
        player.jump(step);
    }

    /**
     * The sticky flag is set for any target above 0 while preparing, whatever the direction of the
     * move.
     */
    public synchronized void moveTo(int position) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "moveTo " + position);
        }
        
        if(position > 0 && player.getStatus() == ItemPlayer.STATUS_PREPARING) {
            // It will remain preparing till the first call of prepare -> we remember that
            stickyPrepareUntilNext = true;
        }

        Log.debug(TAG_LOG, "Looking ahead for pasting");
        // The direction is decided before the player moves, since getCurrentPosition changes once
        // moveTo runs.
        boolean forward = false;
        if(getCurrentPosition().getNext().getTrack() == position) {
            forward = true;
        }

        // After the move the item beyond the target is pasted: with current track 3, moveTo(4) is
        // forward and pastes track 5, while moveTo(2) pastes track 1.
        player.moveTo(position);

        if(forward) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Ahead = forward, pasting the item after " + position);
            }
            pasteItemOnto(getPlayback().new Position(position).getNext());
        } else {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Ahead = backward, pasting the item before " + position);
            }
            pasteItemOnto(getPlayback().new Position(position).getPrevious());
        }
        
        // Ensure we get the downloaded preview
        startDownloadIfRequired(currentItemTuple, 9, TaskType.TYPE_DOWNLOAD);
        
        if(previewsPreloading) {
            downloadSideItems();
        }
    }

    public boolean isPlaying() {
        return player != null && player.getStatus() == ItemPlayer.STATUS_PLAYING;
    }

    public void replay() {
        player.replay();
    }

    /**
     * Null without a player, false without a tuple, otherwise true when the item_path file does
     * not exist according to the media utils.
     */
    public Boolean isCloudOnlyItem() {
        if (player == null) {
            Log.error(TAG_LOG, "No player to query for current item");
            return null;
        } else {
            // itemPath changes when the item gets downloaded from the cloud
            Tuple t = player.getCurrentItem().getTuple();
            String itemPath = null;
            if(t != null){
                itemPath = t.getStringField(t.getColIndexOrThrow("item_path"));
                return !controller.getMediaUtils().itemExists(itemPath);
            }
        }
        return false;
    }
    
    /**
     * Returns true if the current item is currently on the device only (not on the server)
     */
    public boolean isDeviceOnlyItem() {
        // An undefined upload status counts as not device-only; any defined status other than 2
        // and 6 counts as device-only.
        Tuple t = player.getCurrentItem().getTuple();
        if (t !=null) {
            int syncStatusIdx = t.getColIndexOrThrow("upload_content_status");
            if (!t.isUndefined(syncStatusIdx)) {
                long status = t.getLongField(syncStatusIdx);
                if(status != 2L && status != 6L) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Counts the items left in the playback, which shrinks as itemRemoved drops deleted items.
     */
    public int getNumberOfDisplayedElements() {
        return player.getPlayback().size();
    }

    public void setActionBarListener(ActionBarListener actionBarListener) {
        this.actionBarListener = actionBarListener;
    }

    /**
     * Safe implementation to get the item's size
     * @param item
     * @return the size, or -1 if undefined
     */
    protected Long getSize(Tuple item) {
        // Returns -1 instead of reading an undefined field.
        return item.isUndefined(item.getColIndexOrThrow("size")) ?
            Long.valueOf(-1) :
            item.getLongField(item.getColIndexOrThrow("size"));
    }

    /**
     * Integer identifiers for the action bar's info, share and all-sources entries.
     */
    public static class ActionBarIds {
        public static final int INFO = 1;
        public static final int SHARE = 2;
        public static final int ALL_SOURCES = 3;
    }

    /**
     * Extends ItemDownloadTask just to refresh metadata in
     * order to obtain a fresh remote_url in case it has expired.
     */
    private class OpenItemDownloadTask extends ItemDownloadTask {

        /**
         * Used in run to refresh the item's temporary metadata before the download starts.
         */
        private final String guid;

        /**
         * The arguments go unchanged to ItemDownloadTask; only the guid is kept here.
         */
        public OpenItemDownloadTask(String url, String fileName, Long id, String guid,
                                    String targetDirectory, String tempDirectory, Table metadata,
                                    String remoteUrlColumn, String localPathColumn, String remoteDirtyColumn) {
            super(url, fileName, id, targetDirectory, tempDirectory, metadata, remoteUrlColumn, localPathColumn, remoteDirtyColumn);
            this.guid = guid;
        }

        /**
         * The id text depends only on the target full name, so two such tasks writing the same
         * file have the same id.
         */
        public String getId() {
            StringBuffer res = new StringBuffer("ItemDownloadTask from ");
            res.append("OpenItemDownloadTask downloading to ").append(fullName);
            return res.toString();
        }

        /**
         * Refreshes the item's temporary info through the sync source, rereads the remote url
         * column into url, then runs the inherited download; any failure in the refresh is logged
         * and the url given at construction is used.
         */
        public void run() {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Refreshing remote url");
            }
            try {
                // For a source of another type the cast throws ClassCastException, which the outer
                // catch turns into a log line before the download runs.
                GallavioMediaSyncSource fms = (GallavioMediaSyncSource)sourcePlugin.getSyncSource();
                fms.refreshMetadataTemporaryInfo(id, guid);
                // Reload the refreshed remote url
                QueryResult qr = null;
                Tuple item = null;
                QueryFilter qf;
                try {
                    metadata.open();
                    qf = metadata.createQueryFilter(id);
                    qr = metadata.query(qf);
                    if (qr.hasMoreElements()) {
                        item = qr.nextElement();
                        // Overwrites the inherited url with the refreshed value, so the download
                        // below uses the url just fetched rather than the one passed in.
                        url = item.getStringField(metadata.getColIndexOrThrow(remoteUrlColumn));
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Remote url refreshed to " + url);
                        }
                    }
                } finally {
                    if (qr != null) {
                        qr.close();
                    }
                    try {
                        metadata.close();
                    } catch (IOException e) {
                    }
                }
            } catch(Exception e) {
                // Hope it will be valid anyway
                Log.error(TAG_LOG, "Cannot refresh metadata, try using the old one", e);
            }

            // Run the existing download task
            super.run();
        }
    }

}
