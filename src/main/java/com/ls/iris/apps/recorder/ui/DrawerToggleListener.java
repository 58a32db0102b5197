/*
 * Keeps the player screen in step with the tags drawer. When the drawer opens, the current
 * activity title is stored and replaced by the tags title. When it closes, the stored title is put
 * back. Both events also rebuild the options menu and tell the player fragment, if one exists,
 * whether the drawer is open.
 */
package com.ls.iris.apps.recorder.ui;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.ls.iris.apps.recorder.light.R;

final class DrawerToggleListener implements DrawerLayout.DrawerListener {
    private CharSequence savedTitle;
    final PlayerActivity activity;

    DrawerToggleListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        this.activity.invalidateOptionsMenu();
        this.activity.setTitle(this.savedTitle);
        PlayerFragment playerFragment = this.activity.getPlayerFragment();
        if (playerFragment != null) {
            playerFragment.setTagsDrawerOpen(false);
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        this.activity.invalidateOptionsMenu();
        // Must be read before the next line overwrites the title, or the close handler would
        // restore the tags title.
        this.savedTitle = this.activity.getTitle();
        this.activity.setTitle(R.string.tags);
        PlayerFragment playerFragment = this.activity.getPlayerFragment();
        if (playerFragment != null) {
            playerFragment.setTagsDrawerOpen(true);
        }
    }
}
