package com.gallavio.client.ui;

/**
 * Carries a platform object (on Android an Integer resource id, or a Tuple) through the
 * platform-independent code, which never looks inside.
 */
public class Box {

    private final Object content;

    public Box(Object content) {
        // Any object, including null, is carried as given.
        this.content = content;
    }

    public Object getContent() {
        return content;
    }
}
