/*
 * Network helpers for the exit view: building the exit-view info request and loading the game
 * image. Images are cached in the app files directory under the URL's last path segment, the same
 * naming Exit uses when preloading, so getBitmap returns a cached image at once and otherwise only
 * starts a download that saves to that file.
 */
package com.zalvovan.uiview.exit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class ExitNetwork {
	private static final String TAG = ExitNetwork.class.getName();

	/**
	 * Returns null on a cache miss; the bitmap then reaches only the listener, with code 0, once
	 * downloaded. A cache hit returns the decoded bitmap but still calls the listener with -1 and
	 * null.
	 */
	public static Bitmap getBitmap(Context context, String imageUrl, GetBitmapListener listener) {
		String imageFileName = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
		File imageFile = new File(context.getFilesDir(), imageFileName);

		Bitmap bitmap = null;
		if (imageFile != null && imageFile.exists()) {
			bitmap = BitmapFactory.decodeFile((context.getFilesDir()) + "/" + imageFileName);
			listener.onGet(-1, null);
		} else {
			requestBitmap(context, imageUrl, listener);
		}
		return bitmap;
	}

	private static void requestBitmap(final Context context, final String url,
			final GetBitmapListener getBitmapListener) {
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
		httpAsyncTask.executeBitmap(new HttpAsyncTask.HttpAsyncTaskBitmapListener() {
			@Override
			public void onReceive(final Result result, final Bitmap bitmap) {
				if (true == result.isSuccess()) {
					int index = url.lastIndexOf('/');
					String filename = url.substring(index + 1);
					saveBitmapToFile(context, filename, bitmap);
					getBitmapListener.onGet(0, bitmap);
				} else {
					getBitmapListener.onGet(-1, null);
				}
			}
		});
	}

	public static void requestExitViewInfo(Context context, String url, String userID, HttpAsyncTask.HttpAsyncTaskListener listener) {
		Log.d(TAG, "Request popupInfo");

		StringBuffer urlBuffer = new StringBuffer();
		// Adds game code, app version, market, user ID and a fixed platform value to the base URL;
		// the params map stays empty.
		urlBuffer.append(url).append("?gameCode=").append(Configuration.getGameCode()).append("&version=")
						.append(Utils.getAppVersion(context)).append("&market=").append(Configuration.getMarket())
						.append("&userId=").append(userID).append("&platform=NMP");

		HashMap<String, String> params = new HashMap<String, String>();
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(urlBuffer.toString(), "GET");
		httpAsyncTask.execute(params, listener);
	}

	private static void saveBitmapToFile(Context context, String imageFileName, Bitmap bitmap) {
		try {
			File imageFile = new File(context.getFilesDir(), imageFileName);
			OutputStream out = new FileOutputStream(imageFile);
			// Written as JPEG at quality 100 whatever the URL's extension; failures are printed
			// and the listener is still told of success.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface GetBitmapListener {
		void onGet(int result, Bitmap bitmap);
	}
}
