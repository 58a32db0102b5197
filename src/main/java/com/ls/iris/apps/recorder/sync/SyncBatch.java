package com.ls.iris.apps.recorder.sync;

import android.content.ContentProviderOperation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Collects the outcome of one recordings sync run: local operations to apply, the cloud ids that
 * changed remotely or were reconciled, and whether every step succeeded.
 */
final class SyncBatch {

    boolean success = true;
    final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    final Set<String> changedCloudIds = new HashSet<>();
    final Set<String> syncedCloudIds = new HashSet<>();

}
