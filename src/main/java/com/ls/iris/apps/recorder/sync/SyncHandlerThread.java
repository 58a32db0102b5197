/*
 * Keeps one background looper thread, created and started on first use, that delays and delivers
 * sync-request messages. Until run() has built the handler, scheduleMessage parks a single message
 * in pendingMessage, and run() posts it once the handler exists. Every access to handler and
 * pendingMessage goes through lock.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.os.Looper;
import android.os.Message;

final class SyncHandlerThread extends Thread {
    
    private static SyncHandlerThread instance;
    private final Object lock = new Object();
    private SyncHandler handler;
    private Message pendingMessage;
    
    private SyncHandlerThread() {
        super("SyncUtils$HandlerThread");
    }
    
    static synchronized SyncHandlerThread getInstance() {
        if (instance == null) {
            instance = new SyncHandlerThread();
            instance.start();
        }
        return instance;
    }
    
    public Message createSyncMessage(Account acct) {
        synchronized (lock) {
            if (handler != null) {
                return handler.obtainMessage(SyncHandler.MSG_INVOKE_SYNC, acct);
            }
        }
        
        Message msg = Message.obtain();
        msg.what = SyncHandler.MSG_INVOKE_SYNC;
        msg.obj = acct;
        return msg;
    }
    
    /**
     * With no handler yet, only the latest message is parked, replacing any earlier one, and run()
     * later posts it with its own delay instead of timeMillis.
     */
    public void scheduleMessage(Message msg, long timeMillis) {
        synchronized (lock) {
            if (handler == null) {
                pendingMessage = msg;
            } else {
                handler.postDelayedMessage(msg, timeMillis);
            }
        }
    }
    
    /**
     * Clears both the MSG_INVOKE_SYNC messages queued on the handler and any parked message, so
     * the next schedule replaces a waiting sync instead of adding another.
     */
    public void cancelPendingSync() {
        synchronized (lock) {
            if (handler != null) {
                handler.removeMessages(SyncHandler.MSG_INVOKE_SYNC);
            }
            pendingMessage = null;
        }
    }
    
    @Override
    public void run() {
        Looper.prepare();

        // Create handler.
        synchronized (lock) {
            // The handler is built and pendingMessage drained under the same lock. A
            // scheduleMessage call therefore either parks its message before this block or posts
            // straight to the new handler.
            handler = new SyncHandler(Looper.myLooper());

            if (pendingMessage != null) {
                long delay = 1000l;
                handler.postDelayedMessage(pendingMessage, delay);
                pendingMessage = null;
            }
        }
        
        // Start looping.
        Looper.loop();

    }
    
}
