/*
 * Shows the stored categories in either a drag-sort list or a dynamic grid, whichever widget the
 * layout holds, and lets the user add, reorder, recolour, rename and delete them. Loader 1 queries
 * the categories content URI sorted by category_order, and each result passes through populate.
 * populate rebuilds the in-memory list, the unused palette colours, the adapter and the enabled
 * state of the new-item view. The separate listener classes call back into this fragment: drops
 * call updateOrder to persist positions, and clicks open the colour, rename and delete dialogs.
 * onCreate must run before any load or add, because it creates the list and the palette.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.ls.iris.apps.recorder.io.model.Category;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.ui.dialog.ChangeCategoryColourDialogFragment;
import com.ls.iris.apps.recorder.ui.dialog.DeleteCategoryDialogFragment;
import com.ls.iris.apps.recorder.ui.dialog.RenameCategoryDialogFragment;
import com.ls.iris.apps.recorder.ui.view.NewItemListener;
import com.ls.iris.apps.recorder.ui.view.NewItemView;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.apps.recorder.utils.PromoHelper;
import com.ls.iris.apps.recorder.utils.UpgradeHelper;
import com.ls.iris.common.util.ObjectUtils;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.askerov.dynamicgrid.DynamicGridView;

public final class CategoriesFragment extends Fragment implements
        LoaderManager.LoaderCallbacks, NewItemListener {

    /** Mutable members --------------------------------------------------- */

    private int[] colors;
    /**
     * Palette colours that no loaded category uses, in palette order. Each populate rebuilds it,
     * and onNewItem shrinks it when it hands out a colour.
     */
    private List<Integer> unusedColors;

    private List<Category> categories;
    /**
     * Row count of the last loaded cursor. It bounds updateOrder and is checked against the limits
     * of 2 and 20 categories.
     */
    private int categoryCount;

    /**
     * Package-visible so the drop listener can read it. It stays null until the first non-empty
     * load, then becomes a list or grid adapter to match listView.
     */
    BaseAdapter adapter;

    /** Child views */
    private NewItemView newItemView;
    private AbsListView listView;
    private View emptyView;

    /** State members ----------------------------------------------------- */

    private boolean openInEditMode;

    /**
     * Becomes true once any load has been delivered. It lets onViewCreated open text entry at once
     * instead of leaving the request in openInEditMode for populate.
     */
    private boolean loaded;

    /** Private methods --------------------------------------------------- */

    private void initViews(View fragmentView) {
        newItemView = (NewItemView) fragmentView.findViewById(R.id.fragment_categories_newitemview);
        newItemView.setOnDoneClickedListener(this);

        listView = (AbsListView) fragmentView.findViewById(
                R.id.fragment_categories_dragcollection_categories);

        // Each widget type gets its own listeners. The drag-sort list reports from and to indices,
        // while the grid only signals that a drop ended. Any other widget is rejected.
        if (listView instanceof DragSortListView) {
            DragSortListView dlv = (DragSortListView) listView;
            dlv.setDropListener(new CategoriesDropListener(this));

        } else if (listView instanceof DynamicGridView) {
            final DynamicGridView gridView = (DynamicGridView) listView;
            // In the grid, a long press starts edit mode for dragging, a drop persists the whole
            // order, and a tap opens the colour dialog.
            gridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            gridView.setWobbleInEditMode(false);
            gridView.setOnItemLongClickListener(new CategoriesGridLongClickListener(this, gridView));

            gridView.setOnDropListener(new CategoriesGridDropListener(this, gridView));

            gridView.setOnItemClickListener(new CategoriesGridItemClickListener(this));
        } else {
            throw new ClassCastException("Can't convert to DragSortListView or DynamicGridView");
        }

        // Set empty view
        emptyView = fragmentView.findViewById(android.R.id.empty);
        emptyView.setOnClickListener(new CategoriesEmptyViewClickListener(this));
    }

    private void updateEmptyView() {
        // Attaches the empty view only if it is not already set. It is called when a load returns
        // no categories.
        if (listView != null && listView.getEmptyView() != emptyView) {
            listView.setEmptyView(emptyView);
        }
    }

    /**
     * Writes each adapter item's position, from offset to the end, as its category_order in one
     * batch. setCount keeps the in-memory object equal to the written value. Example: with 5
     * categories and offset 2, items 2, 3 and 4 get orders 2, 3 and 4, and three updates are sent.
     * If offset equals categoryCount, the batch is empty. The adapter must hold categoryCount
     * items, and a failed batch is only printed.
     */
    final void updateOrder(int offset) {
        // Assemble new values for database
        // Start from first changed
        final ArrayList<ContentProviderOperation> ops =
                new ArrayList<ContentProviderOperation>(categoryCount - offset);
        for (int i = offset; i < categoryCount; i++) {
            final Category category = (Category) adapter.getItem(i);
            category.setCount(i);

            ops.add(ContentProviderOperation
                    .newUpdate(CategoriesContract.contentUri)
                    .withSelection(
                            "_id=?",
                            new String[]{String.valueOf(category.getId())})
                    .withValue("category_order", category.getCount())
                    .build());
        }

        final ContentResolver resolver = getActivity().getContentResolver();
        try {
            resolver.applyBatch("com.ls.iris.apps.recorder.light.provider", ops);

        } catch (OperationApplicationException | RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Columns are read by index: 0 is the id and 1 is the name. Column 3 goes into setCount and
     * column 2 into setOrder, and column 2 is also collected as a used colour.
     */
    public void populate(Loader<Cursor> loader, Cursor cursor) {
        loaded = true;

        // Sync cursor to adapter
        categories.clear();
        Set<Integer> usedColors;
        categoryCount = cursor.getCount();
        usedColors = new HashSet<Integer>(categoryCount);

        // On an empty cursor, moveToFirst leaves the cursor after the last row, so the loop runs
        // zero times.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(0);
            String name = cursor.getString(1);
            int count = cursor.getInt(3);
            int color = cursor.getInt(2);
            Category category = new Category(id, name);
            category.setCount(count);
            category.setOrder(color);
            usedColors.add(color);
            categories.add(category);
            cursor.moveToNext();
        }

        // Example: with palette [A, B, C] and B in use, the list becomes [A, C], and the next new
        // category gets A.
        unusedColors.clear();
        for (int color = 0; color < colors.length; color++) {
            final int colorInt = colors[color];

            if (!usedColors.contains(colorInt)) {
                unusedColors.add(Integer.valueOf(colorInt));
            }
        }

        // Determine which type of adapter we need to display the categories
        // with
        if (categories.isEmpty()) {
            // With no categories, only the empty view is attached and no adapter is created. An
            // adapter made by an earlier load is still handed the now empty list below.
            updateEmptyView();

        } else if (adapter == null) {
            // The adapter type follows the widget found in initViews. It is built once and reused
            // on later loads.
            if (listView instanceof DragSortListView) {
                adapter = new CategoriesListAdapter(this);

            } else if (listView instanceof DynamicGridView) {
                adapter = new CategoriesGridAdapter(this);
            }

            listView.setAdapter(adapter);
        }

        if (adapter != null) {
            if (adapter instanceof CategoriesListAdapter) {
                ((CategoriesListAdapter) adapter).setCategories(categories);
            } else if (adapter instanceof CategoriesGridAdapter) {
                ((CategoriesGridAdapter) adapter).setCategories(categories);
            }
        }

        // At 20 or more categories, adding is disabled and a pending edit request is dropped.
        // Below 20, a request stored before the first load opens text entry now, and only once.
        if (categoryCount >= 20) {
            openInEditMode = false;
            newItemView.setEnabled(false);

        } else {
            if (openInEditMode) {
                openInEditMode = false;
                newItemView.setEditTextMode(true);
            }

            newItemView.setEnabled(true);
        }
    }

    /**
     * Called by NewItemView with the typed name. Unless the categories feature is unlocked, adding
     * is allowed only while fewer than 2 categories exist; otherwise an upgrade dialog quoting 20
     * is shown. The row is inserted with category_order -1, which sorts it first in the loader's
     * ascending query. updateOrder(0) then renumbers the categories already in the adapter.
     */
    @Override
    public void onNewItem(NewItemView newItemView, String text) {
        Analytics.logClick("Add");
        Context context = getActivity();

        if (context != null) {
            PromoHelper promoHelper = PromoHelper.requireInstance();

            if (promoHelper.isFeatureUnlocked(PromoFeature.FEATURE_CATEGORIES) || categoryCount < 2) {
                ContentResolver resolver = context.getContentResolver();

                ContentValues values = new ContentValues(3);
                values.put("category_name", text);
                values.put("category_order", -1);

                Integer color;
                // Takes the first unused palette colour and removes it, so a second add before the
                // next load picks a different one. Once the palette is exhausted, every new
                // category gets palette entry 0.
                if (!unusedColors.isEmpty()) {
                    color = (Integer) unusedColors.toArray()[0];
                } else {
                    color = colors[0];
                }

                values.put("category_color", color);

                if (color != null) {
                    unusedColors.remove(color);
                }

                resolver.insert(CategoriesContract.contentUri, values);
                updateOrder(0);

            } else {
                UpgradeHelper.showDialog(context,
                        ObjectUtils.requireNonNull(context.getText(R.string.full_version_required)),
                        ObjectUtils.requireNonNull(context.getString(R.string.full_version_allows_you_to_create_up_to_0_categories_, 20)));
                Analytics.logCategoryLimitReached();
            }
        }
    }

    /**
     * newItemView is set in initViews, so this and isEditTextMode need the view to have been
     * created.
     */
    void setEditTextMode(boolean enabled) {
        newItemView.setEditTextMode(enabled);
    }

    boolean isEditTextMode() {
        return newItemView.isEditTextMode();
    }

    /**
     * position indexes categories, which holds the same order the adapter was given. Each dialog
     * method returns true, so menu callbacks report the click as handled.
     */
    protected boolean showColorDialog(int position) {
        Category category = categories.get(position);
        ChangeCategoryColourDialogFragment.newInstance(category).showSafely(getFragmentManager(), "dialog");

        return true;
    }

    protected boolean showRenameDialog(MenuItem item, int position) {
        Category category = categories.get(position);
        RenameCategoryDialogFragment.newInstance(category.getId(), ObjectUtils.requireNonNull(category.getName())).showAllowingStateLoss(getFragmentManager(), "dialog");

        return true;
    }

    protected boolean showDeleteDialog(MenuItem item, int position) {
        Category category = categories.get(position);
        DeleteCategoryDialogFragment.newInstance(category.getId(), ObjectUtils.requireNonNull(category.getName())).showAllowingStateLoss(getFragmentManager(), "dialog");

        return true;
    }

    /** State change event methods ---------------------------------------- */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These must exist before populate or onNewItem runs. colors holds one entry per palette
        // colour from the resource array.
        categories = new ArrayList<Category>();
        colors = getResources().getIntArray(R.array.color_categories);
        unusedColors = new ArrayList<Integer>(colors.length);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        // Only id 1 is handled; any other id yields a null loader. Ascending category_order is the
        // order populate keeps in categories.
        switch(id) {
        case 1:
            CursorLoader cl = new CursorLoader(getActivity(), CategoriesContract.contentUri,
                    CategoryOrderProjection.projection, null, null, "category_order ASC");
            loader = cl;
            break;
        }

        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = ObjectUtils.requireNonNull(inflater.inflate(R.layout.fragment_categories, container, false));

        initViews(fragmentView);

        return fragmentView;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw types come from the unparameterised LoaderCallbacks. data is the cursor produced
        // by loader 1.
        populate(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * One shared instance for the row icons. Each clicked view's tag must hold its position as an
     * Integer.
     */
    final View.OnClickListener itemMenuClickListener = new CategoryItemClickListener(this);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the pending request is saved. populate resets the flag once it has opened text
        // entry, so text entry that is already open is not restored from this key.
        outState.putBoolean(State.OPEN_IN_EDIT_MODE, openInEditMode);
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        super.onViewCreated(fragmentView, savedInstanceState);

        getLoaderManager().initLoader(1, null, this);

        boolean openInEditMode = false;

        // Saved state takes precedence over the launching intent, and an INSERT intent opens text
        // entry on first show. If a load already finished, text entry opens now. Otherwise the
        // flag waits for populate, which drops it at 20 or more categories.
        if (savedInstanceState != null && savedInstanceState.containsKey(State.OPEN_IN_EDIT_MODE)) {
            // Maintain state
            openInEditMode = savedInstanceState.getBoolean(State.OPEN_IN_EDIT_MODE);

        } else if (Intent.ACTION_INSERT.equals(getActivity().getIntent().getAction())) {
            // If the intent action is INSERT
            openInEditMode = true;
        }

        if (openInEditMode) {
            if (loaded) {
                setEditTextMode(true);

            } else {
                this.openInEditMode = openInEditMode;
            }
        }
    }

    private interface State {
        public static final String OPEN_IN_EDIT_MODE = "CategoriesFragment.state.OPEN_IN_EDIT_MODE";
    }
}
