package com.garvezo.android.kit;

import android.content.Context;
import android.content.Intent;

import com.garvezo.android.kit.dict.TupleDict;

import java.util.UUID;

/**
 * The kit's sending half: hands a dictionary, or the acknowledgement of a received one, to the
 * watch's companion app by broadcast. TupleBroadcastReceiver is the receiving half and reads the
 * same extras.
 */
public final class TupleKit {

    public static final String ACTION_SEND = "com.getpebble.action.app.SEND";

    public static final String ACTION_ACK = "com.getpebble.action.app.ACK";

    private TupleKit() {
    }

    public static void sendTuples(Context context, UUID uuid, TupleDict dict) {
        Intent intent = new Intent(ACTION_SEND);
        intent.putExtra("uuid", uuid);
        intent.putExtra("transaction_id", -1);
        intent.putExtra("msg_data", dict.toJson());
        context.sendBroadcast(intent);
    }

    public static void sendAck(Context context, int transactionId) {
        Intent intent = new Intent(ACTION_ACK);
        intent.putExtra("transaction_id", transactionId);
        context.sendBroadcast(intent);
    }
}
