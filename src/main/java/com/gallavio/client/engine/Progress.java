package com.gallavio.client.engine;

/**
 * This class represent a Progress object exchanged between a progress listener
 * and the progress notifier.  This object contains your progress information:
 * in particular, the partial size, the total size and the percentage.
 */
public class Progress {
    private long total = 0;
    private long partial = 0;
    private int percentage = 0;

    /**
     * The percentage is computed with integer arithmetic, so 1/3 gives 33, and it is 0 whenever
     * total is 0 or negative.
     */
    public Progress(long partial, long total) {
        this.partial = partial;
        this.total = total;
        if ( total > 0 ) {
            // When partial is greater than total the result goes above 100; only negative values
            // are clamped.
            percentage = (int)((100*partial)/total);
        } else {
            percentage = 0;
        }
        if ( percentage < 0 ) {
            percentage = 0;
        }
    }

    /**
     * Get the percentage between 0 and 100
     */
    public int getPercentage() {
        return percentage;
    }

    /**
     * Gets the partial size of the item being transferred.
     */
    public long getPartialSize() {
        return partial;
    }

    /**
     * Gets the total size of the element being transferred.
     */
    public long getTotalSize() {
        return total;
    }

    /**
     * True only for exactly 100, so partial > total does not count as completed.
     */
    public boolean isCompleted() {
        return (percentage == 100);
    }

    @Override
    public String toString() {
        return ( partial + "/" + total + " (" + percentage + "%" + ")");
    }
}
