/*
 * Checks the two home-screen widget providers under Robolectric. The 4x widget's buttons send
 * start, pause, tag and stop intents to SoundProcessingServiceLite, chosen by the recording state
 * broadcast to it. The quick-record widget opens RecordActivity instead. The tests click the views
 * that ShadowAppWidgetManager renders for each widget id. Each resulting intent is then taken from
 * the application shadow's started-service or started-activity queue.
 */
package com.ls.iris.apps.recorder.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.ls.iris.apps.recorder.audio.SoundProcessingServiceLite;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.ui.RecordActivity;
import com.ls.iris.engines.soundprocessing.RecordingState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetProvidersTest {

    /**
     * Prefix of each recorder action the buttons are expected to send; the tests append the action
     * name to it.
     */
    private static final String ENGINE = "com.ls.iris.engines.soundprocessing.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** Clicks a widget button and returns the intent its PendingIntent handed to the recorder. */
    private String clickService(int widgetId, int button) {
        // Empties the started-service queue first, so the intent read after the click is the
        // click's own and not one left by widget creation or an earlier click.
        while (shadowOf(app).getNextStartedService() != null) {
            // drop what was started before
        }
        widgets.getViewFor(widgetId).findViewById(button).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SoundProcessingServiceLite.class.getName(), started.getComponent().getClassName());
        assertEquals("widget 4x", started.getStringExtra("extra.statistics.source"));
        return started.getAction();
    }

    /**
     * Calls onReceive directly with a state-change intent, so the widget redraws for that state
     * without any service running.
     */
    private void broadcastState(RecordingState state) {
        new QuadWidgetProvider().onReceive(app,
                new Intent("com.ls.iris.apps.recorder.light.ACTION_RECORDING_STATE_CHANGED")
                        .putExtra("extra.recording.state", state));
    }

    @Test
    public void quadWidgetDrivesTheRecorderAndFollowsItsState() {
        int id = widgets.createWidget(QuadWidgetProvider.class, R.layout.widget_4x);
        View stop = widgets.getViewFor(id).findViewById(R.id.widget_btn_stop);
        // Before any state broadcast the widget shows idle: Stop is disabled and Rec maps to the
        // start action.
        assertFalse("idle: nothing to stop", stop.isEnabled());
        assertEquals(ENGINE + "ACTION_RECORDING_START", clickService(id, R.id.widget_btn_rec));

        broadcastState(RecordingState.RECORDING);
        // getViewFor is called again after the broadcast so the redrawn views are read.
        assertTrue(widgets.getViewFor(id).findViewById(R.id.widget_btn_stop).isEnabled());
        // While recording, the same Rec button pauses instead of starting.
        assertEquals(ENGINE + "ACTION_RECORDING_PAUSE", clickService(id, R.id.widget_btn_rec));
        assertEquals(ENGINE + "ACTION_RECORDING_ADD_TAG", clickService(id, R.id.widget_btn_label_add));
        assertEquals(ENGINE + "ACTION_RECORDING_STOP", clickService(id, R.id.widget_btn_stop));

        // After PAUSED, Rec sends the start action again; there is no separate resume action.
        broadcastState(RecordingState.PAUSED);
        assertEquals("resume starts again", ENGINE + "ACTION_RECORDING_START",
                clickService(id, R.id.widget_btn_rec));
        // The launcher button opens an activity, so its intent is read from the started-activity
        // queue rather than through clickService.
        widgets.getViewFor(id).findViewById(R.id.widget_btn_launcher).performClick();
        assertEquals(RecordActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quickRecordWidgetOpensTheRecordScreenToStart() {
        // Unlike the 4x widget, this one starts no service. Its button opens RecordActivity with
        // the START_RECORD action and leaves the recording to that screen.
        int id = widgets.createWidget(QuickRecordWidgetProvider.class, R.layout.widget_quick_record);
        widgets.getViewFor(id).findViewById(R.id.widget_quick_record_button).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.ls.iris.apps.recorder.actions.START_RECORD", intent.getAction());
    }
}
