package com.gallavio.client.ui;

public interface AboutScreen extends Screen {
    
    /**
     * Adds the application version to the About Screen
     * @param appVersion application version to be shown
     */
    public void addApplicationVersion(String appVersion);    
    
    /**
     * Adds the Copyright text to the About Screen
     * @param copyright copyright text
     */
    public void addCopyright(String copyright);
    
    /**
     * Adds the Terms and Conditions link text to the About Screen 
     * @param link the link
     * @param linkText the text of the link
     * @param linkUrl the url of the link
     * @param preLinkText text before the link
     * @param postLinkText text after the link
     */
    public void addTermsAndCondition(String link, String linkText, String linkUrl, String preLinkText, String postLinkText);
}
