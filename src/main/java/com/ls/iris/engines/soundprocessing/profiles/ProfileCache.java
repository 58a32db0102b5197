/*
 * Keeps sound profiles in memory keyed by UUID, filled by loadProfiles from JSON files in a
 * "profiles" folder under the app's files directory. loadProfiles parses the files into a local
 * map and only then swaps that map into profilesById under its lock. Readers using getProfile
 * therefore see either the old set or the complete new one.
 */
package com.ls.iris.engines.soundprocessing.profiles;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ls.iris.common.util.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ProfileCache {

    private static final String TAG = LogUtils.getTag(ProfileCache.class);

    private final Map<UUID, SoundProfile> profilesById =
            new HashMap<UUID, SoundProfile>();
    private final File profilesDir;
    private final Map<UUID, SoundProfile> profilesLoaded = new HashMap<UUID, SoundProfile>();


    public ProfileCache(Context context) {
        profilesDir = new File(context.getFilesDir(), "profiles");
    }

    public SoundProfile getProfile(UUID id) {

        synchronized (profilesById) {
            return profilesById.get(id);
        }
    }

    public void loadProfiles() {

        // With no profiles directory, or no files in it, the method returns before the swap and
        // leaves previously loaded profiles in place.
        if (!profilesDir.isDirectory()) return;

        List<File> files = Arrays.asList(profilesDir.listFiles());

        if (files.size()<=0){
            return;
        }

        Map<UUID, SoundProfile> restored = new HashMap<UUID, SoundProfile>(files.size());
        Gson gson = new Gson();

        for (File file : files) {
            BufferedReader reader = null;
            try {

                reader = new BufferedReader(new FileReader(file));
                // Files that parse to null, lack an id or fail to parse are skipped one at a time,
                // so one bad file does not stop the rest from loading.
                SoundProfile profile = gson.fromJson(reader, SoundProfile.class);

                if (profile == null) {
                    continue;
                }

                if (profile.getId() != null) {
                    // Profiles sharing an id overwrite each other, so the one read later wins.
                    restored.put(profile.getId(), profile);
                }
                else {
                    LogUtils.logWarning(TAG, "Restored profile has no Id. File " + file.getAbsolutePath() +
                            " has been skipped");
                }

            }
            catch (FileNotFoundException e) {
                LogUtils.logWtf(TAG, "File returned in File.listFiles() result but crashed with " +
                        "FileNotFoundException? WTF?", e);
            }
            catch (JsonParseException e) {
                LogUtils.warn(TAG, "Unable to parse profile. File " + file.getAbsolutePath() +
                        " has been skipped", e);
            }
            finally {

                // The reader is closed whether parsing succeeded or not, and a failure to close is
                // only logged.
                if (reader != null) {
                    try {
                        reader.close();
                    }
                    catch (IOException e) {
                        LogUtils.warn(TAG, "Unable to close file " + file.getAbsolutePath(), e);
                    }
                }
            }
        }

        synchronized (profilesById) {
            profilesById.clear();
            profilesById.putAll(restored);
        }
    }

}
