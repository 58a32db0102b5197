/*
 * Holds a push message for other devices on the same sync account and folder, and converts it to
 * and from a single "account|channel|json" string. buildParsePush turns it into a Parse push aimed
 * at matching installations other than this app's own, expiring after 30 days.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.Context;

import com.ls.iris.apps.recorder.utils.PromoHelper;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;

import org.json.JSONException;
import org.json.JSONObject;

final class SyncPush {
	private final String syncAccount;
	private final String channel;
	private final JSONObject data;

	SyncPush (String parameter) {
		super();

		// The account is everything before the first '|' and the channel runs to the second; any
		// later '|' stays in the JSON text. For "a|news|{"k":1}", the account is "a", the channel
		// "news" and the data {"k":1}.
		int firstDelimeter = parameter.indexOf('|');
		if (firstDelimeter == -1) {
			throw new IllegalArgumentException("The parameter has no delimeters");
		}
		this.syncAccount = parameter.substring(0, firstDelimeter);
		int secondDelimeter = parameter.indexOf('|', firstDelimeter + 1);
		if (secondDelimeter == -1) {
			throw new IllegalArgumentException("The parameter has no second delimeter");
		}
		this.channel = parameter.substring(firstDelimeter + 1, secondDelimeter);

		String dataText = parameter.substring(secondDelimeter + 1);
		// An empty JSON part, as in "a|news|", gives an empty data object instead of a parse
		// error.
		if (! dataText.isEmpty()) {
			try {
				this.data = new JSONObject(dataText);
			} catch (JSONException e) {
				throw new IllegalArgumentException("The parameter has no valid json");
			}
		} else {
			this.data = new JSONObject();
		}
	}

	SyncPush (String syncAccount, String channel, JSONObject data) {
		super();

		this.syncAccount = syncAccount;
		this.channel = channel;
		this.data = data;
	}

	ParsePush buildParsePush (Context context) {
		// A sync folder must be set first, because the query matches installations by its folder
		// name.
		SyncFolder currentSyncFolder = SyncSettings.getInstance(context).getSyncFolder();
		if (currentSyncFolder == null) {
			throw new IllegalStateException("buildParsePush() is called prior setting the sync folder");
		}

		ParseQuery<ParseInstallation> query = ParseInstallation.getQuery();
		// Excludes installations with this app's id, so the sending device is not targeted.
		query.whereNotEqualTo("app_uuid", PromoHelper.getAppId(context));
		query.whereEqualTo("sync_account", syncAccount);
		query.whereEqualTo("sync_folder", currentSyncFolder.folderName);

		ParsePush push = new ParsePush();
		// 30 × 24 × 60 × 60 = 2,592,000 seconds; the expiration interval is given in seconds,
		// and the L suffixes keep the product in long.
		push.setExpirationTimeInterval(30L * 24L * 60L * 60L); // 30 days
		push.setChannel(channel);
		push.setQuery(query);
		push.setData(data);

		return push;
	}

	// Same "account|channel|json" format the single-argument constructor parses
	public String toParameterString () {
		return syncAccount + "|" + channel + "|" + data;
	}
}
