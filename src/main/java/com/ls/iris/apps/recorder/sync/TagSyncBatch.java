/*
 * Holds queued provider operations, a list of value maps and a set of ids, which callers fill and
 * read directly.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.ContentProviderOperation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class TagSyncBatch {

    final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    final ArrayList<Map<String, Object>> valueMaps = new ArrayList<>();
    final Set<String> ids = new HashSet<>();

}
