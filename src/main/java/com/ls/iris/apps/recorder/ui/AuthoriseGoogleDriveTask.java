/*
 * Authorises Drive access off the UI thread and applies the result on it. On success the
 * authenticator is handed to the player, which reloads its media. A recoverable auth error opens
 * the consent screen. Any other error stops the progress bar and shows an error text.
 */
package com.ls.iris.apps.recorder.ui;

import android.accounts.Account;
import android.app.Activity;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.sync.GoogleDriveAuthenticator;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.common.util.LogUtils;

import java.io.IOException;

/**
 * Authorises Drive access with the sync account so that a remote recording can be loaded. The
 * result is null if the fragment was detached, the authenticator on success, or the failure.
 */
final class AuthoriseGoogleDriveTask extends AsyncTask<Void, Void, Object> {
    /**
     * Request code for the consent screen; its result comes back to the owner fragment's
     * activity-result handling.
     */
    private static final int REQUEST_AUTH = 1;

    final PlayerFragment owner;

    AuthoriseGoogleDriveTask(PlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    protected Object doInBackground(Void... params) {
        Activity activity = owner.getActivity();
        // Null matches none of the instanceof checks in onPostExecute, so a detached fragment is
        // left untouched.
        if (activity == null) {
            return null;
        }
        String accountName = SyncSettings.getInstance(activity).getAccountName();
        if (accountName == null) {
            // Returned, not thrown, so it falls into the plain Exception branch and shows the
            // error text.
            return new GoogleAuthException("No sync account");
        }
        GoogleDriveAuthenticator authenticator = new GoogleDriveAuthenticator(activity);
        try {
            // Blocks on the network; "com.google" is the Google account type.
            authenticator.authenticate(new Account(accountName, "com.google"));
            return authenticator;
        } catch (GoogleAuthException | IOException e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof GoogleDriveAuthenticator) {
            owner.syncHelper = (GoogleDriveAuthenticator) result;
            owner.reloadMedia();
        } else if (result instanceof UserRecoverableAuthException) {
            owner.startActivityForResult(((UserRecoverableAuthException) result).getIntent(), REQUEST_AUTH);
        } else if (result instanceof Exception) {
            LogUtils.logWarning(PlayerFragment.TAG, "Drive authorisation failed: " + result);
            owner.progressBar.stop();
            owner.showErrorText(R.string.Failed_to_authorise);
        }
    }
}
