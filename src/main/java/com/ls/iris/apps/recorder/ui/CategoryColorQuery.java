/*
 * Projection selecting only the category color column.
 */
package com.ls.iris.apps.recorder.ui;

interface CategoryColorQuery {
    String[] PROJECTION = {
            "category_color"
    };
}
