/*
 * Completion callback for a Parse push send that holds its owner only weakly, so a pending send
 * does not keep the manager alive.
 */
package com.ls.iris.apps.recorder.sync;

import com.parse.ParseException;
import com.parse.SendCallback;

import java.lang.ref.WeakReference;

final class WeakSendCallback implements SendCallback {
	private final WeakReference<ParseNotificationManager> ownerRef;
	private final String channel;

	WeakSendCallback (ParseNotificationManager owner, String channel) {
		super();
		this.ownerRef = new WeakReference<ParseNotificationManager>(owner);
		this.channel = channel;
	}

	@Override
	public void done (ParseException e) {
		// Only a successful send tells the owner to drop the channel through removeScheduled; on
		// error, or once the owner is collected, nothing happens.
		if (e == null) {
			ParseNotificationManager owner = ownerRef.get();
			if (owner != null) {
				owner.removeScheduled(channel);
			}
		}
	}
}
