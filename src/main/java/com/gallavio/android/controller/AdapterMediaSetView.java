package com.gallavio.android.controller;

import android.widget.Adapter;

import com.gallavio.client.source.MediaSetView;

/**
 * The items of an adapter as a media set, in the order shown on screen: the adapter's item ids
 * are the items' ids.
 */
public class AdapterMediaSetView implements MediaSetView {

    private final Adapter adapter;

    public AdapterMediaSetView(Adapter adapter) {
        this.adapter = adapter;
    }

    public int getCount() {
        return adapter.getCount();
    }

    public Long getItemAt(int position) {
        // The boxed item id at the position. It is an item id only when the adapter's ids are the
        // items' ids.
        return adapter.getItemId(position);
    }
}
