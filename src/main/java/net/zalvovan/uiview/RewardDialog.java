/*
 * Shows a reward dialog with a game name, a description, an item image fetched over the network
 * and an OK button. Every view size and text size is a fixed fraction of one reference length
 * taken from the display. onCreate checks the reward data, computes that length, inflates a layout
 * looked up by name, then runs the setters. Each setter finds its view by a resource name and
 * skips itself with a log when the id is 0. The activity field is shared with the image callbacks
 * and is cleared by dismiss, so late callbacks find it null and stop.
 */
package net.zalvovan.uiview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.zalvovan.Log;
import net.zalvovan.UiView;
import net.zalvovan.util.Utils;

class RewardDialog extends ZalvovanDialog{
	private final String TAG = "RewardDialog";

	/**
	 * Used for resource lookups and UI-thread posting; set to null in dismiss, which is how
	 * pending image callbacks learn the dialog has closed.
	 */
	private Activity activity = null;
	private UiView.RewardViewData rewardViewData = null;

	/**
	 * Each SCALE value is a fraction of referenceValue; with a reference of 720 the main view
	 * becomes 0.7 × 720 = 504 px square.
	 */
	private final float SCALE_MAIN_VIEW = 0.7f;
	private final float SCALE_CONTENT_VIEW = 0.56f;
	private final float SCALE_BUTTON = 0.14f;
	private final float SCALE_CHARACTER_SPACING = 0.028f;
	private final float SCALE_ITEM_IMAGE = 0.16800001f;
	private final float SCALE_OK_TEXT = 0.056f;
	private final float SCALE_GAME_NAME_TEXT = 0.056f;
	private final float SCALE_DESCRIPTION_TEXT = 0.042000003f;

	/**
	 * Stays 0 until onCreate sets it, so every setter must run after that assignment or all sizes
	 * come out as 0.
	 */
	private int referenceValue = 0;

	public RewardDialog(Activity activity, UiView.RewardViewData rewardViewData) {
		super(activity);

		this.activity = activity;
		this.rewardViewData = rewardViewData;
	}
	
	// All sizes are scaled against the smaller display dimension.
	private int getReferenceValue() {
		Display display = getWindow().getWindowManager().getDefaultDisplay();

		int width = 0;
		int height = 0;

		width = display.getWidth();
		height = display.getHeight();

		Log.v(TAG, "display width : " + width + ", height : " + height);

		// For a 1080 × 1920 display this returns 1080, so the dialog keeps the same size in
		// portrait and landscape.
		return (width < height) ? width : height;
	}

