/*
 * Shows the files of a folder as an Android list and feeds user clicks back to the shared file
 * browser logic inherited from FileBrowserViewController. Reloading runs in an AsyncTask: a
 * progress dialog is shown, the folder children are computed on a worker thread, and the result is
 * then handed to the inner FileAdapter, which becomes the single holder of the current list. Each
 * row gets a name, an icon bitmap and a selected/checkmark state. Icons are decoded once per
 * drawable resource and kept in a cache shared by every row.
 */
package com.gallavio.android.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.fragments.AndroidFileBrowserView;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileBrowserViewController;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AndroidFileBrowserViewController extends FileBrowserViewController
        implements AdapterView.OnItemClickListener {
    
    /**
     * Uses the simple class name as the tag on trace log lines.
     */
    private static final String TAG_LOG = AndroidFileBrowserViewController.class.getSimpleName();

    protected FileAdapter listAdapter;
    protected AndroidFileBrowserView androidFileBrowserView;

    /**
     * Decoded icons keyed by drawable resource id, so each distinct icon is decoded only once for
     * the life of this controller.
     */
    private final SparseArray<Bitmap> cachedFilePreviews = new SparseArray<Bitmap>();

    /**
     * The view's activity must be available here, because the adapter's inflater comes from it.
     */
    public AndroidFileBrowserViewController(AndroidFileBrowserView fileBrowserView, Controller c) {
        super(fileBrowserView, c);
        androidFileBrowserView = fileBrowserView;
        // Initialize the list adapter
        listAdapter = new FileAdapter(androidFileBrowserView.getActivity().getLayoutInflater());
        androidFileBrowserView.setListAdapter(listAdapter);
    }

    /**
     * Keeps the current items and tells the list its data is no longer valid, so every visible row
     * is rebuilt.
     */
    protected void refreshListView() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Refreshing files list view");
        }

        if (listAdapter != null) {
            listAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Reloads the file browser list view using the current list data provider
     * holding the file browser model.
     */
    protected void reloadListView() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Reloading files list view");
        }

        // A new task is needed for each reload, because an AsyncTask instance can run only once.
        ReloadListViewAsyncTask asyncTask = new ReloadListViewAsyncTask();
        asyncTask.execute();
    }

    /** Click handler */
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        if (listAdapter != null) {
            onFileSelected(listAdapter.getItem(position));
        }
    }

    protected Screen getContainerScreen() {
        return (Screen) androidFileBrowserView.getContainerUiScreen();
    }

    @Override
    protected List<File> getCurrentParentFolderChildren() {
        // Returns the adapter's own list, not a copy, so callers see whatever setItems last
        // installed.
        return listAdapter.getItems();
    }

    /**
     * Hook that runs on the UI thread after a reload has replaced the adapter items; subclasses
     * override it to refresh UI that depends on the list.
     */
    protected void asyncListViewReloadCompleted() {}

    private class ReloadListViewAsyncTask extends AsyncTask<Void, Void, List<File>> {

        /**
         * -1 means no dialog id is held, so onPostExecute skips the dismiss call.
         */
        private int progressDialogId = -1;

        @Override
        protected void onPreExecute() {
            String message = localization.getLanguage("pulltorefresh_lblrefreshing");
            progressDialogId = displayManager.showProgressDialog(getContainerScreen(), message);
        }

        @Override
        protected List<File> doInBackground(Void... params) {
            // Runs off the UI thread, so the folder scan does not block the screen.
            return computeCurrentParentFolderChildren();
        }

        @Override
        protected void onPostExecute(List<File> result) {
            // Runs on the UI thread: the dialog is dismissed first, then the adapter data is
            // replaced and the completion hook is called.
            if (progressDialogId != -1) {
                displayManager.dismissProgressDialog(getContainerScreen(), progressDialogId);
            }

            listAdapter.setItems(result);
            asyncListViewReloadCompleted();
        }
    }

    /**
     * Adapter over a plain list of files that starts empty, so the list shows nothing until the
     * first reload completes.
     */
    protected class FileAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private List<File> files;

        /**
         * Holds the row's child views so a recycled row skips the findViewById lookups.
         */
        private class ViewHolder {

            TextView nameView;
            ImageView iconView;
            ImageView checkmarkView;
            View selectedView;

            ViewHolder(View row) {
                nameView = (TextView) row.findViewById(R.id.file_name);
                iconView = (ImageView) row.findViewById(R.id.file_icon);
                selectedView = row.findViewById(R.id.file_selected);
                checkmarkView = (ImageView) row.findViewById(R.id.file_checkmark);
            }
        }

        private final int FILE_TYPE_ICON_FOLDER = R.drawable.folder_icon;
        private final int FILE_TYPE_ICON_GENERIC = R.drawable.openitem_imgfile_generic;

        public FileAdapter(LayoutInflater layoutInflater) {
            inflater = layoutInflater;
            files = new ArrayList<File>();
        }

        public int getCount() {
            return files.size();
        }

        public File getItem(int position) {
            return files.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            ViewHolder viewHolder;

            // A null convertView means there is no row to recycle, so one is inflated and its
            // holder is stored as the tag; a recycled row reuses that tag.
            if (convertView == null) {
                row = inflater.inflate(R.layout.vwfilebrowseritem, parent, false);
                viewHolder = new ViewHolder(row);
                row.setTag(viewHolder);
            } else {
                row = convertView;
                viewHolder = (ViewHolder) row.getTag();
            }

            File file = getItem(position);
            viewHolder.nameView.setText(computeFileName(file));
            viewHolder.iconView.setImageBitmap(getFileResource(file));

            // Both the selection overlay and the checkmark are set on every bind, so a recycled
            // row never keeps the state of its previous file.
            if (!isFileSelected(file)) {
                viewHolder.selectedView.setVisibility(View.GONE);
                viewHolder.checkmarkView.setVisibility(View.GONE);
            } else {                
                viewHolder.selectedView.setVisibility(View.VISIBLE);
                viewHolder.checkmarkView.setVisibility(View.VISIBLE);
            }
            
            return row;
        }

        /**
         * Directories get the folder icon. Other files fall back to the generic icon unless the
         * name has an extension after a dot that is not the first character, in which case the
         * customization picks the icon. For example, "notes.txt" has its dot at 5 and the
         * extension is "txt", while ".profile" has its dot at 0 and keeps the generic icon.
         */
        private Bitmap getFileResource(File file) {
            int resourceId = FILE_TYPE_ICON_GENERIC;

            if (file.isDirectory()) {
                resourceId = FILE_TYPE_ICON_FOLDER;
            } else {
                int startingPositionForExtension = file.getName().lastIndexOf(".");

                if (startingPositionForExtension > 0) {
                    String fileExtension =
                            file.getName().substring(startingPositionForExtension + 1);
                    resourceId = (Integer) customization
                            .getFilePreviewIcon(fileExtension).getContent();
                }
            }

            // Cache bitmap preview to avoid decoding it at each new view
            // request.
            if (cachedFilePreviews.get(resourceId) == null) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // A sample size of 4 decodes the drawable at a quarter of its width and height.
                opts.inSampleSize = 4;

                cachedFilePreviews.put(resourceId, BitmapFactory.decodeResource(
                        androidFileBrowserView.getResources(), resourceId, opts));
            }

            return cachedFilePreviews.get(resourceId);
        }

        /**
         * Stores the given list by reference and notifies observers so the list redraws with the
         * new rows.
         */
        public void setItems(List<File> files) {
            this.files = files;
            notifyDataSetChanged();
        }

        public List<File> getItems() {
            return files;
        }
    }

}
