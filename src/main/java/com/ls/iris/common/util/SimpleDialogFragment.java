/*
 * Dialog fragment that shows a title, a message and buttons from text given at creation.
 * newInstance stores the texts in the arguments bundle, and onCreate reads them into fields.
 * onCreateDialog then adds either one neutral button or a positive and negative pair, all wired to
 * the single listener set through setListener. onSaveInstanceState writes the texts under their
 * own keys, and restoreState reads them back when the dialog is rebuilt.
 */
package com.ls.iris.common.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public final class SimpleDialogFragment extends DialogFragment {

  protected CharSequence title;
  protected CharSequence message;
  protected CharSequence positiveText;
  protected CharSequence neutralText;
  protected CharSequence negativeText;

  /**
   * Set through setListener after construction; when null, any button just closes the dialog.
   */
  protected DialogInterface.OnClickListener listener;

  public static SimpleDialogFragment newInstance(CharSequence title, CharSequence message,
                                                 CharSequence positiveText, CharSequence negativeText, CharSequence neutralText) {

    SimpleDialogFragment fragment = new SimpleDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putCharSequence("SimpleDialog.extras.title", title);
    bundle.putCharSequence("SimpleDialog.extras.message", message);
    bundle.putCharSequence("SimpleDialog.extras.positive_text", positiveText);
    bundle.putCharSequence("SimpleDialog.extras.negative_text", negativeText);
    bundle.putCharSequence("SimpleDialog.extras.neutral_text", neutralText);

    fragment.setArguments(bundle);
    return fragment;
  }

  public void setListener(DialogInterface.OnClickListener listener) {
    this.listener = listener;
  }

  /**
   * A null bundle, as on first creation, leaves the fields read from the arguments unchanged.
   */
  public void restoreState(Bundle savedState) {
    if (savedState != null) {
      title = savedState.getCharSequence("title");
      message = savedState.getCharSequence("message");
      positiveText = savedState.getCharSequence("positiveText");
      negativeText = savedState.getCharSequence("negativeText");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    if (bundle != null) {
      title = bundle.getCharSequence("SimpleDialog.extras.title");
      message = bundle.getCharSequence("SimpleDialog.extras.message");
      positiveText = bundle.getCharSequence("SimpleDialog.extras.positive_text");
      negativeText = bundle.getCharSequence("SimpleDialog.extras.negative_text");
      neutralText = bundle.getCharSequence("SimpleDialog.extras.neutral_text");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Context context = getActivity();

    // Saved state replaces the argument values for the texts it holds.
    restoreState(savedInstanceState);
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title)
        .setMessage(message)
        .setCancelable(true);

    // A neutral button appears only when neither positive nor negative text was given. Otherwise
    // both positive and negative buttons are shown, with OK and Cancel used for missing text.
    if (neutralText != null && (positiveText == null && negativeText == null)) {
      builder.setNeutralButton(neutralText, listener);
    } else {
      builder.setPositiveButton(positiveText != null ? positiveText : context.getString(android.R.string.ok), listener)
          .setNegativeButton(negativeText != null ? negativeText : context.getString(android.R.string.cancel), listener);
    }
    return builder.create();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // These keys differ from the argument keys, so only restoreState reads them.
    outState.putCharSequence("title", title);
    outState.putCharSequence("message", message);
    outState.putCharSequence("positiveText", positiveText);
    outState.putCharSequence("negativeText", negativeText);
  }
}
