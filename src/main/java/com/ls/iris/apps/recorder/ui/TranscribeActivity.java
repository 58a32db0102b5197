/*
 * Lets the user choose how to transcribe some recordings. start() turns recording ids into content
 * URIs under EXTRA_STREAM, and the manual and Quicktate buttons, through
 * TranscribeButtonsListener, pass that list to the matching screen and close this one.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.provider.RecordingsContract;

import java.util.ArrayList;

public class TranscribeActivity extends BaseActivity {
    
    public static void start(Context context, long[] recordings) {
        Intent intent = new Intent(context, TranscribeActivity.class);
        // Each id becomes a RecordingsContract recording URI; an empty array opens the screen with
        // an empty list.
        ArrayList<Uri> uris = new ArrayList<Uri>(recordings.length);
        for (long rec : recordings) {
            uris.add(RecordingsContract.recordingUri(String.valueOf(rec)));
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(intent);
    }

    private void setupViews() {
        TextView card_title = (TextView) findViewById(R.id.activity_transcribe_label_card_title);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

        card_title.setTypeface(typeface);

        ((Button) findViewById(R.id.activity_transcribe_button_manually))
                .setOnClickListener(new TranscribeButtonsListener(this));
        ((Button) findViewById(R.id.activity_transcribe_button_quicktate))
                .setOnClickListener(new TranscribeButtonsListener(this));
    }

    protected void onManualClick(View view) {
        // Disabling the button blocks a second tap. If the extra is missing, the button stays
        // disabled and this screen stays open.
        view.setEnabled(false);
        ArrayList<Uri> fileUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (fileUris != null) {
            TranscribeRecordenseActivity.start(this, fileUris);
            finish();
        }
    }

    protected void onQuicktateClick(View view) {
        // finish runs before the next screen starts; the intent extra can still be read, and a
        // null list is passed on unchanged.
        view.setEnabled(false);
        finish();
        TranscribeQuicktateActivity.start(this,
                getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transcribe);
        setupViews();
    }
}
