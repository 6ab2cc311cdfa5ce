package com.gallavio.platform;

/**
 * An interface to operate on the network state
 */
public interface NetworkStatus {

    /**
     * These are the only values documented as results of getMobileNetworkType.
     */
    public static final int MOBILE_TYPE_UNKNOWN = 0;
    public static final int MOBILE_TYPE_GPRS    = 1;
    public static final int MOBILE_TYPE_UMTS    = 2;

    public boolean isRadioOff();
    
    public boolean isConnected(); 

    /**
     * Ask if a wi-fi connection exists.
     */
    public boolean isWiFiConnected();
    
    /**
     * Ask if a mobile connection exists.
     */
    public boolean isMobileConnected();
    
    /**
     * Returns the type of the mobile network, using as possible values:
     *  MOBILE_TYPE_UNKNOWN
     *  MOBILE_TYPE_GPRS
     *  MOBILE_TYPE_UMTS
     */
    public int getMobileNetworkType();
    
    /**
     * Declared separately from isConnected, which is a separate query of its own.
     */
    public boolean isDisconnected();
    
    /**
     * Ask if we are not connected to our homeNetwork (registered ispur homeNetwork but connect to another netwokr)
     */
    public boolean isNetworkRoaming();
    
    /**
     * Ask if data connection is yet using network roaming
     */
    public boolean isDataConnectionOverNetworkRoaming();
    
    /**
     * Ask if basically the user option for data roaming is enabled
     */
    public boolean isDataRoamingEnable();
}
