package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;

import java.io.File;

/**
 * Default implementation for the LocalUpdateDetectionPolicy interface.
 *
 * Use file size for detecting if the content has changed and use file name
 * for detecting if the name has changed.
 */
public class DefaultLocalUpdateDetectionPolicy implements LocalUpdateDetectionPolicy {

    /**
     * Check if the file content was updated.
     *
     * Uses the file size for detecting if the file was updated; if the size
     * has changed, this is considered as an updated file.
     *
     * This is a heuristics so some changes might escape this check.
     *
     * @param file the file to test
     * @param originalItem the media metadata item of the file
     * @return true if file content is changed
     */
    @Override
    public boolean isFileContentUpdated(File file, Tuple originalItem) {
        // Only size is compared, so an edit that keeps the byte length exactly the same is not
        // detected as a content change.
        long metadataSize = MediaMetadataUtils.getItemLongValue("size", originalItem);
        long fileSize = file.length();

        return fileSize != metadataSize;
    }

    /**
     * Check if the file metadata was updated.
     *
     * Uses the file name for detecting if the file was updated.
     *
     * @param file the file to test
     * @param originalItem the media metadata item of the file
     * @return true if the metadata has changed
     */
    @Override
    public boolean isFileMetadataUpdated(File file, Tuple originalItem) {
        String oldName = MediaMetadataUtils.getItemStringValue("name", originalItem);
        String newName = file.getName();

        // Only the base name is compared, so a move to another folder under the same name does not
        // count as a metadata change.
        return !newName.equals(oldName);
    }
}
