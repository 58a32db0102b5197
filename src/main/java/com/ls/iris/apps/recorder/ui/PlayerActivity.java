/*
 * Shows one recording in a player screen. The launch intent's URI and extras go to a
 * PlayerFragment, created once per activity and restored after that. The tags fragment in the
 * drawer is pointed at the same URI. Picking a tag closes the drawer and seeks the player to the
 * tag's time, and the player's title callback renames the screen.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.ls.iris.apps.recorder.io.model.Category;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.engines.soundprocessing.tags.Tag;

/**
 * The player screen for one recording: PlayerFragment, with the recording's tags in a drawer. A
 * tag picked there plays from its time; the loaded title becomes the screen's title.
 */
public class PlayerActivity extends BaseActivity implements StringCallback, TagSelectionListener {

    /**
     * These travel in the intent's extras, which onCreate passes whole to
     * PlayerFragment.newInstance.
     */
    public static final String EXTRA_CATEGORY_NAME = "com.ls.iris.apps.recorder.ui.PlayerActivity.EXTRA_CATEGORY_NAME";
    public static final String EXTRA_CATEGORY_COLOR = "com.ls.iris.apps.recorder.ui.PlayerActivity.EXTRA_CATEGORY_COLOR";

    private PlayerFragment playerFragment;
    private DrawerLayout drawer;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        Intent intent = getIntent();
        playerFragment = (PlayerFragment) getFragmentManager().findFragmentById(R.id.activity_player_container);
        // After a configuration change the fragment manager restores the fragment. So one is
        // created only when none is found; otherwise a second player would be added to the
        // container.
        if (playerFragment == null) {
            playerFragment = PlayerFragment.newInstance(intent.getData(), intent.getExtras());
            getFragmentManager().beginTransaction()
                    .add(R.id.activity_player_container, playerFragment)
                    .commit();
        }
        drawer = (DrawerLayout) findViewById(R.id.activity_player_drawer);
        // The listener gets this activity, so it can act on the screen when the drawer opens or
        // closes.
        drawer.setDrawerListener(new DrawerToggleListener(this));
        ((TagsListFragment) getFragmentManager().findFragmentById(R.id.activity_player_fragment_tags))
                .setRecordingUri(intent.getData());
    }

    /**
     * Package-private access for other classes in this package that need the player.
     */
    PlayerFragment getPlayerFragment() {
        return playerFragment;
    }

    @Override
    public void onTitleLoaded(String title) {
        setTitle(title);
    }

    @Override
    public void onTagSelected(Tag tag) {
        drawer.closeDrawers();
        // The tag's time is cast to int for playAt, the same position units the seek buttons use.
        playerFragment.playAt((int) tag.getTime());
    }
}
