/*
 * Column order shared by the category cursors the chooser adapter reads by index.
 */
package com.ls.iris.apps.recorder.ui;

interface CategoryProjection {

    String[] CATEGORY_PROJECTION = {
        "_id",
        "category_name",
        "category_color"
    };
}
