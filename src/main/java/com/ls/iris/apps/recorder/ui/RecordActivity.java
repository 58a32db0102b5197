package com.ls.iris.apps.recorder.ui;

import android.os.Bundle;

import com.ls.iris.apps.recorder.light.R;

/**
 * The record screen: hosts RecorderFragment. Opened by the home screen's record action, the
 * recording notification and the widgets; the action START_RECORD also starts a recording.
 */
public class RecordActivity extends BaseActivity implements RecordingCallback {

    public static final String ACTION_START_RECORD = "com.ls.iris.apps.recorder.actions.START_RECORD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
    }

    @Override
    public void onFileAdded(String filePath) {
    }

    @Override
    public void onRefresh() {
        finish();
    }
}
