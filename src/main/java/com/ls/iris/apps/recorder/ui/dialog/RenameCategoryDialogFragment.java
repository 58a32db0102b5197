/*
 * Prompts for a new category name, prefilled with the current one, and writes a changed name to
 * the categories content provider. The id and old name come from the arguments read in onCreate.
 * The old name serves as hint, as initial text and as the baseline for deciding whether anything
 * changed.
 */
package com.ls.iris.apps.recorder.ui.dialog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.common.dialog.TextInputDialogFragment;

public final class RenameCategoryDialogFragment extends TextInputDialogFragment {
    private long categoryId;
    private String categoryName;

    public static RenameCategoryDialogFragment newInstance(long categoryId, String categoryName) {
        Bundle arguments = new Bundle();
        arguments.putLong("RenameCategoryDialogFragment.args.CATEGORY_ID", categoryId);
        arguments.putString("RenameCategoryDialogFragment.args.CATEGORY_NAME", categoryName);
        RenameCategoryDialogFragment renameCategoryDialogFragment = new RenameCategoryDialogFragment();
        renameCategoryDialogFragment.setArguments(arguments);
        return renameCategoryDialogFragment;
    }

    @Override
    protected CharSequence getTitleText() {
        return getText(R.string.Rename_category);
    }

    @Override
    protected void onPositiveClick(DialogInterface dialog) {
        // Trimmed before the check, so '  Work  ' entered for a category named 'Work' counts as
        // unchanged and nothing is written.
        String newName = getInput().getText().toString().trim();
        // Blank input is ignored rather than clearing the name, and the write also needs an
        // attached activity.
        if (!newName.isEmpty() && !newName.equals(this.categoryName)) {
            Context context = getActivity();
            if (context != null) {
                ContentResolver contentResolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("category_name", newName);
                // Targets only the row whose _id equals categoryId; other categories are left
                // untouched.
                contentResolver.update(CategoriesContract.contentUri, values, "_id=?", new String[]{String.valueOf(this.categoryId)});
            }
        }
    }

    @Override
    protected CharSequence getMessage() {
        return getText(R.string.Enter_new_name_);
    }

    @Override
    protected CharSequence getPositiveText() {
        return getText(R.string.rename);
    }

    @Override
    protected CharSequence getNegativeText() {
        return getText(android.R.string.cancel);
    }

    @Override
    protected int getInputType() {
        return 16385;
    }

    @Override
    protected CharSequence getHint() {
        // Hint and initial text are the same old name, so the hint only shows once the user clears
        // the field.
        return this.categoryName;
    }

    @Override
    protected CharSequence getInitialText() {
        return this.categoryName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("Arguments were not supplied");
        }
        this.categoryId = args.getLong("RenameCategoryDialogFragment.args.CATEGORY_ID");
        this.categoryName = args.getString("RenameCategoryDialogFragment.args.CATEGORY_NAME");
    }
}
