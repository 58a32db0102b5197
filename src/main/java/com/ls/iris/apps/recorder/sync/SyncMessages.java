/*
 * Builds and consumes the JSON payloads that tell other installations of the account what changed.
 * Each create method fills action, sync_item, sync_item_status and sync_item_ids, then wraps them
 * in a SyncPush on channel_sync for the given installation id. handleMessage reads such a payload,
 * picks the provider table and columns from sync_item and a task from sync_item_status, then
 * deletes rows, marks rows as needing update, or requests a sync through SyncUtils flags.
 * Recording deletes go through AudioManagementService rather than straight to the provider.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.apps.recorder.provider.TagsContract;
import com.ls.iris.apps.recorder.utils.SqlUtils;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.common.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncMessages {
	/**
	 * The id list is empty because the receiver of a recordings fetch requests sync flag 2 without
	 * reading any ids.
	 */
	static SyncPush createFetchRecordingsMessage(final String installationId) {
		final JSONObject data = buildMessageWithIds(
			"sync_item_recordings",
			"sync_item_status_needs_fetching",
			ObjectUtils.requireNonNull(Collections.<String> emptyList()));
		return new SyncPush(installationId, "channel_sync", data);
	}

	static SyncPush createDeleteRecordingsMessage(final String installationId,
												  final Collection<String> cloudIds) {
		final JSONObject data = buildMessageWithIds(
			"sync_item_recordings",
			"sync_item_status_needs_delete",
			cloudIds);
		return new SyncPush(installationId, "channel_sync", data);
	}

	/**
	 * A JSONException from put is rethrown as an unchecked RuntimeException, so callers need no
	 * catch.
	 */
	private static JSONObject buildBaseMessage(final String syncItem, final String syncItemStatus) {
		final JSONObject data = new JSONObject();

		try {
			data.put("action", "com.ls.iris.apps.recorder.ACTION_SYNC");
			data.put("sync_item", syncItem);
			data.put("sync_item_status", syncItemStatus);
		} catch (final JSONException ex) {
			throw new RuntimeException("buildData() failed to build json notification");
		}

		return data;
	}

	/**
	 * Ids go into sync_item_ids in the iteration order of cloudIds; an empty collection gives an
	 * empty array.
	 */
	private static JSONObject buildMessageWithIds(final String syncItem,
												  final String syncItemStatus,
												  final Collection<String> cloudIds) {
		final JSONObject data = buildBaseMessage(syncItem, syncItemStatus);

		try {
			final JSONArray jsonKeys = new JSONArray();
			for (final String cloudId : cloudIds) {
				jsonKeys.put(cloudId);
			}

			data.put("sync_item_ids", jsonKeys);
		} catch (final JSONException ex) {
			throw new RuntimeException("buildData() failed to build json notification");
		}

		return data;
	}

	public static void handleMessage(final Context context, final JSONObject data) throws JSONException {
		// Payloads lacking either key are ignored silently. A missing sync_item_ids, by contrast,
		// makes getJSONArray throw a JSONException to the caller.
		if (!data.has("sync_item") || !data.has("sync_item_status")) {
			return;
		}

		final Uri contentUri;
		final String syncItem = data.getString("sync_item");
		final String cloudIdColumn;
		final String statusColumn;

		switch (syncItem) {
		case "sync_item_recordings":
			contentUri = RecordingsContract.contentUri;
			cloudIdColumn = "recording_cloud_id";
			statusColumn = "recording_cloud_sync_status";
			break;
		case "sync_item_categories":
			contentUri = CategoriesContract.contentUri;
			cloudIdColumn = "category_cloud_id";
			// Categories have no status column, so an update for them cannot mark rows and asks
			// for a sync instead.
			statusColumn = null;
			break;
		case "sync_item_tags":
			contentUri = TagsContract.contentUri;
			cloudIdColumn = "tag_cloud_id";
			statusColumn = "tag_cloud_sync_status";
			break;
		default:
			LogUtils.logWarning("SyncPushHandler", "Unhandled sync_item: " + syncItem);
			return;
		}

		final JSONArray jsonIds = data.getJSONArray("sync_item_ids");
		final int idCount = jsonIds.length();
		final ArrayList<String> ids = new ArrayList<>(idCount);
		for (int i = 0; i < idCount; ++i) {
			ids.add(jsonIds.getString(i));
		}

		final String syncItemStatus = data.getString("sync_item_status");
		// An unknown status leaves task at -1, which falls to the warning in the default branch
		// below.
		int task = -1;
		switch (syncItemStatus) {
		case "sync_item_status_needs_update":
			task = 1;
			break;
		case "sync_item_status_needs_delete":
			task = 0;
			break;
		case "sync_item_status_needs_fetching":
			task = 2;
			break;
		}

		switch (task) {
		case 0:
			if (syncItem.equals("sync_item_recordings")) {
				AudioManagementService.startDeleteByCloudIds(context, ids);
			} else {
				// The delete uses the sync-adapter form of the URI, and the IN clause limits it to
				// rows whose cloud id is in ids.
				context.getContentResolver().delete(
					SyncAdapterUris.asSyncAdapter(contentUri),
					SqlUtils.buildInClause(cloudIdColumn, ids), null);
			}
			break;
		case 1:
			// requestSyncFlag with 1 is tried first. Only when it returns false is a change
			// notification with syncToNetwork set sent for the categories URI.
			if (contentUri.equals(CategoriesContract.contentUri)) {
				if (!SyncUtils.requestSyncFlag(context, 1)) {
					context.getContentResolver().notifyChange(CategoriesContract.contentUri, null, true);
				}
			} else if (statusColumn != null) {
				// Sets the status to NEEDS_UPDATE, code 3, on the rows whose cloud id is listed;
				// ids not present locally match no rows.
				final ContentValues cv = new ContentValues(1);
				cv.put(statusColumn, SyncStatus.NEEDS_UPDATE.statusCode);

				context.getContentResolver().update(contentUri, cv,
					SqlUtils.buildInClause(cloudIdColumn, ids), null);
			}
			break;
		case 2:
			// For tags the ids are recording cloud ids, as createUploadedTagsMessage writes them,
			// so the recordings owning those tags are marked NEEDS_UPDATE.
			if (syncItem.equals("sync_item_tags")) {
				final ContentValues cv = new ContentValues(1);
				cv.put("recording_cloud_sync_status", SyncStatus.NEEDS_UPDATE.statusCode);

				context.getContentResolver().update(RecordingsContract.contentUri, cv,
					SqlUtils.buildInClause("recording_cloud_id", ids), null);
			} else if (syncItem.equals("sync_item_recordings")) {
				// Here the notification follows only when requestSyncFlag returns true, the
				// reverse of the categories update branch.
				if (SyncUtils.requestSyncFlag(context, 2)) {
					context.getContentResolver().notifyChange(contentUri, null, true);
				}
			} else if (syncItem.equals("sync_item_categories")) {
				if (SyncUtils.requestSyncFlag(context, 1)) {
					context.getContentResolver().notifyChange(contentUri, null, true);
				}
			}
			break;
		default:
			LogUtils.logWarning("SyncPushHandler", "Unhandled sync_item_status: " + syncItemStatus);
			break;
		}
	}

	static SyncPush createFetchCategoriesMessage(final String installationId) {
		final JSONObject data = buildMessageWithIds(
			"sync_item_categories",
			"sync_item_status_needs_fetching",
			ObjectUtils.requireNonNull(Collections.<String> emptyList()));

		return new SyncPush(installationId, "channel_sync", data);
	}

	static SyncPush createUpdateRecordingsMessage(final String installationId,
												  final Collection<String> cloudIds) {
		final JSONObject data = buildMessageWithIds(
			"sync_item_recordings",
			"sync_item_status_needs_update",
			cloudIds);
		return new SyncPush(installationId, "channel_sync", data);
	}

	static SyncPush createDeleteCategoriesMessage(final String installationId,
												  final Collection<String> cloudIds) {
		final JSONObject data = buildMessageWithIds(
			"sync_item_categories",
			"sync_item_status_needs_delete",
			cloudIds);

		return new SyncPush(installationId, "channel_sync", data);
	}

	static SyncPush createUpdateCategoriesMessage(final String installationId,
												  final Collection<String> cloudIds) {
		final JSONObject data = buildMessageWithIds(
			"sync_item_categories",
			"sync_item_status_needs_update",
			cloudIds);
		return new SyncPush(installationId, "channel_sync", data);
	}

	/**
	 * Uses the fetching status with each tag's recordingCloudId rather than the tag's own id,
	 * which matches the tags branch of task 2 in handleMessage. Several tags on one recording put
	 * that id in the array more than once.
	 */
	static SyncPush createUploadedTagsMessage(final String installationId,
											  final Collection<TagVo> modifiedTags) {
		final JSONObject data = buildBaseMessage(
			"sync_item_tags",
			"sync_item_status_needs_fetching");

		try {
			final JSONArray jsonCloudIds = new JSONArray();
			for (final TagVo tag : modifiedTags) {
				jsonCloudIds.put(tag.recordingCloudId);
			}

			data.put("sync_item_ids", jsonCloudIds);
		} catch (final JSONException ex) {
			throw new RuntimeException("createUploadedTagsNotification() failed to build json notification");
		}

		return new SyncPush(installationId, "channel_sync", data);
	}

	static SyncPush createUpdateTagsMessage(final String installationId,
											final Collection<String> cloudIds) {
		final JSONObject data = buildMessageWithIds(
			"sync_item_tags",
			"sync_item_status_needs_update",
			cloudIds);
		return new SyncPush(installationId, "channel_sync", data);
	}

	static SyncPush createDeleteTagsMessage(final String installationId,
											final Collection<String> cloudIds) {
		final JSONObject data = buildMessageWithIds(
			"sync_item_tags",
			"sync_item_status_needs_delete",
			cloudIds);
		return new SyncPush(installationId, "channel_sync", data);
	}
}
