/*
 * Stand-in for the SyncML library: the device information of a SyncML server. This program has
 * no SyncML source (no contacts or calendar plugin), so nothing ever fills it; it is only stored
 * and passed along.
 */
package com.gallavio.syncml.protocol;

public class DevInf {
}
