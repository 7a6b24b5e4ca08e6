/*
 * Fetches images and server data over HTTP for the UI views, through HttpAsyncTask. getBitmap
 * first looks in the app's files directory for a file named after the URL's last path segment and
 * decodes it. If that file is missing, requestBitmap downloads the image, saves it under that name
 * and passes it to the listener. The request methods build GET URLs from a server base and a game
 * code and hand the result to the caller's listener.
 */
package net.zalvovan.uiview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.core.HttpAsyncTask;

public class UiViewNetwork {
	
	private static final String TAG = UiViewNetwork.class.getName();
	
    /**
     * returnCode is 0 with a bitmap on success and -1 with null on a failed download.
     */
    public interface GetBitmapListener {
        public void onGet(int returnCode, Bitmap bitmap);
    }

	/**
	 * On a cache hit the listener is called synchronously; otherwise it is called later from the
	 * download callback. For example, a URL ending in "img/banner.png" is cached as "banner.png".
	 */
	public static void getBitmap(Context context, final String url, final GetBitmapListener getBitmapListener) {
		Bitmap bitmap = null;
		String fileName = url.substring(url.lastIndexOf('/')+1);

	    File file = new File(context.getFilesDir(), fileName);

	    if (file != null && file.exists()) {
	    	bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + fileName);
	    	getBitmapListener.onGet(0, bitmap);

	    } else {        
	        requestBitmap(context, url, getBitmapListener);
	    }
	}
	

	private static void requestBitmap(final Context context, final String url, final GetBitmapListener getBitmapListener) {
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url,  "GET");
		HttpAsyncTask.HttpAsyncTaskBitmapListener httpAsyncTaskBitmapListener = new HttpAsyncTask.HttpAsyncTaskBitmapListener() {
			@Override
			public void onReceive(Result result, Bitmap bitmap) {
				if (result.isSuccess() == true) {
					int index = url.lastIndexOf('/');
					String fileName = url.substring(index+1);
					// Saved under the same last-segment name that getBitmap looks up, so later
					// calls find it in the cache.
					saveBitmapToFile(context, fileName, bitmap);
					getBitmapListener.onGet(0, bitmap);

				} else {
					getBitmapListener.onGet(-1, null);
				}

			}
		};

		httpAsyncTask.executeBitmap(httpAsyncTaskBitmapListener);
	}

 	/**
 	 * For example, serverUrl "S" and gameCode "G1" give "S/extend?gameCode=G1".
 	 */
 	public static void requestGameInfo (String serverUrl, String gameCode, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
		StringBuffer url = new StringBuffer();
		url.append(serverUrl);
		url.append("/extend?gameCode=");
		url.append(gameCode);

        Map<String, String> map = new HashMap<String, String>();
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url.toString(), "GET");
		Log.d(TAG, "requestGameInfo");
        httpAsyncTask.execute(map, httpAsyncTaskListener);
    }
	
	public static void requestRewardApply(String url, Map<String, String> params, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
		Log.d(TAG, "requestRewardApply");
        // Here the caller's params go to the constructor, and execute gets an empty map.
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET", params);
        httpAsyncTask.execute(new HashMap<String, String>(), httpAsyncTaskListener);
    }
	
	public static void requestRewardItemWebView(String serverUrl, String gameCode, List<String> rewardCode, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
		StringBuffer url = new StringBuffer();
		url.append(serverUrl);
		url.append("/reward/item/webview?gameCode=");
		url.append(gameCode);
		url.append("&rewardCode=");
		// Joins the codes with commas; for example, ["a","b"] gives "&rewardCode=a,b", and an
		// empty list leaves the value empty.
		for (int i = 0; i < rewardCode.size(); i++) {
			if (i != 0) {
				url.append(",");
			}
			url.append(rewardCode.get(i));
		}

        Map<String, String> map = new HashMap<String, String>();
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url.toString(), "GET");
        Log.d(TAG, "requestRewardItemWebView");
        httpAsyncTask.execute(map, httpAsyncTaskListener);
	}

	/**
	 * Always writes JPEG at quality 100, whatever the file name's extension. A write error is only
	 * printed, and the caller still reports success to its listener.
	 */
	private static void saveBitmapToFile(Context context, String fileName, Bitmap bitmap){
		try {
		    File file = new File(context.getFilesDir(), fileName);
		    OutputStream fos = new FileOutputStream(file);
		        
		    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);        
		    fos.close();
		    
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
}
