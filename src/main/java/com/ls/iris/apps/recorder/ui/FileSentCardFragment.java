/*
 * Card shown after a file is sent, with a fixed title, message and a single Done button.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.Context;
import android.os.Bundle;

import com.ls.iris.apps.recorder.light.R;

public class FileSentCardFragment extends CardFragment {

	public static final FileSentCardFragment newInstance(Context context) {
		Bundle args = new Bundle();
		args.putCharSequence("param_title", context.getString(R.string.card_title_recordense_file_sent));
		// getText keeps any styling defined in the message resource. No button2 key is set, so
		// CardFragment hides the second button.
		args.putCharSequence("param_message", context.getText(R.string.card_message_recordense_file_sent));
		args.putCharSequence("param_button1", context.getString(R.string.Done));
		FileSentCardFragment fragment = new FileSentCardFragment();
		fragment.setArguments(args);
		return fragment;
	}

}
