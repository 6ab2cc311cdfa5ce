package com.gallavio.platform;

/**
 * Facts about the device the program runs on.
 */
public interface DeviceInfo {

    /**
     * @return the device model name, e.g. "LT15i"
     */
    public String getDeviceModel();

    /**
     * @return the e-mail address of the device's main account, null if there is none
     */
    public String getEmailAddress();

    public boolean isTablet();
}
