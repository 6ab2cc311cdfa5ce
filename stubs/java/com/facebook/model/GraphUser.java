/*
 * Stand-in for the Facebook SDK 3.x: the user the me-request answers with.
 * No network, nothing is sent.
 */
package com.facebook.model;

/**
 * Only two getters; the SDK's GraphUser extends GraphObject.
 */
public interface GraphUser {

    public String getFirstName();

    public String getLastName();
}
