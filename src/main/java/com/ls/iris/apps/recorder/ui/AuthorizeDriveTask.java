/*
 * Fetches a Google access token for one account on a background thread, then reports back to the
 * fragment on the main thread. doInBackground returns null when the fragment has no activity, the
 * token string on success, or the auth or IO exception it caught. onPostExecute passes the string
 * to reconnectAccount and the exception to handleConnectionError. A cancelled task shows the
 * sign-in prompt instead.
 */
package com.ls.iris.apps.recorder.ui;

import android.accounts.Account;
import android.app.Activity;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.ls.iris.apps.recorder.sync.GoogleDriveAuthenticator;
import com.ls.iris.common.util.LogUtils;

import java.io.IOException;

final class AuthorizeDriveTask extends AsyncTask<Void, Void, Object> {

    final SyncPreferencesFragment outer;
    private final Account account;

    AuthorizeDriveTask(SyncPreferencesFragment outer, Account account) {
        this.outer = outer;
        this.account = account;
    }

    @Override
    protected Object doInBackground(Void... params) {
        // Naming the worker thread makes it easy to pick out in thread dumps.
        Thread.currentThread().setName("AuthoriseGoogleDriveServiceTask");
        Activity activity = outer.getActivity();

        if (activity == null) {
            // The fragment is no longer attached
            return null;
        }

        // Authorise the sync service with the user's credentials
        GoogleAccountCredential credential = GoogleDriveAuthenticator.buildCredential(
            activity,
            account
        );

        try {
            // Fetch an access token for the account
            return credential.getToken();
        } catch (GoogleAuthException | IOException e) {
            // The exception is returned rather than thrown so onPostExecute can handle it on the
            // main thread.
            return e;
        }
    }

    @Override
    protected void onCancelled(Object result) {
        outer.showSignInPrompt();
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result means the fragment had no activity, so only a warning is logged.
        if (result == null) {
            LogUtils.logWarning(SyncPreferencesFragment.TAG, "Drive service authorisation failed: result is null");
            return;
        }
        if (result instanceof String) {
            // Successfully authorised, connect to the API
            outer.reconnectAccount(account, (String) result);
        } else if (result instanceof Exception) {
            outer.handleConnectionError((Exception) result);
        }
    }

}
