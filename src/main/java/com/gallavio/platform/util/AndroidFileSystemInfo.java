package com.gallavio.platform.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.gallavio.platform.FileSystemInfo;
import com.gallavio.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Android only
 * @ingroup SapiSync
 */
public class AndroidFileSystemInfo implements FileSystemInfo {

    private static final String TAG_LOG = AndroidFileSystemInfo.class.getSimpleName();

    /**
     * @see com.gallavio.platform.FileSystemInfo#getBlockSize(java.lang.String)
     */
    @Override
    public int getBlockSize(String path) {
        // Block size comes back as an int from StatFs; multiply it by a long block count to get
        // bytes without overflow.
        return getStatFs(path).getBlockSize();
    }

    /**
     * @see com.gallavio.platform.FileSystemInfo#getAvailableBlocks(java.lang.String)
     */
    @Override
    public long getAvailableBlocks(String path) {
        return getStatFs(path).getAvailableBlocks();
    }

    /**
     *
     * The total number of blocks excluding the free blocks that are not
     * available to applications.
     */
    @Override
    public long getTotalUsableBlocks(String path) {
        // Each getStatFs call builds a new StatFs, so the three counts are read separately.
        long totalBlocks = getStatFs(path).getBlockCount();
        // Free blocks include ones reserved from applications, so free minus available is the
        // reserved part. With 1000 total, 100 free and 80 available, 20 are reserved and 980 are
        // returned.
        long unusableBlocks = getStatFs(path).getFreeBlocks() - getAvailableBlocks(path);
        return totalBlocks - unusableBlocks;
    }

    /**
     * Returns an instance of StatFs associated to the given path.
     */
    private StatFs getStatFs(String path) {
        return new StatFs(path);
    }

    @Override
    public String getSDCardRoot() {
        // Stays null when the lookup throws, so callers must handle a null root.
        String retVal = null;
        try{
            retVal = Environment.getExternalStorageDirectory().toString();
        }catch(Throwable e){
            Log.error(TAG_LOG, "Failed to retrieve sd card root", e);
        }
        return retVal;
    }
    
    /**
     * Returns the root path of the additional storage
     */
    private String getAdditionalStorageRoot() {
        // One device model gets a fixed path. Every other model gets "external_sd" appended to the
        // SD card root.
        return "ADR6300".equalsIgnoreCase(Build.MODEL) ? "/mnt/emmc" : getSDCardRoot()+File.separator+"external_sd";
    }

    /**
     * Android uses two disk partition for holding data, a SD card and one on
     * one additional not removable storage. To check that the two given paths
     * belong to the same storage, we check that they both start with the same 
     * root path which identify the storage.
     * 
     */
    @Override
    public boolean belongToSameStorage(String path1, String path2) {

        boolean ret = true;
        String sdRoot = getSDCardRoot();
        String addRoot = getAdditionalStorageRoot();
        
        // This manages devices where the additional storage root is nested
        // inside the SD card root
        if(addRoot.startsWith(sdRoot)){
            // When the sdRoot is a prefix of the root for additional storage, we must
            // check both paths against the additional storage root. If they both belong
            // to the same storage, they must either belong to the SD card or the 
            // additional storage together
            boolean path1BelongsToAdditionalPartition = path1.startsWith(addRoot);
            boolean path2BelongsToAdditionalPartition = path2.startsWith(addRoot);
            boolean path1BelongsToSDCard = path1.startsWith(sdRoot);
            boolean path2BelongsToSDCard = path2.startsWith(sdRoot);
            // Membership in both the nested root and the SD root matters here. With roots
            // /sdcard and /sdcard/external_sd, the paths /sdcard/a and /sdcard/external_sd/b give
            // false, and /sdcard/a and /data/x give false too.
            if (path1BelongsToAdditionalPartition == path2BelongsToAdditionalPartition
                && path1BelongsToSDCard == path2BelongsToSDCard) {
                ret = true;
            } else {
                ret = false;
            }
        }else{
            // Check both paths against the sdRoot. If they belong to the same storage,
            // they must start with the same prefix (they are both on either the SD 
            // card and transitively the additional storage or none of them)
            boolean path1BelongsToSDCard = path1.startsWith(sdRoot);
            boolean path2BelongsToSDCard = path2.startsWith(sdRoot);
            // Paths outside the SD root count as one storage. With root /sdcard, /sdcard/a and
            // /data/x give false, and /data/x and /system/y give true.
            if ((path1BelongsToSDCard && path2BelongsToSDCard)
                || (!path1BelongsToSDCard && !path2BelongsToSDCard)) {
                ret = true;
            } else {
                ret = false;
            }
        }
        
        return ret;
    }

    @Override
    public boolean isSDCardAvailable() {

        File externalStorageFile = Environment.getExternalStorageDirectory();
        
        // Only MEDIA_MOUNTED passes, so a read-only mount reports false here.
        boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        
        return mounted && canReadWrite(externalStorageFile);
    }

    /**
     * Read the content of the /proc/mounts file and return its lines.
     * Read errors are ignored and the lines read so far are returned.
     * 
     * @return a vector with the lines of /proc/mounts
     */
    @Override
    public Vector<String> getMounts() {
        BufferedReader bufReader = null;
        // Always returned, never null. It is empty if the file cannot be opened.
        Vector<String> result = new Vector<String>();
        try {
            bufReader = new BufferedReader(
                           new FileReader("/proc/mounts"));
            String line = null;
            while((line = bufReader.readLine()) != null) {
                result.add(line);
            }
        } catch (Throwable e) {
        } finally {
            try {
                if (bufReader != null) bufReader.close();
            } catch (IOException ex) {
            }
        }
        return result;
    }
    
    /**
     * Returns true if it can read and write on the given path, false otherwise
     */
    @Override
    public boolean canReadWrite(String path) {
        return canReadWrite(new File(path));
    }

    /**
     * Returns true if it can read and write on the given file, false otherwise
     */
    @Override
    public boolean canReadWrite(File file) {
        // A null file gives false instead of throwing.
        return file != null && file.canRead() && file.canWrite();
    }
}
