package com.gallavio.client.ui;

import java.io.File;

/**
 * This is a callback that receives the result after a save operation started
 * by the user.
 */
public interface SaveToResultReceiver {

    /**
     * Receive the directory where the save operation has been initiated.
     *
     * @param directory Location where the save will take place.
     * @param invoker The screen that managed the save to operation
     */
    public void receiveSaveToResult(File directory, Screen invoker);
}
