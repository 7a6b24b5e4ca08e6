/*
 * One wake lock is kept in a static field shared by both methods. Both methods are synchronized on
 * the class, so acquiring and releasing never interleave.
 */
package net.zalvovan.util;

import android.content.Context;
import android.os.PowerManager;

import net.zalvovan.Log;

/**
 * Turns the screen on for a push popup that arrives while it is off. The popup service releases
 * the lock once it shows; otherwise it times out by itself.
 */
public class AlarmWakeLock {
	private static final String TAG = AlarmWakeLock.class.getName();
	private static final long TIMEOUT_MILLIS = 10 * 1000;

	private static PowerManager.WakeLock wakeLock;

	@SuppressWarnings("deprecation")
	public static synchronized void wakeLock(Context context) {
		// Dropping any earlier lock first means repeated calls never stack locks; only the newest
		// one is held.
		releaseWakeLock();

		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
		// The lock is held for at most 10,000 ms.
		wakeLock.acquire(TIMEOUT_MILLIS);
		Log.v(TAG, "wakeLock acquired");
	}

	public static synchronized void releaseWakeLock() {
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
				Log.v(TAG, "wakeLock released");
			}
			// The field is cleared even when the lock has already timed out, so the next call
			// starts fresh.
			wakeLock = null;
		}
	}
}
