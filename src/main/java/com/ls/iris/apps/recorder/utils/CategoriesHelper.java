/*
 * Builds the fixed entries at the top of the navigation drawer and keeps two drawer choices in
 * default shared preferences: the id of the last selected entry and the last source filter. The
 * built-in entries carry ids -100 to -97, and the last-used id defaults to -100, so with nothing
 * stored the Recently added entry counts as last used.
 */
package com.ls.iris.apps.recorder.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.ls.iris.apps.recorder.io.model.Category;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.ui.SourceFilter;

import java.util.ArrayList;
import java.util.List;

public final class CategoriesHelper {

    private static final String LAST_USED_ID = "CategoriesHelper.preferences.LAST_USED_ID";

    private static final String LAST_LOCATION_FILTER = "CategoriesHelper.preferences." + "LAST_LOCATION_FILTER";

    public static long getLastUsedId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // -100 matches the id of the recent entry built below.
        return prefs.getLong(LAST_USED_ID, -100);
    }

    /**
     * The order is fixed: recent, favorites, categories header, uncategorized. Only the header
     * gets kind CATEGORY, so it alone has special false and no icon.
     */
    public static List<DrawerEntry> createDrawerEntries(Resources res) {
        List<DrawerEntry> list = new ArrayList<DrawerEntry>();
        list.add(recentEntry(res));
        list.add(starredEntry(res));
        list.add(categoriesEntry(res));
        list.add(uncategorizedEntry(res));
        return list;
    }

    public static void setLastUsedId(Context context, long id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes to disk asynchronously, but the in-memory value is visible to
        // getLastUsedId at once.
        prefs.edit().putLong(LAST_USED_ID, id).apply();
    }

    public static void setLocationFilter(Context context, SourceFilter source) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored by enum name; a null source throws NullPointerException.
        prefs.edit().putString(LAST_LOCATION_FILTER, source.name()).apply();
    }

    public static SourceFilter getLocationFilter(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // valueOf throws IllegalArgumentException if the stored name no longer matches a
        // SourceFilter constant; with nothing stored the result is ALL.
        return SourceFilter.valueOf(prefs.getString(LAST_LOCATION_FILTER,
                SourceFilter.ALL.name()));
    }

    private static DrawerEntry recentEntry(Resources res) {
        Category category = new Category(-100,
                res.getString(R.string.Recently_added));
        return new DrawerEntry(category, CategoryKind.RECENT,
                R.drawable.ic_drawer_history);
    }

    private static DrawerEntry starredEntry(Resources res) {
        Category category = new Category(-99, res.getString(R.string.Favorites));
        return new DrawerEntry(category, CategoryKind.STARRED,
                R.drawable.ic_drawer_favorites);
    }

    private static DrawerEntry categoriesEntry(Resources res) {
        Category category = new Category(-98, res.getString(R.string.CATEGORIES));
        return new DrawerEntry(category);
    }

    private static DrawerEntry uncategorizedEntry(Resources res) {
        Category category = new Category(-97,
                res.getString(R.string.Uncategorized));
        return new DrawerEntry(category, CategoryKind.UNCATEGORIZED);
    }
}
