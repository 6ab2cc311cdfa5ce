/*
 * Thumbnail tile for a Device that shows a localized title and a Windows or Mac placeholder icon
 * instead of a bitmap. setDevice, setPosition and setSizeOfCollection each store their value and
 * then repaint both label and icon, so the title always uses the current device, position and
 * collection size. The tile is measured square by reusing the width spec as the height.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Device;
import com.gallavio.client.ui.view.DeviceView;

public class DeviceThumbnailView
        extends MediaBaseThumbnailView
        implements DeviceView {

    // UI fields
    protected TextView lblName;
    protected ImageView vwIcon;
    protected FrameLayout vwHighlighted;

    private Device device;

    private int position;
    private int sizeOfCollection;

    public DeviceThumbnailView(Activity activity) {
        super(activity, false, true);
    }


    /**
     * Keeps the three child views in fields, attaches the inflated tree and installs the touch
     * listener, then returns the icon view to its caller.
     */
    protected ImageView buildView(Activity cxt) {
        View v = getInflatedView();

        lblName = (TextView)v.findViewById(R.id.devicethumbnail_name);
        vwIcon = (ImageView) v.findViewById(R.id.devicethumbnail_icon);
        vwHighlighted = (FrameLayout) v.findViewById(R.id.devicethumbnail_highlight);

        addView(v);
        setOnTouchListener(new ThumbnailTouchListener());
        return vwIcon;
    }

    /**
     * Overridable, but any replacement layout must still contain the three ids that buildView
     * looks up, or those fields stay null.
     */
    protected View getInflatedView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.vwdevicethumbnail, null);
    }

    /**
     * Any device type other than WINDOWS_PC, MAC_PC included, gets the Mac folder icon; device
     * must already be set.
     */
    protected int getPlaceHolderResourceId() {
        return isWindowsDevice() ? R.drawable.folder_client_win : R.drawable.folder_client_mac;
    }

    private boolean isWindowsDevice(){
        return device.getDeviceType().equals(Device.DeviceType.WINDOWS_PC);
    }

    protected Bitmap getThumbnailFromProvider(long itemId) {
        return null;
    }

    protected int getSourceId() {
        return -1;
    }

    public void setDevice(Device device) {
        this.device=device;
        updateView();
    }


    /**
     * device must be non-null here, because both the title and the icon read its type, so
     * setPosition or setSizeOfCollection fails if called before setDevice.
     */
    private void updateView() {
        lblName.setText(getDescription());
        vwIcon.setImageResource(getPlaceHolderResourceId());
    }

    public void setItemDownloading() {
    }

    public void setHighlighted(boolean isHighlighted) {
    }


    public String getDescription() {
        return getDescription(AppInitializer.i(activity).getLocalization(), device, position, sizeOfCollection);
    }
    
    public String getDescription(Localization l, Device d, int position, int size) {
        return getDescriptionStatic(l, d, position, size);
    }
    
    /**
     * Three cases pick the key. Position 1 in a collection of 1 uses a single-device title with no
     * number. Any other position except -1 gets a numbered title: position 2 of 3 on a Mac passes
     * 2 to device_title_mac. Position -1 gets an unnumbered title. Both int fields start at 0, so
     * before any setter runs the numbered branch is used with 0. Every type that is not MAC_PC
     * gets the Windows keys.
     */
    public static String getDescriptionStatic(Localization l, Device d, int position, int size) {
        String s="";
        
        if (position==1 && size==1) {
            if(d.getDeviceType() == Device.DeviceType.MAC_PC){
                s=l.getLanguage("device_title_single_mac");
            }else {
                s=l.getLanguage("device_title_single_windows_pc");
            }
        } else if (position != -1) {
            if(d.getDeviceType() == Device.DeviceType.MAC_PC){
                s += l.getLanguageWithNumber("device_title_mac", position);
            } else {
                s += l.getLanguageWithNumber("device_title_windows_pc", position);
            }
        } else {
            if(d.getDeviceType() == Device.DeviceType.MAC_PC) {
                s += l.getLanguage("device_title_mac");
            } else {
                s += l.getLanguage("device_title_windows_pc");
            }
        }
        return s;
    }

    public void setPosition(int position) {
        this.position = position;
        updateView();
    }

    public Device getDevice() {
        return device;
    }


    public void setSizeOfCollection(int s) {
        this.sizeOfCollection = s;
        updateView();
    }
    
    /**
     * While isForceSquareDimensions returns true, the width spec is passed as the height too, so
     * the tile is as tall as it is wide; a subclass returning false gets the real height spec.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = widthMeasureSpec;
        int h = widthMeasureSpec;
        if (isForceSquareDimensions()) {
            h = widthMeasureSpec;
        } else {
            h = heightMeasureSpec;
        }
        super.onMeasure(w, h);
    }
    
    protected boolean isForceSquareDimensions() {
        return true;
    }
}
