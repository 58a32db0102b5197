/*
 * Fills in the installation's app id, locale names, sync account, sync folder and channel list
 * from current settings, then saves it with a blocking call on the executor thread.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.Context;

import com.ls.iris.apps.recorder.utils.PromoHelper;
import com.parse.ParseInstallation;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class InstallationInitTask implements Runnable {
    private final Context context;
    private final ParseInstallation installation;

    InstallationInitTask(Context context, ParseInstallation installation) {
        this.context = context;
        this.installation = installation;
    }

    @Override
    public void run() {
        installation.put("app_uuid", PromoHelper.getAppId(context));

        Locale current = Locale.getDefault();

        // Display names are forced into US English; for example, a German locale gives Germany and
        // German. A locale without a country yields an empty name, which is stored as other.
        String countryName = current.getDisplayCountry(Locale.US);
        if (countryName.isEmpty()) countryName = "other";

        String languageName = current.getDisplayLanguage(Locale.US);
        if (languageName.isEmpty()) languageName = "other";

        installation.put("country", countryName);
        installation.put("language", languageName);

        SyncSettings syncSettings = SyncSettings.getInstance(context);

        // Parse refuses a plain null: JSONObject.NULL stores "no value".
        String accountName = syncSettings.getAccountName();
        installation.put("sync_account", accountName == null ? JSONObject.NULL : accountName);

        SyncFolder syncFolder = syncSettings.getSyncFolder();
        installation.put("sync_folder", syncFolder == null ? JSONObject.NULL : syncFolder.folderName);

        final List<String> channels;
        // Replaces any existing channel list: only channel_sync when sync is on, an empty list
        // otherwise.
        if (syncSettings.isSyncEnabled())
            channels = Collections.singletonList("channel_sync");
        else
            channels = Collections.emptyList();

        installation.put("channels", channels);

        InstallationHelper.saveInstallation(installation, false);
    }
}
