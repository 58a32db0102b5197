/*
 * Shows the no-accounts screen and wires its add button to the system add-account settings screen,
 * hiding the button when no activity on the device can handle that request.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ls.iris.apps.recorder.light.R;

public final class NoAccountsFragment extends Fragment {

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_no_accounts, container, false /* attachToRoot */);

        final Activity activity = getActivity();
        final PackageManager pm = activity.getPackageManager();
        final View addButton = root.findViewById(R.id.fragment_no_accounts_button_add);
        Intent goAdd = new Intent(Settings.ACTION_ADD_ACCOUNT);
        // MATCH_DEFAULT_ONLY checks the same activities that startActivity would resolve for this
        // implicit intent.
        if (pm.queryIntentActivities(goAdd, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setOnClickListener(new AddAccountClickListener(this, activity, goAdd));
        }

        return root;
    }

}
