/*
 * Sends clicks from the transcribe screen's two buttons to the matching activity handler, then
 * logs an analytics click for that button.
 */
package com.ls.iris.apps.recorder.ui;

import android.view.View;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.common.util.ObjectUtils;

final class TranscribeButtonsListener implements View.OnClickListener {

	final TranscribeActivity activity;

	TranscribeButtonsListener(TranscribeActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_transcribe_button_manually:
			// The log call comes after the handler, so it is skipped if the handler throws.
			activity.onManualClick(v);
			Analytics.logClick("Transcribe manually");
			break;
		case R.id.activity_transcribe_button_quicktate:
			activity.onQuicktateClick(v);
			Analytics.logClick("Transcribe with Quicktate");
			break;
		default:
			// Unknown ids show a not-implemented notice and log nothing.
			ObjectUtils.showNotImplemented(activity);
		}
	}

}
