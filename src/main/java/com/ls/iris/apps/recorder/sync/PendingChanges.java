/*
 * Collects results across categories: queued local row deletions, ids for the update notification,
 * and a success flag that starts true.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.ContentProviderOperation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

final class PendingChanges {
    final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    final Set<String> deletedIds = new HashSet<>();
    boolean success = true;
}
