package com.ls.iris.apps.recorder.ui;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.sync.SyncFolder;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.common.ui.ProgressPreference;
import com.ls.iris.common.util.DialogUtils;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.common.util.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lets the user choose a Google account and a Drive folder for sync, and set the Wi-Fi-only and
 * charger-only limits. Sign-in first fetches a token in AuthorizeDriveTask, then connects
 * driveClient for the same account.
 */
public final class SyncPreferencesFragment extends PreferenceFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Fragment argument: the accounts list
     * <p/>
     * Extras: Google accounts
     */
    private static final String ARG_ACCOUNTS = "SyncPreferencesFragment.extras.ACCOUNTS";

    /**
     * Fragment state: whether an error is currently being resolved
     * <p/>
     * Extras: Boolean
     */
    private static final String STATE_RESOLVING_ERROR = "SyncPreferencesFragment.state.mResolvingError";

    /**
     * Fragment state: the current Google account
     * <p/>
     * Extras: Account
     */
    private static final String STATE_CONNECTING_ACCOUNT = "SyncPreferencesFragment.state.mConnectingAccount";

    static final String TAG = LogUtils.getTag(SyncPreferencesFragment.class);
    private static final int REQUEST_CODE_RESOLVE_ERROR = 1;
    static final int REQUEST_CODE_OPEN_ITEM = 2;

    // State
    private boolean syncEnabled;

    private Account connectingAccount;

    private Account selectedAccount;

    private DriveId pendingFolderId;

    private String pendingAccountName;

    /**
     * Only the latest task is kept; connectAccount cancels an unfinished one before starting
     * another.
     */
    private AuthorizeDriveTask connectingTask;

    /**
     * Reset in onAttach, so saveSettings writes the account and enabled flag at most once per
     * attachment.
     */
    private boolean settingsSaved;

    // Render
    private PreferenceGroup accountsCategory;
    private ListPreference accountsPref;
    private CheckBoxPreference wifiOnlyPref;
    private CheckBoxPreference chargerOnlyPref;

    Preference folderPref;
    GoogleApiClient driveClient;
    boolean resolvingError;

    final Map<String, Account> accountsByName = new HashMap<>();

    // List of account names
    String[] accountNames;

    SyncSettings syncSettings;

    // True if the user has changed any sync setting
    boolean settingsChanged;

    /**
     * Initialise a new SyncPreferencesFragment.
     *
     * @param context    the Context to use to instantiate the fragment
     * @param accountMap the accounts the user can choose from
     * @return a new Fragment instance
     */
    static Fragment newInstance(Context context, ArrayList<Account> accountMap) {
        // The accounts travel as fragment arguments so they survive recreation; onCreate throws if
        // the arguments are missing.
        final Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_ACCOUNTS, accountMap);
        return instantiate(context, SyncPreferencesFragment.class.getName(), args);
    }

    /**
     * The sign-in preference has been clicked. Let the user choose an account.
     */
    private final Preference.OnPreferenceClickListener signInClickListener = new SignInClickListener(this);


    /**
     * After connecting, display the connected Google account name as this
     * preference's summary so that the user knows what account we are
     * connected to.
     *
     * @param account the account we are connecting to
     */
    private void showAccountPreference(Account account) {
        // Called from connection callbacks that can arrive after the fragment is detached.
        Context context = getActivity();
        if (context == null) {
            return;
        }

        final String accountPrefKey = context.getString(R.string.key_preference_sync_accounts);

        // Built once and reused. showSignInPrompt removes it from the category and this method
        // adds it back, so its listeners are attached only here.
        if (accountsPref == null) {
            accountsPref = new ListPreference(context);
            accountsPref.setTitle(R.string.Google_Drive);
            accountsPref.setKey(accountPrefKey);
            accountsPref.setEntries(accountNames);
            accountsPref.setEntryValues(accountNames);
            accountsPref.setOnPreferenceClickListener(new AccountListClickListener(this));
            accountsPref.setOnPreferenceChangeListener(new AccountChangeListener(this));
        }

        setPreferencesEnabled(syncEnabled);
        accountsPref.setSummary(account.name);
        accountsPref.setValue(account.name);
        accountsPref.setEnabled(true);
        removePreference(context.getString(R.string.key_preference_sync_sign_in));

        if (accountsCategory.findPreference(accountPrefKey) == null) {
            accountsCategory.addPreference(accountsPref);
        }
    }

    /**
     * Runs when the token fetch succeeds. Setting pendingAccountName makes any non-forced
     * connectAccount call a no-op until the next forced one, so onResume or setSyncEnabled do not
     * restart authorisation while driveClient is connecting.
     */
    void reconnectAccount(Account account, String accountName) {
        pendingAccountName = accountName;
        connectDriveClient(account, true /* force */);
    }

    /**
     * Connect to the user's Google account.
     */
    void connectAccount(Account account, boolean force) {
        connectingAccount = account;

        // A forced call discards the pending state from an earlier token fetch and starts
        // authorisation again.
        if (force && pendingAccountName != null) {
            resolvingError = false;
            pendingAccountName = null;
        }

        if (pendingAccountName == null) {
            // Show the progress indicator
            showSigningIn();

            // Cancel any pending task
            if (connectingTask != null && connectingTask.getStatus() != AsyncTask.Status.FINISHED) {
                connectingTask.cancel(true /* interrupt */);
            }

            // Authorise with Google Drive
            connectingTask = new AuthorizeDriveTask(this, account);
            connectingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Response to the user selecting a new backup folder.
     *
     * @param folderId the selected folder
     */
    private void onFolderPicked(DriveId folderId) {
        // The pick counts as a change even if the folder metadata is never saved.
        settingsChanged = true;
        if (driveClient != null && driveClient.isConnected()) {
            updateSyncFolder(folderId);
        } else {
            // Only the last picked folder is kept; onConnected applies it and then clears it.
            pendingFolderId = folderId;
        }
    }

    /**
     * Remove the preference from the preference screen, if it's present.
     *
     * @param key the preference to search for, by key
     */
    private void removePreference(String key) {
        Preference p = accountsCategory.findPreference(key);
        if (p != null) {
            accountsCategory.removePreference(p);
        }
    }

    /**
     * Build a new GoogleApiClient for the account with the required APIs
     */
    private GoogleApiClient buildDriveClient(Account account) {
        return new GoogleApiClient.Builder(getActivity())
            .setAccountName(account.name)
            .addApi(Drive.API)
            .addScope(Drive.SCOPE_FILE)
            .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
            .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
            .build();
    }

    /**
     * force tears down the existing client and builds a new one for the given account. connect()
     * is called only when the client is neither connecting nor connected.
     */
    private void connectDriveClient(Account account, boolean force) {
        if (force && driveClient != null) {
            resolvingError = false;
            driveClient.disconnect();
            driveClient = null;
        }
        if (driveClient == null) {
            driveClient = buildDriveClient(account);
        }
        if (!driveClient.isConnecting() && !driveClient.isConnected()) {
            driveClient.connect();
        }
    }

    /**
     * isConnected() is checked again after the folder is obtained, because the state can change between the
     * two calls. The folder is saved in FolderMetadataCallback.
     */
    private void updateSyncFolder(DriveId driveId) {
        // Verify that the API client has not disconnected
        if (!driveClient.isConnected()) {
            LogUtils.logWarning(TAG, "updateSyncFolder() GoogleApiClient disconnected. Aborting.");
            return;
        }

        DriveFolder folder = Drive.DriveApi.getFolder(driveClient, driveId);

        // Check again before requesting the folder's metadata
        if (!driveClient.isConnected()) {
            LogUtils.logWarning(TAG, "updateSyncFolder() GoogleApiClient disconnected. Aborting.");
            return;
        }

        folder.getMetadata(driveClient)
            .setResultCallback(new FolderMetadataCallback(this, driveId));
    }

    /**
     * Enable or disable the backup options. Used to update the UI.
     *
     * @param enable whether the options can be changed
     */
    private void setPreferencesEnabled(boolean enable) {
        // The three preferences must already be looked up in onCreate before this is called.
        folderPref.setEnabled(enable);
        wifiOnlyPref.setEnabled(enable);
        chargerOnlyPref.setEnabled(enable);
    }

    /**
     * Disable the backup options and show a 'Sign in' string, without
     * progress spinner, in the sign-in preference.
     */
    final void showSignInPrompt() {
        // The options are disabled even when the fragment is detached; the preference changes
        // below need a Context.
        setPreferencesEnabled(false);

        Context context = getActivity();
        if (context == null) {
            return;
        }

        removePreference(context.getString(R.string.key_preference_sync_accounts));

        final String key = context.getString(R.string.key_preference_sync_sign_in);
        ProgressPreference accountPref = (ProgressPreference) accountsCategory.findPreference(key);
        if (accountPref == null) {
            accountPref = new ProgressPreference(context);
            accountPref.setKey(key);
            accountPref.setTitle(R.string.Google_Drive);
            accountsCategory.addPreference(accountPref);
        }

        accountPref.setOnPreferenceClickListener(signInClickListener);
        accountPref.setSummary(R.string.Sign_in);
        accountPref.setVisible(false);
    }

    /**
     * Show a progress spinner + 'Signing in' string in the sign-in/account
     * preference.
     */
    private void showSigningIn() {
        Context context = getActivity();
        if (context == null) {
            return;
        }

        removePreference(context.getString(R.string.key_preference_sync_accounts));

        final String key = context.getString(R.string.key_preference_sync_sign_in);
        ProgressPreference accountPref = (ProgressPreference) accountsCategory.findPreference(key);
        if (accountPref == null) {
            accountPref = new ProgressPreference(context);
            accountPref.setKey(key);
            accountPref.setTitle(R.string.Google_Drive);
            accountsCategory.addPreference(accountPref);
        }

        // Clicks are ignored while signing in, so a second sign-in cannot start in parallel.
        accountPref.setOnPreferenceClickListener(null);
        accountPref.setSummary(R.string.Signing_in);
        accountPref.setVisible(true);
    }

    /**
     * With an empty account list, the dialog opens with no entries.
     */
    void chooseAccount() {
        // If only one account exists, automatically use it.. no questions
        // asked....
        if (accountNames.length == 1) {
            // accountsByName and accountNames are filled together in onCreate, so a miss means
            // they have diverged.
            Account account = accountsByName.get(accountNames[0]);
            if (account == null) {
                throw new RuntimeException("mAccounts varies with mAccountNames");
            }
            connectAccount(account, true);
        } else {
            Activity activity = getActivity();
            // A dialog is not shown for a finishing activity.
            if (!activity.isFinishing()) {
                DialogUtils.createListDialog(activity, R.string.Account, accountNames, new AccountPickCallback(this))
                    .show();
            }
        }
    }

    /**
     * Called when the connection to the Drive client is suspended.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // Nothing to do
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The account comes from connectAccount, or from saved state after recreation.
        final Account account = connectingAccount;
        if (account == null) {
            throw new RuntimeException("onConnected(): mConnectingAccount should not be null");
        }

        selectedAccount = account;
        showAccountPreference(account);
        // Applies a folder picked before the client was connected.
        if (pendingFolderId != null) {
            updateSyncFolder(pendingFolderId);
            pendingFolderId = null;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        showSignInPrompt();

        Activity activity = getActivity();
        // resolvingError stops a second resolution or error dialog while one is open. It is
        // cleared in onActivityResult, by DismissListener, and on a forced reconnect or account
        // change.
        if (activity == null || resolvingError) {
            return;
        }

        resolvingError = true;
        // Both branches use REQUEST_CODE_RESOLVE_ERROR, which onActivityResult handles.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, REQUEST_CODE_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException ex) {
                // There was an error with the resolution intent. Try again.
                driveClient.connect();
            }
        } else {
            // Show the localized error dialog
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, REQUEST_CODE_RESOLVE_ERROR);

            errorDialog.setOnDismissListener(new DismissListener(this));
            errorDialog.show();
        }
    }

    void handleConnectionError(Exception ex) {
        LogUtils.logWarning(TAG, "Connection failed: " + ex);
        Activity activity = getActivity();

        // The prompt is shown even when detached, because it also disables the options.
        showSignInPrompt();

        if (activity == null) {
            return;
        }
        if (ex instanceof UserRecoverableAuthException) {
            // Clearing the account keeps onResume and setSyncEnabled from reconnecting it
            // automatically. The user signs in again after the recovery screen.
            selectedAccount = null;
            Intent authIntent = ((UserRecoverableAuthException) ex).getIntent();
            if (authIntent != null) {
                startActivity(authIntent);
            }
        } else {
            // The message depends on the cause. Without a network it asks for an Internet
            // connection; for an IOException it shows the network error; otherwise it shows the
            // network error followed by the exception message.
            Toast.makeText(activity,
                !NetworkUtils.isNetworkAvailable(activity) ? activity.getText(R.string.Internet_connection_is_required)
                    : (ex instanceof IOException ? activity.getText(R.string.Network_error_)
                    : TextUtils.concat(activity.getText(R.string.Network_error_), ": ", ex.getMessage())),
                Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * syncEnabled is recorded before any UI work, so saveSettings stores it even when there is no
     * preference screen yet.
     */
    void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;

        Preference screen = getPreferenceScreen();
        if (screen != null) {
            screen.setEnabled(enabled);
            // Only enable the sub-options if sign-in was successful
            setPreferencesEnabled(enabled && findPreference(getString(R.string.key_preference_sync_sign_in)) == null);
        }

        if (enabled) {
            if (isResumed()) {
                // Reconnect to the selected account
                Account account = selectedAccount;
                if (account != null) {
                    // A non-forced call does nothing while a token-based connection is pending.
                    connectAccount(account, false /* force */);
                }
            }
        } else {
            if (driveClient != null) {
                driveClient.disconnect();
            }
            if (connectingTask != null) {
                connectingTask.cancel(true /* interrupt */);
            }
            showSignInPrompt();
        }
    }

    /**
     * Save the selected values to the sync settings
     */
    void saveSettings() {
        // The settingsChanged flag is passed to SyncSettings alongside each value.
        if (!settingsSaved) {
            syncSettings.setAccount(selectedAccount, settingsChanged);
            syncSettings.setSyncEnabled(syncEnabled, settingsChanged);
        }
        settingsSaved = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_RESOLVE_ERROR:
                // Cleared whatever the result, so a later failure can prompt again.
                resolvingError = false;
                if (resultCode == Activity.RESULT_OK) {
                    // Make sure the app is not already connected or attempting to
                    // connect
                    settingsChanged = true;
                    if (driveClient != null) {
                        driveClient.disconnect();
                    }
                    // A new client is built only if none exists; connect() is then called on
                    // driveClient.
                    if (driveClient == null) {
                        final Account account = connectingAccount;
                        if (account == null) {
                            throw new RuntimeException(
                                "onActivityResult(REQUEST_CODE_RESOLVE_ERROR): mConnectingAccount should not be null.");
                        }
                        driveClient = buildDriveClient(account);
                    }
                    driveClient.connect();
                }
                break;
            case REQUEST_CODE_OPEN_ITEM:
                if (resultCode == Activity.RESULT_OK) {
                    // The extra is read only on RESULT_OK; a null id is ignored.
                    DriveId driveId = data.getParcelableExtra("response_drive_id");
                    if (driveId != null) {
                        onFolderPicked(driveId);
                    }
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Each new attachment allows one more save.
        settingsSaved = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalArgumentException("No arguments supplied");
        }

        // The fields below stay null if the activity is missing.
        Context context = getActivity();
        if (context == null) {
            LogUtils.logWarning(TAG, "getActivity() returned null in Fragment onCreate()");
            return;
        }

        ArrayList<Account> list = arguments.getParcelableArrayList(ARG_ACCOUNTS);
        // For a duplicate account name, the map keeps the last Account while the array lists the
        // name twice.
        accountNames = new String[list.size()];
        for (int i = 0; i < accountNames.length; i++) {
            Account account = list.get(i);
            accountsByName.put(account.name, account);
            accountNames[i] = account.name;
        }

        // The preferences must be loaded and accountsCategory, wifiOnlyPref, chargerOnlyPref and
        // folderPref looked up before showSignInPrompt or showAccountPreference runs, since both
        // use them.
        addPreferencesFromResource(R.xml.pref_sync);
        syncSettings = SyncSettings.getInstance(context);

        accountsCategory = (PreferenceGroup) findPreference(
            context.getString(R.string.key_preference_category_sync_accounts)
        );

        wifiOnlyPref = (CheckBoxPreference) findPreference(
            context.getString(R.string.key_preference_sync_on_wifi_only)
        );
        wifiOnlyPref.setChecked(syncSettings.isWifiOnly());
        wifiOnlyPref.setOnPreferenceChangeListener(new WifiOnlyChangeListener(this));

        chargerOnlyPref = (CheckBoxPreference) findPreference(
            context.getString(
                R.string.key_preference_sync_on_charger_only
            )
        );
        chargerOnlyPref.setChecked(syncSettings.isChargerOnly());
        chargerOnlyPref.setOnPreferenceChangeListener(new ChargerOnlyChangeListener(this));

        folderPref = findPreference(getString(R.string.key_preference_sync_folder));

        SyncFolder folder = syncSettings.getSyncFolder();
        // With no saved folder, the summary shows SyncSettings.getEnvironmentName().
        folderPref.setSummary(folder != null ? folder.accountName : SyncSettings.getEnvironmentName());
        folderPref.setOnPreferenceClickListener(new FolderClickListener(this));

        syncEnabled = syncSettings.isSyncEnabled();

        // An account stored in settings but missing from the supplied list is treated as signed
        // out.
        selectedAccount = accountsByName.get(syncSettings.getAccountName());
        if (selectedAccount == null) {
            showSignInPrompt();
        } else {
            showAccountPreference(selectedAccount);
        }

        // Restored after the UI is built, so a resolution in progress is not started twice after
        // recreation.
        if (savedInstanceState != null) {
            resolvingError = savedInstanceState.getBoolean(STATE_RESOLVING_ERROR);
            connectingAccount = savedInstanceState.getParcelable(STATE_CONNECTING_ACCOUNT);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is disconnected before the settings are saved.
        if (driveClient != null) {
            driveClient.disconnect();
        }
        saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Check if we have an account selected, and if so then connect to it
        if (syncEnabled && selectedAccount != null && NetworkUtils.isNetworkAvailable(getActivity())) {
            connectAccount(selectedAccount, false /* force */);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RESOLVING_ERROR, resolvingError);
        // onConnected and onActivityResult throw if connectingAccount is null, so it must survive
        // recreation.
        outState.putParcelable(STATE_CONNECTING_ACCOUNT, connectingAccount);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setSyncEnabled(syncSettings.isSyncEnabled());
    }

}