	private void setDescriptionTextView () {
		int descriptionResourceId = 0;

		// A 0 id is treated as absent: only this text is left at its layout defaults and the
		// dialog stays open.
		if ((descriptionResourceId = Utils.getResourceId(activity.getApplicationContext(), "id", "nm_achievement_reward_description")) == 0) {
			Log.e(TAG, "Wrong gameNameResourceId. R.id.nm_achievement_reward_description is not exist.");
		}
		else {
			TextView descriptionTextView = (TextView)findViewById(descriptionResourceId);

			float descriptionSize = referenceValue * SCALE_DESCRIPTION_TEXT;
			Log.v(TAG, "descriptionSize : " + descriptionSize);
			// COMPLEX_UNIT_PX applies the size as raw pixels with no sp scaling; a reference of
			// 720 gives 0.042 × 720 = 30.24 px.
			descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionSize);

			descriptionTextView.setText(rewardViewData.getRewardDescription());
		}
	}

	private void setGameNameTextView () {
		int gameNameResourceId = 0;

		if ((gameNameResourceId = Utils.getResourceId(activity.getApplicationContext(), "id", "nm_achievement_reward_game_name")) == 0) {
			Log.e(TAG, "Wrong gameNameResourceId. R.id.nm_achievement_reward_game_name is not exist.");
		}
		else {
			TextView gameNameTextView = (TextView)findViewById(gameNameResourceId);
			LinearLayout.LayoutParams gameNameLayoutParams = (LinearLayout.LayoutParams)gameNameTextView.getLayoutParams();

			// The int cast truncates: 0.028 × 720 = 20.16 gives 20 px above and below the name.
			gameNameLayoutParams.topMargin = (int)(referenceValue * SCALE_CHARACTER_SPACING);
			gameNameLayoutParams.bottomMargin = (int)(referenceValue * SCALE_CHARACTER_SPACING);
			gameNameTextView.setLayoutParams(gameNameLayoutParams);
			Log.v(TAG, "gameNameLayoutParams.topMargin : " + gameNameLayoutParams.topMargin);
			Log.v(TAG, "gameNameLayoutParams.bottomMargin : " + gameNameLayoutParams.bottomMargin);

			float gameNameSize = referenceValue * SCALE_GAME_NAME_TEXT;
			Log.v(TAG, "gameNameSize : " + gameNameSize);
			gameNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameNameSize);

			gameNameTextView.setText(rewardViewData.getGameName());
		}
	}

	private void setItemImageView() {
		int itemResourceId = 0;

		if ((itemResourceId = Utils.getResourceId(activity.getApplicationContext(), "id", "nm_achievement_reward_item")) == 0) {
			Log.e(TAG, "Wrong itemResourceId. R.id.nm_achievement_reward_item is not exist.");
		}
		else {
			final ImageView item = (ImageView)findViewById(itemResourceId);

			ViewGroup.LayoutParams itemLayoutParams = item.getLayoutParams();

			itemLayoutParams.height = (int)(referenceValue * SCALE_ITEM_IMAGE);
			// The width copies the height so the image stays square; 0.16800001 × 720 ≈ 120.96 is
			// truncated to 120 px per side.
			itemLayoutParams.width = itemLayoutParams.height;
			item.setLayoutParams(itemLayoutParams);
			Log.v(TAG, "itemLayoutParams.height : " + itemLayoutParams.height);
			Log.v(TAG, "itemLayoutParams.width : " + itemLayoutParams.width);

			String itemImageUrl = rewardViewData.getItemImageUrl();

			// With no URL there is nothing to fetch, so the spinner is hidden at once and the
			// image keeps whatever the layout gives it.
			if (TextUtils.isEmpty(itemImageUrl)) {
				Log.w(TAG, "itemImageUrl is null or empty.");
				setProgressbarDisable();
			}
			else {
				net.zalvovan.uiview.UiViewNetwork.GetBitmapListener getBitmapListener = new net.zalvovan.uiview.UiViewNetwork.GetBitmapListener() {
					@Override
					public void onGet(int resultCode, final Bitmap bitmap) {
						// The spinner is hidden whether the fetch succeeded or failed, so it never
						// keeps spinning after a result arrives.
						setProgressbarDisable();

						// Only resultCode 0 counts as success; any other code leaves the image
						// unset and just logs.
						if (resultCode == 0) {
							final Activity currentActivity = activity;
							if (currentActivity == null) {
								Log.e(TAG, "activity is null");
							}
							else {
								// The bitmap must be set on the UI thread. A local copy of activity
								// is used, so clearing the field after the check does not affect
								// this call.
								currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										item.setImageBitmap(bitmap);
									}
								});
							}
						}
						else {
							Log.e(TAG, "request bitmap error");
						}
					}
				};

				// The request runs asynchronously, so this method returns before the bitmap
				// arrives and the dialog may already be dismissed when onGet runs.
				UiViewNetwork.getBitmap(activity.getApplicationContext(), itemImageUrl, getBitmapListener);
			}
		}
	}

	private void setMainViewSize() {
		int mainViewResourceId = 0;

		if ((mainViewResourceId = Utils.getResourceId(activity.getApplicationContext(), "id", "nm_achievement_main_view")) == 0) {
			Log.e(TAG, "Wrong mainViewResourceId. R.id.nm_achievement_main_view is not exist.");
		}
		else {
			View mainView = (View)findViewById(mainViewResourceId);

			ViewGroup.LayoutParams mainViewLayoutParams = mainView.getLayoutParams();

			mainViewLayoutParams.height = (int)(referenceValue * SCALE_MAIN_VIEW);
			// The main view is forced square; with a reference of 720 it is 504 × 504 px.
			mainViewLayoutParams.width = mainViewLayoutParams.height;
			mainView.setLayoutParams(mainViewLayoutParams);
			Log.v(TAG, "mainViewLayoutParams.height : " + mainViewLayoutParams.height);
			Log.v(TAG, "mainViewLayoutParams.width : " + mainViewLayoutParams.width);

			int contentViewResourceId = 0;

			if ((contentViewResourceId = Utils.getResourceId(activity.getApplicationContext(), "id", "nm_achievement_content_view")) == 0) {
				Log.e(TAG, "Wrong contentViewResourceId. R.id.nm_achievement_content_view is not exist.");
			}
			else {
				View contentView = (View)findViewById(contentViewResourceId);

				ViewGroup.LayoutParams contentViewLayoutParams = contentView.getLayoutParams();

				// Only the width is set here, so the content view's height still comes from the
				// layout; 0.56 × 720 = 403.2 becomes 403 px.
				contentViewLayoutParams.width = (int)(referenceValue * SCALE_CONTENT_VIEW);
				contentView.setLayoutParams(contentViewLayoutParams);
				Log.v(TAG, "contentViewLayoutParams.width : " + contentViewLayoutParams.width);
			}
		}
	}

	private void setOkButton() {
		int okResourceId = 0;

		if ((okResourceId = Utils.getResourceId(activity.getApplicationContext(), "id", "nm_achievement_reward_ok")) == 0) {
			Log.e(TAG, "Wrong okResourceId. R.id.nm_achievement_reward_ok is not exist.");
		}
		else {
			Button okButton = (Button)findViewById(okResourceId);

			ViewGroup.LayoutParams buttonLayoutParams = okButton.getLayoutParams();
			// Only the button height is scaled, to 100 px for a reference of 720; the width stays
			// as the layout defines it.
			buttonLayoutParams.height = (int)(referenceValue * SCALE_BUTTON);
			okButton.setLayoutParams(buttonLayoutParams);

			float okTextSize = referenceValue * SCALE_OK_TEXT;
			Log.v(TAG, "okTextSize : " + okTextSize);
			okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, okTextSize);

			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This dismiss is the override below, so pressing OK also clears the activity
					// field.
					cancel();
					dismiss();
				}
			});
		}
	}

	private void setProgressbarDisable () {
        // Copying the field lets the null check and the later calls see the same value even if
        // dismiss clears the field in between. Posting to the UI thread lets this be called from
        // the bitmap listener as well as from onCreate.
        final Activity currentActivity = activity;
        if (currentActivity == null) {
            Log.e(TAG, "activity is null");
        } else {
			final int progressBarResourceId = Utils.getResourceId(currentActivity.getApplicationContext(), "id", "nm_achievement_reward_item_progressbar");
			if (progressBarResourceId == 0) {
				Log.e(TAG, "Wrong progressBarResourceId. R.id.nm_achievement_reward_item_progressbar is not exist.");
			}
			else {
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ProgressBar progressBar = (ProgressBar)findViewById(progressBarResourceId);
						progressBar.setVisibility(View.GONE);
					}
				});
			}
        }
	}

	@Override
	public void dismiss() {
		// Clearing the field before closing makes a bitmap callback that arrives later log an
		// error instead of using the activity.
		activity = null;

		super.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The colour's alpha byte is 0, so the window background is fully transparent and only the
		// layout's own views are drawn.
		getWindow().setBackgroundDrawable(new ColorDrawable(0x0000ff00));
		
		// Each failure branch closes the dialog before any layout is set, so no setter runs
		// without valid data and a reference length.
		if (rewardViewData == null) {
			Log.e(TAG, "rewardViewData is null. close dialog");
			cancel();
			dismiss();
		}
		else {
			referenceValue = getReferenceValue();
			Log.v(TAG, "referenceValue : " + referenceValue);
			
			// A reference of 0 would make every scaled size 0, so the dialog is closed instead.
			if (referenceValue == 0) {
				Log.e(TAG, "Exeption is occured. referenceValue is 0. close dialog");
				cancel();
				dismiss();
			}
			else {
				int layoutResourceId = 0;

				if ((layoutResourceId = Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_achievement_reward")) == 0) {
					Log.e(TAG, "Exeption is occured. layoutResourceId not exist. close dialog");
					cancel();
					dismiss();
				}
				else {
					// This must come before the setters, because their findViewById calls search
					// this content view.
					setContentView(layoutResourceId);

					setMainViewSize();
					setGameNameTextView();
					setDescriptionTextView();
					setOkButton();
					// The image setter runs last because it starts the asynchronous download; the
					// setters before it finish synchronously.
					setItemImageView();
				}
			}
		}
	}
}
