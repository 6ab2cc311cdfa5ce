/*
 * Stand-in for the Facebook SDK 3.x: the states a stand-in Session goes through.
 * No network, nothing is sent.
 */
package com.facebook;

/**
 * No OPENING or CREATED_TOKEN_LOADED here, unlike the SDK's enum.
 */
public enum SessionState {
    CREATED,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
