package com.ls.iris.common.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

/**
 * Custom dialog fragment that shows {@link AlertDialog}.
 */
public abstract class BaseDialogFragment extends DialogFragment {

	/**
	 * Builds the AlertDialog from the hooks below. A hook returning null leaves out its title,
	 * message, view or button.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		// Returns null when the fragment is not attached to an activity.
		if (activity == null) {
			return null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(getTitleText())
				.setMessage(getMessage());

		// The content view, if any, is shown together with the message, not instead of it.
		View contentView = createContentView(activity);
		if (contentView != null) {
			builder.setView(contentView);
		}

		final CharSequence positiveText = getPositiveText();
		if (positiveText != null) {
			// Each click forwards to its hook. The dialog then dismisses as AlertDialog buttons
			// do.
			builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					onPositiveClick(dialog);
				}
			});
		}

		final CharSequence negativeText = getNegativeText();
		if (negativeText != null) {
			builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					onNegativeClick(dialog);
				}
			});
		}

		final CharSequence neutralText = getNeutralText();
		if (neutralText != null) {
			builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onNeutralClick(dialog);
				}
			});
		}

		AlertDialog dialog = builder.create();
		// Runs before the dialog is shown, so subclasses can still adjust its window.
		onDialogCreated(dialog);

		return dialog;
	}

	/**
	 * This method is meant for subclasses to customize the dialog
	 * after it has been created
	 *
	 * @param dialog the created dialog
	 */
	protected void onDialogCreated(AlertDialog dialog) {
		// No implementation needed for the base
	}

	/**
	 * Return the dialog's title
	 *
	 * @return the dialog's title
	 */
	@SuppressWarnings("WeakerAccess")
	protected abstract CharSequence getTitleText();

	/**
	 * Return this dialog's message body. This method determines whether the dialog's message
	 * is shown
	 *
	 * @return the dialog's message
	 */
	protected CharSequence getMessage() {
		return null;
	}

	@SuppressWarnings("WeakerAccess")
	protected View createContentView(Context context) {
		return null;
	}

	/**
	 * Gets invoked after the user clicks on the dialog's positive button.
	 *
	 * @param dialog the dialog
	 */
	@SuppressWarnings("WeakerAccess")
	protected void onPositiveClick(DialogInterface dialog) {
		// No implementation needed for the base
	}

	/**
	 * Return this dialog's positive button text. This method determines whether the dialog's
	 * positive button is shown
	 *
	 * @return positive button's text
	 */
	protected CharSequence getPositiveText() {
		return null;
	}

	/**
	 * Gets invoked after the user clicks on the dialog's negative button.
	 *
	 * @param dialog the dialog
	 */
	@SuppressWarnings("WeakerAccess")
	protected void onNegativeClick(DialogInterface dialog) {
		// No implementation needed for the base
	}

	/**
	 * Return this dialog's negative button text. This method determines whether the dialog's
	 * negative button is shown
	 *
	 * @return negative button's text
	 */
	protected CharSequence getNegativeText() {
		return null;
	}

	/**
	 * Gets invoked after the user clicks on the dialog's neutral button.
	 *
	 * @param dialog the dialog
	 */
	@SuppressWarnings("WeakerAccess")
	protected void onNeutralClick(DialogInterface dialog) {
		// No implementation needed for the base
	}

	/**
	 * Return this dialog's neutral button text. This method determines whether the dialog's
	 * neutral button is shown
	 *
	 * @return neutral button's text
	 */
	protected CharSequence getNeutralText() {
		return null;
	}

	/**
	 * Unlike show(), this may be called after the activity saved its state. The dialog can then be
	 * lost when that state is restored.
	 */
	public void showAllowingStateLoss(FragmentManager manager, String tag) {
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(this, tag);
		transaction.commitAllowingStateLoss();
	}

}
