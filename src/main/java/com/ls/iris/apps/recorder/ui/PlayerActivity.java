package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ls.iris.apps.recorder.io.model.Category;

/**
 * The player screen for one recording. (So far only its start from the library; the screen itself
 * comes with the player.)
 */
public class PlayerActivity extends BaseActivity {

    public static final String EXTRA_CATEGORY_NAME = "com.ls.iris.apps.recorder.ui.PlayerActivity.EXTRA_CATEGORY_NAME";
    public static final String EXTRA_CATEGORY_COLOR = "com.ls.iris.apps.recorder.ui.PlayerActivity.EXTRA_CATEGORY_COLOR";

    /**
     * Opens the recording, growing out of the tapped view. The category's order holds its colour.
     */
    public static void launch(Activity activity, Uri recordingUri, Category category, View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, recordingUri, activity, PlayerActivity.class);
        intent.putExtra(EXTRA_CATEGORY_NAME, category.getName());
        intent.putExtra(EXTRA_CATEGORY_COLOR, category.getOrder());
        activity.startActivity(intent,
                ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
    }
}
