package com.gallavio.client.ui.view;

/**
 * Interface used to generate a DeviceView
 * when using a {@link DeviceViewAdapter}.
 */
public interface DeviceViewFactory {


    /**
     * Create a DeviceView.
     *
     * @return a DeviceView. Must be not null
     *
     */
    public DeviceView createDeviceView();
}
