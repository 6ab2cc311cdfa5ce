/*
 * Screen contract for getting and setting the email address shown on the screen.
 */
package com.gallavio.client.ui;

public interface EmailRequestScreen extends Screen {

    String getEmail();

    void setEmail(String email);
}
