/*
 * Full-screen exit dialog that shows one promoted game image with close, cancel and exit buttons.
 * The constructor parses the exit-view JSON into imageUrl, link and seq; onCreate then builds the
 * layout through adjustLayout, which inflates the portrait or landscape layout, loads the image,
 * sizes it and wires the click handlers, and onConfigurationChanged repeats that step. The exit
 * button hands off to the listener supplied by the caller, while close and cancel only cancel the
 * dialog; each button logs its own ExitKey through ExitLog.
 */
package com.zalvovan.uiview.exit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitDialog extends ZalvovanDialog {
	private static final String TAG = ExitDialog.class.getName();
	private Activity activity;
	private View.OnClickListener closeGameListener;
	private TextView defaultTextView;
	private ImageView gameButton;
	/**
	 * Stays "" when the JSON has no game link, which makes the game button do nothing.
	 */
	private String link = "";
	private int seq = 0;
	private String imageUrl = null;
	private Button closeButton;
	private Button cancelButton;
	private Button exitButton;
	private String currentPackageName;
	private String gameUrl;

	public ExitDialog(Activity activity, View.OnClickListener closeGameListener, int theme, String marblePopOutput, String gameUrl) {
		super(activity, theme);
		this.activity = activity;
		this.closeGameListener = closeGameListener;
		this.gameUrl = gameUrl;
		setExitDialogInformation(marblePopOutput);
	}

	/**
	 * Sizes the game image to the main view's share of the display width and the drawable's aspect
	 * ratio, capped at 70% of display height. Example: weights 1, 8, 1 on a 1000 px wide display
	 * give 800 px; a 400x200 drawable then scales to 400 px high, cut to 350 if the display is 500
	 * px high. The image must be set first, since its intrinsic size is read.
	 */
	private void adjustImageViewHeight(Context context, float displayW, float displayH) {
		View leftBlank = findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_left_blank"));
		View rightBlank = findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_right_blank"));
		LinearLayout mainview = (LinearLayout) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_mainview"));
		LinearLayout.LayoutParams leftParam = (LinearLayout.LayoutParams) leftBlank.getLayoutParams();
		LinearLayout.LayoutParams rightParam = (LinearLayout.LayoutParams) rightBlank.getLayoutParams();
		LinearLayout.LayoutParams mainParam = (LinearLayout.LayoutParams) mainview.getLayoutParams();

		float leftWeight = leftParam.weight;
		float rightWeight = rightParam.weight;
		float mainviewWeight = mainParam.weight;

		float dynamicWidth = (displayW * mainviewWeight / (leftWeight + rightWeight + mainviewWeight));

		float gameButtonWidth = gameButton.getDrawable().getIntrinsicWidth();
		float gameButtonHeight = gameButton.getDrawable().getIntrinsicHeight();
		float dynamicHeight = gameButtonHeight * (dynamicWidth / gameButtonWidth);
		float maxHeight = 0.7f;
		if (dynamicHeight > maxHeight * displayH) {
			dynamicHeight = maxHeight * displayH;
		}
		RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams) gameButton.getLayoutParams();
		param2.height = (int) dynamicHeight;
		gameButton.setLayoutParams(param2);
	}

	/**
	 * Views are looked up again and listeners reattached on each call because setContentView
	 * replaces the whole view tree, so loadLayout must run first.
	 */
	private void adjustLayout() {
		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Orientation value 1 is Configuration.ORIENTATION_PORTRAIT; any other value takes the
		// landscape layout.
		boolean isPortrait = activity.getResources().getConfiguration().orientation == 1;
		Context context = activity.getApplicationContext();
		loadLayout(context, isPortrait);
		setExitImage(imageUrl, isPortrait);
		adjustImageViewHeight(context, display.getWidth(), display.getHeight());

		this.closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Close, exit and cancel log the fixed keys -3, -2 and -1, kept apart from the
				// server seq logged by the game button.
				ExitLog.clickExitView(-3);
				cancel();
			}
		});

		this.exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i(TAG, "User clicked : close game");
				ExitLog.exitGame(-2);
				closeGameListener.onClick(view);
			}
		});

		this.gameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i(TAG, "User clicked : game button");
				// For links containing the run prefix, the text after the prefix's length is
				// passed as a package name to the run-or-install prompt; other links open as a
				// URI, and failures such as no matching activity are caught.
				if (!TextUtils.isEmpty(link)) {
					ExitLog.clickExitView(seq);
					String runGamePrefix = "http://[run]";

					if (link.contains(runGamePrefix)) {
						String packageName = link.substring(runGamePrefix.length());
						DialogUtility.showRunorInstallGame(activity, gameUrl, packageName, 0, null);
					} else {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW,	Uri.parse(link));
							activity.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i(TAG, "User clicked : cancel button");
				ExitLog.clickExitView(-1);
				cancel();
			}
		});
	}

	private void loadLayout(Context context, boolean isPortrait) {
		int layoutId;
		String layoutName = "marblepop_exitview_portrait";
		if (!isPortrait) {
			layoutName = "marblepop_exitview_landscape";
		}

		layoutId = Utils.getResourceId(context, "layout", layoutName);
		setContentView(layoutId);

		int imageViewId = Utils.getResourceId(context, "id", "marblepop_exitview_gamebutton");
		this.gameButton = (ImageView) findViewById(imageViewId);

		int closeButtonId = Utils.getResourceId(context, "id", "marblepop_exitview_closebutton");
		this.closeButton = (Button) findViewById(closeButtonId);

		int cancelButtonId = Utils.getResourceId(context, "id", "marblepop_exitview_cancelbutton");
		this.cancelButton = (Button) findViewById(cancelButtonId);

		int exitButtonId = Utils.getResourceId(context, "id", "marblepop_exitview_exitbutton");
		this.exitButton = (Button) findViewById(exitButtonId);

		int defaultTextViewId = Utils.getResourceId(context, "id", "marblepop_exitview_default_text");
		this.defaultTextView = (TextView) findViewById(defaultTextViewId);
	}

	/**
	 * Looks the drawable up by name in the host app's package, so currentPackageName must be set
	 * before this runs.
	 */
	private void setDefaultExitImage(boolean isPortrait) {
		String drawableName = isPortrait ? "marblepop_exit_default_game_portrait" : "marblepop_exit_default_game_landscape";
		int resID = activity.getResources().getIdentifier(drawableName, "drawable", currentPackageName);
		Drawable drawable = activity.getResources().getDrawable(resID);
		this.gameButton.setImageDrawable(drawable);
	}

	/**
	 * Null or invalid JSON, or a missing "game" object, leaves the defaults: empty link, seq 0 and
	 * no image URL, which later selects the default image.
	 */
	private void setExitDialogInformation(String marblePopOutput) {
		if (marblePopOutput == null) {
			return;
		}

		JSONObject marblePop = null;
		JSONObject game = null;

		try {
			marblePop = new JSONObject(marblePopOutput);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		game = marblePop.optJSONObject("game");

		if (game != null) {
			// The null default makes a missing "imgUrl" count as empty in setExitImage.
			this.imageUrl = game.optString("imgUrl", null);
			this.link = game.optString("link");
			this.seq = game.optInt("seq");
		}
	}

	/**
	 * Shows the cached file when present and hides the default text; otherwise shows the default
	 * image while ExitNetwork downloads and caches the image. The listener ignores the result, so
	 * a downloaded image only appears when the layout is built again, such as after a
	 * configuration change or in the next dialog.
	 */
	private void setExitImage(String imageUrl, boolean isPortrait) {
		if (TextUtils.isEmpty(imageUrl)) {
			setDefaultExitImage(isPortrait);
		} else {
			Context context = activity.getApplicationContext();
			ExitNetwork.GetBitmapListener getBitmapListener = new ExitNetwork.GetBitmapListener() {
				@Override
				public void onGet(int result, final Bitmap bitmap) {
				}
			};

			Bitmap bitmap = ExitNetwork.getBitmap(context, imageUrl, getBitmapListener);
			if (bitmap != null) {
				this.defaultTextView.setVisibility(View.INVISIBLE);
				this.gameButton.setImageBitmap(bitmap);
			} else {
				setDefaultExitImage(isPortrait);
			}
		}
	}

	@Override
	public void dismiss() {
		Log.d(TAG, "exitView closed");
		super.dismiss();
	}

	@Override
	public void onConfigurationChanged() {
		super.onConfigurationChanged();
		adjustLayout();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before adjustLayout because setDefaultExitImage resolves drawables in this package.
		this.currentPackageName = activity.getPackageName();
		adjustLayout();
		// The show event is logged with the server seq once per dialog creation, not on
		// configuration changes.
		ExitLog.showExitView(seq);
	}

	@Override
	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		super.setOnCancelListener(listener);
		if (this.link == null)
			this.link = "";
	}

	@Override
	public void show() {
		Log.d(TAG, "exitView opend");
		super.show();
	}
}
