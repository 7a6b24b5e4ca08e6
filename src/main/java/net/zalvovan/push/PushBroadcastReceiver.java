/*
 * Forwards every broadcast it receives to GCMIntentService as a started service, so the service
 * sees the same action and extras.
 */
package net.zalvovan.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.zalvovan.Log;

/**
 * Receives the GCM registration and message broadcasts, and the reserved pushes that
 * GCMIntentService schedules back to itself, and hands each one to GCMIntentService.
 */
public class PushBroadcastReceiver extends BroadcastReceiver {
	private final String TAG = "ZalvovanS.Push";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "PushBroadcastReceiver onReceive. action : " + intent.getAction());
		// Copies the action, data and extras; setClass then makes the intent explicit, so it
		// reaches only GCMIntentService.
		Intent service = new Intent(intent);
		service.setClass(context, GCMIntentService.class);
		context.startService(service);
	}
}
