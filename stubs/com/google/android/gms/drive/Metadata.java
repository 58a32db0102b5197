package com.google.android.gms.drive;

/** Stand-in for a Drive resource's metadata, as the server returned it. */
public final class Metadata {
    private final String title;

    Metadata(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
