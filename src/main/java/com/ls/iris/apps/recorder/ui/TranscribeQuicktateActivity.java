/*
 * Runs the Quicktate transcription screen. It takes the shared recording URIs from an ACTION_SEND
 * or ACTION_SEND_MULTIPLE intent and shows a card listing the files with a send button. A sign-up
 * card is added unless SharingHelper already records an account. Card callbacks email the files,
 * or mark the account registered and slide the sign-up card away, or open the sign-up link. If no
 * files arrive on first creation, the screen finishes.
 */
package com.ls.iris.apps.recorder.ui;

import android.animation.Animator;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.apps.recorder.utils.SharingHelper;

import java.util.ArrayList;

public class TranscribeQuicktateActivity extends BaseActivity implements CardButtonListener {

    /**
     * Shared recording URIs from the intent; null when the action is neither send action.
     */
    private ArrayList<Uri> fileUris;

    /**
     * Fades the view out while sliding it left by its own width, then hides it and animates the
     * files container's translationY back to 0.
     */
    private void fadeOutView(final int id) {
        final View view = findViewById(id);
        final View fragmentContainer = findViewById(R.id.activity_transcribe_quicktate_fragment_files_container);
        view.animate()
                .setInterpolator(new AccelerateInterpolator())
                .alpha(0)
                .translationX(-view.getWidth())
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                        // The pre-draw hook waits for the layout after the view goes GONE, so the
                        // container animates from its new spot; the listener removes itself so it
                        // runs once.
                        fragmentContainer.getViewTreeObserver().addOnPreDrawListener(
                                new ViewTreeObserver.OnPreDrawListener() {

                                    @Override
                                    public boolean onPreDraw() {
                                        fragmentContainer.getViewTreeObserver()
                                                .removeOnPreDrawListener(this);
                                        fragmentContainer.animate().translationY(0)
                                                .setInterpolator(new DecelerateInterpolator())
                                                .start();
                                        return true;
                                    }
                                });
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                }).start();
    }

    public static void start(Context context,
            ArrayList<Uri> fileUris) {
        Intent i = new Intent(context, TranscribeQuicktateActivity.class);
        // The action is always ACTION_SEND_MULTIPLE, so onCreate reads the list extra even for a
        // single file.
        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        i.setAction(Intent.ACTION_SEND_MULTIPLE);
        context.startActivity(i);
    }
    
    private void openSignUp(MenuItem item) {
        SharingHelper.openShortLink(this);
    }
    
    // ------------------------------------------------------------
    // Class: Fragmentcallbacks
    // ------------------------------------------------------------

    @Override
    public void onButton1Clicked(CardFragment card) {
        if (card instanceof SharedFilesFragment) {
            // Files card: one URI sends the single-recording email and more send the list; a null
            // or empty list sends nothing, but the click is still logged.
            if (fileUris != null && fileUris.size() == 1) {
                SharingHelper.sendSingleRecordingEmail(this, fileUris.get(0));
            }
            else if (fileUris != null && fileUris.size() > 1) {
                SharingHelper.sendRecordingsEmail(this, fileUris);
            }
            Analytics.logClick("Send files to Quicktate");
        }
        else {
            // Any other card's first button means the user already has an account: hide the card
            // and record the registration so the card is not added again.
            fadeOutView(R.id.activity_transcribe_quicktate_fragment_createaccount_container);

            SharingHelper.setAccountRegistered(this, true);
            Analytics.logClick("Already have an account");
        }
    }

    @Override
    public void onButton2Clicked(CardFragment card) {
        // The second button opens the sign-up link whichever card sent it.
        SharingHelper.openShortLink(this);
        Analytics.logClick("Sign up for Quicktate");
    }

    // ------------------------------------------------------------
    // Class: Activity
    // ------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            setContentView(R.layout.activity_transcribe_quicktate);

            fileUris = null;

            // ACTION_SEND carries one uri and ACTION_SEND_MULTIPLE carries a list. Any other
            // action leaves fileUris null, and the screen finishes. It is read on every creation,
            // so a recreated screen still has the files.
            if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
                fileUris = new ArrayList<Uri>();
                fileUris.add((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
                fileUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            }

            // Fragments are added only on first creation.
            if (savedInstanceState == null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                // The sign-up card is added only while no account is recorded as registered.
                if (!SharingHelper.isAccountRegistered(this)) {
                    transaction.add(
                            R.id.activity_transcribe_quicktate_fragment_createaccount_container,
                            CardFragment.newInstance(
                                    this,
                                    getText(R.string.Sign_up_for_quicktate),
                                    getText(R.string.quicktate_is_an_online_transcription_service),
                                    getText(R.string.I_already_have_quicktate_account),
                                    getText(R.string.Sign_up_for_quicktate)));
                }

                // The transaction is committed only when files exist; otherwise the pending
                // sign-up card is never added and the screen finishes.
                if  (fileUris != null) {
                    transaction.add(
                        R.id.activity_transcribe_quicktate_fragment_files_container,
                        SharedFilesFragment.newInstance(
                                this,
                                getText(R.string.card_title_quicktate_send_files),
                                getText(R.string.card_message_quicktate_send_files),
                                fileUris,
                                getText(R.string.Send_files_to_quicktate)));
                    
                        transaction.commit();
                } else {
                    finish();
                }
                
            }

            // Checked on every creation, so once registration is recorded the container stays
            // hidden after a recreate, even if its fragment is restored.
            if (SharingHelper.isAccountRegistered(this)) {
                findViewById(R.id.activity_transcribe_quicktate_fragment_createaccount_container)
                        .setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_transcribe_quicktate, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case android.R.id.home: {
                NavUtils.navigateUpFromSameTask(this);
                Analytics.logMenuClick("Up");
            }
                break;

            // Opens the same link as the sign-up card's second button.
            case R.id.action_signup:
                openSignUp(item);
                Analytics.logMenuClick("Sign up for Quicktate");
                break;

            default: {
                consumed = false;
            }
                break;
        }

        return consumed;
    }
}
