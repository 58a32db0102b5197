/*
 * Keeps the sync preferences in one process-wide instance. The constructor loads them once from
 * the SyncSettings preferences, and getters read the in-memory fields. Each setter updates a
 * field, writes it back with apply and, where platform state must follow, queues a task on a
 * single background thread. SyncToggleTask turns account syncability on or off, and
 * ComponentStateTask enables or disables the charger and connectivity receivers; since the
 * executor has one thread, these tasks run in the order they were queued. Pending sync flags live
 * in SyncFlagTracker and are mirrored here and in the sync.flags preference.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.common.Environment;
import com.ls.iris.common.util.ObjectUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SyncSettings {
	private final Set<String> deletedTags;
	private final Set<String> deletedCategories;
	private final Set<String> deletedRecordings;
	private final SharedPreferences preferences;
	private final InstallationHelper syncStateStore;
	private final ExecutorService executor;
	private final Context context;
	private final SyncFlagTracker flagTracker;
	private boolean wifiOnly;
	private boolean chargerOnly;
	private boolean syncEnabled;
	private String accountName;
	private SyncFolder syncFolder;
	/**
	 * Cached OR of the tracker's flags; only addFlags and removeFlags update it.
	 */
	private int flags;

	private static SyncSettings instance;

	private SyncSettings(final Context context) {
		this.context = context;
		executor = ObjectUtils.requireNonNull(
			Executors.newSingleThreadExecutor(
				new ThreadFactoryBuilder()
					.setNameFormat("SyncSettingsThread-%d")
					.build()));

		preferences = ObjectUtils.requireNonNull(
			context.getSharedPreferences("SyncSettings", Context.MODE_PRIVATE));

		syncStateStore = InstallationHelper.getInstance(context);
		syncEnabled = preferences.getBoolean("sync.enabled", false);
		// Copies: the sets SharedPreferences returns must not be changed in place, or a later
		// putStringSet sees an equal value and never writes it.
		deletedTags = new HashSet<>(ObjectUtils.requireNonNull(
			preferences.getStringSet("sync.tags.deleted", new HashSet<String>())));
		deletedCategories = new HashSet<>(ObjectUtils.requireNonNull(
			preferences.getStringSet("sync.categories.deleted", new HashSet<String>())));
		deletedRecordings = new HashSet<>(ObjectUtils.requireNonNull(
			preferences.getStringSet("sync.recordings.deleted", new HashSet<String>())));
		accountName = preferences.getString(context.getString(R.string.key_preference_sync_accounts), null);
		chargerOnly = preferences.getBoolean(context.getString(R.string.key_preference_sync_on_charger_only), false);
		// When never set, Wi-Fi-only defaults to true and charger-only to false.
		wifiOnly = preferences.getBoolean(context.getString(R.string.key_preference_sync_on_wifi_only), true);
		flags = preferences.getInt("sync.flags", 0);
		// The stored mask seeds the tracker only if no tracker exists yet in this process.
		flagTracker = SyncFlagTracker.getInstance(flags);

		// This reads the same preferences file as above, opened again by name.
		final SharedPreferences prefs = context.getSharedPreferences(
			"SyncSettings", Context.MODE_PRIVATE);
		final String syncFolderString = prefs.getString(
			context.getString(R.string.key_preference_sync_folder), null);

		if (syncFolderString != null) {
			// A stored value without a separator makes decodeFromString throw, and the constructor
			// fails with it.
			syncFolder = SyncFolder.decodeFromString(syncFolderString);
		}
	}

	public static synchronized SyncSettings getInstance(final Context context) {
		if (SyncSettings.instance == null) {
			// The application context is stored so the singleton never holds an activity.
			SyncSettings.instance = new SyncSettings(context.getApplicationContext());
		}

		return SyncSettings.instance;
	}

	private void requestAccountSync(final Account account, final boolean enable, final boolean syncNow) {
		// A null account queues nothing; this includes a stored name that is no longer found on
		// the device.
		if (account != null) {
			executor.submit(new SyncToggleTask(context, syncStateStore, "com.ls.iris.apps.recorder.light.provider",
				account, enable, syncNow));
		}
	}

	public static String getEnvironmentName() {
		return Environment.getRecordingsDirectoryName();
	}

	/**
	 * Bits are ORed in rather than replaced, and the combined mask is what gets persisted.
	 */
	public void addFlags(final int flagsToAdd) {
		flags = flagTracker.applyFlags(flagsToAdd);

		preferences.edit().putInt("sync.flags", flags).apply();
	}

	public void setAccount(final Account newAccount, final boolean wasRequestedByUser) {
		final Account oldAccount = SyncUtils.findAccountByName(context, accountName);

		// When the account changes or is removed, the old account is disabled without a sync.
		// Choosing the same account again skips this step but still queues the new-account task
		// below.
		if (newAccount == null || !newAccount.equals(oldAccount)) {
			requestAccountSync(oldAccount, false, false);
		}

		// The new account is enabled only if sync is on; with sync off it is queued as disabled.
		requestAccountSync(newAccount, syncEnabled, true);

		accountName = newAccount == null ? null : newAccount.name;
		preferences.edit()
			.putString(context.getString(R.string.key_preference_sync_accounts),
				newAccount == null ? null : newAccount.name)
			.apply();

		if (newAccount != null && !newAccount.equals(oldAccount)) {
			syncStateStore.setSyncAccount(ObjectUtils.requireNonNull(newAccount.name));
		}

		// Sync status is cleared when an account is removed or replaced. It is not cleared when
		// the same account is chosen again, or when no account was set before and none is set now.
		if ((newAccount == null && oldAccount != null) ||
			(newAccount != null && !newAccount.equals(oldAccount))) {
			SyncStatusService.requestClearSyncStatus(context);
		}
	}

	public void setSyncFolder(final SyncFolder syncFolder) {
		// syncFolder must be non-null. Example: the same folder name under a different account is
		// stored, but sync status is kept, because only a changed folderName clears it.
		if (!syncFolder.equals(this.syncFolder)) {
			final boolean requestClearSyncStatus =
				this.syncFolder == null || !syncFolder.folderName.equals(this.syncFolder.folderName);

			this.syncFolder = syncFolder;

			preferences.edit()
				.putString(context.getString(R.string.key_preference_sync_folder),
					syncFolder.encodeToString())
				.apply();

			syncStateStore.setSyncFolder(syncFolder.folderName);

			if (requestClearSyncStatus) {
				SyncStatusService.requestClearSyncStatus(context);
			}
		}
	}

	public void addDeletedTag(final String tagCloudId) {
		// A write happens only when the id is newly added.
		if (deletedTags.add(tagCloudId)) {
			preferences.edit().putStringSet("sync.tags.deleted", new HashSet<>(deletedTags)).apply();
		}
	}

	public void setChargerOnly(final boolean chargerOnly) {
		final String settingKey = context.getString(R.string.key_preference_sync_on_charger_only);
		if (this.chargerOnly != chargerOnly) {
			this.chargerOnly = chargerOnly;
			preferences.edit()
				.putBoolean(settingKey, chargerOnly)
				.apply();

			// The charger receiver is enabled only while charger-only is on.
			executor.submit(new ComponentStateTask(
							ObjectUtils.requireNonNull(context.getPackageManager()),
							new ComponentName(context, ChargerStateReceiver.class),
							chargerOnly));
		}
	}

	public void setSyncEnabled(final boolean enabled, final boolean shouldForceUpload) {
		if (enabled != syncEnabled) {
			// Observers of the recordings URI are notified with syncToNetwork false, so they
			// refresh without this call asking for a sync.
			context.getContentResolver().notifyChange(RecordingsContract.contentUri, null, false);
			syncEnabled = enabled;

			preferences.edit()
				.putBoolean("sync.enabled", enabled)
				.apply();

			final Account account = SyncUtils.findAccountByName(context, accountName);

			if (account != null) {
				requestAccountSync(account, enabled, true);
			}

			executor.submit(new ComponentStateTask(
							ObjectUtils.requireNonNull(context.getPackageManager()),
							new ComponentName(context, ConnectivityStateReceiver.class),
							enabled));
		} else if (shouldForceUpload) {
			// Sync is already in the requested state, so the only action is a sync request with
			// mask 511, which covers every flag.
			SyncUtils.requestSync(context, 1000L, 511);
		}
	}

	public void addDeletedCategory(final String categoryCloudId) {
		if (deletedCategories.add(categoryCloudId)) {
			preferences.edit()
				.putStringSet("sync.categories.deleted", new HashSet<>(deletedCategories))
				.apply();
		}
	}

	public void setWifiOnly(final boolean wifiOnly) {
		if (this.wifiOnly != wifiOnly) {
			this.wifiOnly = wifiOnly;
			preferences.edit()
				.putBoolean(context.getString(R.string.key_preference_sync_on_wifi_only), wifiOnly)
				.apply();
		}
	}

	public boolean isSyncActive() {
		// The account name is not checked here against the accounts on the device.
		return syncEnabled && accountName != null;
	}

	public void removeFlags(final int flagsToRemove) {
		// Each set bit is removed from the tracker once, so a bit applied twice stays in the
		// returned mask.
		flags = flagTracker.removeFlags(flagsToRemove);

		preferences.edit()
			.putInt("sync.flags", flags)
			.apply();
	}

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	public String getAccountName() {
		return accountName;
	}

	public void addDeletedRecording(final String recordingCloudId) {
		if (deletedRecordings.add(recordingCloudId)) {
			preferences.edit()
				.putStringSet("sync.recordings.deleted", new HashSet<>(deletedRecordings))
				.apply();
		}
	}

	public boolean isChargerOnly() {
		return chargerOnly;
	}

	public boolean isWifiOnly() {
		return wifiOnly;
	}

	public SyncFolder getSyncFolder() {
		return syncFolder;
	}

	public void clearDeletedTags() {
		// Nothing is written when the set is already empty.
		if (!deletedTags.isEmpty()) {
			deletedTags.clear();
			preferences.edit().putStringSet("sync.tags.deleted", new HashSet<>(deletedTags)).apply();
		}
	}

	public Set<String> getDeletedTags() {
		// Returns a copy, so callers cannot change the stored set; the other two getters do the
		// same.
		return new HashSet<>(deletedTags);
	}

	public void clearDeletedCategories() {
		if (!deletedCategories.isEmpty()) {
			deletedCategories.clear();
			preferences.edit()
				.putStringSet("sync.categories.deleted", new HashSet<>(deletedCategories))
				.apply();
		}
	}

	public Set<String> getDeletedCategories() {
		return new HashSet<>(deletedCategories);
	}

	public void clearDeletedRecordings() {
		if (!deletedRecordings.isEmpty()) {
			deletedRecordings.clear();
			preferences.edit()
				.putStringSet("sync.recordings.deleted", new HashSet<>(deletedRecordings))
				.apply();
		}
	}

	public Set<String> getDeletedRecordings() {
		return new HashSet<>(deletedRecordings);
	}

	public int getFlags() {
		return flags;
	}
}
