package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.storage.Table;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An metadata adapter that loads remote resource asynchronously and
 * override the last binding of each view.
 */
public class ASyncMetadataAdapter extends MetadataAdapter {
    /**
     * This is the executor's own work queue, kept here so that pending tasks for a view can be
     * found and dropped.
     */
    private final BlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Single low priority worker thread that binds the views one at a time.
     */
    private final Executor mExecutor;
    
    public ASyncMetadataAdapter(Context context, ThumbnailViewFactory thumbnailViewFactory,
            ThumbnailViewBinder thumbnailViewBinder, Table metadata) {
        super(context, thumbnailViewFactory, thumbnailViewBinder, metadata);
        
        // One thread and an unbounded queue mean that binds run strictly one at a time, in
        // submission order.
        mExecutor = new ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS,
                mQueue, new PriorityThreadFactory(Thread.MIN_PRIORITY));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The id is read on the calling thread because the cursor may have moved by the time the
        // task runs.
        Long itemId = getItemId(cursor);
        
        BindViewTask bindViewTask = new BindViewTask(view, itemId);
        
        // Before binding the view, let's preprocess the view.
        preprocessView(view, itemId);
        
        // Tasks are equal when they target the same view, so this drops a still-queued bind of a
        // recycled view. Only the latest item requested for each view gets bound. A task that is
        // already running is not affected.
        if(mQueue.contains(bindViewTask)) {
            mQueue.remove(bindViewTask);
        }
        
        mExecutor.execute(bindViewTask);
    }

    /**
     * Preprocess the view before binding. For example, in the case of a
     * thumbnail view, by reseting the item id associated with the view
     * we essentially make the thumbnail to disappear.
     * 
     * @param view the view
     * @param itemId the id of the item to bind to the view
     */
    private void preprocessView(View view, Long itemId) {
        // If view is a thumbnail view, then reset it.
        if(view instanceof ThumbnailView) {
            ThumbnailView tv = (ThumbnailView)view;
            
            // If the thumbnail id is not null and differs from the supplied
            // itemId, then reset the thumbnail
            if(tv.getItemId() != null && !tv.getItemId().equals(itemId)) {
                tv.reset();
            }
            
            tv.reserveItemId(itemId);
        }
    }
    
    private class BindViewTask implements Runnable {
        private View view;
        private Long itemId;
        
        public BindViewTask(View view, Long itemId) {
            this.view = view;
            this.itemId = itemId;
        }
        
        public void run() {
            bindViewInternal(view, itemId);
        }

        @Override
        public boolean equals(Object o) {
            if(o instanceof BindViewTask) {
                return ((BindViewTask)o).view == this.view;
            }
            
            return false;
        }

        /**
         * The hash uses only the view, which keeps it consistent with equals.
         */
        @Override
        public int hashCode() {
            int hash = 5;
            hash = 13 * hash + (this.view != null ? this.view.hashCode() : 0);
            return hash;
        }
        
    }
    
    /** 
     * A simple thread factory for creating priority thread. 
     */
    private static class PriorityThreadFactory implements ThreadFactory {

        private int mPriority;

        public PriorityThreadFactory(int priority) {
            mPriority = priority;
        }

        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setPriority(mPriority);
            return thread;
        }
    }
}
