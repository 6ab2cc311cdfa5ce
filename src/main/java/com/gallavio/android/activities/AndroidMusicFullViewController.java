package com.gallavio.android.activities;

import android.app.Activity;

import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.source.media.DeviceThumbnailView;
import com.gallavio.android.source.media.FolderRowThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.DeviceView;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.OnClickListener;
import com.gallavio.client.ui.view.OnLongClickListener;
import com.gallavio.client.ui.view.ThumbnailView;

/**
 * Controller of the music view: a list with one row per track, and folders shown as rows too.
 */
public class AndroidMusicFullViewController extends AndroidFullSourceViewController {

    public AndroidMusicFullViewController(FullSourceView view, Controller controller) {
        super(view, controller);
    }

    @Override
    public ThumbnailView createThumbnailView() {
        final ThumbnailView tv = sourcePlugin.createDetailedThumbnailView((Screen) view.getContainerUiScreen());
        tv.setOnClickListener(new OnClickListener() {
            public void onClick() {
                onThumbnailClicked(tv);
            }
        });
        if (sourcePlugin.supportsMultiSelect()) {
            tv.setOnLongClickListener(new OnLongClickListener() {
                public void onLongClick() {
                    onThumbnailLongClicked(tv);
                }
            });
        }
        return tv;
    }

    @Override
    public FolderView createFolderView() {
        return new FolderRowThumbnailView((Activity) view.getContainerUiScreen());
    }

    @Override
    public DeviceView createDeviceView() {
        return new DeviceThumbnailView((Activity) view.getContainerUiScreen());
    }

    @Override
    public boolean supportsLabelFilter() {
        return true;
    }

    @Override
    public boolean supportsFolderFilter() {
        return true;
    }

    @Override
    public boolean supportsSearchFilter() {
        return true;
    }
}
