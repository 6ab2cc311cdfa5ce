package com.gallavio.android;

import com.gallavio.androidsync.R;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.Box;

/**
 * The Android customization: the values of Customization plus the ones that name Android
 * resources. Each Box it returns holds an Integer resource id.
 */
public class AndroidCustomization extends Customization {

    @Override
    public Box getSourcePlaceHolderIcon(int sourceId) {
        // The source ids as AppInitializer registers them: pictures 16, videos 128, music 512.
        // Files (256) and any other id get the generic file icon.
        switch (sourceId) {
            case 16:  return new Box(R.drawable.common_imgpicture);
            case 128: return new Box(R.drawable.common_imgvideo);
            case 512: return new Box(R.drawable.common_imgmusic);
            default:  return new Box(R.drawable.openitem_imgfile_generic);
        }
    }

    /**
     * Every extension gets the generic file bitmap.
     */
    @Override
    public Box getFilePreviewIcon(String extension) {
        return new Box(R.drawable.openitem_imgfile_generic);
    }

    /**
     * @return the colour resource behind a file thumbnail's icon: the accent for every extension
     */
    public int getFileThumbnailIconColor(String extension) {
        return R.color.accent;
    }

    @Override
    public String getVersion() {
        // The version built into the app, not one from Customization.
        return BuildInfo.VERSION;
    }
}
