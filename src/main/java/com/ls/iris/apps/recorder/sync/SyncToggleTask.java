/*
 * Runnable that switches an account's sync on or off. It sets the platform's syncable and
 * automatic-sync state for the authority, then subscribes or unsubscribes the installation and,
 * when enabling, marks all items changed and may request a full sync.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;

import java.lang.ref.WeakReference;

final class SyncToggleTask implements Runnable {
	private final WeakReference<Context> contextRef;
	private final InstallationHelper store;
	private final String authority;
	private final Account account;
	private final boolean enable;
	private final boolean syncNow;

	SyncToggleTask(Context context, InstallationHelper store, String authority,
				   Account account, boolean enable, boolean syncNow) {
		// The weak reference keeps a queued task from holding the context alive; if the context
		// has been collected, only the platform settings change.
		contextRef = new WeakReference<>(context);
		this.store = store;
		this.authority = authority;
		this.account = account;
		this.enable = enable;
		this.syncNow = syncNow;
	}

	@Override
	public void run() {
		// These two calls need no context and always run.
		ContentResolver.setIsSyncable(account, authority, enable ? 1 : 0);
		ContentResolver.setSyncAutomatically(account, authority, enable);

		final Context context = contextRef.get();
		if (context != null) {
			if (enable) {
				store.subscribeSync();
				SyncStatusService.requestMarkAllItemsAsChanged(context);
			} else {
				store.unsubscribeSync();
			}

			// The immediate sync is requested only when enabling; syncNow has no effect when
			// disabling.
			if (enable && syncNow) {
				SyncUtils.requestSync(context, 1000L, 511);
			}
		}
	}
}
