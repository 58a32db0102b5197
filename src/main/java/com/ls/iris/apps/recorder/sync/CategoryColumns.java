/*
 * Names the categories content URI and the queried columns; the order of the column list fixes the
 * index of each column in a cursor row.
 */
package com.ls.iris.apps.recorder.sync;

import android.net.Uri;

import com.ls.iris.apps.recorder.provider.CategoriesContract;

/**
 * Projection used by loadLocalCategories to build each LocalCategory.
 */
interface CategoryColumns {

    static final Uri categoriesUri = CategoriesContract.contentUri;

    static final String[] projection = {
        "_id",
        "category_name",
        "category_cloud_id",
        "category_color",
        "category_order",
        "category_updated_on"
    };

}
