/*
 * Listens for the widget-update broadcast and, on receipt, has the owning service re-run its
 * receiver setup.
 */
package com.ls.iris.apps.recorder.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

final class WidgetUpdateReceiver extends BroadcastReceiver {

	/**
	 * Filter for the widget-update action, kept here so the caller registering this receiver can
	 * pass it along.
	 */
	final IntentFilter intentFilter;

	final SoundProcessingService service;

	WidgetUpdateReceiver(SoundProcessingService r) {
		intentFilter = new IntentFilter("com.ls.iris.apps.recorder.soundprocessing.ACTION_UPDATE_WIDGETS");
		service = r;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Rechecks the action so that an intent with any other action does nothing.
		if("com.ls.iris.apps.recorder.soundprocessing.ACTION_UPDATE_WIDGETS".equals(intent.getAction())) {
			service.initReceivers();
		}
	}
}
