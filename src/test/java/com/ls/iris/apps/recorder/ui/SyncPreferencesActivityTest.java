/*
 * Drives SyncPreferencesActivity under Robolectric and checks what it leaves behind: values in
 * SyncSettings, the account's automatic-sync flag, recorded sync requests and the enabled state of
 * the connectivity and charger receivers. setUp gives each test a connected Wi-Fi network, an
 * AC-plugged battery and a LocalDriveServer whose root URL goes into the drive.root.url system
 * property. The screen finishes some of its work later, so waitFor advances the main looper's
 * clock and polls a condition until it holds. SyncSettings and two helpers keep process-wide
 * singletons. resetSyncSettings clears them before and after each test, and some tests also call
 * it mid-way to show that values were stored and not only cached.
 */
package com.ls.iris.apps.recorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.drive.DrivePickerActivity;
import com.google.api.services.drive.model.File;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.sync.ChargerStateReceiver;
import com.ls.iris.apps.recorder.sync.ConnectivityStateReceiver;
import com.ls.iris.apps.recorder.sync.GoogleDriveAuthenticator;
import com.ls.iris.apps.recorder.sync.SyncFolder;
import com.ls.iris.apps.recorder.sync.SyncSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import localdrive.LocalDriveServer;

/**
 * The sync settings screen: no account, one or two accounts, the Drive folder picked against the
 * local Drive server, the Wi-Fi and charger switches and the sync switch, all read back through
 * SyncSettings.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncPreferencesActivityTest {
    /**
     * Content authority whose automatic-sync flag and sync requests are checked for the account.
     */
    private static final String AUTHORITY = "com.ls.iris.apps.recorder.light.provider";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Account first = new Account("first@example.com", "com.google");
    private final Account second = new Account("second@example.com", "com.google");
    private LocalDriveServer server;
    /**
     * Holds the screen launched last, so launch can take it down before starting another and
     * tearDown can close whatever is still open.
     */
    private ActivityController<SyncPreferencesActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Cleared first so that no singleton built by an earlier test carries its state into this
        // one.
        resetSyncSettings();
        server = new LocalDriveServer();
        // This is a process-wide system property, so tearDown must clear it or it would stay set
        // for later tests in the same JVM.
        System.setProperty("drive.root.url", server.getRootUrl());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected Wi-Fi network the active one for every test.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The battery state a device always has (read by the charger-only check).
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
    }

    @After
    public void tearDown() throws Exception {
        // The activity is destroyed inside try so that the server, the property and the singletons
        // are still released in finally if that teardown throws.
        try {
            if (controller != null) {
                controller.pause().stop().destroy();
                // Runs whatever the destroy posted to the main looper before the next test starts.
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop();
            System.clearProperty("drive.root.url");
            resetSyncSettings();
        }
    }

    @Test
    public void noAccountOffersTheAddAccountScreen() {
        // Gives ACTION_ADD_ACCOUNT a resolvable settings activity on the shadow package manager,
        // so the intent fired by the add button has a target.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "AddAccountSettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_ADD_ACCOUNT), info);

        SyncPreferencesActivity activity = launch();

        Fragment shown = activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(String.valueOf(shown), shown instanceof NoAccountsFragment);
        // With no account, the sync switch in the options menu is disabled.
        assertFalse(syncSwitch(activity).isEnabled());
        View add = shown.getView().findViewById(R.id.fragment_no_accounts_button_add);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        // Robolectric records the started activity instead of launching it, and the test reads
        // back its action.
        assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theOnlyAccountIsChosenAndTheSyncSwitchRequestsASync() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(first);
        SyncPreferencesActivity activity = launch();
        // Sync is switched on before the account is chosen, and the checks below need both.
        syncSwitch(activity).setChecked(true);

        click(activity, R.string.key_preference_sync_sign_in);
        waitForAccount(activity, first);
        activity.onBackPressed();

        SyncSettings settings = SyncSettings.getInstance(app);
        assertEquals(first.name, settings.getAccountName());
        assertTrue(settings.isSyncEnabled());
        final ComponentName receiver = new ComponentName(app, ConnectivityStateReceiver.class);
        // Polled instead of asserted at once, because all three effects may appear only after the
        // looper runs. The request scheduled a second ahead (see waitFor) is reached after 1000 /
        // 50 = 20 rounds of looper time.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ContentResolver.getSyncAutomatically(first, AUTHORITY)
                        && app.getPackageManager().getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        && shadowOf(app.getContentResolver()).getStatus(first, AUTHORITY).syncRequests > 0;
            }
        });

        // Switched off again: the receiver and the account's automatic sync are off.
        activity = launch();
        // launch destroyed the previous screen first. Switching off here must clear the automatic
        // sync of the same account and disable the same receiver.
        syncSwitch(activity).setChecked(false);
        activity.onBackPressed();
        assertFalse(SyncSettings.getInstance(app).isSyncEnabled());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ContentResolver.getSyncAutomatically(first, AUTHORITY)
                        && app.getPackageManager().getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            }
        });
    }

    @Test
    public void withTwoAccountsTheListPicksOne() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(first);
        shadowOf(AccountManager.get(app)).addAccount(second);
        SyncPreferencesActivity activity = launch();
        syncSwitch(activity).setChecked(true);

        click(activity, R.string.key_preference_sync_sign_in);
        // The account chooser is the latest dialog. Its list is found by walking the decor view,
        // since no id for it is used here.
        ListView list = findListView(((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView());
        assertEquals(2, list.getAdapter().getCount());
        // Position 1, with id 1, is the second row of the two, and the test expects it to be the
        // second account.
        list.performItemClick(null, 1, 1);
        waitForAccount(activity, second);
        activity.onBackPressed();

        assertEquals(second.name, SyncSettings.getInstance(app).getAccountName());
    }

    @Test
    public void theFolderPickedOnDriveIsStored() throws Exception {
        SyncPreferencesActivity activity = launchSignedIn();
        // A folder and a plain-text file are inserted on the local server through the app's own
        // Drive service for the first account. This lets the picker be checked for listing the
        // folder only.
        File folder = GoogleDriveAuthenticator.buildDriveService(app, GoogleDriveAuthenticator.buildCredential(app, first))
                .files().insert(new File().setTitle("Interviews").setMimeType("application/vnd.google-apps.folder")).execute();
        GoogleDriveAuthenticator.buildDriveService(app, GoogleDriveAuthenticator.buildCredential(app, first))
                .files().insert(new File().setTitle("notes.txt").setMimeType("text/plain")).execute();

        click(activity, R.string.key_preference_sync_folder);
        // The folder row launches through an IntentSender. The shadow keeps the request so it can
        // be sent, and its request code is reused when the result is delivered.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        request.send();
        Intent pick = shadowOf(app).getNextStartedActivity();
        // The picker is built from the started intent, because Robolectric does not launch it.
        final DrivePickerActivity picker = Robolectric.buildActivity(DrivePickerActivity.class, pick).setup().get();
        // The picker has no list adapter until its listing is ready, so the test waits for one.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return picker.getListAdapter() != null;
            }
        });
        // One row only: the folder is listed and notes.txt is not.
        assertEquals(1, picker.getListAdapter().getCount());
        assertEquals("Interviews", picker.getListAdapter().getItem(0));
        picker.getListView().performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Delivers the picker's result to the settings screen under the original request code,
        // which Robolectric does not do by itself.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        final SyncSettings settings = SyncSettings.getInstance(app);
        // Waits until a sync folder has been stored.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settings.getSyncFolder() != null;
            }
        });
        // The stored SyncFolder keeps the Drive id in folderName and the title in accountName, and
        // the row's summary shows the title.
        assertEquals(folder.getId(), settings.getSyncFolder().folderName);
        assertEquals("Interviews", settings.getSyncFolder().accountName);
        assertEquals("Interviews", preference(activity, R.string.key_preference_sync_folder).getSummary());
        // Dropping the singletons and reading again shows that the folder was persisted, not only
        // held in memory.
        resetSyncSettings();
        SyncFolder stored = SyncSettings.getInstance(app).getSyncFolder();
        assertEquals(folder.getId(), stored.folderName);
    }

    @Test
    public void theSwitchesAreStoredForSyncSettings() throws Exception {
        SyncPreferencesActivity activity = launchSignedIn();
        SyncSettings settings = SyncSettings.getInstance(app);
        // Starting values for a freshly signed-in account: Wi-Fi only on, charger only off. Each
        // click below flips one of them.
        assertTrue(settings.isWifiOnly());
        assertFalse(settings.isChargerOnly());

        click(activity, R.string.key_preference_sync_on_wifi_only);
        click(activity, R.string.key_preference_sync_on_charger_only);

        assertFalse(settings.isWifiOnly());
        assertTrue(settings.isChargerOnly());
        // Turning charger-only on must enable ChargerStateReceiver, possibly only after the looper
        // runs.
        final ComponentName charger = new ComponentName(app, ChargerStateReceiver.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getPackageManager().getComponentEnabledSetting(charger) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            }
        });
        // A fresh instance must read back both flipped values.
        resetSyncSettings();
        settings = SyncSettings.getInstance(app);
        assertFalse(settings.isWifiOnly());
        assertTrue(settings.isChargerOnly());
    }

    @Test
    public void anAccountGoneFromTheDeviceIsSignedOut() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(first);
        // The stored account is not among the device accounts, which hold only first, and sync is
        // also on, so the screen starts from a signed-in state it has to undo.
        SyncSettings.getInstance(app).setAccount(new Account("gone@example.com", "com.google"), true);
        SyncSettings.getInstance(app).setSyncEnabled(true, false);
        SyncPreferencesActivity activity = launch();

        // The screen shows the signed-out layout: the sign-in row is back, the account row is gone
        // and the folder row is disabled. The stored name is cleared once back is pressed.
        assertNotNull(preference(activity, R.string.key_preference_sync_sign_in));
        assertNull(preference(activity, R.string.key_preference_sync_accounts));
        assertFalse(preference(activity, R.string.key_preference_sync_folder).isEnabled());
        activity.onBackPressed();
        assertNull(SyncSettings.getInstance(app).getAccountName());
    }

    //----< Helpers >-----------------------------------------------------------------------------

    private SyncPreferencesActivity launch() {
        // Only one screen lives at a time. The old one goes through pause, stop and destroy before
        // a new one is set up.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(SyncPreferencesActivity.class).setup();
        // Runs what setup posted to the main looper before the screen is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The screen for a stored, enabled account: it connects to it on its own. */
    private SyncPreferencesActivity launchSignedIn() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(first);
        SyncSettings settings = SyncSettings.getInstance(app);
        // Stores the account and turns sync on before launch, so the screen starts signed in and
        // waitForAccount only waits for it to connect.
        settings.setAccount(first, true);
        settings.setSyncEnabled(true, false);
        SyncPreferencesActivity activity = launch();
        waitForAccount(activity, first);
        return activity;
    }

    private static CompoundButton syncSwitch(Activity activity) {
        // The sync switch is the action view of a menu item, reached through the shadow's options
        // menu.
        return (CompoundButton) shadowOf(activity).getOptionsMenu()
                .findItem(R.id.activity_settings_sync_menu_switch).getActionView();
    }

    private static PreferenceFragment fragment(Activity activity) {
        // The cast holds only while a PreferenceFragment fills android.R.id.content. With no
        // account, NoAccountsFragment is shown there instead.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Preference preference(Activity activity, int key) {
        // Keys are string resources, so the row is looked up by the resolved string. The result is
        // null when the screen has no such row.
        return fragment(activity).findPreference(activity.getString(key));
    }

    /** Taps the preference's row in the screen's list. */
    private static void click(Activity activity, int key) {
        Preference preference = preference(activity, key);
        assertNotNull(activity.getString(key), preference);
        // performItemClick needs a list position, not a Preference, so the row is found by
        // comparing each adapter item by identity with the preference.
        ListView list = fragment(activity).getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                // Runs the click's follow-up work on the main looper before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when the preference exists but has no row in the list.
        throw new AssertionError("No row for " + activity.getString(key));
    }

    /** Waits until the account row names the account and the options can be used. */
    private void waitForAccount(final Activity activity, final Account account) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ready means the account row exists with the account name as its summary and the
                // folder row is enabled.
                Preference row = preference(activity, R.string.key_preference_sync_accounts);
                return row != null && account.name.equals(row.getSummary())
                        && preference(activity, R.string.key_preference_sync_folder).isEnabled();
            }
        });
        // Once the account is connected, the sign-in row must be gone.
        assertNull(preference(activity, R.string.key_preference_sync_sign_in));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 50 ms looper time plus a 25 ms real sleep: 10 s on the looper
        // clock and at least 5 s of wall time before it gives up.
        for (int i = 0; i < 200; i++) {
            // The clock moves too, for the sync request that is scheduled a second ahead.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            // idleFor moves only the looper's clock, so the real sleep gives work on other threads
            // wall-clock time to finish.
            Thread.sleep(25);
        }
        throw new AssertionError("Timed out");
    }

    private static ListView findListView(View view) {
        // Depth-first search that returns the first ListView found, or null when there is none
        // under the view.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** SyncSettings and its helpers are process-wide: a fresh one reads what was stored. */
    private static void resetSyncSettings() throws Exception {
        // Each of the three classes must declare a static field named instance, or reflection
        // throws and setUp or tearDown fails.
        for (String name : new String[]{"SyncSettings", "SyncFlagTracker", "InstallationHelper"}) {
            Field instance = Class.forName("com.ls.iris.apps.recorder.sync." + name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
