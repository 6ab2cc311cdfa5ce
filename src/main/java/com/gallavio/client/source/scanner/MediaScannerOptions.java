/*
 * Plain holder of public flags and a count that configure a media scan; every field starts false
 * or zero, and callers set them directly.
 */
package com.gallavio.client.source.scanner;

public class MediaScannerOptions {
    public boolean scanFromFileSystem = false;
    public boolean scanFromMediaProvider = false;
    public boolean fallbackToFileSystem = false;
    public boolean excludeAllNewItems = false;
    public boolean checkMetadataIntegrity = false;
    public boolean checkExcludedMetadataIntegrity = false;
    public int numberOfImportsOnFirstScan = 0;

    @Override
    public String toString() {
        // Only the six boolean flags appear in this output; numberOfImportsOnFirstScan is not
        // included.
        return "MediaScannerOptions [scanFromFileSystem=" + scanFromFileSystem
                + ",scanFromMediaProvider=" + scanFromMediaProvider
                + ",fallbackToFileSystem=" + fallbackToFileSystem
                + ",excludeAllNewItems=" + excludeAllNewItems
                + ",checkMetadataIntegrity=" + checkMetadataIntegrity
                + ",checkExcludedMetadataIntegrity=" + checkExcludedMetadataIntegrity
                + "]";
    }

}
