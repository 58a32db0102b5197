/*
 * Sends sync push notifications through Parse and keeps failed ones as parameter strings in
 * private SharedPreferences, so they survive restarts and can be retried. The first getInstance
 * loads the stored set and, if the device is online, resends each entry in the background. Entries
 * leave the set through removeScheduled. A failed synchronous send adds its string to the set and
 * persists it.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.ls.iris.common.util.LogUtils;
import com.ls.iris.common.util.NetworkUtils;
import com.parse.ParseException;
import com.parse.ParsePush;

import java.util.HashSet;
import java.util.Set;

final class ParseNotificationManager {
    private final Context context;
    private final Set<String> notifications;
    private final SharedPreferences preferences;
    private static ParseNotificationManager instance;

    private ParseNotificationManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("ParseNotifications", Context.MODE_PRIVATE);

        // Copy, as the set returned by SharedPreferences must not be modified
        Set<String> notifications = new HashSet<String>(preferences.getStringSet("notifications", new HashSet<String>()));
        this.notifications = notifications;
        resendScheduled();
    }

    static synchronized ParseNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new ParseNotificationManager(context.getApplicationContext());
        }

        return instance;
    }

    private void scheduleNotification(String notification) {
        SyncPush notif = new SyncPush(notification);

        notif.buildParsePush(context).sendInBackground(new WeakSendCallback(this, notification));
    }

    /**
     * Does nothing while offline; the set is kept as it is until a later call finds a connection.
     */
    public void resendScheduled() {
        if (NetworkUtils.isOnline(context)) {
            for (String notification : notifications) {
                if (notification == null) {
                    throw new RuntimeException("mScheduledNotifications should not contain null values");
                }

                scheduleNotification(notification);
            }
        }
    }

    void removeScheduled(String notification) {
        // Writes to preferences only when an entry was actually removed.
        if (notifications.remove(notification)) {
            preferences.edit().putStringSet("notifications", notifications).apply();
        }
    }

    public boolean sendNotification(SyncPush notification) {
        ParsePush push = notification.buildParsePush(context);
        try {
            push.send();
            return true;
        } catch (ParseException e) {
            LogUtils.logWarning("ParseNotificationManager", "send() failed: " + e);
            LogUtils.logWarning("ParseNotificationManager", "send() scheduled for future");

            // Being a set, it keeps one entry when the same parameter string fails twice. A copy
            // is written, so the stored set is not the live one.
            notifications.add(notification.toParameterString());
            preferences.edit().putStringSet("notifications", new HashSet<String>(notifications)).apply();
            return false;
        } catch (RuntimeException e) {
            // An interruption wrapped in a RuntimeException is handled like a send failure; any
            // other runtime error propagates to the caller.
            if (e.getCause() instanceof InterruptedException) {
                LogUtils.logWarning("ParseNotificationManager", "send() Interrupted: " + e);
                LogUtils.logWarning("ParseNotificationManager", "send() scheduled for future");

                notifications.add(notification.toParameterString());
                preferences.edit().putStringSet("notifications", new HashSet<String>(notifications)).apply();

            } else {
                throw e;
            }
            return false;
        }
    }

}
