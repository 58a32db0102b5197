/*
 * Runs on the sync thread's looper and turns each MSG_INVOKE_SYNC message into an expedited,
 * manual sync request for the account carried in the message.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class SyncHandler extends Handler {
    
    static final int MSG_INVOKE_SYNC = 1;
    
    SyncHandler(Looper looper) {
        super(looper);
    }
    
    public void postDelayedMessage(Message msg, long timeMillis) {
        sendMessageDelayed(msg, timeMillis);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_INVOKE_SYNC:
                Bundle bundle = new Bundle();
                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                // msg.obj must hold an Account, and the provider authority is fixed; the manual
                // and expedited extras mark the request as user-initiated and ask the framework to
                // run it ahead of queued syncs.
                ContentResolver.requestSync((Account)msg.obj, "com.ls.iris.apps.recorder.light.provider", bundle);
                break;
        }
    }
    
}
