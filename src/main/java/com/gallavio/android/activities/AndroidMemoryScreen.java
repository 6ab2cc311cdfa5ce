package com.gallavio.android.activities;

import android.os.Bundle;
import android.os.Debug;
import android.widget.TextView;

import com.gallavio.androidsync.R;

/**
 * The hidden screen reached from the about screen's logo: it shows the memory the application
 * uses, on the Java heap and on the native heap.
 */
public class AndroidMemoryScreen extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actmemory);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Runtime runtime = Runtime.getRuntime();
        String text = "Heap max memory: " + runtime.maxMemory()
                + "\nHeap total memory: " + runtime.totalMemory()
                + "\nHeap free memory: " + runtime.freeMemory()
                + "\nNative heap size: " + Debug.getNativeHeapSize()
                + "\nNative heap allocated size: " + Debug.getNativeHeapAllocatedSize()
                + "\nNative heap free size: " + Debug.getNativeHeapFreeSize();
        ((TextView) findViewById(R.id.memory_lblmemory)).setText(text);
    }
}
