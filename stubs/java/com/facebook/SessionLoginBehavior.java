/*
 * Stand-in for the Facebook SDK 3.x: the login behaviour an open request asks for.
 * The stand-in has no login UI, so the behaviour changes nothing.
 */
package com.facebook;

/**
 * Only SSO_WITH_FALLBACK here; the SDK also has SSO_ONLY and SUPPRESS_SSO.
 */
public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}
