/*
 * Reacts to tag events from the engine. A new tag gets a mark on the waveform and, when it came
 * from the tag button while the screen is started, a label dialog whose callbacks are
 * TagInputCallback and TagDialogDismissListener. onTagsUpdated shows the upgrade dialog for the
 * tag limit.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.apps.recorder.utils.UpgradeHelper;
import com.ls.iris.common.util.DialogUtils;
import com.ls.iris.engines.soundprocessing.RecordingState;
import com.ls.iris.engines.soundprocessing.TagListener;
import com.ls.iris.engines.soundprocessing.tags.Tag;

class TagRequestListener implements TagListener {
    
    final RecorderFragment owner;
    
    TagRequestListener(RecorderFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public void onTagsUpdated() {
        Analytics.logTagLimitReached();
        final int title = R.string.full_version_required;
        final int message = R.string.full_version_allows_you_to_set_more_than_3_labels_Would_you_like_to_buy;
        UpgradeHelper.showResourceDialog(owner.getActivity(), title, message);
    }

    @Override
    public void onTagAdded(Tag tag) {
        // The returned mark time is kept so that a declined label removes this mark and no other.
        final long markTime = owner.waveform.addTag(-1L);
        final Activity activity = owner.getActivity();
        // With no usable screen, no dialog will re-enable the button later, so it is re-enabled
        // here.
        if (activity == null || !owner.started || activity.isFinishing()) {
            owner.tagAddButton.setClickable(true);
        } else {
            // While paused the button is hidden; TagInputCallback shows it again if the label is
            // declined.
            if (owner.recordingState == RecordingState.PAUSED) {
                owner.tagAddButton.setVisibility(View.GONE);
                final Animation tagout = AnimationUtils.makeOutAnimation(activity, true);
                owner.tagAddButton.startAnimation(tagout);
            }
            
            if (owner.addingTag) {
                final int title = R.string.new_tag;
                final int hint = R.string.tag_label;
                final TagInputCallback callback = new TagInputCallback(this, tag, activity, markTime);
                final Dialog dialog = DialogUtils.createInputDialog(activity, title, hint, tag.getLabel(), callback);
                dialog.setOnDismissListener(new TagDialogDismissListener(this));
                dialog.show();
            }
        }
        
        // Reset on every path, so a later tag not started from the button opens no dialog.
        owner.addingTag = false;
    }
}
