/*
 * The flow starts in openSelectImage, which is exposed to JavaScript, and ends in callJSCallback,
 * which calls back into the page. executeUpload sits between them and receives the picked uri.
 * getPath turns the uri into a file path, and HttpAsyncTask sends the file with gameCode and
 * playerId as form fields. The listener then translates the outcome for the page. The activity is
 * used both to start the picker and to reach the UI thread.
 */
package net.zalvovan.uiview;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.impl.SessionImpl;

import org.json.JSONObject;

/**
 * Lets a web view page upload an image: the page (through the "ZalvovanS" JavaScript interface) or
 * the page's file chooser opens the image picker, the dialog hands the picked image back to
 * executeUpload, and the outcome goes to the page's uploadCallback(code, message).
 */
public class FileUploader {
	private final String TAG = "FileUploader";
	/**
	 * Name of the page-side function that every outcome is reported to.
	 */
	private static final String JS_CALLBACK = "uploadCallback";

	private Activity activity;
	private WebView webView;
	/**
	 * Request code for startActivityForResult. Results carrying this code must be routed back to
	 * executeUpload.
	 */
	private int requestCode;

	public FileUploader(Activity activity, WebView webView, int requestCode) {
		this.activity = activity;
		this.webView = webView;
		this.requestCode = requestCode;
	}

	/**
	 * The picked image comes back to the activity's onActivityResult under this uploader's request
	 * code.
	 */
	@JavascriptInterface
	public void openSelectImage() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// A null title leaves the chooser with the system's default title.
		activity.startActivityForResult(Intent.createChooser(intent, null), requestCode);
	}

	/**
	 * Posts the image as the multipart part "files" to the server's imageUploadServerUrl; the page
	 * gets code 0 and the server's answer, or the failure's code and message.
	 */
	public void executeUpload(Uri uri) {
		String path = getPath(uri);
		Log.d(TAG, "executeUpload. uri : " + uri + ", path : " + path);
		// An unresolved uri (null, or a content uri with no row) is reported to the page instead
		// of being uploaded.
		if (path == null) {
			callJSCallback(String.valueOf(65538), "file not found");
			return;
		}

		SessionImpl sessionImpl = SessionImpl.getInstance();
		Map<String, Object> params = new HashMap<>();
		params.put("gameCode", Configuration.getGameCode());
		// playerId is read at upload time, so it reflects the session's current sign-in.
		params.put("playerId", sessionImpl.getPlayerID());

		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(sessionImpl.getUrl("imageUploadServerUrl"));
		httpAsyncTask.excuteUpload(path, params, new HttpAsyncTask.HttpAsyncTaskUploadListener() {
			@Override
			public void onReceive(Result result, String responseCode, String response) {
				Log.d(TAG, "upload " + result + "\nresponseCode : " + responseCode + "\nresponse : " + response);
				// On success the page gets the server's raw response as the message; responseCode
				// is only logged.
				if (result.isSuccess()) {
					callJSCallback(String.valueOf(result.getCode()), response);
				} else {
					callJSCallback(String.valueOf(result.getCode()), result.getMessage());
				}
			}
		});
	}

	public void callJSCallback(String code, String message) {
		// JSONObject.quote turns both values into JS string literals: code "0" and message a"b
		// give uploadCallback("0","a\"b").
		final String javaScript = "javascript:" + JS_CALLBACK + "(" + JSONObject.quote(code) + "," + JSONObject.quote(message) + ")";
		Log.d(TAG, "callJSCallback " + javaScript);
		// WebView calls belong on the UI thread, and the upload listener may call this method from
		// another thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(javaScript);
			}
		});
	}

	/**
	 * A file uri gives its path; a content uri the file the media store holds for it.
	 */
	private String getPath(Uri uri) {
		if (uri == null) {
			return null;
		}
		// A file uri needs no lookup, since its path is the file path.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}

		String path = null;
		// Content uris are asked for the DATA column, and only the first row is read.
		Cursor cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}
}
