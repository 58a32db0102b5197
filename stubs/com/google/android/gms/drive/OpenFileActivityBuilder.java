package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Drive file picker's builder: the IntentSender opens DrivePickerActivity (the
 * stand-in picker screen) for the connected client's account; its result holds the picked
 * DriveId under EXTRA_RESPONSE_DRIVE_ID.
 */
public final class OpenFileActivityBuilder {
    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";
    static final String EXTRA_MIME_TYPES = "mime_types";
    static final String EXTRA_TOKEN = "token";

    private String[] mimeTypes = new String[0];

    OpenFileActivityBuilder() {
    }

    public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
        this.mimeTypes = mimeTypes;
        return this;
    }

    public IntentSender build(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("Client must be connected");
        }
        Intent intent = new Intent(client.getContext(), DrivePickerActivity.class)
                .putExtra(EXTRA_MIME_TYPES, mimeTypes)
                .putExtra(EXTRA_TOKEN, client.getToken());
        return PendingIntent.getActivity(client.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                .getIntentSender();
    }
}
