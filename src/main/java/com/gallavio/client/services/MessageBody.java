package com.gallavio.client.services;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;

import java.util.Vector;

/**
 * The text of an e-mail share: a line telling what is shared, then the name of each item.
 */
public class MessageBody {

    private final SourcePlugin sourcePlugin;
    private final Controller controller;
    /**
     * The body stays empty until makeMessageForItems runs, and each call replaces it.
     */
    private String body = "";

    public MessageBody(SourcePlugin sourcePlugin, Controller controller) {
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
    }

    /**
     * Builds the body for the items with the given server ids.
     */
    public void makeMessageForItems(Vector<String> guids) {
        // The count in the first line is the number of guids given, including guids found in no
        // row below.
        StringBuffer text = new StringBuffer(controller.getLocalization().getLanguageWithNumber(
                "share_via_mail_body", sourcePlugin.getTag(), guids.size()));
        for (String guid : guids) {
            Tuple item = MediaMetadataUtils.findItemWithValue("guid", guid, sourcePlugin.getMetadataTable());
            // A guid with no row in the metadata table adds no line, but it is still counted in
            // the first line.
            if (item != null) {
                text.append("\n").append(MediaMetadataUtils.getItemStringValue("name", item));
            }
        }
        body = text.toString();
    }

    public String getBody() {
        return body;
    }
}
