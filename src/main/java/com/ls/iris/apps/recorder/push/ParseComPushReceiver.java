/*
 * Turns incoming sync-action broadcasts into sync messages. onReceive takes the JSON string from
 * the "com.parse.Data" extra, parses it, and passes it to handlePushAction. handlePushAction
 * dispatches on the payload's own "action" field. Only the sync action reaches
 * SyncMessages.handleMessage; any other action is logged. Missing extras, a missing payload or
 * malformed JSON end the broadcast quietly, with at most a warning.
 */
package com.ls.iris.apps.recorder.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ls.iris.apps.recorder.sync.SyncMessages;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.common.util.ObjectUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse push receiver.
 */
public final class ParseComPushReceiver extends BroadcastReceiver {

    /**
     * Handle push with valid extras() content.
     *
     * @param context application context.
     * @param pushData push content.
     * @return true if handled.
     * @throws JSONException if error decoding pushData(@code extras()).
     */
    private boolean handlePushAction(Context context,
                                     JSONObject pushData) throws JSONException {
        boolean handled = false;

        // has() is checked first because getString throws JSONException when the key is absent,
        // and that would be reported as a parse error.
        if (pushData.has("action")) {
            String action = pushData.getString("action");
            if (action != null) {
                switch (action) {
                case "com.ls.iris.apps.recorder.ACTION_SYNC":
                    SyncMessages.handleMessage(context, pushData);
                    handled = true;
                    break;

                default:
                    LogUtils.logWarning("ParseComPushReceiver", "Unhandled push action: '" + action + "'");
                    break;
                }
            }
        }

        return handled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent action is filtered here, and the payload's "action" is matched again in
        // handlePushAction, so both must carry the sync action.
        if ("com.ls.iris.apps.recorder.ACTION_SYNC".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();

            if (extras != null && extras.containsKey("com.parse.Data")) {
                String pushData = extras.getString("com.parse.Data");

                if (pushData != null) {
                    try {
                        handlePushAction(ObjectUtils.requireNonNull(context), new JSONObject(pushData));
                    } catch (JSONException e) {
                        // A JSONException from parsing or from getString is logged and swallowed,
                        // so onReceive never throws because of a bad payload.
                        LogUtils.logWarning("ParseComPushReceiver", "Error parsing data: " + e);
                    }
                }
            }
        }
    }
}
