package com.ls.iris.apps.recorder.ui;

/**
 * One row of the categories drawer: a fixed entry or a user category, with its count.
 */
final class DrawerItem {

    final int id;
    final CharSequence title;
    final int iconRes;
    int count;
    boolean expandable;
    int color;
    boolean header;

    DrawerItem(int id, String title, int iconRes) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
    }
}
