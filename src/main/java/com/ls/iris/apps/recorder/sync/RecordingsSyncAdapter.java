/*
 * Runs the platform-driven sync for the recordings provider. onPerformSync checks its arguments,
 * the stored sync settings and the chosen account, then calls runSyncPass repeatedly; each pass
 * hands work to the Drive and tags helpers according to the pending flag mask held in
 * SyncSettings. When sync is switched off, or the account is not the chosen one, the account is
 * marked unsyncable so the platform stops scheduling it. After the passes end, the download and
 * upload services are started.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.ls.iris.common.util.LogUtils;

public final class RecordingsSyncAdapter extends AbstractThreadedSyncAdapter {

	public RecordingsSyncAdapter(Context context, boolean autoInitialize) {
		// The third argument, allowParallelSyncs, is false, so the platform runs at most one
		// onPerformSync of this adapter at a time.
		super(context, autoInitialize, false);
	}

	/**
	 * Runs each helper whose flags are set in the current mask and returns true if any helper that
	 * ran failed. A failure in the first helper does not stop the second from running. A mask with
	 * no matching bits returns false without doing any work.
	 */
	private boolean runSyncPass(Context context,
								Account account, String authority,
								ContentProviderClient provider, SyncResult syncResult,
								SyncSettings settings) {
		boolean hasError = false;
		if (GoogleDriveSyncHelper.hasFlag(settings.getFlags())) {
			hasError |= !new GoogleDriveSyncHelper(context).performSync(account, authority, provider, syncResult);
		}

		if (TagsSyncHelper.hasSyncFlags(settings.getFlags())) {
			hasError |= !new TagsSyncHelper(context).performSync(account, authority, provider, syncResult);
		}

		return hasError;
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, final String authority,
							  ContentProviderClient provider, SyncResult syncResult) {
		final Context context = getContext();

		if (context == null) {
			throw new RuntimeException("RecordingsSyncAdapter's context is null");
		}

		if (authority == null) {
			LogUtils.logWarning("SyncAdapter", "onPerofrmSync() authority is null");
			return;
		}

		if (provider == null) {
			LogUtils.logWarning("SyncAdapter", "onPerofrmSync() ContentProviderClient is null");
			return;
		}

		if (syncResult == null) {
			LogUtils.logWarning("SyncAdapter", "onPerformSync() syncResult is null");
			return;
		}

		SyncSettings settings = SyncSettings.getInstance(context);
		if (!settings.isSyncEnabled()) {
			// Marking the account not syncable stops the platform from scheduling this adapter for
			// it until SyncToggleTask sets it syncable again.
			ContentResolver.setIsSyncable(account, authority, 0);
			LogUtils.info("SyncAdapter", "onPerofrmSync() Sync disabled. Aborting.");
			return;
		}

		if (!SyncUtils.canSync(context, settings, syncResult, true)) {
			return;
		}

		final Account chosenAccount =
			SyncUtils.findAccountByName(context,
			SyncSettings.getInstance(context).getAccountName());

		if (!account.equals(chosenAccount)) {
			ContentResolver.setIsSyncable(account, authority, 0);
			LogUtils.info("SyncAdapter", "onPerofrmSync() Tried to sync account '" + account.name +
				"', but chosen account was '" +
				(chosenAccount == null ? "null" : chosenAccount.name) + "'. Aborting.");
			return;
		}

		long startTime = System.currentTimeMillis();
		// An empty mask means no specific work was requested, so 511, the sum of all nine bits 1
		// through 256, makes the first pass do everything.
		if (settings.getFlags() == 0) {
			settings.addFlags(511);
		}

		// Repeat sync passes while they succeed and there are pending flags
		while (!runSyncPass(context, account, authority, provider, syncResult, settings) &&
			settings.getFlags() != 0);

		// Both services start once the loop has ended, whatever its outcome, including after a
		// pass that reported an error.
		context.startService(new Intent(context, RecordingsDownloadService.class));
		context.startService(new Intent(context, RecordingsUploadService.class));

		LogUtils.info("SyncAdapter", "Sync finished in " +
			(System.currentTimeMillis() - startTime) / 1000L + " seconds");
	}
}
