/*
 * Opens Settings from the home screen's menu and checks what its rows store, hide and open, locked
 * and unlocked. The server is started per test with BastionServer.start or
 * PromoHelperTest.grantingServer and stopped in tearDown. setUp resets the unlock singletons and
 * clears the process-wide volume list, so no state carries over from another test. open checks
 * that the preference rows are shown, row finds a row by its key string, and click and choose act
 * on the rows through the list as a user would. Results arrive as stored preferences, rows added
 * or removed, started activities, dialogs and toasts; awaitToast waits for the server's reply.
 */
package com.ls.iris.apps.recorder.ui;

import static com.ls.iris.apps.recorder.utils.PromoHelperTest.grantingServer;
import static com.ls.iris.apps.recorder.utils.PromoHelperTest.resetSingletons;
import static com.ls.iris.apps.recorder.utils.PromoHelperTest.runPromoKeyService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calveria.core.common.Config;
import com.calveria.stub.BastionServer;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.ui.dialog.UpgradeDialog;
import com.ls.iris.apps.recorder.utils.RecorderNotifications;
import com.ls.iris.apps.recorder.utils.RecordingLauncher;
import com.ls.iris.common.Environment;
import com.ls.iris.common.StorageType;
import com.ls.iris.common.StorageVolume;
import com.ls.iris.engines.soundprocessing.recorder.RecordFormat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Settings as the home screen's menu opens it, with the unlock service's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    private BastionServer server;
    private SettingsActivity settings;
    private PreferenceFragment fragment;

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // The storage volumes are a process-wide set: scan this test's storage anew.
        Environment.getVolumes().clear();
    }

    @After
    public void tearDown() {
        // offlineRestoreAsksForAConnection starts no server, so the field may be null here.
        if (server != null) {
            server.stop();
        }
    }

    /** The home screen starts the unlock SDK and opens Settings from its menu. */
    private void open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        // Takes the intent the menu click started and builds Settings from it. The screen starts
        // with whatever extras the home screen put there.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentByTag("SettingsActivity.fragments.GeneralPreferenceFragment");
        // The rows are on screen, not the list's empty text.
        assertEquals(android.view.View.GONE, fragment.getView().findViewById(android.R.id.empty).getVisibility());
    }

    private Preference row(int key) {
        return fragment.findPreference(app.getString(key));
    }

    private void click(Preference preference) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matched by identity among the adapter's items, so only a row that is actually shown
            // can be clicked.
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // A row removed from the screen, or never added, ends up here.
        throw new AssertionError("no row " + preference.getKey());
    }

    private void choose(ListPreference preference, String value) {
        click(preference);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The value must be one of the row's entry values; the list index equals the value's
        // index.
        int index = preference.findIndexOfValue(value);
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        // The list dismisses its dialog from a post to the dialog's window, which Robolectric
        // does not run here: dismiss it as that post would.
        dialog.dismiss();
        // Runs the work the choice posted, such as change listeners and summary updates.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void awaitToast() throws InterruptedException {
        // Fifteen seconds for the round trip to the server.
        long end = System.currentTimeMillis() + 15000;
        while (ShadowToast.getLatestToast() == null) {
            assertTrue("no message", System.currentTimeMillis() < end);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void rowsStoreWhatTheRecorderReadsOpenSyncAndQualityAsksForTheFullVersion() throws Exception {
        server = BastionServer.start(app);
        open();
        // Baseline count of backup requests, so the check after the choice sees the new one.
        int backups = shadowOf(new BackupManager(app)).getDataChangedCount();
        choose((ListPreference) row(R.string.key_pref_audio_file_format), "pcm");
        assertEquals(RecordFormat.PCM, RecordingLauncher.getAudioFormat(app));
        // The pcm value shows as WAV in the row's summary.
        assertEquals("WAV", row(R.string.key_pref_audio_file_format).getSummary().toString());
        assertTrue(shadowOf(new BackupManager(app)).getDataChangedCount() > backups);
        click(row(R.string.key_pref_notification_led));
        // A single click leaves the LED setting off.
        assertFalse(RecorderNotifications.isLedEnabled(app));
        click(row(R.string.key_preference_sync));
        assertEquals(SyncPreferencesActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        ListPreference quality = (ListPreference) row(R.string.key_pref_sound_quality);
        click(quality);
        // While locked, quality does not open its list; it shows the full-version dialog and keeps
        // MEDIUM.
        assertFalse(quality.getDialog().isShowing());
        assertEquals(app.getString(R.string.full_version_required),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals(QualityLevel.MEDIUM, RecordingLauncher.getSoundQuality(app));
        // The destination row is absent until the full version is unlocked.
        assertNull(row(R.string.key_pref_recording_destination));
    }

    @Test
    public void fullVersionFromTheServerIsKeptAndUnlocksQualityAndDestination() throws Exception {
        File card = new File(app.getFilesDir(), "card");
        // Builds a volume for a folder under the app's files through its (String, File)
        // constructor, then marks it USB. Added to the global set, it is what the destination row
        // offers.
        StorageVolume volume = ReflectionHelpers.callConstructor(StorageVolume.class,
                ReflectionHelpers.ClassParameter.from(String.class, card.getPath()),
                ReflectionHelpers.ClassParameter.from(File.class, card));
        ReflectionHelpers.setField(volume, "type", StorageType.USB);
        Environment.getVolumes().add(volume);
        server = grantingServer(app, "FEATURE_NO_ADS", "FEATURE_CATEGORIES", "FEATURE_TAGS", "FEATURE_SDCARD", "FEATURE_API");
        open();
        // The buy row is there before restoring.
        assertNotNull(row(R.string.key_pref_buy_full_version));
        // Clicking the promo row restores what the server grants. The toast marks the end of that,
        // after which both rows are gone.
        click(row(R.string.key_pref_promo_code));
        awaitToast();
        assertNull(row(R.string.key_pref_promo_code));
        assertNull(row(R.string.key_pref_buy_full_version));
        assertEquals(app.getString(R.string.All_PRO_Features_are_unlocked),
                row(R.string.key_pref_promo_code_progress).getSummary().toString());
        runPromoKeyService(app);
        String stored = app.getSharedPreferences("security_prefs", 0).getString("FEATURE_TAGS", null);
        // Also requires an entry to be stored, since contains on null would throw.
        assertFalse(stored.contains("whatever"));

        choose((ListPreference) row(R.string.key_pref_sound_quality), "low");
        assertEquals(QualityLevel.LOW, RecordingLauncher.getSoundQuality(app));
        choose((ListPreference) row(R.string.key_pref_recording_destination), card.getAbsolutePath());
        assertEquals(volume, Environment.getRecordingVolume(app));

        // A fresh singleton and screen must read the unlock back from storage, not from memory.
        resetSingletons();
        open();
        assertNull(row(R.string.key_pref_buy_full_version));
        assertEquals(app.getString(R.string.Unlocked), row(R.string.key_pref_promo_code_progress).getTitle().toString());
    }

    @Test
    public void redeemingACodeShowsTheInvalidCodeMessage() throws Exception {
        server = BastionServer.start(app);
        open();
        // Calls the code handler directly. The promo row disappears at once while the request is
        // in flight.
        settings.onTagChanged(null, "FREE-PRO");
        assertNull(row(R.string.key_pref_promo_code));
        awaitToast();
        assertEquals(app.getString(R.string.Invalid_promo_code), ShadowToast.getTextOfLatestToast());
        // After the refusal the row comes back.
        assertNotNull(row(R.string.key_pref_promo_code));
    }

    /** Types the code in a shown UpgradeDialog and chooses Buy. */
    private void buyWithCode(String code) {
        UpgradeDialog.newInstance().showDialog(settings.getFragmentManager(), "dialog");
        // Runs the show transaction now, so the dialog exists before it is read.
        settings.getFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void codeTypedInTheUpgradeDialogReachesTheServerAndAnEmptyFieldBuys() throws Exception {
        final List<String> codes = new CopyOnWriteArrayList<>();
        Config config = Config.getInstance(app);
        // Uses the app's own key and secret, so requests are accepted. Each code offered is
        // recorded, and offerFor returns null, so every code is refused as invalid.
        server = BastionServer.start(app, new BastionServer(config.getString("ws.api.key"), config.getString("ws.api.secret")) {
            @Override
            protected JSONObject offerFor(String code, String installId) {
                codes.add(code);
                return null;
            }
        });
        open();
        buyWithCode(" ");
        assertNotNull(row(R.string.key_pref_promo_code));
        // A blank code never reaches the server and starts the purchase activity instead.
        assertNotNull(shadowOf(settings).getNextStartedActivity());
        buyWithCode(" FREE-PRO ");
        awaitToast();
        assertEquals(app.getString(R.string.Invalid_promo_code), ShadowToast.getTextOfLatestToast());
        // The padded code reaches the server trimmed, and the blank one never arrives.
        assertEquals(Arrays.asList("FREE-PRO"), codes);
        // A refused code starts no purchase.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void qualityChosenAfterUnlockingOnTheOpenScreenShowsInItsRow() throws Exception {
        server = grantingServer(app, "FEATURE_NO_ADS", "FEATURE_CATEGORIES", "FEATURE_TAGS", "FEATURE_SDCARD", "FEATURE_API");
        open();
        click(row(R.string.key_pref_promo_code));
        awaitToast();
        ListPreference quality = (ListPreference) row(R.string.key_pref_sound_quality);
        choose(quality, "high");
        // The choice shows at once on the screen that was unlocked while open; high is the first
        // entry.
        assertEquals(quality.getEntries()[0].toString(), quality.getSummary().toString());
    }

    @Test
    public void restoreWithNothingOwnedOffersTheFullVersion() throws Exception {
        server = BastionServer.start(app);
        open();
        click(row(R.string.key_pref_promo_code));
        // While the server is contacted, the progress row carries this title.
        assertEquals(app.getString(R.string.Contacting_server_), row(R.string.key_pref_promo_code_progress).getTitle().toString());
        long end = System.currentTimeMillis() + 15000;
        // The upgrade dialog arrives as a fragment tagged "dialog" once the server reports nothing
        // owned.
        while (settings.getFragmentManager().findFragmentByTag("dialog") == null) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(settings.getFragmentManager().findFragmentByTag("dialog") instanceof UpgradeDialog);
        assertNotNull(row(R.string.key_pref_promo_code));
        // Once the server has answered, the promo row is back and the progress row is gone.
        assertNull(row(R.string.key_pref_promo_code_progress));
    }

    @Test
    public void offlineRestoreAsksForAConnection() throws Exception {
        open();
        // With no active network, the click answers at once with a toast, so no waiting is needed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(row(R.string.key_pref_promo_code));
        assertEquals(app.getString(R.string.Internet_connection_is_required), ShadowToast.getTextOfLatestToast());
        assertNotNull(row(R.string.key_pref_promo_code));
    }

    @Test
    public void serverRefusingTheAppKeyGivesTheServerErrorMessage() throws Exception {
        // The server knows only another key and secret, so the app's requests fail with
        // Server_error instead of an invalid-code answer.
        server = BastionServer.start(app, new BastionServer("another-app", "its-secret"));
        open();
        settings.onTagChanged(null, "FREE-PRO");
        awaitToast();
        assertEquals(app.getString(R.string.Server_error), ShadowToast.getTextOfLatestToast());
    }
}
