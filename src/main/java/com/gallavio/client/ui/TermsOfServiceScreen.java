package com.gallavio.client.ui;

/**
 * This is the interface implemented by screens that display the Terms Of Service.
 * The Terms Of Service screen is a simple screen that allows the user to display
 * the terms of service of the current account, and agree or not with the 
 * conditions. 
 * Both signup and login screen should go to the Terms Of Service screen in case
 * the user has to accept the terms of service.
 */
public interface TermsOfServiceScreen extends Screen {

}
