/*
 * Builds common Android dialogs: text input, list choice, confirmation, message, single choice and
 * asset-backed web page. The create methods return an unshown AlertDialog, and most show methods
 * build and show one at once. The confirm variants instead wrap SimpleDialogFragment and hand it
 * to the activity's fragment manager. Results reach callers through DialogInputListener,
 * ItemSelectListener or the platform's click and dismiss listeners.
 */
package com.ls.iris.common.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableRow;

import com.ls.iris.common.R;

public final class DialogUtils {

  /**
   * The default value becomes the field's hint, which createEditDialog reports when the user
   * leaves the field empty.
   */
  public static AlertDialog createInputDialog(Context context, int titleId, int messageId, String defVal, DialogInputListener listener) {
    CharSequence title = context.getResources().getText(titleId);
    CharSequence message = context.getResources().getText(messageId);
    return createEditDialog(context, title, message, defVal, listener);
  }

  /**
   * This dialog has no OK button. Picking a row notifies the listener and then dismisses the
   * dialog, while the neutral button closes it without any callback.
   */
  public static AlertDialog createListDialog(Context context, int titleResId, String[] items, final ItemSelectListener listener) {

    final ListView listView = new ListView(context);
    ListAdapter adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
        items);
    listView.setAdapter(adapter);

    final AlertDialog dialog = new AlertDialog.Builder(context)
        .setTitle(titleResId)
        .setView(listView)
        .setNeutralButton(android.R.string.cancel, null)
        .create();

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast holds because the adapter was built from a String array.
        String item = (String) parent.getItemAtPosition(position);
        listener.onItemSelected(item);
        dialog.dismiss();
      }
    });
    return dialog;
  }

  public static AlertDialog createEditDialog(Context context,
                                             CharSequence title,
                                             CharSequence message,
                                             CharSequence hint,
                                             final DialogInputListener listener) {

    final EditText text = new EditText(context);
    text.setHint(hint);
    text.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
    text.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

    AlertDialog dialog = new AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(true)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            String name = text.getText().toString();
            // Pressing OK on a blank field reports the hint, that is, the default value.
            if (name.isEmpty())
              name = text.getHint().toString();

            listener.onInput(dialog, which, name);
          }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            // Cancel reports a null value, which tells the listener the dialog was cancelled.
            listener.onInput(dialog, id, null);
          }
        })
        .setView(text)
        .create();
    return dialog;
  }

  /**
   * Resolves the resource ids to text through the activity and passes them to showConfirmDialog.
   */
  public static final void showConfirmDialogRes(Activity activity, int titleId, int messageId, int positiveTextId, int negativeTextId, DialogInterface.OnClickListener listener) {
    showConfirmDialog(activity, activity.getText(titleId), activity.getText(messageId), activity.getText(positiveTextId), activity.getText(negativeTextId), listener);
  }

  @Deprecated
  public static final void showConfirmDialog(Activity activity, CharSequence title, CharSequence message,
                                             CharSequence positiveText, CharSequence negativeText,
                                             DialogInterface.OnClickListener listener) {
    // The texts fill the positive and negative slots, so the fragment shows two buttons and puts
    // OK or Cancel in place of a null text.
    SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(title, message, positiveText, negativeText, null);
    dialog.setListener(listener);
    // The title string doubles as the fragment tag, so title must not be null.
    dialog.show(activity.getFragmentManager(), title.toString());
  }

  public static final void showConfirmDialogFragment(Activity activity, CharSequence title,
                                                     CharSequence message, CharSequence positiveText, String tag) {
    // Passing the text as neutral, with no positive or negative text, gives a single neutral
    // button; no listener is set, so a click just closes the dialog.
    SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(title, message, null, null, positiveText);
    // commitAllowingStateLoss lets this run after the activity has saved its state, where a plain
    // commit would throw; the dialog may then be lost on restore.
    activity.getFragmentManager().beginTransaction().add(dialog, tag).commitAllowingStateLoss();
  }

  public static final void showMessageDialogRes(Context context, int titleId, int messageId, DialogInterface.OnDismissListener dismissListener) {
    Resources res = context.getResources();
    showMessageDialog(context, res.getText(titleId), res.getText(messageId), dismissListener);
  }

  /**
   * One listener gets both row clicks, as the item position, and button clicks, as the button
   * constant, so it must tell them apart by the which value.
   */
  public static final void showSingleChoiceDialog(Context context, CharSequence title, ListAdapter items,
                                                  int defaultItemPosition, DialogInterface.OnClickListener listener) {
    new AlertDialog.Builder(context)
        .setTitle(title)
        .setSingleChoiceItems(items, defaultItemPosition, listener)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .create()
        .show();
  }

  public static final void showMessageDialog(Context context, CharSequence title, CharSequence message,
                                             DialogInterface.OnDismissListener dismissListener) {
    // Context, title and message are required; the dismiss listener may be null.
    if (context == null || title == null || message == null) {
      throw new IllegalArgumentException();
    }
    AlertDialog dialog = new AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .create();
    dialog.setOnDismissListener(dismissListener);
    dialog.show();
  }

  /**
   * The message argument is used as the asset file name of the page to show, and okText labels the
   * one neutral button.
   */
  public static final void showSimpleDialog(Context context, CharSequence title, CharSequence okText, CharSequence message) {
    showWebViewDialog(context, title, null, okText, null, message, null);
  }

  @SuppressLint("InflateParams")
  public static final void showWebViewDialog(Context context, CharSequence title,
                                             CharSequence positiveText, CharSequence neutralText, CharSequence negativeText,
                                             CharSequence assetHtmlFileName, DialogInterface.OnClickListener listener) {
    String assetName = String.valueOf(assetHtmlFileName);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    WebView view = (WebView) inflater.inflate(R.layout.view_webview, null);
    WebSettings settings = view.getSettings();
    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
    // The name is resolved against the app's assets folder.
    view.loadUrl("file:///android_asset/" + assetName);

    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
    dialogBuilder.setTitle(title)
        .setView(view);

    // Only buttons with text are added, and they all share one listener.
    if (neutralText != null)
      dialogBuilder.setNeutralButton(neutralText, listener);

    if (positiveText != null)
      dialogBuilder.setPositiveButton(positiveText, listener);

    if (negativeText != null) {
      dialogBuilder.setNegativeButton(negativeText, listener);
      // With a negative button, the back key and outside taps can't close the dialog, so the user
      // must pick a button.
      dialogBuilder.setCancelable(false);
    }

    AlertDialog dialog = dialogBuilder.create();
    dialog.show();
  }
}
