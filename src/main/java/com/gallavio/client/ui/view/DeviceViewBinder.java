package com.gallavio.client.ui.view;

import com.gallavio.storage.Tuple;

/**
 * Interface used to provide custom binding between data and a DeviceView
 * when using a {@link DeviceViewAdapter}.
 */
public interface DeviceViewBinder {


    /**
     * Bind the data available in item with the specified device view.
     *
     * @param deviceView the device view to bind with the data. Must be not null
     *
     * @param item the data source associated to the view. Must be not null
     *
     * @param position the device position
     *
     * @param sizeOfCollection the collection size.
     *
     */
    public void bindDeviceView(DeviceView deviceView, Tuple item,  int position, int sizeOfCollection);
}
