/*
 * Sends a list of recordings to another app as one multi-file audio share. The static start method
 * packs the file URIs under EXTRA_STREAM, and onCreate copies that same list into the outgoing
 * share before it puts the confirmation card on screen.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ls.iris.apps.recorder.light.R;

import java.util.ArrayList;

/**
 * The manual transcription route: hands the recordings on through the system's chooser, then
 * shows the "file sent" card; Done closes the screen.
 */
public class TranscribeRecordenseActivity extends BaseActivity implements CardButtonListener {

    public static void start(Context context, ArrayList<Uri> fileUris) {
        Intent intent = new Intent(context, TranscribeRecordenseActivity.class);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation, so a rotation neither reopens the chooser nor adds a second
        // card over the one the fragment manager restores.
        if (savedInstanceState == null) {
            Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // The audio wildcard lets any target that accepts some audio format appear in the
            // chooser.
            send.setType("audio/*");
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                    getIntent().<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
            startActivity(Intent.createChooser(send, getText(R.string.Transcribe)));
            // The card covers the whole content area and reports its buttons back to this
            // activity.
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, FileSentCardFragment.newInstance(this))
                    .commit();
        }
    }

    @Override
    public void onButton1Clicked(CardFragment cardFragment) {
        finish();
    }

    /**
     * The second card button has no action on this screen.
     */
    @Override
    public void onButton2Clicked(CardFragment cardFragment) {
    }
}
