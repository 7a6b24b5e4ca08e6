/*
 * Shows an exit dialog built from a JSON string whose "game" object supplies an image URL, a link
 * and a seq number. On creation and on each configuration change, adjustLayout loads a portrait or
 * landscape layout by resource name and sizes it from the display size. It then rebinds the four
 * button listeners and starts loading the game image. Each button logs through ZalvovanLog, using
 * seq or a fixed negative code. It then cancels the dialog, hands off to the caller's close
 * listener, opens a link, runs or installs a game, or shows the free-charge view. The constructor
 * fields must be set before onCreate, because adjustLayout reads them.
 */
package net.zalvovan.popup.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import net.zalvovan.Log;
import net.zalvovan.UiView;
import net.zalvovan.impl.ZalvovanLog;
import net.zalvovan.uiview.ZalvovanDialog;
import net.zalvovan.uiview.UiViewImpl;
import net.zalvovan.uiview.UiViewNetwork;
import net.zalvovan.util.DialogUtility;
import net.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

class ExitDialog extends ZalvovanDialog
{	
	private final static String TAG = ExitDialog.class.getName();
	
	private Button closeExitDialogButton;
	private Button closeGameButton;
	private Button moreGameButton;
	private ImageView gameButton;
	private Activity activity;
	private View.OnClickListener closeGameListener;
	private String imageUrl = null;
	private String link = "";
	private String gameUrl;
	private String moreLink = "";
    private int seq = 0;
    private String currentPackageName;
	
	/**
	 * jsonInfo is parsed at once, so link, imageUrl and seq are ready before onCreate; theme goes
	 * straight to the base dialog.
	 */
	public ExitDialog(Activity act, View.OnClickListener listener, int theme, String jsonInfo, String gameUrl, String moreLink) {
		super(act, theme);
		this.activity = act;
		this.closeGameListener = listener;
		this.gameUrl = gameUrl;
		this.moreLink = moreLink;
		setExitDialogInformation(jsonInfo);
	}
	
	/**
	 * Null or unparseable JSON, or a missing "game" object, keeps the defaults: imageUrl null
	 * (default image), link "" (the game button does nothing) and seq 0.
	 */
	private void setExitDialogInformation(String jsonInfo){	
		if(jsonInfo != null){	
			JSONObject jsonInfoObj = null;			
			try {
				jsonInfoObj = new JSONObject(jsonInfo);
				
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		
			JSONObject gameObject = jsonInfoObj.optJSONObject("game");			
			if(null != gameObject) {
            // The null fallback keeps imageUrl null when "imgUrl" is missing, which selects the
            // default image. link, read without a fallback, becomes "".
            imageUrl = gameObject.optString("imgUrl", null);
			link = gameObject.optString("link");
            seq = gameObject.optInt("seq");
			}
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		

        // Set before adjustLayout because the default-image lookups resolve drawables in this
        // package.
        currentPackageName = activity.getPackageName();
		adjustLayout();        
		// Logged once per creation with seq; a configuration change does not log it again.
		ZalvovanLog.showExitView(seq);
	}
	
	@Override
    public void onConfigurationChanged()
 {
		super.onConfigurationChanged();
		// Reruns the whole setup. setContentView replaces the views, so the button fields point to
		// new views that need their listeners again, and the image load runs again.
		adjustLayout();
	}
	
	private void adjustLayout() {		
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);	
		Display display = wm.getDefaultDisplay();		
		
		boolean isPortrait =  activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // getWidth and getHeight give the display size in pixels, passed on as floats.
        loadLayout(activity.getApplicationContext(), isPortrait, display.getWidth(), display.getHeight());				
		
		closeExitDialogButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {		
                // Log codes are fixed: -3 closes the dialog, -2 exits the game and -1 is more
                // games. The game image logs seq.
                ZalvovanLog.clickExitView(-3);
				cancel();
			}
		});
		
		closeGameButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View view) {
				Log.i(TAG, "User clicked : close game");
                ZalvovanLog.exitGame(-2);
				// The dialog does not dismiss itself here; what happens next is left to the
				// caller's listener.
				closeGameListener.onClick(view);
			}
		});
		
		gameButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				Log.i(TAG, "User clicked : game button");			
		
				// When link is empty, a click is ignored and nothing is logged.
				if(!TextUtils.isEmpty(link)) {
                    ZalvovanLog.clickExitView(seq);
					// link가 "http://[run]패키지명" 이면 게임 구동
					if(link.contains("http://[run]")) {
						String packageName = link.substring("http://[run]".length());
						DialogUtility.showRunorInstallGame(activity, gameUrl, packageName, 0, null);
					} else {
						try {
							// Any other link opens with ACTION_VIEW. A failure, such as no
							// activity to handle it, is only printed.
							Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse(link));
							activity.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		
		moreGameButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				Log.i(TAG, "User clicked : more game button");
                ZalvovanLog.clickExitView(-1);
				// An empty moreLink shows the free-charge view, whose listener only logs its
				// callbacks; otherwise moreLink opens in a viewer.
				if(TextUtils.isEmpty(moreLink) == true) {
					UiView.ShowViewListener listener = new UiView.ShowViewListener() {
						
						@Override
						public void onRewarded() {
							Log.d(TAG, "showFreeCharge : onRewarded");
						}
						
						@Override
						public void onOpened() {
							Log.d(TAG, "showFreeCharge : onOpened");
						}
						
						@Override
						public void onFailed() {							
							Log.d(TAG, "showFreeCharge : onFailed");
						}
						
						@Override
						public void onClosed() {
							Log.d(TAG, "showFreeCharge : onClosed");
						}
					};
					
					UiViewImpl.getInstance().showFreeCharge(activity, listener);
				} else {
					try {
						Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse(moreLink));
						activity.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		// 이미지 다운		
		downloadExitImageBitmap(imageUrl);
	}
	
	
	/**
	 * The download callback may arrive off the UI thread, so both branches post their view change
	 * with runOnUiThread. Result code 0 shows the bitmap, and any other code falls back to the
	 * bundled default drawable. With no URL, the default is set as the view's background resource
	 * rather than its image.
	 */
	private void downloadExitImageBitmap(String imgUrl) {
		if (TextUtils.isEmpty(imgUrl) == false) {
			
			UiViewNetwork.GetBitmapListener listener = new UiViewNetwork.GetBitmapListener() {				
				@Override
				public void onGet(int resultCode, final Bitmap bitmap) {
					if (resultCode == 0) {	
						activity.runOnUiThread(new Runnable(){

							@Override
							public void run() {
								gameButton.setImageBitmap(bitmap);
							}
						});
					} else {
                        // 기본 이미지
                        activity.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                        int imageId = activity.getResources().getIdentifier("marblepop_exit_default_game",
                                "drawable", currentPackageName);
                        Drawable d = activity.getResources().getDrawable(imageId);
						gameButton.setImageDrawable(d);
                            }
                        });
					}
				}
			};
			
			UiViewNetwork.getBitmap(activity.getApplicationContext(), imgUrl, listener);
		} else {
            int imageId = activity.getResources().getIdentifier("marblepop_exit_default_game",
                    "drawable", currentPackageName);
            gameButton.setBackgroundResource(imageId);
		}
	}
	
	
	@SuppressWarnings("deprecation")
	private void loadLayout(Context context, boolean isPortrait, float deviceWidth, float deviceHeight) {
		final float RATIO_GAME_H_NARROW_LAND = 0.4f;
		final float RATIO_GAME_H_NARROW_PORT = 0.25f;
		final float RATIO_GAME_H_WIDE_LAND = 0.5f;
		final float RATIO_GAME_H_WIDE_PORT = 0.2f;
		final float WIDTH_MARGIN_RATIO_PORT = 0.05f;
		final float WIDTH_MARGIN_RATIO_LAND = 0.1f;

		float dpWidth = deviceWidth;
		float dpHeight = deviceHeight;

		
		String layoutName = "";
		int widthMargin = 0;
		
		// Each side margin is a fraction of the width: portrait 1080 px wide gives 54, and
		// landscape 1920 px wide gives 192.
		if(isPortrait) {
			layoutName = "marblepop_exitview_portrait";
			widthMargin = (int)(dpWidth*WIDTH_MARGIN_RATIO_PORT);
		} else {
			layoutName = "marblepop_exitview_landscape";
			widthMargin = (int)(dpWidth*WIDTH_MARGIN_RATIO_LAND);
		}
			
		// Layouts and view ids are resolved by name at run time, so renaming a resource breaks the
		// lookup.
		int dialogCotentLayoutId = Utils.getResourceId(context, "layout", layoutName);
		setContentView(dialogCotentLayoutId);

		// 다이얼로그 마진 설정
		View mainView = (View) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_mainview"));
		// This cast requires the main view's parent to be a FrameLayout, just as the game button's
		// parent must be a LinearLayout.
		FrameLayout.LayoutParams mainViewParams = (FrameLayout.LayoutParams)mainView.getLayoutParams();		
		mainViewParams.leftMargin = widthMargin;
		mainViewParams.rightMargin = widthMargin;
		mainView.setLayoutParams(mainViewParams);
				
		// 게임 이미지 버튼 높이 설정
		gameButton = (ImageView) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_gamebutton"));		
		LinearLayout.LayoutParams gameButtonParams = (LinearLayout.LayoutParams)gameButton.getLayoutParams();
		float ratio = 0.0f;
		
		// The ratio is the long side over the short side for the current orientation. Portrait
		// 1080x1920 gives 1.78, which is wide, so the height is 0.2*1920 = 384. Portrait 1200x1600
		// gives 1.33, which is narrow, so the height is 0.25*1600 = 400.
		if(isPortrait) {
			ratio = dpHeight/dpWidth;
		} else {
			ratio = dpWidth/dpHeight;
		}
		
		if(ratio < 1.4) {
			if(isPortrait) {
				gameButtonParams.height = (int)(dpHeight*RATIO_GAME_H_NARROW_PORT);
			} else {
				gameButtonParams.height = (int)(dpHeight*RATIO_GAME_H_NARROW_LAND);
			}
		} else {
			if(isPortrait) {
				gameButtonParams.height = (int)(dpHeight*RATIO_GAME_H_WIDE_PORT);
			} else {
				gameButtonParams.height = (int)(dpHeight*RATIO_GAME_H_WIDE_LAND);
			}
		}
		gameButton.setLayoutParams(gameButtonParams);
		
		// 닫기, 취소 버튼
		closeExitDialogButton = (Button) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_closebutton"));
		moreGameButton = (Button) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_moregamebutton"));
		closeGameButton = (Button) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_exitbutton"));
		
		// 세로, 러시아, 일본, 영어
		if(isPortrait && Locale.getDefault().toString().contains("JP"))
		{
			moreGameButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			closeGameButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}
		
		if(isPortrait && Locale.getDefault().toString().contains("RU"))
		{
			moreGameButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			closeGameButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}
		
		if(isPortrait && Locale.getDefault().toString().contains("en"))
		{			
			moreGameButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			closeGameButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		}
		
		moreGameButton.setShadowLayer(0.01f, 4f, 4f, Color.WHITE);
		closeGameButton.setShadowLayer(0.01f, 4f, 4f, Color.parseColor("#333333"));

		TextView centerTextView = (TextView) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_centertextview"));
		centerTextView.setShadowLayer(0.01f, 4f, 4f, Color.WHITE);
	}
	
	@Override
	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		super.setOnCancelListener(listener);
		if(link == null) {
			link = "";
		}
	}
	
	@Override
	public void show() {
		Log.d(TAG, "exitView opend");
		super.show();
	}
	
	@Override
	public void dismiss() {
		Log.d(TAG, "exitView closed");
		super.dismiss();
	}	
}
