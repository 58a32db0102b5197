/*
 * Exercises the transcription routes under Robolectric against recordings inserted into the app's
 * recordings provider. Each test starts TranscribeActivity the way the library does, through
 * TranscribeActivity.start with recording ids. Every following screen is then built from the
 * intent the previous one started, since Robolectric records started activities without launching
 * them. The Quicktate route is checked for listing the files, mailing one or several through a
 * chooser, surviving a recreate and remembering the account card once it has been used. The manual
 * route is checked for handing the files on and finishing from its sent card.
 */
package com.ls.iris.apps.recorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.provider.RecordingsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TranscribeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Inserts a minimal row and returns its id, parsed from the last path segment of the returned
     * URI. Only the name varies; the date and data path are fixed.
     */
    private long addRecording(String name) {
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        values.put("recording_title", name);
        values.put("recording_date_added", 1);
        values.put("_data", "file:/sdcard/" + name);
        Uri uri = app.getContentResolver().insert(RecordingsContract.contentUri, values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** The route screen for two library recordings, as the library's transcribe action opens it. */
    private TranscribeActivity openRoutes() {
        // A plain Activity acts as the caller, only to capture the intent that start fires.
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        TranscribeActivity.start(library, new long[]{addRecording("one.m4a"), addRecording("two.m4a")});
        Intent intent = shadowOf(library).getNextStartedActivity();
        return Robolectric.buildActivity(TranscribeActivity.class, intent).setup().get();
    }

    /**
     * Returns the intent the chooser wraps, and fails if the next started activity is not a
     * chooser.
     */
    private static Intent chooserTarget(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void quicktateListsTheFilesAndMailsBothAndRemembersTheAccount() throws Exception {
        TranscribeActivity routes = openRoutes();
        routes.findViewById(R.id.activity_transcribe_button_quicktate).performClick();
        Intent next = shadowOf(routes).getNextStartedActivity();
        TranscribeQuicktateActivity quicktate =
                Robolectric.buildActivity(TranscribeQuicktateActivity.class, next).setup().get();

        View files = quicktate.findViewById(R.id.activity_transcribe_quicktate_fragment_files_container);
        LinearLayout items = files.findViewById(R.id.fragment_card_llayout_items);
        // The file rows appear later, so the test polls for up to 10 s, idling the looper every 20
        // ms, until both rows are there.
        long end = System.currentTimeMillis() + 10000;
        while (items.getChildCount() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, items.getChildCount());
        // Rows follow the order in which the ids were passed, so one.m4a comes first.
        assertEquals("one.m4a", ((TextView) items.getChildAt(0)
                .findViewById(R.id.list_item_transcribe_file_textview_filename)).getText().toString());

        files.findViewById(R.id.fragment_card_button1).performClick();
        // Two files go out as ACTION_SEND_MULTIPLE, with both URIs in EXTRA_STREAM.
        Intent mail = chooserTarget(quicktate);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());

        View account = quicktate.findViewById(R.id.activity_transcribe_quicktate_fragment_createaccount_container);
        ((Button) account.findViewById(R.id.fragment_card_button1)).performClick();
        // A second screen built from the same intent shows that the click on the account card's
        // first button outlived the first instance.
        TranscribeQuicktateActivity again =
                Robolectric.buildActivity(TranscribeQuicktateActivity.class, next).setup().get();
        assertEquals("the account card stays away", View.GONE, again.findViewById(
                R.id.activity_transcribe_quicktate_fragment_createaccount_container).getVisibility());
    }

    @Test
    public void quicktateMailsASingleRecordingAsAnAttachment() {
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        long id = addRecording("one.m4a");
        TranscribeActivity.start(library, new long[]{id});
        TranscribeActivity routes = Robolectric.buildActivity(TranscribeActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();
        routes.findViewById(R.id.activity_transcribe_button_quicktate).performClick();
        TranscribeQuicktateActivity quicktate = Robolectric.buildActivity(TranscribeQuicktateActivity.class,
                shadowOf(routes).getNextStartedActivity()).setup().get();

        quicktate.findViewById(R.id.activity_transcribe_quicktate_fragment_files_container)
                .findViewById(R.id.fragment_card_button1).performClick();
        Intent mail = chooserTarget(quicktate);
        // With one recording the mail is a plain ACTION_SEND whose stream is that recording's URI.
        // The read-URI permission flag is set on it.
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(RecordingsContract.recordingUri(String.valueOf(id)), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void quicktateStillMailsTheFilesAfterARotation() {
        TranscribeActivity routes = openRoutes();
        routes.findViewById(R.id.activity_transcribe_button_quicktate).performClick();
        // recreate() rebuilds the activity as a configuration change would, and the files must
        // still be available for the mail afterwards.
        TranscribeQuicktateActivity quicktate = Robolectric.buildActivity(TranscribeQuicktateActivity.class,
                shadowOf(routes).getNextStartedActivity()).setup().recreate().get();

        quicktate.findViewById(R.id.activity_transcribe_quicktate_fragment_files_container)
                .findViewById(R.id.fragment_card_button1).performClick();
        assertEquals(2, chooserTarget(quicktate).getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void manualRouteHandsTheFilesOnAndEndsOnTheSentCard() {
        TranscribeActivity routes = openRoutes();
        routes.findViewById(R.id.activity_transcribe_button_manually).performClick();
        // The routes screen finishes as soon as the manual route is picked.
        assertTrue(routes.isFinishing());
        Intent next = shadowOf(routes).getNextStartedActivity();
        TranscribeRecordenseActivity manual =
                Robolectric.buildActivity(TranscribeRecordenseActivity.class, next).setup().get();
        // The manual screen fires its chooser by itself during setup, with both files.
        Intent send = chooserTarget(manual);
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // The first card button belongs to the sent card, and pressing it finishes the screen.
        Button done = manual.findViewById(R.id.fragment_card_button1);
        assertNotNull("the file-sent card is shown", done);
        done.performClick();
        assertTrue(manual.isFinishing());
    }
}
