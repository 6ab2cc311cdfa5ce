package com.gallavio.client.ui.view;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Device;

/**
 * Interface for all views displaying a device as part of a list.
 */
public interface DeviceView {

    /**
     * Set the item position in the device collection.
     * @param position
     */
    public void setPosition(int position);

    /**
     * Set the total size of the device collection.
     * @param sizeOfCollection
     */
    public void setSizeOfCollection(int sizeOfCollection);

    /**
     * Get the description which applies to the device.
     * @return
     */
    public String getDescription(Localization localization, Device device, int position, int sizeOfCollection);

    /**
     * Returns the description of the bound device, unlike the overload above, which builds one
     * from a localization, a device, a position and the collection size.
     */
    public String getDescription();

    /**
     * Device currently bound to this view, as set by setDevice.
     */
    public Device getDevice();

    /**
     * Binds a device to this view; views are reused, so this replaces any earlier device.
     */
    public void setDevice(Device device);

    /**
     * Set the click listener to detect user interaction on the view.
     * @param onClickListener
     */
    public void setOnClickListener(OnClickListener onClickListener);
}
