/*
 * Screen type with no methods of its own beyond those of Screen.
 */
package com.gallavio.client.ui;

public interface IntroScreen extends Screen {
}
