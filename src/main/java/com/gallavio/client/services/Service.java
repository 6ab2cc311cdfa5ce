/*
 * Holds the description of one external service to which items can be shared: names, authorization
 * data, capability flags, the supported attributes, sources and privacy types, the icon, and the
 * album and privacy type used last. Every value is filled by its setter after the no-argument
 * constructor. Strings, the album and the icon stay null and the flags false until set.
 */
package com.gallavio.client.services;

import java.util.Vector;

/**
 * Description of an external service (for example a social network or the mail) to which items
 * can be shared or sent.
 */
public class Service {

    private String serviceName;
    private String displayName;
    private String accountName;
    private String authUrl;
    private String authType;
    private String apikey;
    /**
     * Null until a share stores the privacy type it used, and likewise for the album below.
     */
    private String lastUsedItemPrivacyType;
    private Album lastUsedAlbum;
    private boolean hasAlbums;
    private boolean hasPrivacy;
    private boolean supportsRecipients;
    private boolean authorized;
    private boolean supportExportMultiple;
    /**
     * The three lists start empty rather than null, so the add methods work on a new Service. A
     * setter that passes null makes later add calls throw NullPointerException.
     */
    private Vector supportedItemAttributes = new Vector();
    private Vector supportedSources = new Vector();
    private Vector itemPrivacyTypes = new Vector();
    /**
     * The setter keeps the array it is given, and the getter returns that same array, so a
     * caller's changes to it show here.
     */
    private byte[] icon;

    /**
     * Leaves every field at its default; callers build the service through the setters.
     */
    public Service() {
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getApikey() {
        return apikey;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
    }

    public String getLastUsedItemPrivacyType() {
        return lastUsedItemPrivacyType;
    }

    public void setLastUsedItemPrivacyType(String lastUsedItemPrivacyType) {
        this.lastUsedItemPrivacyType = lastUsedItemPrivacyType;
    }

    public Album getLastUsedAlbum() {
        return lastUsedAlbum;
    }

    public void setLastUsedAlbum(Album lastUsedAlbum) {
        this.lastUsedAlbum = lastUsedAlbum;
    }

    public boolean hasAlbums() {
        return hasAlbums;
    }

    public void setHasAlbums(boolean hasAlbums) {
        this.hasAlbums = hasAlbums;
    }

    public boolean hasPrivacy() {
        return hasPrivacy;
    }

    public void setHasPrivacy(boolean hasPrivacy) {
        this.hasPrivacy = hasPrivacy;
    }

    public boolean getSupportsRecipients() {
        return supportsRecipients;
    }

    public void setSupportsRecipients(boolean supportsRecipients) {
        this.supportsRecipients = supportsRecipients;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * Sets the flag that isAuthorized reads.
     */
    public void setIsAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public boolean getSupportExportMultiple() {
        return supportExportMultiple;
    }

    public void setSupportExportMultiple(boolean supportExportMultiple) {
        this.supportExportMultiple = supportExportMultiple;
    }

    /**
     * Returns the stored Vector itself, so adding to it changes this Service, as
     * addSupportedItemAttribute does.
     */
    public Vector getSupportedItemAttributes() {
        return supportedItemAttributes;
    }

    /**
     * Replaces the list; the previous Vector is dropped, not merged.
     */
    public void setSupportedItemAttributes(Vector supportedItemAttributes) {
        this.supportedItemAttributes = supportedItemAttributes;
    }

    /**
     * Appends without checking for duplicates, so adding the same attribute twice lists it twice;
     * the same holds for sources and privacy types.
     */
    public void addSupportedItemAttribute(String attribute) {
        supportedItemAttributes.addElement(attribute);
    }

    public Vector getSupportedSources() {
        return supportedSources;
    }

    public void setSupportedSources(Vector supportedSources) {
        this.supportedSources = supportedSources;
    }

    public void addSupportedSource(String source) {
        supportedSources.addElement(source);
    }

    public Vector getItemPrivacyTypes() {
        return itemPrivacyTypes;
    }

    /**
     * The Vector passed in becomes the list that addItemPrivacyType appends to.
     */
    public void setItemPrivacyTypes(Vector itemPrivacyTypes) {
        this.itemPrivacyTypes = itemPrivacyTypes;
    }

    public void addItemPrivacyType(String privacyType) {
        itemPrivacyTypes.addElement(privacyType);
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }
}
