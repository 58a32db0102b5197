/*
 * Builds the navigation drawer list from two sources: a fixed set of predefined entries from
 * CategoriesHelper, followed by user categories loaded from the content provider. Four cursor
 * loaders, ids 0 to 3, supply the category rows, per-category recording counts and two
 * single-value counts. Each result goes through handleLoadedCursor into a setter that calls
 * rebuildItems, which refreshes the counts on the predefined items, regenerates the category items
 * and notifies the adapter. A ContentObserver on the recordings and categories URIs restarts all
 * loaders on any change, and clicks and the restored last-used id reach the host activity through
 * DrawerCallbacks.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ls.iris.apps.recorder.io.model.Category;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.apps.recorder.utils.CategoriesHelper;
import com.ls.iris.apps.recorder.utils.DrawerEntry;
import com.ls.iris.common.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public final class CategoriesDrawerFragment extends ListFragment implements LoaderManager.LoaderCallbacks {

    private static final String tag = LogUtils.getTag(CategoriesDrawerFragment.class);

    //region ContentObserver
    private final ContentObserver contentObserver = new ContentObserver(new Handler()) {
        // Runs on the Handler created with this field, that is, on the thread that constructed the
        // fragment; changes are ignored while detached, because the loaders need the activity.
        @Override
        public void onChange(boolean selfChange) {
            //noinspection ConstantConditions
            if (getActivity() != null) {
                initLoaders();
            }
        }
    };
    //endregion

    //region Data/Views
    private List<DrawerEntry> predefinedCategories;
    /**
     * User categories from loader 0, in ascending category_order.
     */
    private List<DrawerEntry> categories;
    /**
     * Keyed by category id from loader 1; totalCount holds the sum of all these counts.
     */
    private LongSparseArray<Integer> categoryCounts;
    private int totalCount;
    /**
     * recentlyAddedCount and favoritesCount hold the single values delivered by loaders 2 and 3.
     */
    private int recentlyAddedCount;
    private int favoritesCount;
    private TextView addCategoryView;
    private DrawerCallbacks callbacks;
    private CategoriesDrawerAdapter adapter;
    /**
     * Holds the predefined items first, in predefinedCategories order, then one item per entry of
     * categories; list positions are mapped back to entries by that offset.
     */
    List<DrawerItem> drawerItems;
    //endregion

    //region Cursors
    private Cursor categoryCursor;
    /**
     * Kept only so onLoaderReset can close the last cursor each loader delivered.
     */
    private Cursor countCursor;
    private Cursor recentCursor;
    private Cursor favoritesCursor;
    private ContentResolver contentResolver;
    //endregion

    private void updateAddButton(int categoryCount) {
        // With 20 or more categories the footer shows the limit message and stops taking clicks;
        // with 19 or fewer it offers to add one. A null view means onCreateView has not run yet,
        // and onCreateView then calls this itself with categories.size().
        if (addCategoryView != null) {
            final int id;
            final boolean clickable;
            if (categoryCount >= 20) {
                id = R.string.maximum_amount_of_categories_reached;
                clickable = false;
            } else {
                id = R.string._Add_new_category;
                clickable = true;
            }
            addCategoryView.setClickable(clickable);
            addCategoryView.setText(id);
        }
    }

    /**
     * Replaces both values together so the rebuild never mixes old per-category counts with a new
     * total.
     */
    private void setCategoryCounts(LongSparseArray<Integer> newCounts, int newTotal) {
        categoryCounts = newCounts;
        totalCount = newTotal;
        rebuildItems();
    }

    /**
     * Selection is rechecked after every category load, because a last-used category id can only
     * match once its item exists.
     */
    private void setCategories(List<DrawerEntry> newCategories) {
        categories = newCategories;
        rebuildItems();
        checkSelectedItem();
    }

    /**
     * Order matters: drawerItems must hold the predefined items before rebuildItems runs, because
     * applyCounts reads them by index, and the adapter must already exist because rebuildItems
     * notifies it.
     */
    private void initData() {
        final Resources res = getResources();
        drawerItems = new ArrayList<>();
        predefinedCategories = CategoriesHelper.createDrawerEntries(res);
        categories = new ArrayList<>();
        categoryCounts = new LongSparseArray<>();
        buildPredefinedItems();
        rebuildItems();
    }

    private void setRecentlyAddedCount(int newCount) {
        recentlyAddedCount = newCount;
        rebuildItems();
    }

    /**
     * Adds one item per predefined entry, in order: ids -100, -99 and -97 take counts from the
     * current fields and -98 is marked expandable; applyCounts later repeats the same switch on
     * the existing items.
     */
    private void buildPredefinedItems() {
        for (DrawerEntry entry : predefinedCategories) {
            final int categoryId = (int) entry.category.getId();
            final DrawerItem item = new DrawerItem(categoryId, entry.category.getName(), entry.iconRes);
            switch (categoryId) {
                case -100:
                    item.count = recentlyAddedCount;
                    break;
                case -99:
                    item.count = favoritesCount;
                    break;
                case -98:
                    item.expandable = true;
                    break;
                case -97:
                    // Shows the loader 2 value minus the sum of per-category counts, e.g. 12 - 9 =
                    // 3; it stays 0 until loader 2 reports a value above 0.
                    item.count = recentlyAddedCount > 0 ? recentlyAddedCount - totalCount : 0;
                    break;
                default:
                    Log.w(tag, "Unexpected category in filter categories");
            }
            drawerItems.add(item);
        }
    }

    private void setFavoritesCount(int newCount) {
        favoritesCount = newCount;
        rebuildItems();
    }

    /**
     * Updates only the first predefinedCategories.size() items in place, so new counts reach the
     * predefined rows without recreating them.
     */
    private void applyCounts() {
        final int size = predefinedCategories.size();
        for (int i = 0; i < size; i++) {
            final DrawerItem item = drawerItems.get(i);
            switch (item.id) {
                case -100:
                    item.count = recentlyAddedCount;
                    break;
                case -99:
                    item.count = favoritesCount;
                    break;
                case -98:
                    item.expandable = true;
                    break;
                case -97:
                    item.count = recentlyAddedCount > 0 ? recentlyAddedCount - totalCount : 0;
                    break;
                default:
                    Log.w(tag, "Unexpected category in filter categories");
            }
        }
    }

    final void onAddNewCategory() {
        Analytics.logDrawerItemClick("Add new category");
        callbacks.onAddCategory();
    }

    /**
     * Called by every setter: predefined items keep their objects and get fresh counts, while all
     * category items are dropped and rebuilt from categories and categoryCounts, then the footer
     * and adapter are refreshed.
     */
    private void rebuildItems() {
        applyCounts();
        final int firstCategoryIndex = predefinedCategories.size();
        //Remove all category items
        for (int i = drawerItems.size() - 1; i >= firstCategoryIndex; i--) {
            drawerItems.remove(i);
        }
        //Add categories
        final int categorySize = categories.size();
        for (int i = 0; i < categorySize; i++) {
            final DrawerEntry entry = categories.get(i);
            final Category category = entry.category;
            final DrawerItem categoryDrawer = new DrawerItem((int) category.getId(), category.getName(), entry.iconRes);
            categoryDrawer.color = category.getOrder();
            // A category with no row in loader 1's result keeps the count its DrawerItem was built
            // with.
            if (categoryCounts.indexOfKey(category.getId()) >= 0) {
                categoryDrawer.count = categoryCounts.get(category.getId());
            }
            drawerItems.add(categoryDrawer);
        }
        // The footer state follows the number of user categories only, not the predefined items.
        updateAddButton(categorySize);
        adapter.notifyDataSetChanged();
    }

    /**
     * Finds the first item whose id equals the stored last-used id, checks that row and reports
     * the matching entry; if no item matches, nothing is selected or reported, and nothing happens
     * while detached.
     */
    private void checkSelectedItem() {
        final Activity activity = getActivity();
        if (activity != null) {
            final long categoryId = CategoriesHelper.getLastUsedId(activity);
            for (int i = 0, size = drawerItems.size(); i < size; i++) {
                final DrawerItem item = drawerItems.get(i);
                if (item.id == categoryId) {
                    getListView().setItemChecked(i, true);
                    // Positions below the predefined count map straight to predefinedCategories;
                    // later ones are offset into categories, e.g. with 4 predefined items,
                    // position 6 is categories[2].
                    if (i < predefinedCategories.size()) {
                        final DrawerEntry entry = predefinedCategories.get(i);
                        callbacks.onEntrySelected(entry);
                    } else {
                        //It's category item.
                        final int categoryIndex = i - predefinedCategories.size();
                        if (categoryIndex < categories.size()) {
                            final DrawerEntry entry = categories.get(categoryIndex);
                            callbacks.onEntrySelected(entry);
                        }
                    }
                    break;

                }
            }
        }
    }

    /**
     * Each of the four loaders is started on first use and restarted afterwards, so a content
     * change re-runs every query and onCreateLoader rebuilds its selection from the current sync
     * state.
     */
    protected void initLoaders() {
        final LoaderManager manager = getLoaderManager();
        if (manager.getLoader(0) == null) {
            manager.initLoader(0, null, this);
        } else {
            manager.restartLoader(0, null, this);
        }
        if (manager.getLoader(1) == null) {
            manager.initLoader(1, null, this);
        } else {
            manager.restartLoader(1, null, this);
        }
        if (manager.getLoader(2) == null) {
            manager.initLoader(2, null, this);
        } else {
            manager.restartLoader(2, null, this);
        }
        if (manager.getLoader(3) == null) {
            manager.initLoader(3, null, this);
        } else {
            manager.restartLoader(3, null, this);
        }
    }

    /**
     * Null data is ignored; each loader id fills its own fields and then calls the matching
     * setter, which rebuilds the list.
     */
    public void handleLoadedCursor(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            switch (loader.getId()) {
                case 0:
                    //Querying categories
                    final List<DrawerEntry> newList = new ArrayList<>(data.getCount());
                    // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is
                    // skipped and the drawer gets no category items; columns 0 and 1 go to the
                    // Category constructor and column 2 goes to setOrder.
                    data.moveToFirst();
                    while (!data.isAfterLast()) {
                        final Category category = new Category(data.getInt(0), data.getString(1));
                        category.setOrder(data.getInt(2));
                        newList.add(new DrawerEntry(category));
                        data.moveToNext();
                    }
                    categoryCursor = data;
                    setCategories(newList);
                    break;
                case 1:
                    //Category item counts
                    final int size = data.getCount();
                    // Column 0 is the category id key and column 1 its count: rows (3, 5) and (7,
                    // 2) give {3: 5, 7: 2} and a total of 7. A repeated id keeps only its last
                    // count in the map, but both counts are added to the total.
                    final LongSparseArray<Integer> countHash = new LongSparseArray<>(size);
                    data.moveToFirst();
                    int totalCount = 0;
                    while (!data.isAfterLast()) {
                        final int count = data.getInt(1);
                        countHash.put(data.getLong(0), count);
                        totalCount += count;
                        data.moveToNext();
                    }
                    countCursor = data;
                    setCategoryCounts(countHash, totalCount);
                    break;
                case 2:
                    //Recently added size
                    if (data.moveToFirst()) {
                        // Only column 0 of the first row is used; an empty cursor skips the update
                        // and keeps the old count without a rebuild.
                        final int count = data.getInt(0);
                        recentCursor = data;
                        setRecentlyAddedCount(count);
                    }
                    break;
                case 3:
                    //Favorites size
                    if (data.moveToFirst()) {
                        // As with loader 2, only a first row updates the value, so an empty result
                        // keeps the old favorites count.
                        final int count = data.getInt(0);
                        favoritesCursor = data;
                        setFavoritesCount(count);
                    }
                    break;
            }
        }
    }

    //region Initialization
    protected void setupList(Bundle savedInstanceState) {
        final ListView list = getListView();
        // Single choice mode lets setItemChecked highlight one row; the first row is checked only
        // on a fresh start, and checkSelectedItem may move the check once categories load.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.drawer_divider)));
        list.setDividerHeight(1);
        if (savedInstanceState == null) {
            //Make sure first item is checked on initial call.
            getListView().setItemChecked(0, true);
        }
    }
    //endregion

    //region Lifecycle
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The list view exists by now, so it is set up before the loaders start delivering
        // results.
        super.onActivityCreated(savedInstanceState);
        setupList(savedInstanceState);
        initLoaders();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement DrawerCallbacks, or this cast throws
        // ClassCastException. Both observers include descendants, so changes under either URI
        // restart the loaders until onDetach unregisters them.
        callbacks = (DrawerCallbacks) activity;
        contentResolver = activity.getContentResolver();
        contentResolver.registerContentObserver(RecordingsContract.contentUri, true, contentObserver);
        contentResolver.registerContentObserver(CategoriesContract.contentUri, true, contentObserver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new CategoriesDrawerAdapter(this, getActivity());
        setListAdapter(adapter);
        initData();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        final Activity activity = getActivity();
        if (activity == null) {
            return null;
        } else {
            switch (id) {
                case 0:
                    //Querying categories
                    return new CursorLoader(
                            activity,
                            CategoriesContract.contentUri,
                            CategoriesProjection.projection,
                            null,
                            null,
                            "category_order ASC"
                    );
                case 1: {
                    //Category item counts
                    String selection;
                    // Without active sync, only rows whose _data starts with file:/ are counted;
                    // with sync active, every row is.
                    if (!SyncSettings.getInstance(activity).isSyncActive()) {
                        selection = "_data LIKE 'file:/%'";
                    } else {
                        selection = null;
                    }
                    return new CursorLoader(
                            activity,
                            RecordingsContract.countInCategoriesUri,
                            CategoryRecordingsCountProjection.projection,
                            selection,
                            null,
                            null
                    );
                }
                case 2: {
                    //Get total recordings count.
                    String selection;
                    // Same sync rule as loader 1.
                    if (!SyncSettings.getInstance(activity).isSyncActive()) {
                        selection = "_data LIKE 'file:/%'";
                    } else {
                        selection = null;
                    }
                    return new CursorLoader(
                            activity,
                            RecordingsContract.contentUri,
                            CategoryCountProjection.projection,
                            selection,
                            null,
                            null
                    );
                }
                case 3: {
                    String selection;
                    if (!SyncSettings.getInstance(activity).isSyncActive()) {
                        // Favorites are rows with recording_bookmark above 0, limited to file:
                        // rows when sync is not active.
                        selection = "recording_bookmark>0";
                        selection += " AND _data LIKE 'file:/%'";
                    } else {
                        selection = "recording_bookmark>0";
                    }
                    return new CursorLoader(
                            activity,
                            RecordingsContract.contentUri,
                            BookmarkCountProjection.projection,
                            selection,
                            null,
                            null
                    );
                }
            }
            // Any id other than 0 to 3 is rejected.
            throw new UnsupportedOperationException("Unknown loader. Id: " + id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        // Inflated against the container to get its layout params but not attached, since
        // addFooterView adds it to the list; categories is already non-null here because onCreate
        // ran initData.
        addCategoryView = (TextView) inflater.inflate(R.layout.list_item_drawer_category_simple, container, false);
        addCategoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddNewCategory();
            }
        });
        updateAddButton(categories.size());
        ((ListView) v.findViewById(android.R.id.list)).addFooterView(addCategoryView);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
        // Clearing callbacks makes onListItemClick log a warning instead of calling into a
        // detached activity; the observer registered in onAttach is removed here.
        contentResolver.unregisterContentObserver(contentObserver);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Activity activity = getActivity();
        if (activity != null) {
            if (callbacks == null) {
                LogUtils.logWarning(tag, "Delegate is null for unknown reason");
            } else {
                // Predefined rows log analytics for three known ids before reporting their entry;
                // category rows report their entry by offset. A position past both lists is logged
                // and returns before the id is saved or the row checked.
                if (position < predefinedCategories.size()) {
                    //Predefined category item
                    switch ((int) id) {
                        case -97:
                            Analytics.logDrawerItemClick("Uncategorized");
                            break;
                        case -100:
                            Analytics.logDrawerItemClick("Recently Added");
                            break;
                        case -99:
                            Analytics.logDrawerItemClick("Favorites");
                            break;
                    }
                    //Use predefined category items.
                    callbacks.onEntrySelected(predefinedCategories.get(position));
                } else {
                    final int categoryIndex = position - predefinedCategories.size();
                    if (categoryIndex < categories.size()) {
                        final DrawerEntry entry = categories.get(categoryIndex);
                        callbacks.onEntrySelected(entry);
                        Analytics.logDrawerItemClick("Category");
                    } else {
                        LogUtils.logWarning(tag, "[BUG] UNHANDLED DRAWER ITEM CLICK.");
                        return;
                    }
                }
                //Save category as last used, so it will be selected next time.
                CategoriesHelper.setLastUsedId(activity, id);
                getListView().setItemChecked(position, true);
            }
        }
    }
    //endregion

    //region LoaderManager callbacks
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Narrows the raw Loader and Object types of the callback interface to Cursor.
        handleLoadedCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Closes the last cursor kept for the reset loader id; a loader that never delivered
        // leaves its field null, so there is nothing to close.
        switch (loader.getId()) {
            case 0:
                if (categoryCursor != null) {
                    categoryCursor.close();
                }
                break;
            case 1:
                if (countCursor != null) {
                    countCursor.close();
                }
                break;
            case 2:
                if (recentCursor != null) {
                    recentCursor.close();
                }
                break;
            case 3:
                if (favoritesCursor != null) {
                    favoritesCursor.close();
                }
                break;
        }
    }
    //endregion
}
