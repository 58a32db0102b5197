package com.ls.iris.apps.recorder.sync;

import android.database.Cursor;

/**
 * One local category row, read in CategoryColumns.projection order. Identity equality is enough
 * for the set it is kept in.
 */
final class LocalCategory {
    final String id;
    final String name;
    final String cloudId;
    final int color;
    final int order;
    final long updatedOn;

    LocalCategory(Cursor cursor) {
        this.id = cursor.getString(0);
        this.name = cursor.getString(1);
        this.cloudId = cursor.getString(2);
        this.color = cursor.getInt(3);
        this.order = cursor.getInt(4);
        this.updatedOn = cursor.getLong(5);
    }
}
