/*
 * Polls the playback position for the player fragment on the handler's looper. restartTimer drops
 * any pending tick and posts one right away. Each tick reads the position from progressListener
 * and passes it to updatePlaybackPosition. It schedules the next tick 200 ms later only while the
 * state is STARTED, so polling stops by itself once playback leaves that state.
 */
package com.ls.iris.apps.recorder.ui;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.ls.iris.common.audio.PlaybackState;

@SuppressLint("HandlerLeak")
final class ProgressHandler extends Handler {
	final PlayerFragment owner;

	ProgressHandler(PlayerFragment owner) {
		this.owner = owner;
	}

	void restartTimer() {
		// Removing first keeps a single chain of ticks, so repeated restarts do not speed up the
		// updates.
		removeMessages(1);
		sendEmptyMessage(1);
	}

	void updatePosition(int position) {
		owner.updatePlaybackPosition(position);
	}

	void stopTimer() {
		removeMessages(1);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// With no listener the tick does nothing and posts no follow-up, which ends the chain.
			if (owner.progressListener != null) {
				int currentPostion = owner.progressListener.getPosition();
				updatePosition(currentPostion);
				if (owner.playerState == PlaybackState.STARTED) {
					sendEmptyMessageDelayed(1, 200);
				}
			}
			break;
		default:
			super.handleMessage(msg);
		}
	}
}
