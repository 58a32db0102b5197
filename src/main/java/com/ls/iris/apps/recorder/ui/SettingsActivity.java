/*
 * Shows a single-pane settings screen whose only content is GeneralPreferenceFragment. The
 * activity remembers which activity launched it, so that Up navigation returns there, and it
 * forwards redeemed promo codes from TagChangeListener to the fragment. The fragment builds its
 * screen from XML resources in onCreate and wires listeners for audio format, sound quality,
 * recording destination, sync and the LED setting. Quality and destination changes are gated on
 * PromoHelper.hasAllFeatures(), and an upgrade prompt is shown otherwise. The promo flow swaps the
 * promo-code entry for a progress entry while the server is contacted, then either restores the
 * entry or shows the unlocked state.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.StringRes;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.apps.recorder.ui.dialog.TagChangeListener;
import com.ls.iris.apps.recorder.ui.dialog.UpgradeDialog;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.apps.recorder.utils.HelpUtils;
import com.ls.iris.apps.recorder.utils.LicenseCallback;
import com.ls.iris.apps.recorder.utils.LicenseError;
import com.ls.iris.apps.recorder.utils.PromoCallback;
import com.ls.iris.apps.recorder.utils.PromoHelper;
import com.ls.iris.apps.recorder.utils.RecordingLauncher;
import com.ls.iris.apps.recorder.utils.UpgradeHelper;
import com.ls.iris.common.Environment;
import com.ls.iris.common.StorageVolume;
import com.ls.iris.common.ui.ProgressPreference;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.common.util.NetworkUtils;
import com.ls.iris.common.util.ObjectUtils;
import com.ls.iris.engines.soundprocessing.recorder.RecordFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SettingsActivity extends PreferenceActivity implements TagChangeListener {

  /**
   * Singleton obtained in onCreate and used by onTagChanged to redeem codes; it is null until
   * onCreate has run.
   */
  private PromoHelper purchaseManager;
  /**
   * Activity to navigate Up to. It is null when the activity was started without EXTRA_PARENT,
   * which makes Up fall back to the manifest parent.
   */
  private Class<? extends Activity> parentClass;

  /**
   * Passes the caller's class as a Serializable extra so that Up navigation can rebuild an intent
   * for exactly that activity.
   */
  public static void start(Activity parent) {
    Intent intent = new Intent(parent, SettingsActivity.class);
    intent.putExtra(EXTRA_PARENT, parent.getClass());
    parent.startActivity(intent);
  }

  public static void startForResult(Activity parent, int requestCode) {
    Intent intent = new Intent(parent, SettingsActivity.class);
    intent.putExtra(EXTRA_PARENT, parent.getClass());
    parent.startActivityForResult(intent, requestCode);
  }

  /**
   * Called with a newly entered promo code. The fragment must already be added under
   * GENERAL_PREFERENCE_FRAGMENT_TAG, otherwise this throws.
   */
  @Override
  public void onTagChanged(String oldTag, final String newTag) {
    final GeneralPreferenceFragment fragment = (GeneralPreferenceFragment)
        getFragmentManager().findFragmentByTag(GENERAL_PREFERENCE_FRAGMENT_TAG);

    if (fragment == null) {
      throw new RuntimeException("GeneralPreferenceFragment not found");
    }

    // Replaces the promo-code entry with the progress entry; a null title keeps whatever title the
    // progress entry already has.
    fragment.removePromoPreference();
    fragment.setPromoProgressTitle(null);

    final Context context = getApplicationContext();
    if (context != null) {
      // The callbacks can arrive after the fragment is detached, so fragment UI is touched only
      // while isAdded() holds.
      purchaseManager.redeemCode(newTag, new LicenseCallback() {
        @Override public void onPromosLoaded(String originalCode, List<PromoFeature> purchased) {
          if (fragment.isAdded()) {
            fragment.refreshPromoState(true);
          }
        }

        @Override public void onLicenseError(String code, LicenseError error) {
          if (fragment.isAdded()) {
            fragment.removePromoProgress();
            fragment.setupPromoPreference(SettingsActivity.this);
          }
          CharSequence message = PromoHelper.getErrorMessage(
              SettingsActivity.this, ObjectUtils.requireNonNull(error));
          // Uses the application context captured above, so the error toast does not depend on
          // this activity still being alive.
          Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
      });
    }
  }

  /**
   * Only GeneralPreferenceFragment may be loaded by name through the PreferenceActivity fragment
   * extras; any other class name is rejected.
   */
  @Override protected boolean isValidFragment(String fragmentName) {
    return fragmentName.equals(GeneralPreferenceFragment.class.getName());
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    // The orientation is requested before super.onCreate so the window is not first laid out in
    // landscape.
    if (getResources().getBoolean(R.bool.portrait_only)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    super.onCreate(savedInstanceState);
    getActionBar().setDisplayHomeAsUpEnabled(true);

    setContentView(R.layout.activity_settings_single_pane);

    // Saved state takes priority over the intent, matching what onSaveInstanceState writes back on
    // recreation.
    if (savedInstanceState != null) {
      parentClass = (Class<? extends Activity>) savedInstanceState.getSerializable(EXTRA_PARENT);
    } else {
      parentClass = (Class<? extends Activity>) getIntent().getSerializableExtra(EXTRA_PARENT);
    }

    purchaseManager = PromoHelper.getInstance(this);
  }

  @Override
  public boolean onIsMultiPane() {
    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // With a known parent, navigateUpTo targets that activity; otherwise navigateUpFromSameTask
      // uses the parent declared for this activity.
      case android.R.id.home:
        if (parentClass != null) {
          Intent upIntent = new Intent(this, parentClass);
          NavUtils.navigateUpTo(this, upIntent);
        } else {
          NavUtils.navigateUpFromSameTask(this);
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable(EXTRA_PARENT, parentClass);
  }

  /**
   * Analytics sessions are paired with onStop, so each visible period of the screen is one
   * session.
   */
  @Override protected void onStart() {
    super.onStart();
    Analytics.startSession(this);
    Analytics.logActivityStarted(getClass().getSimpleName());
  }

  @Override protected void onStop() {
    super.onStop();
    Analytics.endSession(this);
  }

  /**
   * Log tag used by the fragment's debug output.
   */
  private static final String TAG = "SettingsActivity";

  private static final String GENERAL_PREFERENCE_FRAGMENT_TAG =
      "SettingsActivity.fragments.GeneralPreferenceFragment";

  private static final String EXTRA_PARENT = "SettingsActivity.extras.PARENT";

  public static final class GeneralPreferenceFragment extends PreferenceFragment {

    private Preference syncPreference;

    /**
     * Resolves a preference key from a string resource; it returns null when no preference with
     * that key is on the screen.
     */
    private Preference findPreferenceById(@StringRes int id) {
      return super.findPreference(getText(id));
    }

    /**
     * The sync preference is assumed to exist in the inflated XML; a missing key would fail at
     * setOnPreferenceClickListener.
     */
    private void setupSyncPreference(final Context context) {
      syncPreference = findPreference(context.getString(R.string.key_preference_sync));
      syncPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          Activity activity = getActivity();
          if (activity != null) {
            Intent intent = new Intent(activity, SyncPreferencesActivity.class);
            activity.startActivity(intent);
          }
          return true;
        }
      });
    }

    /**
     * Fills the quality entries for the currently configured format. Without the full version, a
     * click cancels the already opened list dialog and shows an upgrade prompt instead.
     */
    private static void setupQualityPreference(final Context context, final ListPreference preference) {
      RecordFormat format = RecordingLauncher.getAudioFormat(context);
      updateQualityEntries(context, preference, format);
      preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override public boolean onPreferenceClick(Preference pref) {
          Analytics.logClick("Sound quality");
          PromoHelper purchaseManager = PromoHelper.requireInstance();
          if (!purchaseManager.hasAllFeatures()) {
            // PreferenceActivity opens the list dialog before calling this listener, which is why
            // the dialog is dismissed here rather than prevented.
            preference.getDialog().dismiss();
            UpgradeHelper.showResourceDialog(context, R.string.full_version_required,
                R.string.change_audio_quality_feature_is_available_in_full_version_would_you_like_to_buy_full_version_);
            Analytics.logInterestedSoundQuality();
            return true;
          }
          return false;
        }
      });
    }

    /**
     * Shared across fragment instances. It updates the summary to the chosen entry's label and
     * tells BackupManager the data changed, and it is attached only once all features are owned.
     */
    private static OnPreferenceChangeListener qualityChangeListener = new OnPreferenceChangeListener() {
      @Override public boolean onPreferenceChange(Preference preference, Object value) {
        String stringValue = value.toString();
        if (preference instanceof ListPreference) {
          ListPreference listPref = (ListPreference) preference;
          int prefIndex = listPref.findIndexOfValue(stringValue);
          // A value that is not among the entry values leaves the summary unchanged and triggers
          // no backup.
          if (prefIndex >= 0) {
            preference.setSummary(listPref.getEntries()[prefIndex]);
            BackupManager backupManager = new BackupManager(preference.getContext());
            backupManager.dataChanged();
          }
        } else {
          preference.setSummary(stringValue);
          BackupManager backupManager = new BackupManager(preference.getContext());
          backupManager.dataChanged();
        }
        return true;
      }
    };

    /**
     * Invokes the listener directly with the stored value so the summary reflects it even when the
     * listener is not attached. The fallback is the first item of pref_sound_quality_list_values.
     */
    private static void initQualityPreference(Preference preference) {
      if (PromoHelper.requireInstance().hasAllFeatures()) {
        preference.setOnPreferenceChangeListener(qualityChangeListener);
      }
      Context context = preference.getContext();
      String defaultValue = context.getResources().getStringArray(R.array.pref_sound_quality_list_values)[0];
      qualityChangeListener.onPreferenceChange(preference,
          PreferenceManager.getDefaultSharedPreferences(context).getString(preference.getKey(), defaultValue));
    }

    /**
     * Called after a successful redemption, or at start-up when any feature is owned. Full unlock
     * removes the buy entry and enables the quality listener, so later quality changes update the
     * summary.
     */
    void refreshPromoState(boolean showToast) {
      removePromoPreference();
      PromoHelper purchaseManager = PromoHelper.requireInstance();
      if (purchaseManager.hasAllFeatures()) {
        removeBuyPreference();
        qualityPreference.setOnPreferenceChangeListener(qualityChangeListener);
      }

      String progressKey = getString(R.string.key_pref_promo_code_progress);
      ProgressPreference progressPreference = (ProgressPreference) findPreference(progressKey);
      // setPromoProgressTitle inflates the progress entry when it is missing, so the second lookup
      // returns it.
      if (progressPreference == null) {
        setPromoProgressTitle(getText(R.string.Unlocked));
        progressPreference = (ProgressPreference) findPreference(progressKey);
      } else {
        progressPreference.setTitle(getText(R.string.Unlocked));
      }
      progressPreference.setVisible(false);

      Activity activity = getActivity();
      // The summary and toast need a live activity, and detached calls skip them; showToast is
      // false on the start-up path from onCreate.
      if (activity != null) {
        progressPreference.setSummary(purchaseManager.describeUnlockedFeatures());
        if (showToast) {
          Toast.makeText(activity, getString(R.string.The_promo_code_has_been_successfully_redeemed____,
              purchaseManager.describeUnlockedFeatures()), Toast.LENGTH_SHORT).show();
        }
      }
    }

    /**
     * Offline, it shows a single reused toast. Online, it swaps the promo entry for "Contacting
     * server" and restores purchases. Failure or an empty result restores the promo entry, and an
     * empty result also opens UpgradeDialog.
     */
    private final OnPreferenceClickListener promoClickListener = new OnPreferenceClickListener() {
      @Override public boolean onPreferenceClick(Preference pref) {
        final Activity activity = getActivity();
        if (activity == null) {
          return false;
        }
        if (!NetworkUtils.isOnline(activity)) {
          if (toast == null) {
            toast = Toast.makeText(activity, R.string.Internet_connection_is_required,
                Toast.LENGTH_LONG);
          }
          // A missing view or window token means the toast is not on screen, so repeated taps do
          // not queue duplicate toasts.
          if (toast.getView() == null || toast.getView().getWindowToken() == null) {
            toast.show();
          }
        } else {
          removePromoPreference();
          setPromoProgressTitle(getText(R.string.Contacting_server_));
          PromoHelper.requireInstance().restorePurchases(new PromoCallback() {
            @Override public void onPromoFailed() {
              if (isAdded()) {
                removePromoProgress();
                setupPromoPreference(activity);
              }
            }

            @Override public void onPromosReceived(List<PromoFeature> features) {
              if (features.size() == 0) {
                for (PromoFeature feature : features) {
                  LogUtils.debug(TAG, "Feature: " + feature.name());
                }
                if (isAdded()) {
                  removePromoProgress();
                  setupPromoPreference(activity);
                }
                UpgradeDialog.newInstance().showDialog(activity.getFragmentManager(), "dialog");
              } else {
                // A non-empty feature list counts as unlocked and refreshes the screen with a
                // confirmation toast.
                refreshPromoState(true);
              }
            }
          });
        }
        return true;
      }
    };

    /**
     * Keeps the summary in sync with the chosen format and rebuilds the quality size estimates for
     * it. The listener is also called once directly with the stored value (default "aac") to set
     * the initial summary.
     */
    private void setupAudioFormatPreference(final Activity activity) {
      final ListPreference audioFormatPref = (ListPreference) findPreferenceById(R.string.key_pref_audio_file_format);
      if (audioFormatPref == null) {
        throw new RuntimeException("Audio format prefrence not found");
      }
      final OnPreferenceChangeListener callback = new OnPreferenceChangeListener() {
        @Override public boolean onPreferenceChange(Preference preference, Object value) {
          String stringValue = ObjectUtils.requireNonNull(value.toString());
          ListPreference listPref = (ListPreference) preference;
          int prefIndex = listPref.findIndexOfValue(stringValue);
          if (prefIndex >= 0) {
            preference.setSummary(listPref.getEntries()[prefIndex]);
            BackupManager backupManager = new BackupManager(preference.getContext());
            backupManager.dataChanged();

            // During the initial call from onCreate, qualityPreference is still null because it is
            // assigned afterwards. There, setupQualityPreference builds the entries from
            // RecordingLauncher's current format instead.
            if (qualityPreference != null) {
              RecordFormat format = RecordFormat.fromName(stringValue);
              updateQualityEntries(activity, qualityPreference, format);
            }
          }
          return true;
        }
      };
      audioFormatPref.setOnPreferenceChangeListener(callback);

      SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
      String key = activity.getString(R.string.key_pref_audio_file_format);
      String defaultValue = "aac";
      callback.onPreferenceChange(
          audioFormatPref,
          prefs.getString(key, defaultValue));
    }

    /**
     * Logs the new on/off state to analytics; returning true lets the framework store the value.
     * The value is cast to Boolean, so the preference must be a two-state preference.
     */
    private void setupLedPreference(Context context) {
      Preference pref = findPreference(getText(R.string.key_pref_notification_led));
      pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
          Map<String, String> params = new HashMap<>();
          params.put("enabled", ((Boolean) value).toString());
          Analytics.logClickEvent("Device LED", params);
          return true;
        }
      });

    }

    /**
     * Relabels the three entries (high, medium, low) with the estimated megabytes per minute for
     * the given format; entry values stay as defined in XML. getEntry() returns the label matching
     * the current value, so the summary follows the rebuilt labels.
     */
    static void updateQualityEntries(Context context, ListPreference qualityPreference, RecordFormat format) {
      RecordingLauncher launcher = RecordingLauncher.getInstance(context);
      CharSequence[] entries = {
          context.getString(R.string.high_f_mb_min,
          launcher.estimateMegabytesPerMinute(format, QualityLevel.HIGH)),
          context.getString(R.string.medium_f_mb_min,
              launcher.estimateMegabytesPerMinute(format, QualityLevel.MEDIUM)),
          context.getString(R.string.low_f_mb_min,
              launcher.estimateMegabytesPerMinute(format, QualityLevel.LOW))
      };
      qualityPreference.setEntries(entries);
      qualityPreference.setSummary(qualityPreference.getEntry());
    }

    private ListPreference qualityPreference;

    /**
     * Removal happens at the root screen, which is where setupBuyPreference inflates the buy
     * entry.
     */
    private void removeBuyPreference() {
      PreferenceScreen rootScreen = getPreferenceScreen();

      String key = getString(R.string.key_pref_buy_full_version);
      Preference buyPreference = rootScreen.findPreference(key);
      if (buyPreference != null) {
        rootScreen.removePreference(buyPreference);
      }

    }

    /**
     * Without a writable secondary volume there is no choice to make, so the entry is removed from
     * the general category.
     */
    private void setupRecordingDestination(Context context) {
      final ListPreference destPreference =
          (ListPreference) findPreference(context.getString(R.string.key_pref_recording_destination));

      if (Environment.hasWritableSecondaryVolume()) {
        destPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
          @Override public boolean onPreferenceClick(Preference preference) {
            PromoHelper promoHelper = PromoHelper.requireInstance();
            if (!promoHelper.hasAllFeatures()) {
              ListPreference listPreference = (ListPreference) preference;
              listPreference.getDialog().dismiss();
              UpgradeHelper.showResourceDialog(preference.getContext(), R.string.full_version_required,
                  R.string.Changing_recording_storage_is_available_in_full_version_only_Would_you_like_to_buy_full_version_);
              Analytics.logInterestedDestination();
            }
            return true;
          }
        });
        // Entry values are the two volume paths, in the order primary then secondary; the summary
        // compares against values[0] to pick "Device memory" or "Memory card".
        final String[] values = {
          Environment.getPrimaryVolume().getPath(),
          Environment.getSecondaryVolume().getPath()
        };
        destPreference.setEntryValues(values);

        String recVol = Environment.getRecordingVolume(context).getPath();
        destPreference.setValue(recVol);
        destPreference.setSummary(recVol.toString().equals(values[0]) ? R.string.Device_memory : R.string.Memory_card);

        // Returns false so the framework does not apply the value itself. The listener saves the
        // volume through Environment, sets the value and summary directly, and then requests a
        // backup.
        destPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference, Object value) {
            Activity activity = getActivity();
            if (value != null && activity != null) {
              String path = (String) value;
              StorageVolume volume = Environment.findVolumeByPath(path);
              // A selected path must map back to a known volume; otherwise this throws rather than
              // save an unknown destination.
              if (volume == null) {
                throw new RuntimeException("No storage volume for path: " + value);
              }
              Environment.saveRecordingVolume(activity, volume);
              ((ListPreference) preference).setValue(volume.getPath());
              preference.setSummary(path.equals(values[0]) ? R.string.Device_memory : R.string.Memory_card);
              BackupManager backupManager = new BackupManager(activity);
              backupManager.dataChanged();
            }
            return false;
          }
        });
      } else {
        PreferenceScreen screen = getPreferenceScreen();
        PreferenceCategory destCategory = (PreferenceCategory) screen.findPreference(getString(R.string.key_pref_category_general));
        destCategory.removePreference(destPreference);
      }
    }

    /**
     * Inflates the buy entry only if it is absent, so repeated calls do not add duplicates.
     * Because onCreate calls this before loading pref_general, the entry comes first on the
     * screen.
     */
    private void setupBuyPreference(final Context context) {
      String buyKey = getString(R.string.key_pref_buy_full_version);
      Preference buyPreference = findPreference(buyKey);
      if (buyPreference == null) {
        addPreferencesFromResource(R.xml.pref_buy_full_version);
        buyPreference = findPreference(buyKey);
      }
      buyPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          HelpUtils.buyFullVersion(context);
          Analytics.logClick("Buy full version");
          return true;
        }
      });
    }

    /**
     * Removes the progress entry after a failed promo attempt so the promo entry can take its
     * place.
     */
    void removePromoProgress() {
      PreferenceScreen rootScreen = getPreferenceScreen();

      String key = getString(R.string.key_pref_promo_code_progress);
      Preference progressPreference = rootScreen.findPreference(key);
      if (progressPreference != null) {
        rootScreen.removePreference(progressPreference);
      }
    }

    /**
     * The click listener is attached only when the entry is newly inflated; an entry already on
     * screen keeps its existing listener.
     */
    void setupPromoPreference(Activity activity) {

      String promoKey = getString(R.string.key_pref_promo_code);
      Preference promoPreference = findPreference(promoKey);
      if (promoPreference == null) {
        addPreferencesFromResource(R.xml.pref_promo_code);
        promoPreference = findPreference(promoKey);
        promoPreference.setOnPreferenceClickListener(promoClickListener);
      }

    }

    /**
     * Creates the progress entry on demand. Passing null adds or keeps the entry without changing
     * its title.
     */
    void setPromoProgressTitle(CharSequence title) {

      String progressKey = getString(R.string.key_pref_promo_code_progress);
      Preference progressPreference = findPreference(progressKey);
      if (progressPreference == null) {
        addPreferencesFromResource(R.xml.pref_promo_code_progress);
        progressPreference = findPreference(progressKey);
      }
      if (title != null) {
        progressPreference.setTitle(title);
      }

    }

    void removePromoPreference() {
      PreferenceScreen rootScreen = getPreferenceScreen();

      String promoKey = getString(R.string.key_pref_promo_code);
      Preference promoPreference = rootScreen.findPreference(promoKey);
      if (promoPreference != null) {
        rootScreen.removePreference(promoPreference);
      }
    }

    /**
     * Reused by promoClickListener so that only one "Internet connection required" toast exists
     * per fragment.
     */
    Toast toast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Order matters here: the buy entry is added before the XML screens so it comes first, and
      // the audio format is set up before the quality preference is assigned.
      // initQualityPreference runs last among the quality steps so its summary overrides the one
      // set by updateQualityEntries.
      Activity activity = ObjectUtils.requireNonNull(getActivity());
      PromoHelper promoHelper = PromoHelper.requireInstance();
      if (!promoHelper.hasAllFeatures()) {
        setupBuyPreference(activity);
      }
      addPreferencesFromResource(R.xml.pref_general);
      addPreferencesFromResource(R.xml.pref_other);

      setupAudioFormatPreference(activity);
      ListPreference qualityPreference = (ListPreference) findPreferenceById(R.string.key_pref_sound_quality);
      if (qualityPreference == null) {
        throw new RuntimeException("Sound quality preference not found");
      }
      this.qualityPreference = qualityPreference;
      setupQualityPreference(activity, qualityPreference);
      setupRecordingDestination(activity);
      setupSyncPreference(activity);
      setupLedPreference(activity);

      initQualityPreference(qualityPreference);

      // With any feature owned, the unlocked state is shown without a toast; otherwise the
      // promo-code entry is offered.
      if (promoHelper.hasAnyFeature()) {
        refreshPromoState(false);
      } else {
        setupPromoPreference(activity);
      }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = super.onCreateView(inflater, container, savedInstanceState);
      // Clears the list's default background and applies uniform padding from resources around the
      // preference list.
      view.findViewById(android.R.id.list).setBackgroundResource(0);
      int padding = (int) getResources().getDimension(R.dimen.fragment_preference_padding);
      view.setPadding(padding, padding, padding, padding);
      return view;
    }

    @Override public void onResume() {
      super.onResume();
      // Refreshed on every resume so returning from SyncPreferencesActivity shows the current
      // state. The account name appears only when one is set and sync is enabled; otherwise the
      // summary is cleared.
      SyncSettings settings = SyncSettings.getInstance(getActivity());
      String accountName = settings.getAccountName();
      if (accountName != null && settings.isSyncEnabled()) {
        syncPreference.setSummary(accountName);
      } else {
        syncPreference.setSummary(null);
      }
    }
  }
}
