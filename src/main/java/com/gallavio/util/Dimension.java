/*
 * Holds a width and height in pixels, set once in the constructor and read through getters.
 */
package com.gallavio.util;

/**
 * An immutable size in pixels.
 */
public class Dimension {

    private final int w;
    private final int h;

    public Dimension(int w, int h) {
        this.w = w;
        this.h = h;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }
}
