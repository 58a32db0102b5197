/*
 * Accumulates a table name, a column-to-qualified-name map and an AND-joined WHERE clause with its
 * arguments. It then runs query, update or delete against an SQLiteDatabase using them. Callers
 * chain setTable, mapColumn and where, and must call setTable before any of the three operations.
 * Every where call adds to the same state, so one builder describes one statement.
 */
package com.ls.iris.apps.recorder.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ls.iris.common.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Database constraints builder
 */
public final class SelectionBuilder {
    private static final String TAG = LogUtils.getTag(SelectionBuilder.class);

    private String table;
    /**
     * Keys are bare projection names; values are the table-qualified names that mapColumn
     * produces.
     */
    private Map<String, String> projectionMap = new HashMap<String, String>();
    private StringBuilder selection = new StringBuilder();
    /**
     * Positional arguments, in the order their ? placeholders appear across all where calls.
     */
    private ArrayList<String> selectionArgs = new ArrayList<String>();

    /**
     * Map projection columns to base table columns with projection map
     *
     * @param projection columns in projection
     */
    private void mapColumns(String[] projection) {
        // Rewrites the caller's array in place. After mapColumn("_id", "recordings"), an entry
        // "_id" becomes "recordings._id"; unmapped names stay unchanged.
        for (int col = 0; col < projection.length; col++) {
            final String target = projectionMap.get(projection[col]);
            if (target != null) {
                projection[col] = target;
            }
        }
    }

    public SelectionBuilder() {
    }

    private void checkTable() {
        if (table == null) {
            // delete, update and query all throw here when setTable was never called.
            throw new IllegalStateException("Table not specified");
        }
    }

    public int delete(SQLiteDatabase db) {
        checkTable();
        // With no where calls the selection is an empty string and the argument array is empty.
        return db.delete(table, getSelection(), getSelectionArgs());
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        checkTable();
        return db.update(table, values, getSelection(), getSelectionArgs());
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String sortOrder) {
        return query(db, projection, null, null, sortOrder, null);
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String groupBy,
                        String having, String sortOrder, String limit) {
        checkTable();
        if (projection != null) {
            // A null projection skips mapping and is passed on as null.
            mapColumns(projection);
        }
        return db.query(table, projection, getSelection(), getSelectionArgs(),
                groupBy, having, sortOrder, limit);
    }

    public SelectionBuilder setTable(String table) {
        this.table = table;
        return this;
    }

    public SelectionBuilder mapColumn(String column, String targetTable) {
        projectionMap.put(column, targetTable + "." + column);
        return this;
    }

    /**
     * where("a=?", "1") followed by where("b=?", "2") gives selection "(a=?) AND (b=?)" with args
     * [1, 2]. The parentheses keep an OR inside one clause from mixing with the AND. An empty
     * selection with arguments throws, because those arguments would have no placeholder; an empty
     * selection alone is ignored.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException("Valid selection required when including arguments=");
            }
        } else {
            if (this.selection.length() > 0) {
                this.selection.append(" AND ");
            }

            this.selection.append("(").append(selection).append(")");
            if (selectionArgs != null) {
                Collections.addAll(this.selectionArgs, selectionArgs);
            }
        }

        return this;
    }

    public String getSelection() {
        return selection.toString();
    }

    public String[] getSelectionArgs() {
        // Returns a new array on each call.
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    @Override
    public String toString() {
        return "SelectionBuilder[table=" + table + ", selection=" + getSelection()
                + ", selectionArgs=" + Arrays.toString(getSelectionArgs()) + "]";
    }
}
