package com.ls.iris.apps.recorder.ui;

import android.os.Bundle;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.StrictPolicy;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.common.util.LogUtils;

/**
 * The launcher. The licence is checked on every start.
 */
public class HomeActivity extends BaseActivity {

    public static final String TAG = LogUtils.getTag(HomeActivity.class);

    private LicenseChecker licenseChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The store's public key is not part of the project: the check is refused either way.
        licenseChecker = new LicenseChecker(this, new StrictPolicy(), null);
        licenseChecker.checkAccess(new LicenseCallback(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        licenseChecker.onDestroy();
    }
}
