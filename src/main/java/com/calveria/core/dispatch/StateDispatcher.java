package com.calveria.core.dispatch;

import android.app.Activity;

import com.calveria.core.Content;
import com.calveria.core.common.Logger;

import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The StateDispatcher keeps a state under a read/write lock and runs tasks only
 * while that state allows it.
 *
 */
public final class StateDispatcher {
	
	/**
	 * Starts OFF, so no task runs until a transition moves it to READY.
	 */
	DispatchState state = DispatchState.OFF;
	
	private ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();
	ReentrantReadWriteLock.ReadLock readLock = stateLock.readLock();
	private ReentrantReadWriteLock.WriteLock writeLock = stateLock.writeLock();
	
	Activity activity;
	private MessageSaver listener;
	
	public StateDispatcher(MessageSaver listener) {
		// Checked here so that saveTask never calls through a null listener.
		if (listener == null) throw new NullPointerException("listener==null");
		this.listener = listener;
	}
	
	public final void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Sends the current state that the dispatcher is in to the given listener.
	 */
	public final void notifyState(final StateListener listener) {
		// The listener runs under the read lock, so transitions wait until it returns.
		readLock.lock();
		try {
			listener.onStateChanged(state);
		} finally {
			readLock.unlock();
		}
	}
	
	/**
	 * Saves a task to be executed later.
	 */
	public final void saveTask(Content un) {
		listener.save(un);
	}
	
	private Date finishTime;
	
	/**
	 * Returns false only if a finish time was recorded under 30 seconds ago, and true otherwise,
	 * including when none was recorded. For example, a finish 10 s ago gives false and one 45 s
	 * ago gives true.
	 */
	public final boolean wasRecentlyFinished() {
		try {
			// Calculate whether the shield was destroyed recently.
			if (finishTime != null) {
				Logger.log("onStart called with finish date : " + finishTime.toString());
				
				// 1000 * 30 is 30000 ms, which is 30 seconds.
				if (finishTime.getTime() > (new Date().getTime() - (1000 * 30))) return false;
			}
		} finally {
			// Cleared on every call, so a recorded finish affects one call only and a second call
			// returns true.
			finishTime = null;
		}
		return true;
	}
	
	/**
	 * This will attempt to update the state.  If the update callback returns null, the state
	 * will not change.  If the state does change, it will return true;
	 * @param fn - the callback that will determine if and when the state should change
	 * @return {@code true} if the state changed
	 */
	public final boolean transition(StateTransition fn) {
		writeLock.lock();
		try {
			final DispatchState ns = fn.apply(state);
			// Returning inside try still releases the write lock through finally.
			if (ns == null) return false;
			
			state = ns;
		} finally {
			writeLock.unlock();
		}
		return true;
	}
	
	/**
	 * This will apply the given state update if the current state is equal to the
	 * fromState, otherwise nothing will happen.  This is equivalent to calling:
	 *      if (getState() == fromState) transition(fn);
	 * But is done atomically.
	 * @param fromState - the state in which this update may apply
	 * @param fn - the callback that will determine if and when the state should change
	 * @return {@code true} only if the state changed successfully
	 */
	public final boolean transitionFrom(final DispatchState fromState,  StateTransition fn) {
		writeLock.lock();
		try {
			// The state check and apply share one write-lock hold, so no transition can slip in
			// between them.
			if (state != fromState) return false;
			
			final DispatchState ns = fn.apply(state);
			if (ns == null) return false;
			
			state = ns;
		} finally {
			writeLock.unlock();
		}
		return true;
	}
	
	/**
	 * This will notify the given listener if the current state is equal to the given state.
	 * If the state does not match, nothing happens.
	 */
	public final boolean notifyIfState(final DispatchState on, final StateListener listener) {
		readLock.lock();
		try {
			if (state != on) return false;
			listener.onStateChanged(state);
		} finally {
			readLock.unlock();
		}
		return true;
	}
	
	/**
	 * This will run the given {@link Runnable} if the current state is state, and will not run it otherwise.
	 * @return {@code true} if the task ran on the state
	 */
	private boolean runIfState(final DispatchState on, final Runnable task) {
		// The task runs under the read lock, so the state cannot change until it returns. A task
		// that calls transition from here blocks, because ReentrantReadWriteLock cannot upgrade a
		// read lock to a write lock.
		readLock.lock();
		try {
			if (state != on) return false;
			task.run();
		} finally {
			readLock.unlock();
		}
		return true;
	}
	
	/**
	 * This will execute the task if the {@link StateDispatcher} is in the "ready"
	 * state.  It returns whether or not the dispatch was able to run the task.
	 * 
	 * @return {@code true} only if the task ran
	 */
	public final boolean runIfReady(final Runnable task) {
		return runIfState(DispatchState.READY, task);
	}
	
	/**
	 * Records the current time as the finish time if the dispatcher is ready.
	 */
	public final void recordFinishTime() {
		// Only a READY dispatcher records a finish time, which wasRecentlyFinished then consumes.
		readLock.lock();
		try {
			if (state == DispatchState.READY) {
				finishTime = new Date();
			}
		} finally {
			readLock.unlock();
		}
	}
	
	public final Activity getActivity() {
		return activity;
	}


	/**
	 * This will post the runnable to the UI thread if the dispatcher is ready.
	 * Otherwise a {@link SavableRunnable} is saved to be dealt with later.
	 * @param runnable - the task that is executed on the UI thread
	 * @return {@code true} if the task was successfully posted to the UI
	 */
	public final boolean postToUi(final Runnable runnable) {
		/*
		 * The state is checked again on the UI thread, since it may have
		 * changed before the task gets to run there.
		 */
		final boolean posted = runIfReady(new Runnable() {
			@Override
			public void run() {
				// This only queues the work; the runnable itself runs later on the UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The state is read again under the lock. If it is no longer READY, a
						// SavableRunnable is saved instead and a plain Runnable is dropped.
						readLock.lock();
						try {
							if (state == DispatchState.READY) {
								runnable.run();
							} else if (runnable instanceof SavableRunnable) {
								final Content un = ((SavableRunnable)runnable).toMessage();
								Logger.log("runOnUIThread failed with offer, saving for later");
								saveTask(un);
							}
						} finally {
							readLock.unlock();
						}
					}
				});
			}
		});
		// Not posted means not READY. A savable task is saved here and any other task is dropped.
		// True means only that it was posted, since the UI-thread check may still save it.
		if (!posted) {
			if (runnable instanceof SavableRunnable) {
				final Content un = ((SavableRunnable)runnable).toMessage();
				Logger.log("runOnUIThread failed with offer, saving for later");
				saveTask(un);
			}
		}
		return posted;
	}

	
}
