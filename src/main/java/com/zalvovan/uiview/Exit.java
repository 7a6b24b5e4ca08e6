/*
 * Manages an exit dialog plug-in as a single shared instance driven by session and activity
 * lifecycle callbacks. When a session is signed or updated, requestExitViewInfo fetches exit-view
 * JSON, stores its "exitView" object in exitView and preloads the game image into the app files
 * directory off the UI thread. show later builds an ExitDialog from a string copy of exitView on
 * the UI thread, and the dialog's exit button runs the click listener built in show. exitDialog
 * holds the most recent dialog so that lifecycle callbacks and close can reach it.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;

import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.exit.ExitDataManager;
import com.zalvovan.uiview.exit.ExitDialog;
import com.zalvovan.uiview.exit.ExitLog;
import com.zalvovan.uiview.exit.ExitNetwork;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.ThreadPoolManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class Exit implements IUIView {
	private static final String VERSION = "1.0.1.4000";
	private static final String TAG = Exit.class.getName();
	private ExitDialog exitDialog;
	/**
	 * Starts empty and is reset to empty on session initialization; a dialog built from "{}" finds
	 * no "game" object and falls back to the default image.
	 */
	private JSONObject exitView = new JSONObject();

	/**
	 * Read when the exit button is pressed with no UIViewListener: true sends the user home and
	 * kills the process, false only finishes the current activity.
	 */
	public static boolean isExitViewProcessKill = true; 
	/**
	 * Holds the last location passed to setLocation; the pixel argument is not stored.
	 */
	public static int EXIT = 0;

	/**
	 * Holder idiom: the JVM creates instance when getInstance first touches ExitHolder, and class
	 * initialization makes that creation happen once even across threads.
	 */
	private static class ExitHolder {
		static final Exit instance = new Exit();
	}

	public static Exit getInstance() {
		return ExitHolder.instance;
	}

	private Exit() {
		Log.i(TAG, "[Plug-in Version] Exit : " + VERSION);
	}

	private void requestExitViewInfo() {
		HttpAsyncTask.HttpAsyncTaskListener requestMarblePopListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, final String response) {
				// Parsing and the image download run off the callback thread; a new thread is
				// started when the shared pool is not available.
				if (true == result.isSuccess()) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							try {
								JSONObject object = new JSONObject(response);
								// exitView is replaced before "game" is read, so a response
								// lacking "game" still updates exitView and only the image preload
								// is skipped by the caught JSONException.
								exitView = object.getJSONObject("exitView");
								String imageUrl = exitView.getJSONObject("game").optString("imgUrl");
								saveBitmapFromUrl(imageUrl);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					};
					ThreadPoolExecutor pool = ThreadPoolManager.getInstance().getThreadPool();
					if (pool == null) {
						Thread thread = new Thread(runnable);
						thread.start();
					} else
						pool.execute(runnable);
				}
			}
		};

		ActivityManager activityManager = ActivityManager.getInstance();
		SessionImpl session = SessionImpl.getInstance();
		String cookieKey = "marblePopUrl";
		// The base URL is looked up in the session under the "marblePopUrl" key.
		String baseUrl = session.getUrl(cookieKey);
		String userId = session.getPlayerID();
		ExitNetwork.requestExitViewInfo(activityManager.getApplicationContext(), baseUrl, userId, requestMarblePopListener);
	}

	/**
	 * Returns true when the image is already cached or downloads successfully. The cache file is
	 * named after the last path segment, e.g. "a/b/banner.png" gives "banner.png" with
	 * "banner.pngtemp" as the download target, the same name ExitNetwork.getBitmap looks up when
	 * the dialog is shown.
	 */
	private boolean saveBitmapFromUrl(String imageUrl) {
		boolean result = true;
		Context context = ActivityManager.getInstance().getApplicationContext();
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("preLoading UiView imageUrl\n").append(imageUrl).append("\n");
		String fileName = imageUrl.split("/")[imageUrl.split("/").length - 1];
		String tempFileName = fileName + "temp";
		File imageFile = new File(context.getFilesDir(), fileName);
		File tempFile = new File(context.getFilesDir(), tempFileName);

		if (imageFile != null && imageFile.exists()) {
			buffer.append("preLoading UiView image is already cached\n").append("preLoading UiView End");
			com.zalvovan.Log.v(TAG, buffer.toString());
			return result;
		}

		result = saveBitmapToFile(imageUrl, imageFile, tempFile);

		if (result) {
			buffer.append("preLoading webViewPopUp image cache completed\n");
			com.zalvovan.Log.v(TAG, buffer.toString());
		}
		else {
			// On a failed download any file under the final name is removed so a later lookup does
			// not decode it.
			if (imageFile != null && imageFile.exists()) {
				imageFile.delete();
			}
			com.zalvovan.Log.v(TAG, buffer.toString());
		}
		return result;
	}

	/**
	 * Copies the URL stream into tempFile in 2048-byte chunks, then renames it to imageFile, so
	 * imageFile appears only once the whole body has been written. Returns false on any
	 * IOException.
	 */
	private boolean saveBitmapToFile(String imageUrl, File imageFile, File tempFile) {
		boolean result = false;
		OutputStream output;
		InputStream input;

		try {
			URL url = new URL(imageUrl);
			input = url.openStream();
			output = new FileOutputStream(tempFile);
			byte[] buffer = new byte[2048];

			while (true) {
				int bytesRead = input.read(buffer);
				if (bytesRead != -1) {
					output.write(buffer, 0, bytesRead);
				} else {
					break;
				}
			}
			input.close();
			output.close();

			if (tempFile != null && tempFile.canRead()) {
				boolean renameResult = tempFile.renameTo(imageFile);

				if (renameResult) {
					tempFile.delete();
				}
			}

			result = true;
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * The activity and the "gameInfoUrl" are read on the calling thread; cookies are set and the
	 * dialog is created and shown on the UI thread.
	 */
	private void showExit(final View.OnClickListener listener) {
		final Activity activity = ActivityManager.getInstance().getActivity();
		SessionImpl session = SessionImpl.getInstance();
		final String gameInfoUrl = session.getUrl("gameInfoUrl");

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SessionImpl session = SessionImpl.getInstance();
				Map<String, String> cookies = session.getCommonCookies();
				CookieHelper.setZalvovanCookies(activity, cookies);

				// The dialog receives exitView as a string, so later changes to exitView do not
				// reach a dialog that is already open.
				exitDialog = new ExitDialog(activity, listener, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, exitView.toString(), gameInfoUrl);
				exitDialog.show();
			}
		});
	}

	@Override
	public void onStop() {

	}

	@Override
	public void onCreatedSession() {
		// Reports the plug-in version once per version change; isNewVersion also stores the new
		// version.
		if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
			ExitLog.sendNewVersion("Exit", Exit.VERSION, ConfigurationImpl.getInstance().getGameCode());
		}
	}

	@Override
	public void onInitializedSession() {
		exitView = new JSONObject();
	}

	@Override
	public void onSignedSession() {
		requestExitViewInfo();
	}

	@Override
	public void onUpdatedSession(int sessionState) {
		switch (sessionState) {
		// State 2 leaves the cached exit view as is; every other state fetches it again.
		case 2:
			break;

		default:
			requestExitViewInfo();
		}
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {
		if ((exitDialog != null) && (exitDialog.isShowing()))
			exitDialog.onResume();
	}

	@Override
	public void onDestroy() {
		if (exitDialog != null)
			exitDialog.dismiss();
	}

	@Override
	public void onConfigurationChanged(
			Configuration newConfig) {
		if ((exitDialog != null) && (exitDialog.isShowing()))
			exitDialog.onConfigurationChanged();
	}

	@Override
	public void setLocation(int location, int pixel) {
		EXIT=location;

	}

	@Override
	public void show(int place, final UIView.UIViewListener listener) {
		// Bound to the dialog's exit button. Without a UIViewListener the app itself exits; with
		// one, the dialog is dismissed and the caller is told through onClosed.
		View.OnClickListener onClikListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener == null) {
					final Activity activity = ActivityManager.getInstance().getActivity();
					com.zalvovan.Log.v(TAG, "isExitViewProcessKill : " + isExitViewProcessKill);
					if (isExitViewProcessKill == false) {
						activity.finish();
					} else {
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(intent);

						// The process is killed 300 ms after the home intent is sent, on a
						// separate thread so the click handler returns at once and the home screen
						// can start first.
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								try { 
									Thread.sleep(300); 
								} catch (InterruptedException e) { 
									e.printStackTrace(); 
								}
								android.os.Process.killProcess(android.os.Process.myPid()); 
							}
						});
						thread.start();    
					}
				} else {
					close();
					listener.onClosed();
				}
			}
		};
		showExit(onClikListener);
	}

	@Override
	public void close() {
		// Calling close before any show only logs an error.
		if (exitDialog == null) {
			com.zalvovan.Log.e(TAG, "exitDialog is null");
			return;
		}

		if (exitDialog.isShowing())
			exitDialog.dismiss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

	}

	/**
	 * Compares the stored version with VERSION and stores VERSION when they differ; with nothing
	 * stored, the default "1.0.0" differs from "1.0.1.4000", so the first run reports true and
	 * later runs report false.
	 */
	boolean isNewVersion(Context context) {
		String appVersion = ExitDataManager.getVersion(context);

		if (!(appVersion.equals(Exit.VERSION))) {
			ExitDataManager.setVersion(context, Exit.VERSION);
			return true;
		} else {
			return false;
		}
	}
}
