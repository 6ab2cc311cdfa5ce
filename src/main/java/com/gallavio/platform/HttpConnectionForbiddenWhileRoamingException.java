/*
 * An IOException subtype that adds no state and only has the default constructor.
 */
package com.gallavio.platform;

import java.io.IOException;

@SuppressWarnings("serial")
public class HttpConnectionForbiddenWhileRoamingException extends IOException {

}
