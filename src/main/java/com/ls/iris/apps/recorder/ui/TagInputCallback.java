/*
 * Applies the answer from the tag label dialog. Confirming stores the typed text as the tag's
 * label. Declining removes the tag from the engine's collection and its mark from the waveform at
 * the time captured when it was added, and while paused shows the tag button again, which
 * TagRequestListener hid.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.common.util.DialogInputListener;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.engines.soundprocessing.RecorderBinder;
import com.ls.iris.engines.soundprocessing.RecordingState;
import com.ls.iris.engines.soundprocessing.tags.Tag;
import com.ls.iris.engines.soundprocessing.tags.TagsCollection2;

class TagInputCallback implements DialogInputListener {
    
    final TagRequestListener owner;
    final Tag tag;
    final Activity activity;
    /**
     * Waveform position returned by addTag, used to remove this exact mark when the label is
     * declined.
     */
    final long time;

    TagInputCallback(TagRequestListener owner, Tag tag, Activity activity, long time) {
        this.owner = owner;
        this.tag = tag;
        this.activity = activity;
        this.time = time;
    }
    
    @Override
    public void onInput(DialogInterface dialog, int which, String input) {
        // Button codes other than positive and negative are ignored.
        switch(which) {
        case DialogInterface.BUTTON_POSITIVE:
            tag.setLabel(input);
            Toast.makeText(activity, R.string.tag_has_been_added, Toast.LENGTH_SHORT).show();
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            final RecorderBinder recordingSession = owner.owner.recordingEngine;
            // With no bound engine nothing is removed, but the button is still restored below.
            if (recordingSession != null) {
                final TagsCollection2 tagsCollection = recordingSession.getTags();
                if (tagsCollection == null) {
                    LogUtils.logWarning(RecorderFragment.TAG, "TagsCollection is null. Ignoring.");
                    // A missing collection skips both the removal and the button restore.
                    break;
                }
                tagsCollection.remove(this.tag);
                owner.owner.waveform.removeTag(time);
                Toast.makeText(activity, R.string.tag_has_not_been_added, Toast.LENGTH_SHORT).show();
            }
            if (owner.owner.recordingState == RecordingState.PAUSED) {
                owner.owner.tagAddButton.setVisibility(View.VISIBLE);
                final Animation tagin = AnimationUtils.makeInAnimation(activity, false);
                owner.owner.tagAddButton.startAnimation(tagin);
            }
            break;
        }
    }
}
