package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

/**
 * A specialized cursor adapter to bind the view for resources in thumbnail
 * mode.
 * 
 * Note that this adapter <strong>DOES NOT</strong> use the cursor to bind
 * the view. Instead, it retrieves the item from the metadata table using the
 * item identifier obtained from the cursor.
 */

public class MetadataAdapter extends CursorAdapter {
    
    private static final String TAG_LOG = MetadataAdapter.class.getSimpleName();
    
    private ThumbnailViewFactory mThumbnailViewFactory;
    private ThumbnailViewBinder mThumbnailViewBinder;
    private Table mMetadata;
    
    public MetadataAdapter(Context context,
            ThumbnailViewFactory thumbnailViewFactory,
            ThumbnailViewBinder thumbnailViewBinder,
            Table metadata) {
        super(context, null);
        this.mThumbnailViewFactory = thumbnailViewFactory;
        this.mThumbnailViewBinder = thumbnailViewBinder;
        this.mMetadata = metadata;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup vg) {
        // Binding is done separately in bindView, so newly created views start empty.
        return (View)mThumbnailViewFactory.createThumbnailView();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindViewInternal(view, getItemId(cursor));
    }
    
    protected Long getItemId(Cursor cursor) {
        // The item id is assumed to be in the first column of the cursor.
        return cursor.getLong(0);
    }
    
    /**
     * The row is fetched by id from the metadata table rather than read from the cursor. This runs
     * on a worker thread when called from the asynchronous subclass.
     */
    protected void bindViewInternal(View view, Long itemId) {
        try {
            // From the view we have the itemId, let's retrieve
            // the tuple from the datasource.
            Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId , mMetadata);

            // When the lookup returns no row, the view is left unchanged.
            if(item != null) {
                mThumbnailViewBinder.bindThumbnailView((ThumbnailView)view, item);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to bind view", ex);
        }
    }
}
