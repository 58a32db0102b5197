/*
 * Immutable drawer row pairing a category with its kind and an optional icon resource.
 */
package com.ls.iris.apps.recorder.utils;

import com.ls.iris.apps.recorder.io.model.Category;

public final class DrawerEntry {

    public final Category category;

    public final CategoryKind kind;

    public final int iconRes;

    public final boolean special;

    /**
     * The shorter constructors default kind to CATEGORY and iconRes to -1, meaning no icon.
     */
    public DrawerEntry(Category category) {
        this(category, CategoryKind.CATEGORY);
    }

    public DrawerEntry(Category category, CategoryKind kind) {
        this(category, kind, -1);
    }

    public DrawerEntry(Category category, CategoryKind kind, int iconRes) {
        this.category = category;
        this.kind = kind;
        this.iconRes = iconRes;
        // Derived rather than passed in, so special is false exactly when kind is CATEGORY.
        this.special = kind != CategoryKind.CATEGORY;
    }

}
