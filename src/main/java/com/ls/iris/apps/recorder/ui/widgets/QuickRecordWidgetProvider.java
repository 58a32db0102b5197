/*
 * Wires a one-button home-screen widget to open RecordActivity with a start-record action.
 * onUpdate does this for each id it is given, and onAppWidgetOptionsChanged does it for the single
 * widget whose options changed. Both use the same helper, so a resize resets the widget to the
 * same layout and click target.
 */
package com.ls.iris.apps.recorder.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.ui.RecordActivity;

public final class QuickRecordWidgetProvider extends AppWidgetProvider {

    private static void updateRecordWidget(final Context context,
                                           final AppWidgetManager appWidgetManager,
                                           final int appWidgetId,
                                           final DisplayMetrics displayMetrics) {

        Intent intent = new Intent(context, RecordActivity.class);
        intent.setAction("com.ls.iris.apps.recorder.actions.START_RECORD");
        // With CLEAR_TOP and SINGLE_TOP, activities above an existing RecordActivity are finished
        // and that instance receives the intent through onNewIntent instead of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every instance share one PendingIntent,
        // which is fine because the intent is the same for each.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews remoteViews =
                new RemoteViews(context.getPackageName(), R.layout.widget_quick_record);
        remoteViews.setOnClickPendingIntent(R.id.widget_quick_record_button, pendingIntent);

        // Updates only this one widget id, so other instances keep their current views.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager,
                                          int appWidgetId,
                                          Bundle newOptions) {

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        updateRecordWidget(context, appWidgetManager, appWidgetId, displayMetrics);
    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // An empty id array updates nothing.
        for (int appWidgetId : appWidgetIds) {
            updateRecordWidget(context, appWidgetManager, appWidgetId, displayMetrics);
        }
    }
}
