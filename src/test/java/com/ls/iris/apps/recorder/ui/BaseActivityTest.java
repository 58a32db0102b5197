/*
 * Checks that BaseActivity.showToast, given a LocalBroadcastManager, puts up a toast only while an
 * activity is resumed. The test runs with the empty App subclass as its application and reads
 * AppConfig's isAppInForeground to confirm the state. It clears the manager's static instance
 * first, so receivers left by earlier tests are dropped. It then resumes one activity, sends a
 * toast, pauses the activity and sends another, draining the main looper after each send.
 */
package com.ls.iris.apps.recorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ls.iris.common.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseActivityTest.App.class)
public class BaseActivityTest {
    public static final class App extends AppConfig {
    }

    /** A service's showToast is shown while an activity is resumed, and dropped after it pauses. */
    @Test
    public void showToastReachesOnlyTheResumedActivity() {
        App app = (App) RuntimeEnvironment.getApplication();
        // activities that earlier tests left resumed are still registered with the shared manager
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        assertTrue(app.isAppInForeground());

        BaseActivity.showToast(manager, "2 recordings have not been moved");
        // Draining the main looper runs whatever showToast posted, so the toast exists before its
        // text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 recordings have not been moved", ShadowToast.getTextOfLatestToast());

        controller.pause();
        assertFalse(app.isAppInForeground());
        BaseActivity.showToast(manager, "later");
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays at 1: once the activity is paused, the text "later" never reaches a
        // toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
