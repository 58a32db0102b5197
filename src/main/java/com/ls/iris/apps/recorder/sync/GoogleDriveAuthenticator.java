/*
 * Gets an OAuth2 token for a device account with the full Drive scope, builds a Drive client from
 * the same credential, and hands both to sync code. Callers run authenticate or
 * authenticateAndReport first. Until a token has been stored, getDriveService and getAuthToken
 * throw IllegalStateException. authenticateAndReport turns failures into SyncResult counters and,
 * when the user can fix the problem, posts a notification that opens the recovery screen.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.support.v4.app.NotificationCompat;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.common.util.LogUtils;

import java.io.IOException;
import java.util.Collections;

/**
 * Helper class that offers Google Drive authentication.
 */
public class GoogleDriveAuthenticator {
    private final Context context;
    /**
     * driveService and authToken stay null until authenticate gets past the token fetch.
     */
    private Drive driveService;
    private Account account;
    private String authToken;

    public GoogleDriveAuthenticator(Context context) {
        this.context = context;
    }

    public static GoogleAccountCredential buildCredential(Context context, Account account) {
        // Requests the full Drive scope; the account name selects which device account the token
        // is fetched for.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton("https://www.googleapis.com/auth/drive"));

        return credential.setSelectedAccountName(account.name);
    }

    public static Drive buildDriveService(Context context, GoogleAccountCredential credential) {
        // The root URL can be replaced through the drive.root.url system property; without that
        // property the library default is used.
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory.getDefaultInstance(), credential)
                .setRootUrl(System.getProperty("drive.root.url", Drive.DEFAULT_ROOT_URL))
                .setApplicationName(context.getString(R.string.app_name)).build();
    }

    /**
     * Authorizes using account.
     * <p>Should authorize before any communication with Google Drive service API.</p>
     *
     * @param account account to use
     * @throws com.google.android.gms.auth.GoogleAuthException Authentication failed
     * @throws java.io.IOException Failed to get the auth token
     */
    public void authenticate(Account account) throws GoogleAuthException, IOException {
        this.account = account;

        GoogleAccountCredential credential = buildCredential(context, account);

        // Blocking network call; if it throws, neither authToken nor driveService is changed by
        // this call.
        authToken = credential.getToken(); // this can throw IOException

        driveService = buildDriveService(context, credential);
    }

    /**
     * Shows authentication notification.
     */
    protected void showAuthNotification(UserRecoverableAuthException exception) {
        Intent intent = exception.getIntent();
        // A recoverable exception without an intent has no screen to open, so no notification is
        // shown.
        if (intent != null) {
            int requestCode = 1;
            // The fixed request code with FLAG_UPDATE_CURRENT means a later failure reuses the
            // same PendingIntent and replaces its extras with those of the newest intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getText(R.string.Failed_to_authorise))
                    .setContentText(context.getText(R.string.Google_Drive))
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_stat_icon)
                    .setContentIntent(pendingIntent).build();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // With a fixed id, each new failure replaces the previous notification instead of
            // adding another.
            int id = 403;
            notificationManager.notify(id, notification);
        }
    }

    /**
     * Checks if authentication has been completed successfully.
     *
     * @return true if authentication has been completed successfully
     */
    public boolean isAuthenticated() {
        // Checks only the token, which authenticate stores just before it builds driveService.
        return authToken != null;
    }

    /**
     * Returns true only when authenticate finished. Auth failures add to numAuthExceptions and
     * token I/O failures add to numIoExceptions; both return false so the caller can stop the sync
     * early.
     */
    public boolean authenticateAndReport(Account account, SyncResult syncResult) {
        try {
            authenticate(account);
            return true;
        } catch (GoogleAuthException e) {
            syncResult.stats.numAuthExceptions++;
            LogUtils.logWarning("GoogleDriveApiAuthenticator.class", "Authentication failed: " + e);
            // Only the recoverable subtype carries an intent the user can act on.
            if (e instanceof UserRecoverableAuthException) {
                showAuthNotification((UserRecoverableAuthException) e);
            }
        } catch (IOException e) {
            syncResult.stats.numIoExceptions++;
            LogUtils.logWarning("GoogleDriveApiAuthenticator.class", "Failed to get auth token: " + e);
        }
        return false;
    }

    /**
     * Throws instead of returning null, so a call made before authentication fails at once rather
     * than later.
     */
    public final Drive getDriveService() {
        Drive service = driveService;
        if (service == null) {
            throw new IllegalStateException("getDriveService() should be called after authenticate() returned true");
        }
        return service;
    }

    public final String getAuthToken() {
        String authToken = this.authToken;
        if (authToken == null) {
            throw new IllegalStateException("getAuthToken() should be called after authenticate() returned true");
        }
        return authToken;
    }
}
