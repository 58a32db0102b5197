/*
 * Checks SelectionBuilder against an in-memory SQLite database under Robolectric. Clauses are
 * wrapped in parentheses and joined with AND, a null clause is skipped, and the same builder
 * drives both query and delete.
 */
package com.ls.iris.apps.recorder.utils;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectionBuilderTest {
    @Test
    public void clausesAreAndedAndBoundOnARealDatabase() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY, a TEXT, b TEXT)");
        // Rows (a, b) are (1, x), (1, y) and (2, x). Only the first matches a=1 AND b=x, so the
        // query counts 1 row and delete removes 1.
        for (String[] row : new String[][]{{"1", "x"}, {"1", "y"}, {"2", "x"}}) {
            ContentValues values = new ContentValues();
            values.put("a", row[0]);
            values.put("b", row[1]);
            db.insert("t", null, values);
        }
        SelectionBuilder builder = new SelectionBuilder().setTable("t")
                .where("a=?", "1").where(null).where("b=?", "x");
        assertEquals("(a=?) AND (b=?)", builder.getSelection());
        try (Cursor cursor = builder.query(db, new String[]{"_id"}, null)) {
            assertEquals(1, cursor.getCount());
        }
        assertEquals(1, builder.delete(db));
    }

    @Test(expected = IllegalArgumentException.class)
    public void argumentsWithoutSelectionAreRefused() {
        // An empty string counts as no selection, so passing an argument with it throws.
        new SelectionBuilder().where("", "1");
    }
}
