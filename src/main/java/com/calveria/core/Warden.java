/*
 * Keeps one process-wide instance that ties the SDK to the current activity. start, handleIntent
 * and setUnlockListener record the application context, which send, restore and unlockCode then
 * require before they queue a web service task. Outcomes are posted through the state dispatcher
 * to the UI thread. Contents delivered while no listener is set are serialized into a private file
 * and handed out again once a listener exists, either at start or when one is registered. load and
 * save both lock the instance, so the file's read-modify-write steps never interleave.
 */
package com.calveria.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calveria.core.common.Logger;
import com.calveria.core.common.TaskQueue;
import com.calveria.core.dispatch.DispatchState;
import com.calveria.core.dispatch.MessageSaver;
import com.calveria.core.dispatch.SavableRunnable;
import com.calveria.core.dispatch.StateDispatcher;
import com.calveria.core.dispatch.StateTransition;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The unlock SDK's entry point. An activity starts it (results reach the app only while it is
 * started, on that activity's UI thread) and stops it; meanwhile codes are unlocked, purchases
 * restored, and contents the SDK unlocks on its own go to the registered listener. Contents that
 * arrive while nobody can take them are saved (in the file warden_messages) for the next start.
 */
public final class Warden implements MessageSaver {
    private static final String SAVED = "warden_messages";
    private static final Warden INSTANCE = new Warden();

    private final StateDispatcher dispatcher = new StateDispatcher(this);
    /**
     * Set from the most recent activity passed to attach; it stays null until then, which makes
     * the task entry points throw.
     */
    private Context context;
    private UnlockListener listener;

    private Warden() {
    }

    private static Warden attach(Activity activity) {
        // Only the application context is kept, so the singleton does not hold the activity.
        INSTANCE.context = activity.getApplicationContext();
        return INSTANCE;
    }

    private static Context requireContext() {
        if (INSTANCE.context == null) {
            throw new IllegalStateException("Warden.start(Activity) was not called");
        }
        return INSTANCE.context;
    }

    /**
     * Builds a transition that ignores the current state and always moves to the given one.
     */
    private static StateTransition to(final DispatchState state) {
        return new StateTransition() {
            @Override
            public DispatchState apply(DispatchState s) {
                return state;
            }
        };
    }

    /** Starts the SDK for this activity and asks the server for offers (not on a quick restart). */
    public static void start(Activity activity) {
        Warden warden = attach(activity);
        warden.dispatcher.setActivity(activity);
        // Queried before the READY transition; the start call is queued only when it returns true.
        boolean fresh = warden.dispatcher.wasRecentlyFinished();
        warden.dispatcher.transition(to(DispatchState.READY));
        warden.deliverSaved();
        if (fresh) {
            send(null);
        }
    }

    /** Stops the SDK if this activity started it; later results are saved or dropped. */
    public static void stop(Activity activity) {
        StateDispatcher dispatcher = INSTANCE.dispatcher;
        // Only the activity last given to start can stop the SDK; a stop from any other activity
        // is ignored.
        if (dispatcher.getActivity() == activity) {
            dispatcher.recordFinishTime();
            // The finish time is recorded first, then the state passes through FINISHING to OFF.
            dispatcher.transition(to(DispatchState.FINISHING));
            dispatcher.transition(to(DispatchState.OFF));
        }
    }

    /** Unlocks the code that an intent carries as its data's "code" parameter, if any. */
    public static void handleIntent(Activity activity, Intent intent) {
        attach(activity);
        Uri data = intent == null ? null : intent.getData();
        // Opaque URIs have no query and getQueryParameter throws on them, so they are skipped; for
        // a hierarchical URI ending in ?code=AB12, the code is AB12.
        String code = data == null || data.isOpaque() ? null : data.getQueryParameter("code");
        if (code != null) {
            send(code);
        }
    }

    private static void send(String code) {
        Context context = requireContext();
        ResultHandler handler = new DefaultResultHandler(INSTANCE.dispatcher, context, null);
        try {
            TaskQueue.getInstance(context).enqueue(new StartWebservice(context, code, handler));
        } catch (Exception e) {
            Logger.error("Error while building start ws", e);
            handler.onUnlockError(ErrorType.UNEXPECTED_ERROR, code);
        }
    }

    public static void setUnlockListener(Activity activity, UnlockListener listener) {
        attach(activity);
        INSTANCE.listener = listener;
        // Saved contents go out as soon as a listener exists.
        INSTANCE.deliverSaved();
    }

    public static void restore(final RestoreCallback callback) {
        Context context = requireContext();
        try {
            TaskQueue.getInstance(context).enqueue(
                    new RestoreWebservice(context, new RestoreListenerAdapter(INSTANCE.dispatcher, callback)));
        } catch (Exception e) {
            Logger.error("Error while building restore ws", e);
            // Failures to build or queue the task are reported through postToUi, not on the
            // caller's thread.
            INSTANCE.dispatcher.postToUi(new Runnable() {
                @Override
                public void run() {
                    callback.onRestoreFailed(ErrorType.UNEXPECTED_ERROR);
                }
            });
        }
    }

    public static void unlockCode(final String code, final UnlockCallback callback) {
        Context context = requireContext();
        try {
            TaskQueue.getInstance(context).enqueue(
                    new UnlockCodeWebservice(context, code, new ResponseDispatcher(INSTANCE.dispatcher, code, callback)));
        } catch (Exception e) {
            Logger.error("Error while building unlock code ws", e);
            INSTANCE.dispatcher.postToUi(new Runnable() {
                @Override
                public void run() {
                    callback.onUnlockFailed(code, ErrorType.UNEXPECTED_ERROR, null);
                }
            });
        }
    }

    /** Hands contents to the listener on the UI thread, or saves them for later. */
    static void deliver(final Content content) {
        INSTANCE.dispatcher.postToUi(new SavableRunnable() {
            @Override
            public Content toMessage() {
                return content;
            }

            @Override
            public void run() {
                // The listener is checked when the runnable runs, not when it is posted, so if the
                // listener was cleared in between, the content goes to the file.
                if (INSTANCE.listener != null) {
                    INSTANCE.listener.onContentUnlocked(content);
                } else {
                    INSTANCE.save(content);
                }
            }
        });
    }

    private synchronized void deliverSaved() {
        if (listener == null) {
            return;
        }
        List<Content> saved = load();
        // The file is deleted before redelivery so the same contents are not loaded twice; an
        // entry that again finds no listener is saved afresh.
        if (!saved.isEmpty()) {
            context.deleteFile(SAVED);
            for (Content content : saved) {
                deliver(content);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized List<Content> load() {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(SAVED))) {
            return (List<Content>) in.readObject();
        } catch (FileNotFoundException e) {
            return new ArrayList<Content>();
        } catch (Exception e) {
            Logger.error("Unable to read saved messages", e);
            return new ArrayList<Content>();
        }
    }

    @Override
    public synchronized void save(Content content) {
        // Before any activity has attached there is no file to write to, so the content is
        // dropped.
        if (context == null) {
            return;
        }
        // Each save reads the whole list, appends the new entry and rewrites the file, so three
        // saved entries become four on disk.
        List<Content> saved = load();
        saved.add(content);
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(SAVED, Context.MODE_PRIVATE))) {
            out.writeObject(new ArrayList<Content>(saved));
        } catch (Exception e) {
            Logger.error("Unable to save message", e);
        }
    }
}
