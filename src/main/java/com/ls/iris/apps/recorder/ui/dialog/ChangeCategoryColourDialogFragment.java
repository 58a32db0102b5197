/*
 * Lets the user pick a colour for one category from a set of swatches and writes the choice
 * straight to the categories content provider. The category arrives as a parcelable argument and
 * is unpacked in onCreate. That must happen before onCreateDialog, because the dialog title and
 * the preselected swatch both read it. Tapping a swatch saves that colour and closes the dialog;
 * the cancel button closes it with no change.
 */
package com.ls.iris.apps.recorder.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.ls.iris.apps.recorder.io.model.Category;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.provider.CategoriesContract;

public final class ChangeCategoryColourDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Filled in onCreate; onCreateDialog and onItemClick both read it.
     */
    private Category category;

    public static ChangeCategoryColourDialogFragment newInstance(Category category) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("DialogChangeCategoryColour.extras.CATEGORY", category);
        ChangeCategoryColourDialogFragment fragment = new ChangeCategoryColourDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Uses commitAllowingStateLoss, so adding the dialog does not throw after the host state has
     * been saved, though the dialog may then be lost when that state is restored.
     */
    public void showSafely(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            throw new RuntimeException("No arguments suplied. Make sure you obtained this Dialog using createDialog() method");
        }
        // Sets the class loader so the bundle can unparcel the app's Category class when the
        // arguments come back from saved state.
        args.setClassLoader(getClass().getClassLoader());
        this.category = (Category) args.getParcelable("DialogChangeCategoryColour.extras.CATEGORY");
    }

    @Override // android.app.DialogFragment
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        AbsListView listView = (AbsListView) LayoutInflater.from(context).inflate(R.layout.dialog_change_category_color, null);
        ColorAdapter adapter = new ColorAdapter(context);
        listView.setAdapter(adapter);
        // Checks the first swatch whose value equals the category's order value, then stops; if
        // none matches, no swatch is checked.
        int i = 0;
        while (true) {
            if (i >= adapter.getCount()) {
                break;
            } else if (adapter.getColor(i) == this.category.getOrder()) {
                listView.setItemChecked(i, true);
                break;
            } else {
                i++;
            }
        }
        listView.setOnItemClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // There is no positive button, because choosing happens by tapping a swatch, which
        // onItemClick handles.
        builder.setTitle(context.getString(R.string.Color_for_category_name, this.category.getName())).setView(listView).setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Context context = getActivity();
        // When the fragment is detached no write happens, but the dialog is still dismissed below.
        if (context != null) {
            int color = ((Integer) adapterView.getItemAtPosition(position)).intValue();
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("category_color", Integer.valueOf(color));
            // Updates only the row whose _id equals the category id, storing the swatch's integer
            // taken from the adapter.
            contentResolver.update(CategoriesContract.contentUri, values, "_id=?", new String[]{String.valueOf(this.category.getId())});
        }
        dismiss();
    }
}
