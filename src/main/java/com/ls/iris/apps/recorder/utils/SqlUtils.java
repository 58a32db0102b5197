/*
 * Builds SQL "column IN (...)" fragments from an Iterable, an int array or a long array, quoting
 * each value as a string literal. All three overloads throw IllegalArgumentException when given no
 * elements.
 */
package com.ls.iris.apps.recorder.utils;

import java.util.Iterator;

public final class SqlUtils {
    public static String buildInClause(String column, Iterable<?> elements) {
        Iterator<?> iterator = elements.iterator();
        if (!iterator.hasNext()) {
            throw new IllegalArgumentException("Arguments must not be empty");
        }

        StringBuilder builder = new StringBuilder();
        builder.append(column).append(" IN ").append('(');
        // The do-while is safe because emptiness was already checked; each element's toString is
        // quoted and followed by a comma.
        do {
            builder.append('\'').append(iterator.next().toString()).append('\'').append(',');
        } while (iterator.hasNext());
        // Drops the trailing comma: for 3 and 7, "_id IN ('3','7'," becomes "_id IN ('3','7')".
        builder.deleteCharAt(builder.length() - 1);
        builder.append(')');
        return builder.toString();
    }

    public static String buildInClause(String column, int... elements) {
        if (elements.length == 0) {
            throw new IllegalArgumentException("Arguments must not be empty");
        }

        StringBuilder builder = new StringBuilder();
        builder.append(column).append(" IN ").append('(');
        for (int i = 0; i < elements.length; i += 1) {
            builder.append('\'').append(elements[i]).append('\'').append(',');
        }
        builder.deleteCharAt(builder.length() - 1);
        builder.append(')');
        return builder.toString();
    }

    /**
     * RecordLibraryHelper.shareRecordings calls this with recording ids, and an empty array there
     * throws.
     */
    public static String buildInClause(String column, long... elements) {
        if (elements.length == 0) {
            throw new IllegalArgumentException("Arguments must not be empty");
        }

        StringBuilder builder = new StringBuilder();
        builder.append(column).append(" IN ").append('(');
        for (int i = 0; i < elements.length; i += 1) {
            builder.append('\'').append(elements[i]).append('\'').append(',');
        }
        builder.deleteCharAt(builder.length() - 1);
        builder.append(')');
        return builder.toString();
    }
}
