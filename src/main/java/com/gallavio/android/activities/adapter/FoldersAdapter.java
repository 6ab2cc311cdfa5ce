/*
 * Binds folder rows from a cursor to folder views. Each row is turned into a tuple using the
 * folders table's schema and handed to the folder binder. newView creates the view through the
 * factory and binds it at once, so a new view already shows its row.
 */
package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FolderViewBinder;
import com.gallavio.client.ui.view.FolderViewFactory;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;

public class FoldersAdapter extends CursorAdapter {
    
    private FolderViewFactory mFolderViewFactory;
    private FolderViewBinder mFolderViewBinder;
    private TableSchema mTableSchema;
    
    public FoldersAdapter(
            Context context,
            FolderViewFactory folderViewFactory,
            FolderViewBinder folderViewBinder,
            Table folders) {
        super(context, null);
        this.mFolderViewFactory = folderViewFactory;
        this.mFolderViewBinder = folderViewBinder;
        // Only the schema is kept from the table; it is used to convert each cursor row into a
        // tuple.
        this.mTableSchema = folders.getSchema();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup vg) {
        View view = (View)mFolderViewFactory.createFolderView();
        bindView(view, context, cursor);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Views that are not FolderView are left unbound, and nothing is logged.
        if (view instanceof FolderView) {
            Tuple item = CursorQueryResult.createTuple(cursor, mTableSchema);
            mFolderViewBinder.bindFolderView((FolderView)view, item);
        }
    }
}
