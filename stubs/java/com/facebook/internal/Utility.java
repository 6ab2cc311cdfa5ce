/*
 * Stand-in for the Facebook SDK 3.x: holds the application id set globally by the app.
 * A Session built without an explicit application id takes this one.
 */
package com.facebook.internal;

public class Utility {

    public static String FACEBOOK_API_KEY;
}
