package com.gallavio.client.engine;

/**
 * Implemented by components that report progress to a single listener.
 */
public interface ProgressNotifier {

    /**
     * Sets the progress listener to which send the progress status.
     */
    public void setProgressListener(ProgressListener listener);
}
