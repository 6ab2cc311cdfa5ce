package com.gallavio.platform;

import java.io.File;
import java.util.Vector;

/**
 * Storage queries implemented per platform. Instances come from
 * PlatformFactory.createFileSystemInfo or IPlatformFactory.createFileSystemInfo.
 */
public interface FileSystemInfo {
    long getAvailableBlocks(String volume);
    int getBlockSize(String volume);
    long getTotalUsableBlocks(String volume);
    
    Vector<String> getMounts();

    String getSDCardRoot();
    boolean isSDCardAvailable();

    /**
     * Returns true if it is possible to read from and write to the provided
     * directory, false otherwise.
     */
    boolean canReadWrite(File dir);
    boolean canReadWrite(String dir);
    boolean belongToSameStorage(String file1, String file2);
}
