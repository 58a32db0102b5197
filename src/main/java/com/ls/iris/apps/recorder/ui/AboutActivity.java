/*
 * Shows the About screen: it fills in the version line and the underlined link texts, makes this
 * activity the click listener for each link and button, and routes clicks by view id to handlers
 * that log an analytics click and then open their target. FeedbackConfig.isFeedbackViaUservoice
 * decides two things: whether the idea link appears, and which channel the feedback link uses. The
 * action bar's home button navigates up to the parent activity.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.apps.recorder.utils.FeedbackConfig;
import com.ls.iris.apps.recorder.utils.HelpUtils;
import com.ls.iris.apps.recorder.utils.UpgradeHelper;
import com.ls.iris.common.util.LogUtils;
import com.uservoice.uservoicesdk.UserVoice;

public final class AboutActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Wraps the resource text in a span that underlines it from the first to the last character;
     * the inclusive flags let the span also cover text inserted at either end.
     */
    private CharSequence buildUnderlinedText(int resId) {
        final Spannable text = new SpannableString(getText(resId));
        text.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return text;
    }

    /**
     * Needs the content view to be set already, since every lookup goes through findViewById; each
     * view given this activity as its listener is handled in onClick.
     */
    private void initViews() {
        ((ImageView) findViewById(R.id.activity_about_image_logo)).setOnClickListener(this);
        final TextView versionText = (TextView) findViewById(R.id.activity_about_text_version);
        try {
            // Flag 0 asks for no extra package data; only versionName is used, formatted into the
            // Version_ string.
            final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionText.setText(getString(R.string.Version_, info.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If this package cannot be looked up, the version line is hidden rather than left
            // blank.
            versionText.setVisibility(View.GONE);
        }

        final TextView rateText = (TextView) findViewById(R.id.activity_about_text_rate);
        rateText.setText(buildUnderlinedText(R.string.rate_us_on_google_play));
        rateText.setOnClickListener(this);

        final TextView feedbackText = (TextView) findViewById(R.id.activity_about_text_feedback);
        feedbackText.setText(buildUnderlinedText(R.string.feedback));
        feedbackText.setOnClickListener(this);

        final TextView ideaText = (TextView) findViewById(R.id.activity_about_text_idea);
        // The idea link gets its text and listener only when feedback goes through UserVoice;
        // otherwise it is hidden, so postIdea can only be reached in that case.
        if (FeedbackConfig.isFeedbackViaUservoice(this)) {
            ideaText.setText(buildUnderlinedText(R.string.Post_an_idea));
            ideaText.setOnClickListener(this);
        } else {
            ideaText.setVisibility(View.GONE);
        }

        findViewById(R.id.activity_about_btn_social_plus).setOnClickListener(this);
        findViewById(R.id.activity_about_btn_social_facebook).setOnClickListener(this);
        findViewById(R.id.activity_about_btn_social_twitter).setOnClickListener(this);

        final TextView licensesText = (TextView) findViewById(R.id.activity_about_text_licenses);
        licensesText.setText(buildUnderlinedText(R.string.open_source_licenses));
        licensesText.setOnClickListener(this);
    }

    private void openWebsite() {
        Analytics.logClick("Website");
        HelpUtils.openUrl(this, "http://website.example");
    }

    private void rateUs() {
        Analytics.logClick("Rate us");
        UpgradeHelper.openMarketPage(this);
    }

    private void sendFeedback() {
        Analytics.logClick("Feedback");
        // Uses the same test as initViews to pick the channel: the UserVoice contact form, or the
        // HelpUtils feedback screen otherwise.
        if (FeedbackConfig.isFeedbackViaUservoice(this)) {
            UserVoice.launchContactUs(this);
        } else {
            HelpUtils.openFeedback(this);
        }
    }

    private void postIdea() {
        Analytics.logClick("Idea");
        UserVoice.launchPostIdea(this);
    }

    private void openGooglePlus() {
        Analytics.logClick("Google Plus");
        HelpUtils.openGooglePlus(this);
    }

    private void openFacebook() {
        Analytics.logClick("Facebook");
        HelpUtils.openFacebook(this);
    }

    private void openTwitter() {
        Analytics.logClick("Twitter");
        HelpUtils.openTwitter(this);
    }

    private void openLicenses() {
        Analytics.logClick("Open source licenses");
        HelpUtils.openLicenses(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; every handler logs an analytics click before opening its target,
        // and an unlisted id is only logged as a warning.
        switch (v.getId()) {
            case R.id.activity_about_image_logo:
                openWebsite();
                break;
            case R.id.activity_about_text_rate:
                rateUs();
                break;
            case R.id.activity_about_text_feedback:
                sendFeedback();
                break;
            case R.id.activity_about_text_idea:
                postIdea();
                break;
            case R.id.activity_about_btn_social_plus:
                openGooglePlus();
                break;
            case R.id.activity_about_btn_social_facebook:
                openFacebook();
                break;
            case R.id.activity_about_btn_social_twitter:
                openTwitter();
                break;
            case R.id.activity_about_text_licenses:
                openLicenses();
                break;
            default:
                LogUtils.logWarning("AboutActivity", "Unhandled button click: " + v.getId());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_about);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // A home tap goes up to the parent activity; any other item falls through to the
            // superclass.
            case android.R.id.home:
                //Up navigation
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
