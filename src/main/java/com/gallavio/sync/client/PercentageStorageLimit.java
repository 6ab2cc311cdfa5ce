package com.gallavio.sync.client;

import java.io.File;

/**
 * A local storage limit given as the highest percentage of a volume that may be in use.
 */
public class PercentageStorageLimit {

    private final int percentage;

    public PercentageStorageLimit(int percentage) {
        this.percentage = percentage;
    }

    /**
     * Checks that the volume holding path can take size more bytes and stay within the limit.
     *
     * @throws StorageLimitException if it cannot
     */
    public void check(long size, String path) throws StorageLimitException {
        File dir = new File(path);
        // getTotalSpace returns 0 when the path does not exist, hence the check below.
        long total = dir.getTotalSpace();
        if (total <= 0) {
            // The volume is not there (e.g. the directory does not exist yet): nothing to check
            return;
        }
        // The space in use after the write. With total 100 GB, usable 30 GB and size 5 GB, used is
        // 75 GB.
        long used = total - dir.getUsableSpace() + size;
        // Comparing used*100 with total*percentage avoids integer division. 7500 against 8000 at
        // 80% passes.
        if (used * 100 > total * percentage) {
            throw new StorageLimitException("Storing " + size + " bytes in " + path
                    + " exceeds " + percentage + "% of the volume");
        }
    }

    /**
     * Limits with the same percentage are equal, in line with hashCode.
     */
    public boolean equals(Object o) {
        return (o instanceof PercentageStorageLimit)
                && ((PercentageStorageLimit) o).percentage == percentage;
    }

    public int hashCode() {
        return percentage;
    }
}
