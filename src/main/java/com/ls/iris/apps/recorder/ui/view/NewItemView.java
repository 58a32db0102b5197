/*
 * A horizontal row that switches between a tappable label and an editing pair: a single-line field
 * and a done button, all three built in code from styled attributes. The mode lives only in the
 * children's visibility, and isEditTextMode reads it back from the field. A tap on the label
 * enters edit mode. The done button and the keyboard's action both lead to done(), which leaves
 * edit mode and then notifies the listener. setEnabled swaps the label's text and forces the row
 * out of edit mode.
 */
package com.ls.iris.apps.recorder.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ls.iris.apps.recorder.StyleableIds;

/**
 * The "add new item" row: a label (textNormal, with compoundLeft) that a tap turns into a text
 * field (textEditHint) and a done button (imeActionLabel, with compoundRight). The keyboard's
 * action or the button hands the trimmed text to the NewItemListener and turns the row back into
 * the label. While disabled the label shows textDisabled and does not open.
 */
public class NewItemView extends LinearLayout implements View.OnClickListener, TextView.OnEditorActionListener {

    private final TextView label;
    private final EditText input;
    private final Button doneButton;
    private final CharSequence textNormal;
    private final CharSequence textDisabled;

    private NewItemListener listener;

    public NewItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // The TypedArray stays open until every text and drawable has been read, then it is
        // recycled after the done button is set up.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.NewItemView);
        textNormal = a.getText(StyleableIds.NewItemView_textNormal);
        textDisabled = a.getText(StyleableIds.NewItemView_textDisabled);
        CharSequence actionLabel = a.getText(StyleableIds.NewItemView_imeActionLabel);

        label = new TextView(context);
        label.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        label.setCompoundDrawablesWithIntrinsicBounds(a.getDrawable(StyleableIds.NewItemView_compoundLeft), null, null, null);
        // Converts 16 dp to pixels; at a density of 2.0 the padding is 32 px.
        label.setCompoundDrawablePadding(Math.round(16 * getResources().getDisplayMetrics().density));
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setText(textNormal);
        label.setOnClickListener(this);

        input = new EditText(context);
        input.setHint(a.getText(StyleableIds.NewItemView_textEditHint));
        input.setSingleLine();
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard's action key and the done button show the same label, because both finish
        // the entry.
        input.setImeActionLabel(actionLabel, EditorInfo.IME_ACTION_DONE);
        input.setOnEditorActionListener(this);

        doneButton = new Button(context);
        doneButton.setText(actionLabel);
        doneButton.setCompoundDrawablesWithIntrinsicBounds(null, null, a.getDrawable(StyleableIds.NewItemView_compoundRight), null);
        doneButton.setOnClickListener(this);
        a.recycle();

        // The label and the field both take zero width with weight 1, and only one of them is
        // visible at a time, so the visible one fills whatever space the done button leaves.
        addView(label, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(doneButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The row starts in label mode with an empty field and no keyboard.
        setEditTextMode(false);
    }

    public void setOnDoneClickedListener(NewItemListener listener) {
        this.listener = listener;
    }

    public boolean isEditTextMode() {
        return input.getVisibility() == VISIBLE;
    }

    /**
     * Shows the text field with the keyboard, or the label; leaving edit mode drops the typed text.
     */
    public void setEditTextMode(boolean enabled) {
        label.setVisibility(enabled ? GONE : VISIBLE);
        input.setVisibility(enabled ? VISIBLE : GONE);
        doneButton.setVisibility(enabled ? VISIBLE : GONE);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (enabled) {
            input.requestFocus();
            imm.showSoftInput(input, 0);
        } else {
            // Clearing the field here means that reopening it always starts empty.
            input.setText(null);
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        label.setEnabled(enabled);
        label.setText(enabled ? textNormal : textDisabled);
        if (!enabled) {
            // Disabling while editing discards the typed text without calling the listener.
            setEditTextMode(false);
        }
    }

    @Override
    public void onClick(View v) {
        // The only other view that has this listener is the done button, so any other click
        // finishes the entry.
        if (v == label) {
            if (isEnabled()) {
                setEditTextMode(true);
            }
        } else {
            done();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Matches the IME done action or a hardware Enter key-down; returning true consumes the
        // event, and false leaves every other action to the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            done();
            return true;
        }
        return false;
    }

    /** An empty entry only closes the field. */
    private void done() {
        // The text is read before setEditTextMode(false) clears the field; if the order were
        // reversed, the listener would never get anything.
        String text = input.getText().toString().trim();
        setEditTextMode(false);
        // The text "  Work " reaches the listener as "Work"; "   " trims to empty and only closes
        // the field.
        if (!text.isEmpty() && listener != null) {
            listener.onNewItem(this, text);
        }
    }
}
