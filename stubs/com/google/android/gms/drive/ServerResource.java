package com.google.android.gms.drive;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The Drive stand-in's folder: its metadata is read from the Drive v2 server ("drive.root.url",
 * else Google's address) with the client's token, off the main thread; the callback runs on the
 * main thread.
 */
final class ServerResource implements DriveFolder {
    private final DriveId driveId;

    ServerResource(DriveId driveId) {
        this.driveId = driveId;
    }

    /**
     * Each call fetches over HTTP from a Drive v2 REST server with the client's token, read when
     * getMetadata is called, whereas the real API answers through the Play services app; the
     * metadata here carries nothing but the title.
     */
    @Override
    public PendingResult<MetadataResult> getMetadata(final GoogleApiClient client) {
        final String token = client.getToken();
        return new PendingResult<MetadataResult>() {
            @Override
            public void setResultCallback(final ResultCallback<? super MetadataResult> callback) {
                final Handler main = new Handler(Looper.getMainLooper());
                new Thread("Drive-getMetadata") {
                    @Override
                    public void run() {
                        Metadata metadata = null;
                        try {
                            JsonObject file = get("drive/v2/files/" + driveId.getResourceId(), token);
                            metadata = new Metadata(file.has("title") ? file.get("title").getAsString() : null);
                        } catch (IOException e) {
                            // reported as a failed status below
                        }
                        final MetadataResult result = new Result(metadata);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(result);
                            }
                        });
                    }
                }.start();
            }
        };
    }

    /** GET of a Drive v2 path (with its query) on the server, as JSON. */
    static JsonObject get(String pathAndQuery, String token) throws IOException {
        URL url = new URL(System.getProperty("drive.root.url", "https://www.googleapis.com/") + pathAndQuery);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Drive answered " + connection.getResponseCode() + " for " + url);
            }
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(in).getAsJsonObject();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static final class Result implements MetadataResult {
        private final Metadata metadata;

        Result(Metadata metadata) {
            this.metadata = metadata;
        }

        @Override
        public Status getStatus() {
            return new Status(metadata != null ? Status.SUCCESS : Status.INTERNAL_ERROR);
        }

        @Override
        public Metadata getMetadata() {
            return metadata;
        }
    }
}
