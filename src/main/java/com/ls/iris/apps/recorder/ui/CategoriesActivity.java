/*
 * Hosts the categories fragment with up navigation in the action bar; a back press first leaves
 * the fragment's text edit mode, and an insert intent opens the screen with the soft keyboard
 * shown.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.WindowManager;

import com.ls.iris.apps.recorder.light.R;

public final class CategoriesActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        //Leave edit mode first, if the fragment is in it.
        final CategoriesFragment fragment = (CategoriesFragment) getFragmentManager().findFragmentById(R.id.activity_categories_fragment_categories);
        // A null lookup result falls back to normal back handling.
        if (fragment != null && fragment.isEditTextMode()) {
            fragment.setEditTextMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_categories);

        //Bring up the keyboard when inserting a new category.
        final Intent intent = getIntent();
        // Only ACTION_INSERT changes the soft input mode; any other action, including none, keeps
        // the window default.
        if (Intent.ACTION_INSERT.equals(intent.getAction())) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                //Up navigation
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
