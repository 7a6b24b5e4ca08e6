/*
 * Adapter that UiView.showCafeView hands to UiViewImpl.showCafe. Each of the four view events is
 * logged through Log.d and Log.APICallback. It is then forwarded to the caller's ShowViewListener
 * by posting it to the session activity's UI thread.
 */
package net.zalvovan;

import android.app.Activity;

class CafeListener implements UiView.ShowViewListener {

	/**
	 * May be null; events are then only logged and nothing is posted.
	 */
	private final UiView.ShowViewListener listener;
	/**
	 * Never null when built by showCafeView, because that method returns earlier if the session
	 * has no activity.
	 */
	private final Activity activity;
	
	CafeListener(final UiView.ShowViewListener listener, final Activity activity) {
		this.listener = listener;
		this.activity = activity;
	}

	@Override
	public void onClosed() {
		Log.d(UiView.TAG, "showCafeView_callback onClosed");
	    Log.APICallback("void UiView.showCafeView()", "onClosed");
	    
	    if (listener != null) {
	    	// runOnUiThread runs the callback at once when already on the UI thread and queues it
	    	// otherwise, so the caller may touch views inside it.
	    	activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					listener.onClosed();
				}
			});
	    }
	}

	@Override
	public void onFailed() {
		Log.d(UiView.TAG, "showCafeView_callback onFailed");
	    Log.APICallback("void UiView.showCafeView()", "onFailed");
	    
	    if (listener != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					listener.onFailed();
				}
			});
		}
	}

	@Override
	public void onOpened() {
		Log.d(UiView.TAG, "showCafeView_callback onOpened");
	    Log.APICallback("void UiView.showCafeView()", "onRewarded");

	    if (listener != null) {
	    	activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					listener.onOpened();
				}
			});
		}
	}

	@Override
	public void onRewarded() {
		Log.d(UiView.TAG, "showCafeView_callback onRewarded");
	    Log.APICallback("void UiView.showCafeView()", "onRewarded");

	    if (listener != null) {
	    	activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					listener.onRewarded();
				}
			});
		}
	}

}
