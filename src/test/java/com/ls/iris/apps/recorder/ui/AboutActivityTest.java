/*
 * Checks the About screen by clicking each row or button and reading the activity the click
 * starts. Web links start nothing until a handler for that exact URI is registered with the shadow
 * package manager. So the logo is clicked once before and once after installViewer registers the
 * viewers. The licences row opens a dialog instead, which is read as the latest alert dialog.
 */
package com.ls.iris.apps.recorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.ls.iris.apps.recorder.light.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Built fresh for each test by setUp, through the whole setup() lifecycle.
     */
    private AboutActivity activity;

    /** A browser, a store and the social apps' web pages can be opened on this device. */
    private static void installViewer(ShadowPackageManager packages, String uri) {
        // Registers a stand-alone activity for ACTION_VIEW on this exact uri, so a click that
        // views it can start something.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "Viewer";
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    /**
     * Clicks the view and returns the data uri of the next started activity, or null when none
     * started.
     */
    private Uri click(int id) {
        activity.findViewById(id).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getData();
    }

    @Test
    public void showsTheVersionAndEachRowOpensItsPage() {
        String version = ((TextView) activity.findViewById(R.id.activity_about_text_version)).getText().toString();
        assertEquals("Version 1.0", version);
        // The idea row is hidden.
        assertEquals("ideas go through the feedback service only", View.GONE,
                activity.findViewById(R.id.activity_about_text_idea).getVisibility());

        assertEquals("market://details?id=com.ls.iris.apps.recorder.light",
                click(R.id.activity_about_text_rate).toString());

        // Feedback starts a chooser that wraps a mail intent, so the SENDTO intent is read from
        // its EXTRA_INTENT.
        activity.findViewById(R.id.activity_about_text_feedback).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getData().toString().startsWith("mailto:"));

        // With no viewer registered yet, the logo click starts nothing.
        assertNull("no browser: nothing opens", click(R.id.activity_about_image_logo));
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        installViewer(packages, "http://website.example");
        installViewer(packages, "https://plus.google.com/000000000000000000000");
        installViewer(packages, "https://m.facebook.com/pages/ExampleApp/000000000000000");
        installViewer(packages, "https://twitter.com/exampleapp");
        assertEquals("http://website.example", click(R.id.activity_about_image_logo).toString());
        // The social buttons are checked by host only, not by full uri.
        assertEquals("plus.google.com", click(R.id.activity_about_btn_social_plus).getHost());
        assertEquals("without the app, its web page", "m.facebook.com",
                click(R.id.activity_about_btn_social_facebook).getHost());
        assertEquals("twitter.com", click(R.id.activity_about_btn_social_twitter).getHost());
    }

    @Test
    public void licencesPageShowsTheBundledList() {
        activity.findViewById(R.id.activity_about_text_licenses).performClick();
        // Licences open a dialog, not an activity, so it is read as the latest alert dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The title must equal the open_source_licenses string resource.
        assertEquals(activity.getText(R.string.open_source_licenses),
                shadowOf(dialog).getTitle().toString());
    }
}
