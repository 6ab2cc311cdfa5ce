/*
 * Stand-in for the Facebook SDK 3.x: the exception a session reports when the user cancels
 * the login. The stand-in has no login UI, so it never raises it.
 */
package com.facebook;

/**
 * Extends RuntimeException directly; in the SDK it extends FacebookException.
 */
public class FacebookOperationCanceledException extends RuntimeException {
}
