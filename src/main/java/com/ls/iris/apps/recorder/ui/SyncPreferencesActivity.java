/*
 * Shows the sync settings screen. On each resume it checks Google Play Services, gathers the
 * device's Google accounts and puts either a SyncPreferencesFragment with those accounts or a
 * NoAccountsFragment into the content area. An action-bar switch starts from SyncSettings' sync
 * flag and passes toggles to the shown SyncPreferencesFragment. It is enabled only after accounts
 * are found. Leaving by Back or Up makes that fragment save its settings first.
 */
package com.ls.iris.apps.recorder.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.common.util.ArrayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class SyncPreferencesActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Google accounts keyed by name. It is cleared and refilled only when a resume finds accounts,
     * so a resume that finds none leaves earlier entries in place.
     */
    private Map<String, Account> accounts = new HashMap<String, Account>();
    private AccountManager accountManager;
    private FragmentManager fragmentManager;
    /**
     * Assigned in onCreateOptionsMenu and null until the menu is built, which is why onResume
     * checks it before each use.
     */
    private CompoundButton accountSwitch;

    // ------------------------------------------------------------
    // Class: Activity
    // ------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 3 is the request code of the Play Services error dialog
        if (requestCode != 3) {
            SyncPreferencesFragment fragment = getAccountFragment();
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Save the fragment's settings before the default back handling closes the screen.
        refreshAccountFragment();
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean checked) {
        // When the no-accounts screen is showing there is no SyncPreferencesFragment, and the
        // toggle changes nothing here.
        SyncPreferencesFragment fragment = getAccountFragment();
        if (fragment != null) {
            fragment.setSyncEnabled(checked);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The account and fragment managers are set only while not finishing; onResume and the
        // private helpers use them without null checks.
        if (!isFinishing()) {
            accountManager = AccountManager.get(this);
            fragmentManager = getFragmentManager();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.activity_settings_sync, menu);

        MenuItem menuItem = menu.findItem(R.id.activity_settings_sync_menu_switch);

        // The cast requires the menu item's action view in R.menu.activity_settings_sync to be a
        // CompoundButton.
        accountSwitch = (CompoundButton) menuItem.getActionView();
        accountSwitch.setChecked(SyncSettings.getInstance(this).isSyncEnabled());
        accountSwitch.setOnCheckedChangeListener(this);

        // If onResume already ran, the map holds the accounts it found; an empty map leaves the
        // switch disabled.
        if (accounts != null) {
            accountSwitch.setEnabled(!accounts.isEmpty());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case android.R.id.home: {
                // Save first, because navigating up leaves this screen.
                refreshAccountFragment();
                NavUtils.navigateUpFromSameTask(this);
                Analytics.logMenuClick("Up");
            }
            break;

            default: {
                consumed = false;
            }
            break;
        }

        return consumed;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check Google Play Services
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // Any result other than SUCCESS takes the error-dialog path below, which disables the
        // switch.
        if (result == ConnectionResult.SUCCESS) {
            // Search for Google accounts
            Account[] systemAccounts = accountManager.getAccountsByType("com.google");

            // No Google accounts: disable the switch and show the no-accounts screen.
            if (systemAccounts.length == 0) {
                if (accountSwitch != null) {
                    accountSwitch.setEnabled(false);
                }
                showNoAccountFragment();
            }
            else {
                if (accountSwitch != null) {
                    accountSwitch.setEnabled(true);
                }

                accounts.clear();

                for (Account account : systemAccounts) {
                    accounts.put(account.name, account);
                }
                // showAccountFragment adds a fragment only when none or another kind is showing,
                // so a SyncPreferencesFragment already in place keeps the account list it was
                // created with.
                showAccountFragment(ArrayUtils.toList(systemAccounts));
            }
        }
        else {
            if (accountSwitch != null) {
                accountSwitch.setEnabled(false);
            }

            // Request code 3 links this dialog's result to the check in onActivityResult.
            Dialog dialog = GooglePlayServicesUtil
                    .getErrorDialog(result, this, 3);

            // Cancelling the dialog finishes the activity instead of leaving an empty settings
            // screen.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });

            // The dialog is shown only while the activity is not finishing.
            if (!isFinishing()) {
                dialog.show();
            }
        }
    }

    // ------------------------------------------------------------
    // Nonpublic
    // ------------------------------------------------------------

    private SyncPreferencesFragment getAccountFragment() {
        SyncPreferencesFragment fragment = null;
        // Returns null when nothing is shown or the shown fragment is of another type.
        Fragment frag = fragmentManager.findFragmentById(android.R.id.content);
        if (frag instanceof SyncPreferencesFragment) {
            fragment = (SyncPreferencesFragment) frag;
        }

        return fragment;
    }

    private void showAccountFragment(ArrayList<Account> systemAccounts) {
        Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);

        if (fragment == null) {
            // commitAllowingStateLoss lets the change go through even after state was saved, at
            // the risk of it being lost if the activity is restored.
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, SyncPreferencesFragment.newInstance(this, systemAccounts))
                    .commitAllowingStateLoss();
        }
        else if (!(fragment instanceof SyncPreferencesFragment)) {
            fragmentManager.beginTransaction()
                    .replace(android.R.id.content,
                            SyncPreferencesFragment.newInstance(this, systemAccounts)).commitAllowingStateLoss();
        }
    }

    /**
     * Works like showAccountFragment but for NoAccountsFragment, so repeated resumes with no
     * accounts neither stack nor recreate it.
     */
    private void showNoAccountFragment() {
        Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);

        if (fragment == null) {
            fragmentManager
                    .beginTransaction()
                    .add(android.R.id.content,
                            Fragment.instantiate(this, NoAccountsFragment.class.getName()))
                    .commitAllowingStateLoss();
        }
        else if (!(fragment instanceof NoAccountsFragment)) {
            fragmentManager.beginTransaction()
                    .replace(android.R.id.content,
                            Fragment.instantiate(this, NoAccountsFragment.class.getName()))
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Same lookup as getAccountFragment. It does nothing unless a SyncPreferencesFragment is
     * showing.
     */
    private void refreshAccountFragment() {
        SyncPreferencesFragment fragment = null;
        Fragment frag = fragmentManager.findFragmentById(android.R.id.content);

        if (frag instanceof SyncPreferencesFragment) {
            fragment = (SyncPreferencesFragment) frag;

            fragment.saveSettings();
        }
    }
}
