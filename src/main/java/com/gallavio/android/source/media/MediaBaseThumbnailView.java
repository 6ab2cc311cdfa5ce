/*
 * Shows one media item from a Tuple as a thumbnail image with overlaid state marks, and keeps both
 * current as bus messages arrive. setItem resolves the thumbnail_path column into a file path or a
 * provider id, draws the image or a placeholder, and registers inner listeners for upload,
 * download and connectivity messages; these toggle the upload arrow and the states layer's
 * to-download, ongoing and cloud flags. While only the placeholder is shown, the view also listens
 * for metadata messages and calls setItem again once a usable path arrives. Every UI change is
 * posted through runOnUiThread, which drops the work when reserveItemId has recorded an id other
 * than the current item's key. Subclasses supply the image view, provider bitmaps, the placeholder
 * resource and the source id.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.view.RoundedImageView;
import com.gallavio.android.widget.statelayer.CustomStatesLayer;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.ItemDownloadToGalleryTask;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.concurrent.Task;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.io.File;
import java.util.Vector;

/**
 * Abstract base for thumbnails: it owns the item, the path resolution, the mark logic and the bus
 * wiring. It never assigns the mark views or statesLayer itself, yet resetMarks and updateMarks
 * dereference them without null checks.
 */
public abstract class MediaBaseThumbnailView extends FrameLayout implements ThumbnailView, BusMessageHandler {

    /**
     * Edge length in pixels, passed through pxToDip for both width and height when the full-size
     * decode in setBitmapDrawable runs out of memory and a scaled decode is tried instead.
     */
    private static final int THUMBNAIL_SIZE = 176;

    private static final String TAG_LOG = MediaBaseThumbnailView.class.getSimpleName();

    protected CustomStatesLayer statesLayer;
    protected RoundedImageView accessDeniedMark;
    protected RoundedImageView localOnlyMark;
    protected RoundedImageView upArrowMark;

    protected boolean summaryView;
    protected boolean useRoundedCornersInDetailedView;
    /**
     * Read by freeBitmap to decide whether the drawable now on screen owns a bitmap that may be
     * recycled; each setter writes it right after putting a new image in place.
     */
    private boolean showingRecycableImage;

    /**
     * Output of getThumbPath; an empty string makes showRealImage fall back to the placeholder.
     */
    protected String thumbPath;
    protected long mediaProviderId = -1;
    /**
     * Together with the two flags below, read only when updateMarks runs, so a change shows on the
     * next call to it.
     */
    protected boolean marksEnabled = true;
    protected boolean cloudMarkEnabled = true;
    protected boolean deviceMarkEnabled = true;
    /**
     * The tuple now shown; reset sets it back to null, which also makes getItemId return null.
     */
    protected Tuple item;
    private boolean selected;

    private com.gallavio.client.ui.view.OnClickListener onClickListener;
    private com.gallavio.client.ui.view.OnLongClickListener onLongClickListener;

    /**
     * Told about the item when a file thumbnail path no longer exists on disk.
     */
    private ThumbnailView.MissingThumbnailHandler missingThumbnailHandler;
    
    /**
     * Created once by buildView; besides being drawn into, it is the lock that the image-setting
     * runnables synchronize on.
     */
    protected final ImageView thumbImageView;

    /**
     * While null, runOnUiThread never drops work; once set, work is dropped whenever it differs
     * from the current item's key.
     */
    private Long reservedItemId = null;

    /**
     * The three listeners are created lazily by their getters, so register and unregister calls
     * pass the same instance.
     */
    protected ConnectivityMessageListener connectivityMessageListener;
    protected DownloadMessageListener downloadMessageListener;
    protected UploadMessageListener uploadMessageListener;

    protected Activity activity;

    /**
     * The Boolean arguments are unboxed into primitive fields, so passing null throws a
     * NullPointerException. buildView runs inside this constructor, before any subclass field
     * initializers have run.
     */
    public MediaBaseThumbnailView(Activity containerActivity, Boolean summaryView, Boolean useRoundedCornersInDetailedView) {
        super(containerActivity);
        this.activity = containerActivity;
        this.summaryView = summaryView;
        this.useRoundedCornersInDetailedView = useRoundedCornersInDetailedView;
        this.thumbImageView = buildView(containerActivity);
    }

    protected abstract ImageView buildView(Activity containerActivity);

    /**
     * Looks the source up again by getSourceId on every call; the download code compares the
     * result by identity with a task's source.
     */
    protected SyncSource getSyncSource() {
        AppInitializer appInitializer = AppInitializer.i(getContext());
        return appInitializer.getSourcePluginManager().getSource(getSourceId()).getSyncSource();
    }
    
    /**
     * Records the id this view is about to show. Example: reserved 7 while the current item's key
     * is 5, or while no item is set, makes isCurrentItemDeprecated true and drops posted UI work
     * until an item with key 7 is set.
     */
    public void reserveItemId(Long itemId) {
        reservedItemId = itemId;
    }
    
    protected Activity getActivity() {
        return activity;
    }
    
    public boolean isSummaryView() {
        return summaryView;
    }
    
    public void setItemSelected(boolean selected) {
        this.selected = selected;
    }
    
    public boolean isItemSelected() {
        return selected;
    }

