/*
 * An item task message that also carries an upload status, a long that stays zero until set.
 */
package com.gallavio.client.engine;

public class UploadTaskMessage extends ItemTaskMessage {

    private long uploadStatus;

    public UploadTaskMessage(int code, RefreshChildTask refreshChildTask) {
        super(code, refreshChildTask);
    }

    public void setUploadStatus(long status) {
        this.uploadStatus = status;
    }

    public long getUploadStatus() {
        return uploadStatus;
    }

}
