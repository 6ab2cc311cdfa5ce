/*
 * Grid-style tile for a Folder, with the same label, icon, highlight and enable handling as the
 * row variant but its own layout and colours. It is always measured square, and its label is cut
 * short with an ellipsis. Clipping uses the platform's end ellipsize from ICE_CREAM_SANDWICH on;
 * older releases use a one-shot layout listener that trims the text to four lines.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.source.Folder;
import com.gallavio.client.ui.view.FolderView;

public class FolderThumbnailView
        extends MediaBaseThumbnailView
        implements FolderView {

    private static final String TAG_LOG = FolderThumbnailView.class.getSimpleName();

    // UI fields
    protected TextView lblName;
    protected ImageView vwIcon;
    protected FrameLayout vwHighlighted;
    
    private Folder folder;

    public FolderThumbnailView(Activity activity) {
        super(activity, false, true);
    }
    
    @Override
    protected ImageView buildView(Activity cxt) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.vwfolderthumbnail, null);

        lblName = (TextView)v.findViewById(R.id.folderthumbnail_name);
        vwIcon = (ImageView) v.findViewById(R.id.folderthumbnail_icon);
        vwHighlighted = (FrameLayout) v.findViewById(R.id.folderthumbnail_highlight);

        addView(v);
        setOnTouchListener(new ThumbnailTouchListener());
        return vwIcon;
    }

    protected Bitmap getThumbnailFromProvider(long itemId) {
        return null;
    }

    // An item has changed status
    public void setItemDownloading() {
        // Ignore 
    }

    /**
     * Does nothing while the item is selected; otherwise shows or hides the highlight frame
     * through runOnUiThread.
     */
    @Override
    public void setHighlighted(boolean highlighted) {
        if (!isItemSelected()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    vwHighlighted.setVisibility(highlighted ? View.VISIBLE : View.GONE);
                } 
            });
        }
    }

    protected int getPlaceHolderResourceId() {
        return R.drawable.folder_icon;
    }

    @Override
    protected int getSourceId() {
        return -1;
    }
    
    public void setViewEnabled(boolean isEnabled) {
        vwIcon.setAlpha(isEnabled ? 255 : 127);
        lblName.setTextColor(getResources().getColor(isEnabled ? R.color.folder_thumb_text : R.color.folder_thumb_text_disabled));
        setOnTouchListener(isEnabled ? new ThumbnailTouchListener() : new DisabledTouchListener());
    }

    /**
     * A null folder gives an empty name and the plain icon. Ellipsis setup runs after the text is
     * set, because the older-release path measures the laid-out text.
     */
    public void setFolder(Folder folder) {
        this.folder = folder;
        String name = "";
        if (folder != null) {
            name = folder.getName();
        }
        lblName.setText(name);
        vwIcon.setImageResource(folder != null && folder.isMagicFolder() ? R.drawable.omh_folder_icon : R.drawable.folder_icon);
        
        addEllipsizeIfNeeded(lblName);
    }
    
    public Folder getFolder() {
        return folder;
    }
    
    /**
     * The width spec is passed as both dimensions whatever height is offered, so the tile is
     * always square.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = widthMeasureSpec;
        int h = widthMeasureSpec;
        super.onMeasure(w, h);
    }
    
    /**
     * On older releases the listener removes itself at the first global layout, so each call trims
     * once. If the label wraps past four lines, it keeps the text up to the end of the fourth line
     * (index 3), drops the last three characters and appends "...". For example, a fourth line
     * ending at character 80 keeps 77 characters plus the dots.
     */
    private void addEllipsizeIfNeeded(final TextView textView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewTreeObserver vto = textView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = textView.getViewTreeObserver();
                    obs.removeGlobalOnLayoutListener(this);
                    if (textView.getLineCount() > 4) {
                        int lineEndIndex = textView.getLayout().getLineEnd(3);
                        String text = textView.getText().subSequence(0, lineEndIndex-3) + "...";
                        textView.setText(text);
                    }
                }
            });
        } else {
            textView.setEllipsize(TextUtils.TruncateAt.END);
        } 
    }
    
}
