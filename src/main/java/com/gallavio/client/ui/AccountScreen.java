/*
 * Screen contract for reading and writing the server URL, username and password fields;
 * LoginScreen extends it.
 */
package com.gallavio.client.ui;

public interface AccountScreen extends Screen {

    public String getServerUrl();
    public void setServerUrl(String serverUrl);
    
    public String getUsername();
    public void setUsername(String username);

    public String getPassword();
    public void setPassword(String password);
}
