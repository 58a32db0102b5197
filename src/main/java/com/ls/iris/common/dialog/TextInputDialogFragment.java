/*
 * Dialog fragment whose content is one EditText, configured through overridable hooks. It has a
 * positive button supplied by the subclass and a Cancel negative button, and it asks for the soft
 * keyboard when created. Subclasses read the entered text through getInput, for example in their
 * click handlers.
 */
package com.ls.iris.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public abstract class TextInputDialogFragment extends BaseDialogFragment {

	private EditText input;

	@Override
	protected final View createContentView(Context context) {

		EditText editText = new EditText(context);

		editText.setInputType(getInputType());
		editText.setImeOptions(getImeOptions());
		int maxLines = getMaxLines();

		// A getMaxLines of 1 makes the field single-line; a value of 3 gives a multi-line field
		// three lines tall.
		editText.setSingleLine(maxLines == 1);
		editText.setLines(maxLines);
		InputFilter[] inputFilters = getInputFilters();
		if (inputFilters != null) {
			editText.setFilters(inputFilters);
		}
		CharSequence hintText = getHint();
		if (hintText != null) {
			editText.setHint(hintText);
		}
		editText.setText(getInitialText());
		// Selecting the whole initial text lets the first keystroke replace it.
		editText.selectAll();

		ViewGroup.LayoutParams layoutParams =
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		editText.setLayoutParams(layoutParams);

		// Kept for getInput, which returns null until the dialog's content has been created.
		input = editText;

		return editText;
	}

	@Override
	protected void onDialogCreated(AlertDialog dialog) {
		super.onDialogCreated(dialog);
		// Requests the soft keyboard as soon as the dialog window appears.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	protected abstract CharSequence getPositiveText();

	@Override
	protected CharSequence getNegativeText() {
		return getText(android.R.string.cancel);
	}

	protected int getInputType() {
		return InputType.TYPE_CLASS_TEXT;
	}

	protected CharSequence getHint() {
		return null;
	}

	protected CharSequence getInitialText() {
		return null;
	}

	protected int getImeOptions() {
		return EditorInfo.IME_NULL;
	}

	protected InputFilter[] getInputFilters() {
		return null;
	}

	protected int getMaxLines() {
		return 1;
	}

	protected final EditText getInput() {
		return input;
	}

}
