package com.gallavio.client.source.local;

import com.gallavio.storage.Tuple;

import java.io.File;

/**
 * This interface provides an abstraction to detect a change or update on a 
 * media item of the local storage
 */
public interface LocalUpdateDetectionPolicy {
    
    /**
     * Determines if the file content is updated
     * 
     * @param clientFile the file that can be updated
     * @param databaseRecord the mapping entry in the database associated with the given file
     * @return true if the file content is updated, false otherwise
     */
    public boolean isFileContentUpdated(File clientFile, Tuple databaseRecord);
    
    /**
     * Determines if the file metadata is updated
     * 
     * @param clientFile the file that can be updated
     * @param databaseRecord the mapping entry in the database associated with the given file
     * @return true if the file metadata is updated, false otherwise
     */
    public boolean isFileMetadataUpdated(File clientFile, Tuple databaseRecord);
    
}
