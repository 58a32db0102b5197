/*
 * Filters broadcasts by a UUID extra, decodes their JSON message into a TupleDict and passes it to
 * the subclass's onTuple along with the transaction id.
 */
package com.garvezo.android.kit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvezo.android.kit.dict.TupleDict;

import java.util.UUID;

import org.json.JSONException;

public abstract class TupleBroadcastReceiver extends BroadcastReceiver {

    private final UUID uuid;

    protected TupleBroadcastReceiver(UUID uuid) {
        this.uuid = uuid;
    }

    abstract public void onTuple(Context context, int transactionId, TupleDict dict);

    @Override
    public void onReceive(Context context, Intent intent) {
        final UUID uuid = (UUID)intent.getSerializableExtra("uuid");
        // Calling equals on the stored uuid means a broadcast with no uuid extra simply fails the
        // match.
        if (this.uuid.equals(uuid)) {
            // A missing transaction id arrives as -1.
            int transactionId = intent.getIntExtra("transaction_id", -1);
            String msg = intent.getStringExtra("msg_data");
            // Null or empty messages, and JSON that fails to parse, never reach onTuple.
            if (msg != null && !msg.isEmpty()) {
                try {
                    TupleDict dict = TupleDict.fromJson(msg);
                    onTuple(context, transactionId, dict);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
