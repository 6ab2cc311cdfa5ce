package com.gallavio.util;

/**
 * The transport that a SyncML sync session sends its messages through. The code in this tree
 * only passes it along.
 */
public interface TransportAgent {
}
