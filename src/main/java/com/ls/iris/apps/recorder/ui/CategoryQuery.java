/*
 * Projection of category id, name and color, in that order.
 */
package com.ls.iris.apps.recorder.ui;

interface CategoryQuery {
    String[] PROJECTION = {
            "_id",
            "category_name",
            "category_color"
    };
}
