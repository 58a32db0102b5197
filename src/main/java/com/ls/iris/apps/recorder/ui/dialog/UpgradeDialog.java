/*
 * An upgrade prompt built from BaseDialogFragment's hooks for the title, message, content view,
 * and both buttons. The content is a single promo-code field. On the positive button, a non-blank
 * code goes to the host activity and nothing else happens; a blank field shows the upgrade offer
 * and logs the click. The negative button only logs.
 */
package com.ls.iris.apps.recorder.ui.dialog;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.apps.recorder.utils.UpgradeHelper;
import com.ls.iris.common.dialog.BaseDialogFragment;

/**
 * Offers the full version, as UpgradeHelper's dialog does: Buy opens the upgrade link, or redeems
 * the promo code typed in its field through the activity's TagChangeListener.
 */
public final class UpgradeDialog extends BaseDialogFragment {

    /**
     * Created in createContentView and read in onPositiveClick, so the content view has to exist
     * before a positive click is handled.
     */
    private EditText codeText;

    public static UpgradeDialog newInstance() {
        return new UpgradeDialog();
    }

    public void showDialog(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    @Override
    protected CharSequence getTitleText() {
        return getText(R.string.buy_full_version);
    }

    @Override
    protected CharSequence getMessage() {
        // The integer fills the placeholder in the features string.
        return getString(R.string.full_version_features, 20);
    }

    @Override
    protected View createContentView(Context context) {
        codeText = new EditText(context);
        codeText.setHint(R.string.Promo_code);
        return codeText;
    }

    @Override
    protected CharSequence getPositiveText() {
        return getText(R.string.buy);
    }

    @Override
    protected void onPositiveClick(DialogInterface dialog) {
        // Trimming makes a whitespace-only entry count as no code.
        String code = codeText.getText().toString().trim();
        if (!code.isEmpty()) {
            ((TagChangeListener) getActivity()).onTagChanged(null, code);
            return;
        }
        UpgradeHelper.showAd(getActivity());
        Analytics.logClick("Buy");
    }

    @Override
    protected CharSequence getNegativeText() {
        return getText(R.string.no_thank_you);
    }

    @Override
    protected void onNegativeClick(DialogInterface dialog) {
        Analytics.logClick("No thank you");
    }
}
