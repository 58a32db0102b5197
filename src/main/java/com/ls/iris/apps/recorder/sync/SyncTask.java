/*
 * Abstract base for one sync step. It keeps the Context it was built with and does its work when
 * given the account, authority, provider client and SyncResult of the running sync.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;

abstract class SyncTask {
	protected final Context context;

	protected SyncTask(final Context context) {
		this.context = context;
	}

	protected abstract boolean performSync(Account account, String authority,
										   ContentProviderClient provider,
										   SyncResult syncResult);
}
