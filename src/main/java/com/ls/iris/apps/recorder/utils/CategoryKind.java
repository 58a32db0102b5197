/*
 * Kinds of drawer entry; every kind other than CATEGORY marks a built-in special entry.
 */
package com.ls.iris.apps.recorder.utils;

public enum CategoryKind {

    RECENT,
    STARRED,
    UNCATEGORIZED,
    CATEGORY

}
