/*
 * Immutable pair of an account's storage quota and free space, both longs, built by
 * AccountQuotaHandler from the server's storage reply.
 */
package com.gallavio.client.account;

public class AccountQuota {

    private long quota;
    private long free;

    public AccountQuota(long quota, long free) {
        this.quota = quota;
        this.free = free;
    }
    
    public long getQuota() {
        return quota;
    }
    
    public long getFree() {
        return free;
    }
 
    @Override
    public String toString() {
        return "Quota:" + quota + " Free:" + free;
    }
}
