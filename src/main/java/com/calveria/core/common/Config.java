package com.calveria.core.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK settings. A value set for this run wins over a persisted one, which wins over the app
 * manifest's meta-data of the same name (where the web service URLs and the API key are set).
 */
public final class Config {
    private static Config instance;

    private final Map<String, String> runtime = new HashMap<String, String>();
    private final SharedPreferences prefs;
    private final Bundle metaData;

    private Config(Context context) {
        prefs = context.getSharedPreferences("warden_config", Context.MODE_PRIVATE);
        Bundle data = null;
        try {
            data = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("No application info", e);
        }
        metaData = data != null ? data : new Bundle();
    }

    public static synchronized Config getInstance(Context context) {
        if (instance == null) {
            instance = new Config(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized String getString(String key) {
        if (runtime.containsKey(key)) {
            return runtime.get(key);
        }
        String value = prefs.getString(key, null);
        if (value == null && metaData.get(key) != null) {
            value = String.valueOf(metaData.get(key));
        }
        return value;
    }

    public String get(String key) {
        return getString(key);
    }

    /**
     * A null value removes the key; persist keeps it across runs.
     */
    public synchronized void set(String key, String value, boolean persist) {
        if (persist) {
            runtime.remove(key);
            if (value == null) {
                prefs.edit().remove(key).commit();
            } else {
                prefs.edit().putString(key, value).commit();
            }
        } else {
            runtime.put(key, value);
        }
    }
}
