package com.gallavio.client.engine;

/**
 * Receives the progress updates sent by a ProgressNotifier.
 */
public interface ProgressListener {

    /**
     * This method is called by the progress notifier when a progress value is
     * ready.
     *
     * @param progress the current progress status
     */
    public void notifyProgress(Progress progress);
}
