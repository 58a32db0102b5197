package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.utils.Analytics;

/**
 * Base of the app's activities: an analytics session while started, the portrait lock where
 * R.bool.portrait_only asks for it, and the toasts that services request through showToast,
 * shown by whichever activity is resumed.
 */
public class BaseActivity extends Activity {
    private static final String ACTION_SHOW_TOAST = "com.ls.iris.apps.recorder.action.ACTION_SHOW_TOAST";
    private static final String EXTRA_TEXT = "extra.text";

    private final BroadcastReceiver toastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(BaseActivity.this, intent.getCharSequenceExtra(EXTRA_TEXT), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Asks the resumed activity to show the text as a toast. With no activity resumed the request
     * is dropped.
     */
    public static void showToast(LocalBroadcastManager broadcastManager, CharSequence text) {
        Intent intent = new Intent(ACTION_SHOW_TOAST);
        intent.putExtra(EXTRA_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.startSession(this);
        Analytics.logActivityStarted(getClass().getSimpleName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(toastReceiver, new IntentFilter(ACTION_SHOW_TOAST));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toastReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.endSession(this);
    }
}
