package com.ls.iris.apps.recorder.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.light.R;

/**
 * The record screen: hosts RecorderFragment. Opened by the home screen's record action (with the
 * category and starred flag to record with), the recording notification and the widgets; the
 * action START_RECORD, also through onNewIntent, starts or resumes a recording. While a recording
 * runs or is paused, the action bar offers to save or discard it; once it is saved or dropped the
 * screen closes.
 */
public class RecordActivity extends BaseActivity implements RecordingCallback {

    public static final String ACTION_START_RECORD = "com.ls.iris.apps.recorder.actions.START_RECORD";
    public static final String EXTRA_CATEGORY_ID =
            "com.ls.iris.apps.recorder.ui.RecordActivity.EXTRA_CATEGORY_ID";
    public static final String EXTRA_CATEGORY_COLOR =
            "com.ls.iris.apps.recorder.ui.RecordActivity.EXTRA_CATEGORY_COLOR";
    public static final String EXTRA_STARRED =
            "com.ls.iris.apps.recorder.ui.RecordActivity.EXTRA_STARRED";

    private RecorderFragment recorderFragment;
    /**
     * Label of the save action; null while nothing is being recorded.
     */
    private String saveTitle;
    private boolean startRequested;
    /**
     * Set by a file-added broadcast that carries no save the user confirmed (a recording stopped
     * on a full disk): the refresh it brings must not close the screen under the save question.
     */
    private boolean keepOpen;
    /**
     * Registered before the fragment's receiver, so it sees the pending recording before that
     * receiver applies and clears it.
     */
    private final BroadcastReceiver fileAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            keepOpen = recorderFragment.pendingRecording == null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        recorderFragment = (RecorderFragment) getFragmentManager()
                .findFragmentById(R.id.activity_record_container);
        if (recorderFragment == null) {
            final Intent intent = getIntent();
            recorderFragment = (RecorderFragment) RecorderFragment.newInstance(this,
                    intent.getBooleanExtra(EXTRA_STARRED, false),
                    intent.getLongExtra(EXTRA_CATEGORY_ID, -1),
                    intent.getIntExtra(EXTRA_CATEGORY_COLOR, 0));
            getFragmentManager().beginTransaction()
                    .add(R.id.activity_record_container, recorderFragment)
                    .commit();
            startRequested = ACTION_START_RECORD.equals(intent.getAction());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        startRequested = ACTION_START_RECORD.equals(intent.getAction());
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(fileAddedReceiver,
                new IntentFilter(AudioManagementService.ACTION_AUDIO_FILE_ADDED));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fileAddedReceiver);
    }

    /**
     * The fragment's views exist by now, so a requested start can be handed to it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (startRequested) {
            startRequested = false;
            recorderFragment.onRecordClicked();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (saveTitle != null) {
            menu.add(Menu.NONE, R.id.action_save_record, Menu.NONE, saveTitle)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (recorderFragment.isActive()) {
            menu.add(Menu.NONE, R.id.action_discard_record, Menu.NONE, R.string.discard_record);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save_record) {
            recorderFragment.stopRecording();
            return true;
        }
        if (item.getItemId() == R.id.action_discard_record) {
            recorderFragment.discardRecording();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFileAdded(String filePath) {
        saveTitle = filePath;
        invalidateOptionsMenu();
    }

    @Override
    public void onRefresh() {
        if (keepOpen) {
            keepOpen = false;
        } else {
            finish();
        }
    }
}
