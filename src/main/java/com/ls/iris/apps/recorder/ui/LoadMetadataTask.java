package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import com.ls.iris.common.util.NetworkUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

/**
 * Checks that the recording can be played before the controls are enabled: a local file must
 * exist; a remote one's first byte is asked for with the Drive token as its Authorization header,
 * which the player then also hands to the playback service. The result is null or the failure.
 */
final class LoadMetadataTask extends AsyncTask<Void, Void, Exception> {
    final PlayerFragment owner;
    private final Uri uri;
    private final String authToken;
    private final HashMap<String, String> headers = new HashMap<>();

    LoadMetadataTask(PlayerFragment owner, Uri uri, String authToken) {
        this.owner = owner;
        this.uri = uri;
        this.authToken = authToken;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return file.isFile() ? null : new FileNotFoundException(file.getPath());
        }
        if (authToken != null) {
            headers.put("Authorization", "Bearer " + authToken);
        }
        Activity activity = owner.getActivity();
        if (activity == null || !NetworkUtils.isNetworkAvailable(activity)) {
            return new PlayerException("No network connection");
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            // The first byte is enough to learn whether the file can be had.
            connection.setRequestProperty("Range", "bytes=0-0");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = connection.getResponseCode();
            if (status == HttpStatus.SC_NOT_FOUND) {
                return new FileNotFoundException(Integer.toString(status));
            }
            if (status >= HttpStatus.SC_BAD_REQUEST) {
                return new HttpResponseException(status, connection.getResponseMessage());
            }
            return null;
        } catch (IOException e) {
            return e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Exception result) {
        owner.sourceHeaders = headers.isEmpty() ? null : headers;
        if (result != null) {
            owner.handleError(result);
            return;
        }
        owner.progressBar.stop();
        owner.showMediaButtons();
        // The controls count this task as loading until it has finished, so they are set after.
        owner.playButton.post(new Runnable() {
            @Override
            public void run() {
                owner.resetUi();
            }
        });
    }
}
