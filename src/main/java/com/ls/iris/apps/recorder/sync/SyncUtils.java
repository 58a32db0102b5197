/*
 * Decides whether a sync may run and, if so, schedules one for the configured Google account.
 * Every request path ends in requestSync. It merges a flag into SyncSettings, checks canSync and
 * looks up the account. It then cancels any queued sync on the shared SyncHandlerThread and
 * schedules a fresh message, so repeated calls collapse into one sync.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Message;

import com.ls.iris.common.util.LogUtils;
import com.ls.iris.common.util.NetworkUtils;

public final class SyncUtils {
    
    /**
     * Matches only accounts of type com.google by exact name; a null name or no match gives null.
     */
    public static Account findAccountByName(Context context, String accountName) {
        if (accountName == null)
            return null;
        
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.google");
        for (Account account : accounts) {
            if (account.name.equals(accountName))
                return account;
        }
        return null;
    }
    
    public static boolean requestSyncNow(Context context) {
        return requestSyncDelayed(context, 1000);
    }
    
    public static boolean requestSyncFlag(Context context, int flag) {
        return requestSync(context, 1000, flag);
    }
    
    public static boolean requestSyncDelayed(Context context, long timeMillis) {
        return requestSync(context, timeMillis, 0);
    }
    
    public static boolean requestSync(Context context, long timeMillis, int flag) {
        SyncSettings settings = SyncSettings.getInstance(context);
        // Flags are added before any check, so they are recorded even when this call returns
        // false.
        settings.addFlags(flag);
        if (canSync(context, settings, null, false)) {
            Account acct = findAccountByName(context, settings.getAccountName());
            if (acct != null) {
                SyncHandlerThread threadWrapper = SyncHandlerThread.getInstance();
                
                // Cancelling first means a new call replaces a sync that is still waiting. For
                // example, a request for 1000 ms made after one for 60000 ms leaves only the 1000
                // ms sync.
                threadWrapper.cancelPendingSync();
                Message syncMessage = threadWrapper.createSyncMessage(acct);
                threadWrapper.scheduleMessage(syncMessage, timeMillis);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks run in this order: sync enabled, account set, any network, Wi-Fi if required, charger
     * if required. When a SyncResult is given, only the three device-condition failures raise its
     * I/O exception count. verbose only controls logging.
     */
    public static boolean canSync(Context context, SyncSettings settings, SyncResult syncResult, boolean verbose) {
        if (!settings.isSyncEnabled()) {
            if (verbose)
                LogUtils.info("SyncUtils", "canSync(): Sync disabled.");
            return false;
        }

        if (settings.getAccountName() == null) {
            if (verbose)
                LogUtils.info("SyncUtils", "canSync(): Sync account is not set.");
            return false;
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            if (verbose)
                LogUtils.info("SyncUtils", "canSync(): No network.");
            if (syncResult != null) syncResult.stats.numIoExceptions++;
            return false;
        }

        if (settings.isWifiOnly() && !NetworkUtils.isWifiConnected(context)) {
            if (verbose)
                LogUtils.info("SyncUtils", "canSync(): Not connected to Wi-Fi.");
            if (syncResult != null) syncResult.stats.numIoExceptions++;
            return false;
        }

        if (settings.isChargerOnly() && !isCharging(context)) {
            if (verbose)
                LogUtils.info("SyncUtils", "canSync(): Not on charger.");
            if (syncResult != null) syncResult.stats.numIoExceptions++;
            return false;
        }

        return true;
    }
    
    @SuppressLint("InlinedApi")
    public static boolean isCharging(Context context) {
        // Registering a null receiver for the sticky battery broadcast just returns its last
        // intent. EXTRA_PLUGGED defaults to -1, which matches no plug type.
        Intent intent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // USB plugged, AC plugged or wireless plugged (see below)
        boolean isCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
        
        // BATTERY_PLUGGED_WIRELESS exists only from API 17 onward, so it is compared only there.
        if (Build.VERSION.SDK_INT >= 17) {
            isCharging |= (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);
        }
        
        return isCharging;
    }
    
}
