package com.parse;

/**
 * Stand-in for the Parse SDK's installation: this app's record in {@link LocalParseServer}, which
 * pushes are targeted at.
 */
public class ParseInstallation extends ParseObject {
    static ParseInstallation current;

    ParseInstallation() {
        super("_Installation");
    }

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null) {
            current = new ParseInstallation();
        }
        return current;
    }

    public static ParseQuery<ParseInstallation> getQuery() {
        return new ParseQuery<>("_Installation");
    }
}
