/*
 * Asks the user to confirm deleting a category and, on confirmation, deletes its row through the
 * categories content provider. The id and name arrive as arguments and are read in onCreate; the
 * name only fills the message text. If the deleted category was recorded as the last used one,
 * that setting is reset to a fixed value, so it no longer holds the removed id.
 */
package com.ls.iris.apps.recorder.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.utils.CategoriesHelper;
import com.ls.iris.common.dialog.BaseDialogFragment;

public final class DeleteCategoryDialogFragment extends BaseDialogFragment {
    private long categoryId;
    private String categoryName;

    public static DeleteCategoryDialogFragment newInstance(long id, String categoryName) {
        Bundle arguments = new Bundle();
        arguments.putLong("DeleteCategoryDialogFragment.args.CATEGORY_ID", id);
        arguments.putString("DeleteCategoryDialogFragment.args.CATEGORY_NAME", categoryName);
        DeleteCategoryDialogFragment dialogFragment = new DeleteCategoryDialogFragment();
        dialogFragment.setArguments(arguments);
        return dialogFragment;
    }

    @Override
    protected CharSequence getTitleText() {
        return getText(R.string.Delete_category);
    }

    @Override
    protected void onPositiveClick(DialogInterface dialog) {
        Context context = getActivity();
        // When the fragment is detached from its activity nothing happens, and that includes the
        // last-used reset.
        if (context != null) {
            context.getContentResolver().delete(CategoriesContract.contentUri, "_id=?", new String[]{String.valueOf(this.categoryId)});
            // This check runs after the delete whatever its result, so the reset applies even when
            // no row was removed.
            if (CategoriesHelper.getLastUsedId(context) == this.categoryId) {
                CategoriesHelper.setLastUsedId(context, -100L);
            }
        }
    }

    @Override
    protected CharSequence getMessage() {
        return getString(R.string.Category_0_is_going_to_be_deleted_all_recordings_will_be_moved_, this.categoryName);
    }

    @Override
    protected CharSequence getPositiveText() {
        return getText(R.string.delete);
    }

    @Override
    protected CharSequence getNegativeText() {
        return getText(android.R.string.cancel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            // A fragment created without newInstance fails here at once instead of running with a
            // zero id from getLong.
            throw new IllegalArgumentException("Arguments were not supplied");
        }
        this.categoryId = args.getLong("DeleteCategoryDialogFragment.args.CATEGORY_ID");
        this.categoryName = args.getString("DeleteCategoryDialogFragment.args.CATEGORY_NAME");
    }
}
