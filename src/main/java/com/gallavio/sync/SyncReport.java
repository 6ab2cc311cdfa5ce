package com.gallavio.sync;

/**
 * The outcome of one sync session of a source: a status code (128 when it went well, see
 * SapiSyncManager for the others) and the number of items sent and received.
 */
public class SyncReport {

    private final String remoteUri;
    /**
     * Starts at 128, the success code, so a session that never sets a status reports success.
     */
    private int statusCode = 128;

    private int sentAdd, sentReplace, sentDelete, sentErrors;
    private int receivedAdd, receivedReplace, receivedDelete, receivedErrors;

    public SyncReport(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Counts an item sent to the server.
     *
     * @param state 'N', 'U' or 'D'
     * @param ok false if the server did not take it
     */
    public void itemSent(char state, boolean ok) {
        // A failed item counts only as an error, not under its state. itemSent('U', false) adds 1
        // to sentErrors and leaves sentReplace unchanged.
        if (!ok) {
            sentErrors++;
        } else if (state == 'N') {
            sentAdd++;
        } else if (state == 'U') {
            sentReplace++;
        } else if (state == 'D') {
            // A state other than 'N', 'U' or 'D' that went well is counted nowhere.
            sentDelete++;
        }
    }

    /**
     * Counts an item received from the server.
     *
     * @param state 'N', 'U' or 'D'
     * @param ok false if it could not be stored locally
     */
    public void itemReceived(char state, boolean ok) {
        // Same rule as itemSent: failures are counted apart from the add, replace and delete
        // counts.
        if (!ok) {
            receivedErrors++;
        } else if (state == 'N') {
            receivedAdd++;
        } else if (state == 'U') {
            receivedReplace++;
        } else if (state == 'D') {
            receivedDelete++;
        }
    }

    public int getSentAddNumber() {
        return sentAdd;
    }

    public int getSentReplaceNumber() {
        return sentReplace;
    }

    public int getSentDeleteNumber() {
        return sentDelete;
    }

    public int getReceivedAddNumber() {
        return receivedAdd;
    }

    public int getReceivedReplaceNumber() {
        return receivedReplace;
    }

    public int getReceivedDeleteNumber() {
        return receivedDelete;
    }

    public int getNumberOfSentItemsWithError() {
        return sentErrors;
    }

    public int getNumberOfReceivedItemsWithError() {
        return receivedErrors;
    }

    public String toString() {
        return "SyncReport " + remoteUri + " status=" + statusCode
            + " sent(add=" + sentAdd + ",replace=" + sentReplace + ",delete=" + sentDelete
            + ",errors=" + sentErrors + ") received(add=" + receivedAdd + ",replace=" + receivedReplace
            + ",delete=" + receivedDelete + ",errors=" + receivedErrors + ")";
    }
}
