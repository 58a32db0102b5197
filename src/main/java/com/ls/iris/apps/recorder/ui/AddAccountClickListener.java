/*
 * Starts the given intent from the given activity when the add-account button is clicked;
 * NoAccountsFragment only attaches it when some activity can handle that intent.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class AddAccountClickListener implements View.OnClickListener {

    final NoAccountsFragment outer;
    final Activity activity;
    final Intent intent;

    AddAccountClickListener(NoAccountsFragment outer, Activity activity, Intent intent) {
        this.outer = outer;
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(intent);
    }
}
