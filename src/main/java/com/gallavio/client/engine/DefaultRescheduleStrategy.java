package com.gallavio.client.engine;

public class DefaultRescheduleStrategy implements RescheduleStrategy {

    //
    // Return the next reschedule time when we fail to sync.
    // Exponential schedule with the formula 22*2^attempt seconds, capped at 22*32 seconds.
    // After 4 attempts the attempt fails and no more attempts are made.
    //
    public long computeNextRescheduleTime(int attempt) {
        long delay = computeNextRescheduleDelay(attempt);
        if (delay != -1) {
            return System.currentTimeMillis() + delay;
        } else
            return -1;
    }

    /**
     * The delay is 22 s times 2^attempt: 22 s, 44 s, 88 s and 176 s for attempts 0 to 3. Attempt 4
     * and later returns -1. The 32 cap is never reached, since attempts stop before 2^5.
     */
    public long computeNextRescheduleDelay(int attempt) {
        long res;
        if (attempt >= 4) {
            // The attempt fails, no more rescheduling is done
            res = -1;
        } else {
            long time = 1L << attempt;
            if (time > 32L) {
                time = 32L;
            }

            res = 22L * time * 1000L;

        }
        return res;
    }

}