    /**
     * The item is always stored, but listeners and the image are refreshed only when
     * thumbnail_path is defined in the new tuple.
     */
    public void setItem(Tuple item) {
        this.item = item;

        int thumbnailColumnIndex = item.getColIndexOrThrow("thumbnail_path");
        if (!item.isUndefined(thumbnailColumnIndex)) {
            // The previous listeners are unregistered and nulled before registering, so the
            // getters create fresh instances.
            Bus.getInstance().unregisterMessageHandler(UploadTaskMessage.class, getUploadMessageListener());
            Bus.getInstance().unregisterMessageHandler(DownloadTaskMessage.class, getDownloadMessageListener());
            uploadMessageListener = null;
            downloadMessageListener = null;

            Bus.getInstance().registerMessageHandler(UploadTaskMessage.class, getUploadMessageListener());
            Bus.getInstance().registerMessageHandler(DownloadTaskMessage.class, getDownloadMessageListener());
            Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class, getConnectivityMessageListener());
                
            this.mediaProviderId = -1;

            this.thumbPath = getThumbPath(item.getStringField(thumbnailColumnIndex));

            // The path and provider id must be resolved before this call, since showRealImage
            // reads both fields.
            showRealImage();
        }
    }

    private String getThumbPath(String thumbFromTuple) {
        String aThumbPath = thumbFromTuple;
        if (aThumbPath.startsWith("file://") && aThumbPath.length() > "file://".length() ) {
            aThumbPath = aThumbPath.substring("file://".length());
        } else if (aThumbPath.startsWith("provider://") && aThumbPath.length() > "provider://".length() ) {
            this.mediaProviderId = Long.parseLong(aThumbPath.substring("provider://".length()));
        } else if (!aThumbPath.startsWith("/")) {
            aThumbPath = "";
        }
        return aThumbPath;
    }

    /**
     * Column indices are taken from the stored item and used on both tuples, so both must share
     * one column layout, and an item must already be set. Each of the four checks can only turn
     * the result on, never off.
     */
    public boolean isThumbnailUpdated(Tuple item) {
        // The native items can change their item_path when they are
        // downloaded or uploaded. In this case, even if the remote thumbnail
        // stays the same, the thumbnail should be updated and the old thumbnail
        // should be removed.

        int fullPathColumnIndex          = this.item.getColIndexOrThrow("item_path");
        // A thumbnail_remote_dirty that differs in any way, for example 0 then 1, counts as a
        // change.
        int dirtyColumnIndex             = this.item.getColIndexOrThrow("thumbnail_remote_dirty");
        int syncStatusColumnIndex        = this.item.getColIndexOrThrow("sync_status");
        int uploadContentStatusColIndex  = this.item.getColIndexOrThrow("upload_content_status");
        // Starts false, so a new tuple with all four columns undefined reports no change.
        boolean changed = false;

        if (!item.isUndefined(fullPathColumnIndex)) {
            String oldValue = this.item.getStringFieldOrNullIfUndefined(fullPathColumnIndex);
            String newValue = item.getStringField(fullPathColumnIndex);
            // If the old item_path is undefined, oldValue is null and counts as a change.
            changed |= !newValue.equals(oldValue);
        }
        if (!item.isUndefined(dirtyColumnIndex)) {
            long oldValue = this.item.getLongField(dirtyColumnIndex);
            long newValue = item.getLongField(dirtyColumnIndex);
            changed |= (oldValue != newValue);
        }
        // When the old tuple lacks sync_status, only a first-seen value of 2 counts as a change;
        // any other first value is ignored.
        if (!item.isUndefined(syncStatusColumnIndex)) {
            long newStatus = item.getLongField(syncStatusColumnIndex);

            if (!this.item.isUndefined(syncStatusColumnIndex)) {
                long oldStatus = this.item.getLongField(syncStatusColumnIndex);
                changed |= (oldStatus != newStatus);
            } else {
                // The sync_status column is now present, this is the first time
                // that we are receiving it. We need to consider it a change
                if (newStatus == 2) {
                    changed |= true;
                }
            }
        }
        // Six old-to-new transitions are not counted. For example 0 then 3 is ignored, while 1
        // then 3 or 4 then 0 counts as a change. A first-seen value is always a change.
        if (!item.isUndefined(uploadContentStatusColIndex)) {

            long newStatus = item.getLongField(uploadContentStatusColIndex);
            if (!this.item.isUndefined(uploadContentStatusColIndex)) {
                long oldStatus = this.item.getLongField(uploadContentStatusColIndex);
                boolean consideredAsNotChanged = (oldStatus == 0 && newStatus == 3) ||
                        (oldStatus == 3 && newStatus == 1) ||
                        (oldStatus == 0 && newStatus == 1) ||
                        (oldStatus == 0 && newStatus == 4) ||
                        (oldStatus == 3 && newStatus == 4) ||
                        (oldStatus == 1 && newStatus == 4);
                changed |= (oldStatus != newStatus) && !consideredAsNotChanged;
            } else {
                changed |= true;
            }
        }
        return changed;
    }
    
    /**
     * Returns the view itself, which is both the Android widget and the ThumbnailView.
     */
    public Object getThumbnailView() {
        return this;
    }

    public void setOnClickListener(com.gallavio.client.ui.view.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnLongClickListener(com.gallavio.client.ui.view.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    public Tuple getItem() {
        return item;
    }

    /**
     * The key is cast to Long, so it must be a Long whenever an item is set.
     */
    public Long getItemId() {
        return item == null ? null : (Long)item.getKey();
    }

    /**
     * Unregisters all three listeners and clears the selection and marks. resetMarks is posted
     * before item becomes null, so its staleness check runs against whatever item is current when
     * it executes.
     */
    public void reset() {
        Bus.getInstance().unregisterMessageHandler(UploadTaskMessage.class, getUploadMessageListener());
        Bus.getInstance().unregisterMessageHandler(DownloadTaskMessage.class, getDownloadMessageListener());
        Bus.getInstance().unregisterMessageHandler(ConnectivityChangeMessage.class, getConnectivityMessageListener());

        // Nulling the upload listener makes the next setItem create a new one.
        uploadMessageListener = null;

        setItemSelected(false);
        resetMarks();
        item = null;
    }

    /**
     * Shows the real image in the thumbnail view
     */
    public void showRealImage() {
        // Three outcomes: a provider bitmap when mediaProviderId is set, a file decode otherwise,
        // or the placeholder when the path is null or empty. Nothing happens when buildView
        // returned null.
        if(thumbImageView != null) {
            if (thumbPath != null && thumbPath.length() != 0) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Showing real thumbnail for: " + thumbPath);
                }
                if (mediaProviderId != -1) {
                    Bitmap bitmap = getThumbnailFromProvider(mediaProviderId);
                    BitmapDrawable imgFile = new BitmapDrawable(getContext().getResources(), bitmap);
                    // Provider bitmaps are passed as recyclable, so freeBitmap may recycle them
                    // when the image is replaced.
                    setThumbImageDrawable(imgFile, true);
                } else {
                    setBitmapDrawable();
                }
            } else {
                // We don't have a thumb path, so let's show the place holder icon
                showPlaceHolder();
                // Also, lets check if this is changed in the item. If it is, we might have the thumb path already
                Log.debug(TAG_LOG, "We are showing the placeholder, let's keep listening for updates in the item");
                // This view stays subscribed until receiveMessage gets a tuple whose
                // thumbnail_path resolves to a non-empty path.
                Bus.getInstance().registerMessageHandler(MetadataBusMessage.class, this);

            }
        }
    }

    /**
     * BitmapDrawable with a path string decodes the file right here, on the calling thread, before
     * the result is posted to the UI thread.
     */
    private void setBitmapDrawable() {
        //Let's try to put the real content in the thumbnail
        try {
            BitmapDrawable imgFile = new BitmapDrawable(getContext().getResources(), thumbPath);
            // Only file-backed decodes are flagged recyclable, so freeBitmap never recycles a
            // bitmap it does not own.
            boolean recyclable = thumbPath.startsWith("file://") || thumbPath.startsWith("/");
            setThumbImageDrawable(imgFile, recyclable);
            //Let's check if it the thumbnail still exists, if it doesn't exists we have in request to notify the system for the metadata update
            if (missingThumbnailHandler != null && !new File(thumbPath).exists()) {
                missingThumbnailHandler.handleMissingThumbnailForItem(item);
            }
        } catch (OutOfMemoryError error) {
            // The fallback trades quality for memory by decoding to at most THUMBNAIL_SIZE on each
            // side; when that decode also returns null, the current image stays as it is.
            Log.error(TAG_LOG, "OutOfMemoryError, trying to avoid it", error);
            AndroidMediaUtils mediaUtils = (AndroidMediaUtils) PlatformFactory.createMediaUtils();
            boolean recyclable = thumbPath.startsWith("file://") || thumbPath.startsWith("/");
            Bitmap bitmap = mediaUtils.getScaledImageBitmap(mediaUtils.pxToDip(THUMBNAIL_SIZE), mediaUtils.pxToDip(THUMBNAIL_SIZE), thumbPath);
            if (bitmap != null) {
                setThumbImageBipmap(bitmap, recyclable);
                //Let's check if it the thumbnail still exists, if it doesn't exists we have in request to notify the system for the metadata update
                if (missingThumbnailHandler != null && !new File(thumbPath).exists()) {
                    missingThumbnailHandler.handleMissingThumbnailForItem(item);
                }
            }
        }
    }
    /**
     * sets a bitmap to the thumbnail view
     * @param bitmap
     * @param recyclable
     */
    public void setThumbImageBipmap(final Bitmap bitmap, boolean recyclable) {
        // Unlike setThumbImageDrawable, this method does not post to the UI thread, check for a
        // stale item or call freeBitmap; it only stores the recyclable flag that a later
        // freeBitmap will read.
        final BitmapDrawable imgFile = new BitmapDrawable(bitmap);
        thumbImageView.setImageBitmap(bitmap);
        showingRecycableImage = recyclable;
    }


    /**
     * Shows the default image in the thumbnail view
     */
    public void showPlaceHolder() {
        // The placeholder is a resource image, so setThumbImageResource marks it as not
        // recyclable.
        if(thumbImageView != null) {
            setThumbImageResource(getPlaceHolderResourceId());
        }
    }

    /**
     * Set the thumbnail image placed in the thumbnail view
     * @param drawable
     * @param recycable if the image is a bitmapDrawable and we want to free the space sometime
     */
    protected void setThumbImageDrawable(final Drawable drawable, final boolean recycable) {
        // Posted through runOnUiThread, so nothing happens if the item becomes stale before the
        // runnable runs.
        runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 synchronized(thumbImageView) {
                     // The old bitmap is freed before the flag is overwritten, because freeBitmap
                     // reads the flag that belongs to the image being replaced; reversing the
                     // order would recycle or keep the wrong bitmap.
                     freeBitmap();
                     thumbImageView.setImageDrawable(drawable);
                     showingRecycableImage = recycable;
                 }
             }
         });
    }

    /**
     * Set the thumbnail image placed in the thumbnail view
     * @param resId
     */
    protected void setThumbImageResource(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (thumbImageView) {
                    freeBitmap();
                    // Resource images are never recycled, so the flag goes to false after the old
                    // bitmap has been freed.
                    thumbImageView.setImageResource(resId);
                    showingRecycableImage = false;
                }
            }
        });
    }
    
    /**
     * Run the Runnable runnable in the main thread (hence the UI thread)
     * @param runnable
     */
    protected void runOnUiThread(final Runnable runnable) {
        // If after the update this is an different item then we should not perform the update
        if (!isCurrentItemDeprecated()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //If we refresh the view, it's not sure that a new runOnUiThread has been performed
                    if (!isCurrentItemDeprecated()) {
                        runnable.run();
                    }
                }
            });
        }
    }
    
    /**
     * Check if the reserved item id is the same of the current id
     * @return true if an item id is reserved and it differs from the current one
     */
    private boolean isCurrentItemDeprecated() {
        // Example: reserved 12 with current key 12 returns false; reserved 12 with key 9 or with
        // no item returns true; no reservation returns false.
        return (reservedItemId != null && !reservedItemId.equals(getItemId()));
    }

    protected abstract Bitmap getThumbnailFromProvider(long id);

    /**
     * free the memory associated to the thumbImage if it's possible
     */
    protected void freeBitmap() {
        // Only a recyclable BitmapDrawable is touched, and the view's drawable is cleared after
        // recycling, so the view never keeps drawing a recycled bitmap. A non-recyclable image is
        // left in place for the caller to replace.
        Drawable drawable = thumbImageView.getDrawable();
        if (showingRecycableImage && drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
            if(AndroidMediaUtils.isRecyclable(bitmapDrawable)) {
                bitmapDrawable.getBitmap().recycle();
            }
            thumbImageView.setImageDrawable(null);
        }
    }

    protected abstract int getPlaceHolderResourceId();
    protected abstract int getSourceId();

    /**
     * Hides all three marks and clears the states layer flags, but leaves the layer's own
     * visibility unchanged.
     */
    protected void resetMarks() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                accessDeniedMark.setVisibility(View.GONE);
                localOnlyMark.setVisibility(View.GONE);
                upArrowMark.setVisibility(View.GONE);

                statesLayer.setCloudItem(false);
                statesLayer.setOngoing(false);
                statesLayer.setToDownload(false);
            }
        });
    }

    /**
     * When marks are enabled, they follow a fixed order: the access-denied mark wins and hides the
     * others and the cloud flag; otherwise a local-only mark clears the cloud flag; otherwise the
     * remote-only check sets the cloud flag from the path. The download mark is refreshed on API
     * 11 and later whether or not marks are enabled.
     */
    protected void updateMarks() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!marksEnabled) {
                    accessDeniedMark.setVisibility(View.GONE);
                    localOnlyMark.setVisibility(View.GONE);
                    upArrowMark.setVisibility(View.GONE);
                    statesLayer.setVisibility(View.GONE);
                } else {
                    if(updateAccessDeniedMark()) {
                        localOnlyMark.setVisibility(View.GONE);
                        upArrowMark.setVisibility(View.GONE);
                        statesLayer.setCloudItem(false);
                    } else if (updateLocalOnlyMark()) {
                        statesLayer.setCloudItem(false);
                    } else {
                        updateRemoteOnlyMark();
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    updateDownloadMark();
                }
            }
        });

    }

    /**
     * A local item is dropped from the display manager's downloading list and loses its download
     * state. A remote item is marked for download, and it animates only while the network is up
     * and a matching task is running.
     */
    protected void markItemDownloading() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Tuple item = getItem();
            if (MediaMetadataUtils.isLocalItem(item)) {
                // this item is already on device, no need to download it
                AndroidDisplayManager dm = AppInitializer.i(activity).getDisplayManager();
                // getItemId is unboxed here, so an item must be set.
                dm.removeFromDownloadingList(getSyncSource().getSourceUri(), getItemId());
                setToDownload(false);
                enableDownloadAnimation(false);
            } else {
                // this is a remote item, mark it
                setToDownload(true);
                enableDownloadAnimation(isNetworkConnected() && isDownloadInProgress());
            }
        }
    }

    /**
     * The result is to-download when the executor holds a gallery-download task for this item and
     * source, or when the item was downloaded and is remotely dirty. When such a task exists,
     * getItemId is dereferenced, so an item must be set. The source is matched by identity with
     * getSyncSource.
     */
    protected void updateDownloadMark() {
        StringBuffer logmsg = new StringBuffer("updating download mark for Item")
                                      .append(getItemId());
        boolean inDownloadQueue = false;
        boolean needUpdateFromServer = false;

        // Look for a pending download task of this item and update the download mark accordingly
        Vector<Task> tasks = AppInitializer.i(getContext()).getNetworkTaskExecutor().getTasks();
        for (Task t : tasks) {
            if (t instanceof ItemDownloadToGalleryTask) {
                ItemDownloadToGalleryTask dt = (ItemDownloadToGalleryTask) t;
                if (getItemId().equals(dt.getItemId())) {
                    if (dt.getSyncSource() == getSyncSource()) {
                        inDownloadQueue = true;
                        logmsg.append(": found a download task related to this item ");
                        boolean running = AppInitializer.i(getContext()).getNetworkTaskExecutor()
                                                                                .isRunning(dt);
                        // Set once for each matching task, so the running state of the last match
                        // in the task list wins.
                        enableDownloadAnimation(running);
                    }
                }
            }
        }
        logmsg.append(", indownloadqueue = ").append(inDownloadQueue);

        // The item needs an update from the server if it is remotely dirty
        // and it has been downloaded, i.e. does not contain an URL as item path
        Tuple item = getItem();
        if (item != null) {
            int remoteDirtyColIdx = item.getColIndexOrThrow("item_remote_dirty");
            int itemPathColIdx    = item.getColIndexOrThrow("item_path");
            boolean remoteitem = false;
            String itemPath  = item.getStringFieldOrNullIfUndefined(itemPathColIdx);
            // A null, empty or http-prefixed item_path counts as remote, meaning not yet on the
            // device.
            if (StringUtil.isNullOrEmpty(itemPath) || itemPath.startsWith("http")) {
                remoteitem = true;
            }

            boolean dirtyRemote = false;
            Long dirtyValue = item.getLongFieldOrNullIfUndefined(remoteDirtyColIdx);
            if (dirtyValue != null) {
                if(dirtyValue.longValue() == 1) {
                    dirtyRemote = true;
                } else {
                    dirtyRemote = false;
                }
            }

            needUpdateFromServer = dirtyRemote & !remoteitem;
            logmsg.append(", need update from server = ").append(needUpdateFromServer);
        }

        boolean toDownload = inDownloadQueue | needUpdateFromServer;

        if (toDownload) {
            logmsg.append(" RESULT: item is marked for download");
            // Only the positive result is logged; the built message is discarded otherwise.
            Log.debug(TAG_LOG, logmsg.toString());
        } else {
            logmsg.append(" RESULT: item is NOT marked for download");
        }
        setToDownload(toDownload);
    }

    private boolean isNetworkConnected() {
        // A fresh NetworkStatus is created for each query.
        NetworkStatus netStatus = PlatformFactory.createNetworkStatus();
        return netStatus.isConnected();
    }

    /**
     * Returns the running state of the first gallery-download task that matches this item's id and
     * source, or false when there is none.
     */
    private boolean isDownloadInProgress() {
        boolean downloading = false;
        Vector<Task> tasks = AppInitializer.i(getContext()).getNetworkTaskExecutor().getTasks();
        for (Task t : tasks) {
            if (t instanceof ItemDownloadToGalleryTask) {
                ItemDownloadToGalleryTask dt = (ItemDownloadToGalleryTask) t;
                if (getItemId().equals(dt.getItemId())) {
                    if (dt.getSyncSource() == getSyncSource()) {
                        downloading = AppInitializer.i(getContext()).getNetworkTaskExecutor().isRunning(dt);
                        break;
                    }
                }
            }
        }
        return downloading;
    }

    /**
     * Show / Hide the access denied mark depending on the metadata
     * 
     * @return true if the current item conditions force the 
     * update of the others marks, false otherwise
     */
    private boolean updateAccessDeniedMark() {
        // Returns the same value as the mark's visibility, which updateMarks uses to skip the
        // other marks. With no item set, it returns false and leaves the mark untouched.
        boolean force = false;
        if (item != null) {
            boolean visible = false;
            
            int index = item.getColIndexOrThrow("sync_status");
            // Only a defined sync_status equal to 2 shows the mark; an undefined column hides it.
            if (!item.isUndefined(index) && item.getLongField(index) == 2) {
                visible = true;
            }
            accessDeniedMark.setVisibility(visible ? View.VISIBLE : View.GONE);
            force = visible;
        }
        
        return force;
    }

    /**
     * Show / Hide the local only mark depending on the metadata
     *
     * @return true if the current item conditions force the 
     * update of the others marks, false otherwise
     */
    private boolean updateLocalOnlyMark() {
        boolean force = false;
        if (item != null) {
            boolean visible = false;
            
            // With device marks disabled, visible stays false, so the else branch below always
            // hides the upload arrow too.
            if (deviceMarkEnabled) {
                int index = item.getColIndexOrThrow("upload_content_status");
                if (!item.isUndefined(index)) {
                    long uploadContentStatus = item.getLongField(index);
                    // Example: upload_content_status 0 shows the mark, while 2 or 6 hides it; an
                    // undefined column hides it.
                    visible = (uploadContentStatus != 2 &&
                            uploadContentStatus != 6);
                }
            }
            
            // While visible, upload tasks for this item can only switch the arrow animation on
            // here; switching it off is left to UploadMessageListener or to the hidden branch
            // below.
            if (visible) {
                Vector<Task> tasks = AppInitializer.i(getContext()).getNetworkTaskExecutor().getTasks();
                for (Task t : tasks) {
                    if (t instanceof ItemUploadTask) {
                        ItemUploadTask ut = (ItemUploadTask) t;
                        // Matches on item id only, unlike the download checks, which also compare
                        // the source.
                        if (getItemId().equals(ut.getItemId())) {
                            Log.debug(TAG_LOG, "found an upload task related to this item, enable upload animation");
                            boolean running = AppInitializer.i(getContext()).getNetworkTaskExecutor().isRunning(ut);
                            if (running) {
                                enableUploadAnimation(true);
                            }
                        }
                    }
                }
            } else {
                upArrowMark.setVisibility(View.GONE);
                enableUploadAnimation(false);
            }
            localOnlyMark.setVisibility(visible ? View.VISIBLE : View.GONE);
            force = visible;
        }
        
        return force;
    }

    /**
     * Show / Hide the remote only mark depending on the metadata
     * 
     * @return true if a mark is placed, false otherwise
     */
    private boolean updateRemoteOnlyMark() {
        // Its return value is ignored by updateMarks; only the cloud flag on the states layer is
        // applied. With no item set, nothing is changed.
        boolean visible = false;
        if (item != null) {
            if (cloudMarkEnabled) {
                int itemPathIndex = item.getColIndexOrThrow("item_path");
                String path = item.getStringFieldOrNullIfUndefined(itemPathIndex);
                // Uses the same remote test as updateDownloadMark: a null, empty or http-prefixed
                // item_path.
                if (StringUtil.isNullOrEmpty(path) || path.startsWith("http")) {
                    visible = true;
                }
            }
            statesLayer.setCloudItem(visible);
        }
        
        return visible;
    }

    /**
     * None of these setters refresh the marks; the new value takes effect on the next updateMarks.
     */
    public void setMarksEnabled(boolean enabled) {
        this.marksEnabled = enabled;
    }
    
    public void setCloudMarkEnabled(boolean enabled) {
        this.cloudMarkEnabled = enabled;
    }
    
    public void setDeviceMarkEnabled(boolean enabled) {
        this.deviceMarkEnabled = enabled;
    }

    /**
     * Consulted only on the file-decode path, after the drawable has been set.
     */
    public void setMissingThumbnailHandler(ThumbnailView.MissingThumbnailHandler missingThumbnailHandler) {
        this.missingThumbnailHandler = missingThumbnailHandler;
    }
    

    /**
     * Logs only when setting true; the states layer update is posted and skipped if the layer is
     * null by then.
     */
    private void setToDownload(final boolean toDownload) {
        if (toDownload) {
            Log.debug(TAG_LOG, "VISUAL setting states layer state_to_download to " + toDownload +
                    " for item " + getItemId());
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (statesLayer != null) {  // called after view is removed but thread still running  
                    statesLayer.setToDownload(toDownload);
                }
            }
        });
    }
    
    /**
     * Same pattern as setToDownload, for the cloud flag; used by DownloadMessageListener when a
     * download finishes.
     */
    private void setCloutItem(final boolean cloudItem) {
        if (cloudItem) {
            Log.debug(TAG_LOG, "VISUAL setting states layer state_cloud_item to " + cloudItem +
                    " for item " + getItemId());
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (statesLayer != null) {  // called after view is removed but thread still running
                    statesLayer.setCloudItem(cloudItem);
                }
            }
        });
    }
    
    /**
     * Enabling shows the arrow with a pulsing fade from 0 to 1 over 1000 ms, reversing forever;
     * the animation starts only when none is attached, so repeated enables do not restart the
     * pulse. Disabling clears the animation and hides the arrow.
     */
    private void enableUploadAnimation(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
                    alphaAnim.setDuration(1000);
                    alphaAnim.setRepeatCount(Animation.INFINITE);
                    alphaAnim.setRepeatMode(Animation.REVERSE);
                    alphaAnim.setInterpolator(new AccelerateDecelerateInterpolator());

                    upArrowMark.setVisibility(View.VISIBLE);
                    if (upArrowMark.getAnimation() == null) {
                        upArrowMark.startAnimation(alphaAnim);
                    }
                } else {
                    upArrowMark.clearAnimation();
                    upArrowMark.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Enabling also turns on to-download if it is off, so an ongoing download is always shown as a
     * pending one too. Disabling clears only the ongoing flag and keeps the to-download state.
     */
    private void enableDownloadAnimation(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (statesLayer != null) {
                    if (enable && !statesLayer.isToDownload()) {
                        statesLayer.setToDownload(true);
                    }
                    statesLayer.setOngoing(enable);
                }
            }
        });
    }


    /**
     * Listens for the upload task messages related to this item
     * and turns the upload animation on and off.
     */
    private class UploadMessageListener implements BusMessageHandler {

        /**
         * Returns false, the same as the other listeners and the view itself.
         */
        public boolean runOnSeparateThread() {
            return false;
        }

        /**
         * Acts only on messages whose item id and source name match this view: a start message
         * turns the animation on, while a cancelled, completed or failed message turns it off.
         * Other kinds of message are ignored. With no item set, the id test fails.
         */
        public void receiveMessage(BusMessage message) {
            UploadTaskMessage u = (UploadTaskMessage)message;
            if (u.getItemId().equals(getItemId())) {
                if (u.getSyncSource().getName().equals(getSyncSource().getName())) { // only handle messages from the related source
                    Log.debug(TAG_LOG, "uploadtask message recieved for Item" + getItemId());
                    if (u.isStartMessage()) {
                        Log.debug(TAG_LOG, "start upload, turning on animation");
                        enableUploadAnimation(true);
                    }  else if (u.isCancelled() || u.isCompletedMessage() || u.isFailed()) {
                        Log.debug(TAG_LOG, "completed, cancelled or failed upload, blocking animation");
                        enableUploadAnimation(false);
                    }
                }
            }
        }
    }

    /**
     * Keeps the download state and the display manager's downloading list in step with
     * gallery-download task messages for this item.
     */
    private class DownloadMessageListener implements BusMessageHandler {

        public boolean runOnSeparateThread() {
            return false;
        }

        /**
         * The completed, scheduled and start or restart checks are separate ifs, so a message
         * flagged as several of these runs each matching branch in turn. The whole handler does
         * nothing below API 11.
         */
        public void receiveMessage(BusMessage message) {
            AndroidDisplayManager dm = AppInitializer.i(activity).getDisplayManager();
            DownloadTaskMessage msg = (DownloadTaskMessage) message;

            // only messages of ItemDownloadToGalleryTask are handled
            if (msg.getRefreshChildTask() instanceof ItemDownloadToGalleryTask) {
                long item = msg.getItemId();
                String source = msg.getSyncSource().getSourceUri();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (getItemId() == item && source.equals(getSyncSource().getSourceUri())) {
                        if (msg.isCompletedMessage()) {
                            // A successful download clears both flags because the item is now
                            // local; a failed or cancelled one puts the cloud flag back because
                            // the item is still only remote.
                            if (!msg.isFailed() && !msg.isCancelled()) {
                                // completed successfully
                                setToDownload(false);
                                setCloutItem(false);
                            } else {
                                // failed or aborted by user
                                setToDownload(false);
                                setCloutItem(true);
                            }
                            dm.removeFromDownloadingList(source, getItemId());
                        }
                        if (msg.isScheduledMessage()) {
                            setToDownload(true);
                            dm.addToDownloadingList(source, getItemId());
                        }
                        // Without a network, the item keeps a static to-download mark instead of
                        // the ongoing animation, yet it is still recorded as downloading, so
                        // ConnectivityMessageListener and markItemDownloading can find it later.
                        if (msg.isStartMessage() || msg.isRestartMessage()) {
                            boolean networkAvailable = isNetworkConnected();
                            if (networkAvailable) {
                                enableDownloadAnimation(true);
                            } else {
                                setToDownload(true);
                                enableDownloadAnimation(false);
                            }
                            dm.addToDownloadingList(source, getItemId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to a loss of connectivity: an item the display manager lists as downloading
     * stops animating but stays marked for download. A connection coming back causes no change
     * here.
     */
    private class ConnectivityMessageListener implements BusMessageHandler {

        public boolean runOnSeparateThread() {
            return false;
        }

        public void receiveMessage(BusMessage message) {
            AndroidDisplayManager dm = AppInitializer.i(activity).getDisplayManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (message instanceof ConnectivityChangeMessage) {
                    boolean networkAvailable = isNetworkConnected();
                    if (!networkAvailable && dm.isItemDownloading(getSyncSource().getSourceUri(), getItemId())) {
                        enableDownloadAnimation(false);
                        setToDownload(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the metadata updates subscribed to in showRealImage. It ignores deletions, other
     * items and other sources, and then hands the new tuple to setItem.
     */
    public void receiveMessage(BusMessage message) {
        if (message instanceof MetadataBusMessage) {
            MetadataBusMessage metadataMessage = (MetadataBusMessage)message;
            // Only handle non-removal updates of this item in the same source
            if (metadataMessage.getAction() != MetadataBusMessage.ACTION_DELETED
                    && getItemId() != null
                    && getItemId().longValue() == ((Long)metadataMessage.getTuple().getKey()).longValue()
                    && metadataMessage.getSource().getSyncSource().getSourceUri().equals(getSyncSource().getSourceUri())) {
                // The path is read from the message tuple, so unsubscribing depends on the new
                // path.
                Tuple newItem = metadataMessage.getTuple();
                int thumbnailColumnIndex = newItem.getColIndexOrThrow("thumbnail_path");
                if (!newItem.isUndefined(thumbnailColumnIndex)) {
                    // Resolving the path here may also set mediaProviderId, but setItem resets and
                    // resolves it again from the same tuple.
                    this.thumbPath = getThumbPath(newItem.getStringField(thumbnailColumnIndex));
                    if (thumbPath != null && thumbPath.length() != 0) {
                        Log.debug(TAG_LOG, "Item changed, setting the item. We also stop to listen for updates");
                        // Unsubscribes only when the new path is non-empty, so a tuple that still
                        // lacks a usable path keeps the view listening.
                        Bus.getInstance().unregisterMessageHandler(MetadataBusMessage.class, this);
                    }
                }
                // Called even when thumbnail_path is undefined; setItem then stores the tuple but
                // leaves the image and the listeners as they are.
                setItem(metadataMessage.getTuple());
            }
        }
    }

    public boolean runOnSeparateThread() {
        return false;
    }

    /**
     * Returns the cached instance so register and unregister calls match; setItem and reset null
     * the field to get a fresh listener on the next call.
     */
    protected BusMessageHandler getUploadMessageListener() {
        if (this.uploadMessageListener == null) {
            this.uploadMessageListener = new MediaBaseThumbnailView.UploadMessageListener();
        }
        return this.uploadMessageListener;
    }

    protected BusMessageHandler getDownloadMessageListener() {
        if (this.downloadMessageListener == null) {
            this.downloadMessageListener = new MediaBaseThumbnailView.DownloadMessageListener();
        }
        return this.downloadMessageListener;
    }

    protected BusMessageHandler getConnectivityMessageListener() {
        if (this.connectivityMessageListener == null) {
            this.connectivityMessageListener = new MediaBaseThumbnailView.ConnectivityMessageListener();
        }
        return this.connectivityMessageListener;
    }

    /**
     * This class handles the touch on the thumbnailView
     */
    public class ThumbnailTouchListener implements OnTouchListener {

        /**
         * Created on first use, inside onTouch; the no-argument Handler binds to the calling
         * thread's Looper, so the posted runnables run on the touch thread.
         */
        private Handler handler;
        /**
         * True from ACTION_DOWN until a click is performed, the gesture is cancelled, or ACTION_UP
         * ends it without a click; both delayed checks act only while it is true.
         */
        private boolean pressed = false;
        private boolean longClickPerformed = false;

        /**
         * Single instances per listener, so removeCallbacks on the next ACTION_DOWN cancels the
         * pending check before posting it again.
         */
        private CheckClickRunnable checkClick = new CheckClickRunnable();
        private CheckLongClickRunnable checkLongClick = new CheckLongClickRunnable();

        /**
         * ACTION_DOWN schedules a highlight after the tap timeout and a long click after the
         * long-press timeout, each only when the matching listener is set. ACTION_UP turns the
         * gesture into a click unless a long click already fired. Every other action, such as a
         * move, returns false.
         */
        public boolean onTouch(final View view, MotionEvent event) {

            boolean consumed = true;
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                {
                    setPressed(true);
                    longClickPerformed = false;

                    if (onLongClickListener != null) {
                        getHandler().removeCallbacks(checkLongClick);
                        // Runnables are posted to and removed from this listener's own Handler.
                        getHandler().postDelayed(checkLongClick, ViewConfiguration.getLongPressTimeout());
                    }
                    if (onClickListener != null) {
                        getHandler().removeCallbacks(checkClick);
                        getHandler().postDelayed(checkClick, ViewConfiguration.getTapTimeout());
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:

                    // ACTION_UP clears pressed when no click runs, so a later delayed check sees
                    // the press as released.
                    if (isPressed()) {
                        setHighlighted(true);
                        // Perform a single click only if the long click was not performed
                        if (!longClickPerformed && onClickListener != null) {
                            // The click is posted so it runs after this touch event has been
                            // dispatched; if posting fails, the click runs at once instead.
                            if (!getHandler().post(new PerformClickRunnable())) {
                                performClick();
                            }
                        } else {
                            setPressed(false);
                            setHighlighted(false);
                        }
                    }
                    break;
                // Clearing pressed makes any pending highlight or long-click check do nothing when
                // it fires.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    // disable the touch
                    setPressed(false);
                    setHighlighted(false);
                    break;
                default:
                {
                    consumed = false;
                    break;
                }
            }
            return consumed;
        }

        private Handler getHandler() {
            if (handler == null) {
                handler = new Handler();
            }

            return handler;
        }

        /**
         * Deferred click used by ACTION_UP; performClick clears the pressed and highlighted state
         * after the listener runs.
         */
        private class PerformClickRunnable implements Runnable {
            public void run() {
                performClick();
            }
        }

        /**
         * Pressed is cleared only after the listener has run, so a delayed check that fires before
         * this point still sees the press.
         */
        private void performClick() {
            if (onClickListener != null) {
                onClickListener.onClick();
            }
            setPressed(false);
            setHighlighted(false);
        }

        /**
         * Highlights only if the finger is still down when the tap timeout elapses.
         */
        private class CheckClickRunnable implements Runnable {
            public void run() {
                if (pressed) {
                    setHighlighted(true);
                }
            }
        }

        private class CheckLongClickRunnable implements Runnable {
            public void run() {
                // Perform the long click only if the click has not been dismissed and
                // the long click has not been dismissed.
                if (pressed) {
                    // Marks the long click as done, so the following ACTION_UP skips the single
                    // click.
                    performLongClick();
                }
            }
        }

        /**
         * The listener is dereferenced without a null check; the runnable that calls this is
         * posted only when a long-click listener was set at ACTION_DOWN.
         */
        private void performLongClick() {
            onLongClickListener.onLongClick();
            longClickPerformed = true;
        }

        private void setPressed(boolean pressed) {
            this.pressed = pressed;
        }

        private boolean isPressed() {
            return pressed;
        }
    }

    /**
     * Returns true for every event, so the touches are consumed and no click or long click reaches
     * the view's handlers.
     */
    protected class DisabledTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return true;
        }
    }
}
