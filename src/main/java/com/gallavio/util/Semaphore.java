package com.gallavio.util;

/**
 * A binary semaphore, initially free: acquire() waits until it is free and takes it, release()
 * frees it. It may be released by a thread other than the one that acquired it.
 */
public class Semaphore extends java.util.concurrent.Semaphore {

    public Semaphore() {
        // One permit: a second acquire blocks until release is called.
        super(1);
    }
}
