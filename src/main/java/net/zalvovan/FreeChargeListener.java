/*
 * Adapter that UiView.showFreeChargeView passes to UiViewImpl.showFreeCharge. Every open, close,
 * failure and reward event is logged with Log.d and Log.APICallback. It is then relayed to the
 * caller's ShowViewListener on the UI thread of the activity taken from the session.
 */
package net.zalvovan;

import android.app.Activity;

class FreeChargeListener implements UiView.ShowViewListener {

	/**
	 * Null is allowed; each event is then only logged and no Runnable is posted.
	 */
	private final UiView.ShowViewListener listener;
	/**
	 * Non-null here, since showFreeChargeView fails and returns before construction when the
	 * session has no activity.
	 */
	private final Activity activity;
	
	FreeChargeListener(final UiView.ShowViewListener listener, final Activity activity) {
		this.listener = listener;
		this.activity = activity;
	}

	@Override
	public void onClosed() {
		Log.d(UiView.TAG, "showFreeChargeView_callback onClosed");
	    Log.APICallback("void UiView.showFreeChargeView()", "onClosed");

	    if (listener != null) {
	    	// Routing through runOnUiThread means the caller's onClosed always runs on the main
	    	// thread, whatever thread raised the event.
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
		Log.d(UiView.TAG, "showFreeChargeView_callback onFailed");
	    Log.APICallback("void UiView.showFreeChargeView()", "onFailed");
	    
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
		Log.d(UiView.TAG, "showFreeChargeView_callback onOpened");
	    Log.APICallback("void UiView.showFreeChargeView()", "onRewarded");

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
		Log.d(UiView.TAG, "showFreeChargeView_callback onRewarded");
	    Log.APICallback("void UiView.showFreeChargeView()", "onRewarded");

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
