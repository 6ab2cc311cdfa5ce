package com.gallavio.client.ui;

import com.gallavio.client.services.Album;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Tuple;

import java.util.Vector;

public interface SendItemScreen extends Screen {
    /**
     * Add the recipient address(es)
     * @param recipientAddress
     */
    public void addToRecipient(String recipientAddress);

    /**
     * Add the subject
     * @param plugin
     * @param tupleItems
     */
    public void addSubject(SourcePlugin plugin, Vector<Tuple> tupleItems);

    /**
     * Add a chips editor field
     */
    public void addChips();

    /**
     * Add a description field
     */
    public void addDescription();

    /**
     * Get the recipients
     * @return The comma separated recipient list
     */
    public String getToRecipients();

    /**
     * Get the subject
     * @return the subject
     */
    public String getSubject();

    /**
     * Get the description
     * @return the description
     */
    public String getDescription();

    /**
     * Creates the view for the items to send
     * @param itemTuples the list of items to send
     */
    public void addItemsThumbnails(Vector<Tuple> itemTuples);

    /**
     * Adds a selector built from the given privacy options. The owner is passed together with the
     * options, and the chosen value is read back with getSelectedPrivacy.
     */
    public void addPrivacySelector(Vector privacyOptions , String owner);

    /**
     * Adds the album picker; its content is filled later through updateAlbums.
     */
    public void addAlbumSelector();

    /**
     * Replaces the albums offered by the album selector. The given album is passed along with the
     * list, and the user's choice is read back with getSelectedAlbum.
     */
    public void updateAlbums(Vector albums , Album activeUser);

    /**
     * Shows the account name together with a thumbnail given as raw image bytes.
     */
    public void setAccountInfo(String username , byte[] thumbData);

    /**
     * Shows the terms text with a link to the given url.
     */
    public void setTermsInfo(String title , String description , String url);

    public Album getSelectedAlbum();

    public String getSelectedPrivacy();
}
