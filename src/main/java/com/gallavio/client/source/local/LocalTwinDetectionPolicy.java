package com.gallavio.client.source.local;

import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.File;

/**
 * This interface provides an abstraction to detect twins for a specific client
 * file. It's useful to detect Local Twins, namely file already managed by the
 * client which are not aware of because, for example, they have been renamed
 * or copied outside of the client.
 */
public interface LocalTwinDetectionPolicy {
    
    /**
     * Finds a twin for the given file
     * 
     * @param clientFile the given file to detect a twin
     * @param twinAllowedTables the allowed tables where the method will look
     * for twins
     * 
     * @return a Tuple corresponding to mapping entry or null if no twins are found
     */
    public Tuple findTwinForFile(File clientFile, Table twinAllowedTables);

}
