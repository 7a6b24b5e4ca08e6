package net.zalvovan.uiview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;

import net.zalvovan.Configuration;

public class ZalvovanDialog extends Dialog {
	private String TAG = ZalvovanDialog.class.getSimpleName();;

	public ZalvovanDialog(Context context) {
		super(context);
	}

	public ZalvovanDialog(Context context, int theme) {
		super(context, Configuration.UIVIEW_DEFAULT_THEME);
	}

	private void calculateSize() {
		if (false == Configuration.IS_CLEAR_FULLSCREEN) {
			Log.e(TAG, "Configuration.IS_CLEAR_FULLSCREEN is changed : false");
		} else {
			Window window = this.getWindow();

			if (window == null) {
				Log.e(TAG, "window is null");
			} else {
				window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

				final View decordView = window.getDecorView();

				if (null == decordView) {
					Log.e(TAG, "decordView is null");
				} else {
					ViewTreeObserver viewTreeObserver = decordView.getViewTreeObserver();

					if (null == viewTreeObserver) {
						Log.e(TAG, "decordView is null");
					} else {
						OnGlobalLayoutListener globalListener = new OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								Rect r = new Rect();
								decordView.getWindowVisibleDisplayFrame(r);
								int screenHeight = decordView.getRootView().getHeight();
								int heightDifference = screenHeight - (r.bottom);
								if (heightDifference > (screenHeight * 0.15)) {
									keyboradOn();
								} else {
									keyboardOff();
								}
							}
						};

						try {
							viewTreeObserver.addOnGlobalLayoutListener(globalListener);
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	private void keyboardOff() {
		Window window = this.getWindow();
		if (window == null) {
			Log.e(TAG, "window is null");
		} else if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	private void keyboradOn() {
		Window window = this.getWindow();
		if (window == null) {
			Log.e(TAG, "window is null");
		} else if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
	}

	public void onConfigurationChanged() {
		calculateSize();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		calculateSize();
	}

	public void onResume() {
		calculateSize();
	}
}
