/*
 * ItemTaskMessage for downloads that also carries a column name and a full name, both null until
 * set, and adds them to toString.
 */
package com.gallavio.client.engine;

public class DownloadTaskMessage extends ItemTaskMessage {
    private String columnName;
    private String fullName;
    
    public void  setColumnName(String columnName) {
        this.columnName = columnName;
    }
    public String getColumnName() {
        return columnName;
    }
    
    public void  setFullName(String fullName) {
        this.fullName = fullName;
    }
    public String getFullName() {
        return fullName;
    }
    
    /**
     * Instantiates a new <code>DownloadTaskMessage</code>
     * @param code the type of message
     */
    public DownloadTaskMessage(int code, RefreshChildTask refreshChildTask)
    {
        super(code, refreshChildTask);
    }
    
    /**
     * Matches only errorCode 1008; isDeviceStorageError tests 1009 separately, and both read the
     * inherited field.
     */
    public boolean isDeviceFull() {
        return errorCode == 1008;
    }
    
    public boolean isDeviceStorageError() {
        return errorCode == 1009;
    }
    
    public String toString() {
        return super.toString() + " fullname " + fullName + " columnname " + columnName;
    }
}
