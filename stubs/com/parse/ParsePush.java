package com.parse;

import org.json.JSONObject;

/**
 * Stand-in for the Parse SDK's push: sent to the installations in {@link LocalParseServer} that
 * match its query or channel; this app's own installation gets it as the SDK delivers it, a
 * broadcast of the payload's "action" carrying the payload as "com.parse.Data".
 */
public class ParsePush {
    private String channel;
    private ParseQuery<ParseInstallation> query;
    private JSONObject data = new JSONObject();
    private long expirationTimeInterval;

    public void setExpirationTimeInterval(long seconds) {
        expirationTimeInterval = seconds;
    }

    /** A push targets either a channel or a query: setting one clears the other. */
    public void setChannel(String channel) {
        this.channel = channel;
        this.query = null;
    }

    public void setQuery(ParseQuery<ParseInstallation> query) {
        this.query = query;
        this.channel = null;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void send() throws ParseException {
        LocalParseServer.push(channel, query, data, expirationTimeInterval);
    }

    public void sendInBackground(SendCallback callback) {
        ParseException error = null;
        try {
            send();
        } catch (ParseException e) {
            error = e;
        }
        if (callback != null) {
            callback.done(error);
        }
    }
}
