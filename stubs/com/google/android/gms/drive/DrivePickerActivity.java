package com.google.android.gms.drive;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play services app's Drive picker screen: lists the server's untrashed files of
 * the asked MIME types by title; a tap returns RESULT_OK with the file's DriveId under
 * OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID. The list is loaded off the main thread.
 */
public final class DrivePickerActivity extends ListActivity {
    private final List<String> ids = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String token = getIntent().getStringExtra(OpenFileActivityBuilder.EXTRA_TOKEN);
        StringBuilder types = new StringBuilder();
        for (String type : getIntent().getStringArrayExtra(OpenFileActivityBuilder.EXTRA_MIME_TYPES)) {
            types.append(types.length() == 0 ? "" : " or ").append("mimeType = '").append(type).append('\'');
        }
        // Only untrashed files of the given MIME types appear, in one flat list by title with no
        // folder browsing or search, unlike the Play services picker.
        final String q = "(" + types + ") and trashed = false";
        new Thread("DrivePicker-list") {
            @Override
            public void run() {
                final List<String> found = new ArrayList<>();
                final List<String> titles = new ArrayList<>();
                try {
                    JsonObject list = ServerResource.get("drive/v2/files?q="
                            + URLEncoder.encode(q, StandardCharsets.UTF_8.name()), token);
                    for (JsonElement item : list.getAsJsonArray("items")) {
                        found.add(item.getAsJsonObject().get("id").getAsString());
                        titles.add(item.getAsJsonObject().get("title").getAsString());
                    }
                } catch (IOException e) {
                    // an empty list
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ids.addAll(found);
                        setListAdapter(new ArrayAdapter<>(DrivePickerActivity.this,
                                android.R.layout.simple_list_item_1, titles));
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID,
                new DriveId(ids.get(position))));
        finish();
    }
}
