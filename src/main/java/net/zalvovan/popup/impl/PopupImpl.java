/*
 * Manages the exit, notice and promotional web-view popups through a single lazily created
 * instance. initialize() sends the popup-info request. Its listener stores the web-view list and
 * the exit-view JSON, caches the exit image, and builds the list of entries to show with
 * preLoading(), which for HTML entries downloads the page and its images so the page points at
 * local files. popupStatus records whether that request has not run or failed (0), is in flight
 * (1) or has loaded (2). showWebView and showNotice refuse a second concurrent call through their
 * flags. They queue a retry (isRetry = true) while the session or the popup info is still loading,
 * and each dialog is built on the UI thread after the shared cookies are set. The lifecycle
 * methods pass configuration, resume and destroy events on to whichever dialogs exist.
 */
package net.zalvovan.popup.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.UiView;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.impl.ZalvovanLog;
import net.zalvovan.impl.SessionImpl;
import net.zalvovan.uiview.UiViewImpl;
import net.zalvovan.util.CookieHelper;
import net.zalvovan.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupImpl{
	private static final String TAG = PopupImpl.class.getName();

	/**
	 * Written by the popup-info listener and read by showWebView on the caller's thread: 0 means
	 * not requested or failed, 1 means the request is in flight, and 2 means webViews and showUrls
	 * are filled.
	 */
	private volatile int popupStatus = 0;
	/**
	 * These flags make a second non-retry showNotice or showWebView call fail while an earlier one
	 * still owns the view; the failure paths and the dismiss listeners reset them.
	 */
	private volatile boolean isCalledNotice = false;
	private volatile boolean isCalledPromotion = false;
	/**
	 * Holds showWebView retries deferred while popup info loads; the listener of
	 * requestMarblePopInfo runs them all once popupStatus has its final value.
	 */
	private volatile Queue<Runnable> queue = new LinkedList<Runnable>();

	private ExitDialog exitDialog;
	private NoticeDialog noticeDialog;
	private WebViewDialog webViewDialog;

	/**
	 * Stays an empty object until popup info arrives; showExit passes its string form to
	 * ExitDialog, so an exit dialog opened earlier gets no exit data.
	 */
	private JSONObject exitView = new JSONObject();
	private JSONArray webViews = new JSONArray();
	/**
	 * Filled by preLoading with the entries not yet marked for today; requestMarblePopInfo
	 * replaces it with a new list before each fill.
	 */
	private ArrayList<JSONObject> showUrls = new ArrayList<JSONObject>();
	/**
	 * Maps a web-view location to the list shown there; showWebView stores the current showUrls
	 * reference, so the entry reflects whatever that list holds.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, List<JSONObject>> showUrlMap = new HashMap<Integer, List<JSONObject>>();
	
	/**
	 * Set by showWebView to the location it opened last; getWebViewData and
	 * sendClosePromotionViewLog look entries up under this location.
	 */
	private int currentLocation = 0;


	/**
	 * Private so that the only instance is the one held by PopupImplHolder.
	 */
	private PopupImpl() {

	}

	/**
	 * The holder class is initialised by the JVM on the first getInstance call, which creates the
	 * instance lazily and exactly once.
	 */
	private static class PopupImplHolder {
		static final PopupImpl instance = new PopupImpl();
	}

	/**
	 * Downloads a web-view HTML page, caches every image it references, and stores the page with
	 * its image sources rewritten to local file URLs. The page is stored under the last path
	 * segment of its URL.
	 */
	private void getHTMLData(String url){
		if (!TextUtils.isEmpty(url)) {
			final SessionImpl session = SessionImpl.getInstance();
			final Context context = session.getApplicationContext();
			String[] temp = url.split("/");
			final String webViewFileName = temp[temp.length-1];

			HttpAsyncTask task = new HttpAsyncTask(url,"GET");
			task.execute(new HashMap<String, String>(), new HttpAsyncTask.HttpAsyncTaskListener(){
				@Override
				public void onReceive(final Result result, final String response) {

					// The work runs off the response callback, on the session thread pool when one
					// exists and otherwise on a new thread, because each image download blocks.
					Runnable runnable = new Runnable() {

						@Override
						public void run() {
							if(result.isSuccess()){

								ArrayList<String> imageUrlList = new ArrayList<String>();

								// The lookbehind matches only the quoted value after `<img src="`,
								// so each match is one image URL without the quotes.
								Pattern pattern = Pattern.compile("(?<=<img src=\")[^\"]*");
								Matcher matcher = pattern.matcher(response);

								while (matcher.find()) {
									imageUrlList.add(matcher.group());
								}

								String [] fileNameList = new String[imageUrlList.size()];

								String [] tempArray = response.split("(?<=<img src=\")[^\"]*");

								StringBuffer webViewHTMLData = new StringBuffer();
								StringBuffer webViewBackgroundData = new StringBuffer();

								boolean flag = true;

								for (int i = 0; i < imageUrlList.size(); i++) {
									String imageUrl = imageUrlList.get(i); 
									if(!saveBitmapFromUrl(imageUrl)){
										flag = false;
										Log.v(TAG, "WebViewFileName : " +webViewFileName+" / "+(i+1)+"'s Image Download FAIL."  );
									}else{
										Log.v(TAG, "WebViewFileName : " +webViewFileName+" / "+(i+1)+"'s Image Download SUCCESS."  );
									}

									String[] temp = imageUrl.split("/");
									String filename = temp[temp.length-1];

									fileNameList[i] = filename;
								}

								// point each image source at the locally cached file
								for (int i = 0; i < tempArray.length; i++) {
									webViewHTMLData.append(tempArray[i]);
									// Piece i is followed by file name i, so only the first
									// fileNameList.length pieces get a local path and the trailing
									// text after the last image is appended alone.
									if((i+1)<=fileNameList.length){
										webViewHTMLData.append("file://"+context.getFilesDir()+"/");
										webViewHTMLData.append(fileNameList[i]);

										webViewBackgroundData.append(fileNameList[i]+"/");
									}
								}	

								// The page is stored only when every image download succeeded;
								// after any failure nothing is written for this file.
								if(flag){
									Log.v(TAG, "WebViewFileName : " +webViewFileName+" / Image Download COMPLETE." );
									DataManager.insertHtmlToDB(context, webViewFileName, webViewHTMLData.toString());
								}

							}
						}
					};

					// When the session has no thread pool, each response starts its own thread.
					ThreadPoolExecutor executor = session.getThreadPool();
					if (null == executor) {
						new Thread(runnable).start();
					} else {
						executor.execute(runnable);
					}
				}
			});


		}

	}

	public static PopupImpl getInstance() {
		return PopupImplHolder.instance;
	}

	/**
	 * Returns the first entry at currentLocation whose "seq" equals vieSeq. It returns null when
	 * the location has no list or nothing matches, and an entry without an integer "seq" ends the
	 * search with the result found so far.
	 */
	private JSONObject getWebViewData(int vieSeq) {
		JSONObject webViewData = null;
		if(showUrlMap.containsKey(currentLocation)){
			try {
				for(JSONObject data : showUrlMap.get(currentLocation)){
					if( vieSeq == data.getInt("seq")) {
						webViewData = data;
						break;	
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return webViewData;
	}

	/**
	 * Copies webViews into a list, and a JSONException stops the copy, keeping the entries before
	 * it. Each entry whose stored transaction value differs from today's yyyyMMdd date is added to
	 * showUrls; among those, type "0" entries also get their HTML fetched when it is not cached
	 * yet.
	 */
	private void preLoading(){
		SessionImpl session = SessionImpl.getInstance();
		Context context = session.getApplicationContext();
		ArrayList<JSONObject> tempJsonObjects = new ArrayList<JSONObject>();
		try {
			for (int i = 0; i < webViews.length(); i++) {
				tempJsonObjects.add( webViews.getJSONObject(i) );
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < tempJsonObjects.size(); i++) {
			String fileUrl = tempJsonObjects.get(i).optString("fileUrl");
			String transaction = DataManager.loadTransactions(context,fileUrl);

			String todayStr = new SimpleDateFormat("yyyyMMdd",Locale.getDefault()).format(new Date());

			// An entry whose transaction equals today's date, for example "20240105" on that day,
			// is skipped entirely: it is neither shown nor preloaded.
			if ( !transaction.equals(todayStr)) {

				JSONObject jsonObject = tempJsonObjects.get(i);
				String webViewType = jsonObject.optString("webViewTypeCd");

				StringBuffer log = new StringBuffer();
				log.append("preLoading UiView fileUrl\n");
				log.append(fileUrl);
				log.append("\n");

				// Only type "0" entries are cached as HTML; entries of any other type are added to
				// showUrls without preloading.
				if(webViewType.equals("0")){
					String[] temp = fileUrl.split("/");
					String webViewFileName = temp[temp.length-1];

					if(DataManager.getFileData(context, webViewFileName) == null){
						Log.v(TAG, log.toString());
						getHTMLData(fileUrl);;
					}else{
						log.append("preLoading UiView fileUrl is already cached");
						Log.v(TAG, log.toString());
					}					
				}
				showUrls.add(tempJsonObjects.get(i));
			}
		}

	}

	/**
	 * Requests popup info unless a request is already in flight. The listener replaces webViews,
	 * exitView and showUrls, then runs every queued showWebView retry.
	 */
	private void requestMarblePopInfo() {

		HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {

			@Override
			public void onReceive(Result result, String response) {
				if (result.isSuccess()) {

					try { 
						JSONObject responseJsonObject = new JSONObject(response);

						JSONObject webViewJsonObject = responseJsonObject.getJSONObject("webView");
						webViews = webViewJsonObject.getJSONArray("webViews");
						exitView = responseJsonObject.getJSONObject("exitView");

						showUrls = new ArrayList<JSONObject>();

						//앱 종료 이미지 처리
						JSONObject exitGameJsonObject = exitView.getJSONObject("game");
						String imgUrl = exitGameJsonObject.optString("imgUrl");
						// The exit image is cached into the files directory under its last path
						// segment; a download failure does not change the outcome of the request.
						saveBitmapFromUrl(imgUrl);

						preLoading();
						
						// The status is set before the queue is drained, so retried showWebView
						// calls see 2 and proceed, or see 0 and report failure.
						popupStatus = 2;
					} catch (JSONException e) {
						e.printStackTrace();
						popupStatus = 0;
					}

				} else {
					popupStatus = 0;
				}

				// Retries run on the listener's thread, in the order they were queued.
				while(queue.peek() != null) {
					Log.d(TAG, "queue poll...");
					Runnable r = queue.poll();
					r.run();
				}
			}
		};

		// A second initialize while a request is in flight returns here; its callers wait in the
		// queue for the first response.
		if (1 == popupStatus) {
			Log.v(TAG, "popupStatus : " + popupStatus);
			return;
		}

		SessionImpl session = SessionImpl.getInstance();
		PopupNetwork.requestMarblePopInfo(session.getApplicationContext(), session.getUrl("marblePopUrl"), session.getPlayerID(), listener);

		popupStatus = 1;
	}


	/**
	 * Returns true when the image is already cached or the download completes. A cached file is
	 * never downloaded again, even if the content at the URL has changed.
	 */
	private boolean saveBitmapFromUrl(String imageUrl) {
		
		SessionImpl session = SessionImpl.getInstance();
		Context context = session.getApplicationContext();

		StringBuffer log = new StringBuffer();
		boolean result = true;

		log.append("preLoading UiView imageUrl\n");
		log.append(imageUrl);
		log.append("\n");

		// The file name is the last URL segment, so two images with the same name from different
		// paths share one cached file.
		String[] temp = imageUrl.split("/");
		String fileName = temp[temp.length-1];
		String tempFileName = fileName+"temp";

		File file = new File(context.getFilesDir(), fileName);
		File tempFile = new File(context.getFilesDir(), tempFileName);

		if (file != null && file.exists()) {
			log.append("preLoading UiView image is already cached\n");
			log.append("preLoading UiView End");
			Log.v(TAG, log.toString());
			return result;
		}

		// Downloading to a separate "temp" file means a failed download never leaves a partial
		// file under the final name that the exists() check above would accept.
		if(saveBitmapToFile(imageUrl,file,tempFile)){
			log.append("preLoading webViewPopUp image cache completed\n");
			Log.v(TAG, log.toString());
			return result;
		}else{
			if (file != null && file.exists()) {
				file.delete();
			}
			Log.v(TAG, log.toString());
			result = false;
		}

		return result;
	}


	/**
	 * Streams the URL into tempFile in 2048-byte chunks, then renames it to file. The return value
	 * is true once all bytes have been written, whatever the rename does, and false on any
	 * IOException.
	 */
	private boolean saveBitmapToFile(String url, File file, File tempFile) {
		boolean f_succeed = false;

		try {
			InputStream is = new URL(url).openStream();
			OutputStream os = new FileOutputStream(tempFile);

			byte[] buffer = new byte[2048];
			int len = 0;
			while ( (len = is.read(buffer)) != -1 ) {
				os.write(buffer, 0, len);
			}

			is.close();
			os.close();
			f_succeed = true;

			if (null != tempFile && tempFile.canRead()) {
				if (tempFile.renameTo(file)) {
					tempFile.delete();
				}
			}
		} catch (IOException e) {
		}

		return f_succeed;
	}


	/**
	 * Opens the notice list for the configured game code, built as noticeUrl + "/" + gameCode +
	 * "/list". The dialog is created on the UI thread with the shared cookies set first, and its
	 * dismissal calls the listener's onClosed.
	 */
	private void showNotice(final String title, final UiView.ShowViewListener showViewListener) {
		final SessionImpl sessionImpl = SessionImpl.getInstance();
		final Activity activity = sessionImpl.getActivity();

		String noticeUrl = sessionImpl.getUrl("noticeUrl");
		String gameCode = Configuration.getGameCode();
		final String listUrl = noticeUrl + "/" + gameCode + "/list";

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String gameInfoUrl = sessionImpl.getUrl("gameInfoUrl");

				int aactivityinfo = activity.getRequestedOrientation();


				noticeDialog = new NoticeDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, listUrl, gameInfoUrl, title, showViewListener);

				Map<String, String> cookies = getCookieForPromotionView();
				// The same cookie map is set for the bare and leading-dot form of each domain, six
				// calls in all.
				CookieHelper.setCookies(activity, "zalvovan.net", cookies);
				CookieHelper.setCookies(activity, ".zalvovan.net", cookies);
				CookieHelper.setCookies(activity, "zalvovan.com", cookies);
				CookieHelper.setCookies(activity, ".zalvovan.com", cookies);
				CookieHelper.setCookies(activity, "zalvovan.com.cn", cookies);
				CookieHelper.setCookies(activity, ".zalvovan.com.cn", cookies);

				UiViewImpl.getInstance().setCommonCookie();

				noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						if (showViewListener != null) {
							showViewListener.onClosed();
						}
					}
				});

				noticeDialog.show();

			}
		});
	}


	/**
	 * Dismisses the exit dialog only while it is showing; before showExit has run, it only logs an
	 * error.
	 */
	public void closeExit() {		
		if (exitDialog == null) {
			Log.e(TAG, "exitDialog is null");	
		} else if (exitDialog.isShowing()) {
			exitDialog.dismiss();
		}
	}

	public String getActionScript(String url) {
		String actionUrl = null;
		if (url.startsWith("http://receiveRewardOk") || url.startsWith("http://receiverewardok")) {
			String actionKey = "action=";
			int idx = url.indexOf(actionKey);
			if (idx > -1) {
				actionUrl = url.substring(idx + actionKey.length());
				Log.v(TAG, "reload url : " + actionUrl);
			}
		}
		return actionUrl;
	}

	/**
	 * Builds the cookie values shared by the notice and web-view dialogs.
	 */
	public Map<String, String> getCookieForPromotionView() {
		SessionImpl sessionImpl = SessionImpl.getInstance();
		String gameCode = Configuration.getGameCode();
		String market = Configuration.getMarket();
		String timeZone = Utils.getTimeZone();

		Map<String, String> cookie = new HashMap<String, String>();

		cookie.put("gameCode", gameCode);
		cookie.put("channelingCode", "100");
		cookie.put("timeZone", timeZone);
		cookie.put("marketType", market);
		cookie.put("NS_Lang", Locale.getDefault().toString());
		String region = sessionImpl.getRegion();
		// An empty or null region or game token is stored as an empty string, so every key is
		// present in the map.
		if (TextUtils.isEmpty(region)) {
			cookie.put("NS_Region", new String());
		} else {
			cookie.put("NS_Region", region);
		}

		String playerID = sessionImpl.getPlayerID();

		// The player ID is sent under three key spellings.
		cookie.put("userId", playerID);
		cookie.put("playerID", playerID);
		cookie.put("playerId", playerID);

		String gametoken = sessionImpl.getGameToken();
		if (TextUtils.isEmpty(gametoken)) {
			cookie.put("gameToken", new String());
		} else {
			cookie.put("gameToken", gametoken);
		}
		Log.v(TAG, "cookie keys : " + cookie.keySet());
		return cookie;
	}

	public String getCurrentWindowUrl(String url) {
		String updateUrl = null;
		String key = "http://[selfLink]";
		if (url.contains(key)) {
			updateUrl = url.substring(key.length());
		}
		return updateUrl;
	}


	public String getUserIDUrl(String url) {
		Log.i(TAG, "USERID WINDOW");
		String updateUrl = null;
		String key = "http://[userIdLink]";
		if (url.contains(key)) {
			String playerID = SessionImpl.getInstance().getPlayerID();
			updateUrl = url.substring(key.length());

			if (updateUrl.contains("?")) {
				updateUrl += "&userId=" + playerID;
			} else {
				updateUrl += "?userId=" + playerID;
			}
		}
		return updateUrl;
	}

	public WebViewDialog getWebViewDialog(){
		return webViewDialog;
	}

	/**
	 * Starts the popup-info request; showWebView also calls it when popup info has not been
	 * loaded.
	 */
	public void initialize() {
		Log.v(TAG, "popup initialize");
		requestMarblePopInfo();
	}
	
	/**
	 * Call when the configuration changes while the Activity is running.
	 * 
	 * @param config
	 */
	public void onConfigurationChanged(android.content.res.Configuration config){
		// Forwards the event only to dialogs that exist and are showing.
		if( null != exitDialog && exitDialog.isShowing()){
			exitDialog.onConfigurationChanged();
		}
		if( null != noticeDialog && noticeDialog.isShowing()){
			noticeDialog.onConfigurationChanged();
		}
		if( null != webViewDialog && webViewDialog.isShowing()){
			webViewDialog.onConfigurationChanged();
		}
	}
	
	/**
	 * Dismisses every dialog created so far, whether or not it is showing.
	 */
	public void onDestroy(){
		if(null != exitDialog)
			exitDialog.dismiss();
		
		if( null != noticeDialog)
			noticeDialog.dismiss();
		
		if( null != webViewDialog)
			webViewDialog.dismiss();
	}
	
	/**
	 * Forwards the resume only to dialogs that exist and are showing.
	 */
	public void onResume(){
		if( null != exitDialog && exitDialog.isShowing()){
			exitDialog.onResume();
		}
		if( null != noticeDialog && noticeDialog.isShowing()){
			noticeDialog.onResume();
		}
		if( null != webViewDialog && webViewDialog.isShowing()){
			webViewDialog.onResume();
		}
	}
	
	/**
	 * Logs the close of the entry with this seq at currentLocation; segment IDs default to -1 when
	 * "segmentInfo" is absent, and nothing is logged when no entry matches.
	 */
	public void sendClosePromotionViewLog(int vieSeq){
		JSONObject jsonObject = getWebViewData(vieSeq);
		if(jsonObject != null){
			int seq = jsonObject.optInt("seq",0);
			int csId = -1;
			long hId = -1;
			long sId = -1;

			JSONObject segment = jsonObject.optJSONObject("segmentInfo");
			if (segment != null) {
				csId = segment.optInt("csId",-1);
				hId  = segment.optLong("hId",-1L);
				sId  = segment.optLong("sId",-1L); 
			}
			ZalvovanLog.closePopupView(currentLocation,seq,csId,hId,sId);
		}
	}
	
	public void setIsCalledNotice(boolean isCalledNotice){
		this.isCalledNotice = isCalledNotice;
	}
	
	public void setIsCalledPromotion(boolean isCalledPromotion){
		this.isCalledPromotion = isCalledPromotion;
	}


	/**
	 * Builds a new exit dialog on the UI thread for each call, replacing the reference closeExit
	 * and the lifecycle methods use.
	 */
	public void showExit(final String gameLinkUrl, final View.OnClickListener closeGameListener){

		SessionImpl sessionimpl = SessionImpl.getInstance();
		final Activity activity = sessionimpl.getActivity();
		final String gameInfoUrl = sessionimpl.getUrl("gameInfoUrl");

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				UiViewImpl.getInstance().setCommonCookie();
				exitDialog = new ExitDialog(activity, closeGameListener,
						android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, exitView.toString(), gameInfoUrl, gameLinkUrl);
				exitDialog.show();
			}
		});

	}
	
	/**
	 * Shows the notice dialog, or defers the call until the session is initialised. A retry fails
	 * when the session still has not reached INITIALIZED. For location 1 the notice count is
	 * checked first, and no dialog is shown when it is zero.
	 */
	public void showNotice(final int noticeLocation, final String title, final UiView.ShowViewListener showViewListener, boolean isRetry){

		final SessionImpl session = SessionImpl.getInstance();

		SessionImpl.SessionStatus status = session.getStatus();

		final Activity activity = session.getActivity();

		// A retry that still finds the session before INITIALIZED reports failure on the UI thread
		// and releases the flag for later calls.
		if (isRetry && status.compare(SessionImpl.SessionStatus.INITIALIZED) < 0) {
			Log.e(TAG, "Fail to get zalvovanS constants");
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showViewListener.onFailed();
				}
			});					

			isCalledNotice = false;
		} else if (!isRetry && isCalledNotice == true) {
			// The flag is left set because the earlier call still owns the notice view.
			Log.e(TAG, "Already API called : showNotice");

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showViewListener.onFailed();
				}
			});
		} else {
			// After a dialog is shown, the flag stays set until setIsCalledNotice resets it.
			isCalledNotice = true;
			// The retry is queued on the session before initialize() so that it is already waiting
			// when initialisation completes.
			if (SessionImpl.SessionStatus.NONE == status) { 
				Log.d(TAG, "session not initialized. waiting...");

				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						showNotice(noticeLocation, title, showViewListener, true);
					}
				};

				session.getQueue().add(runnable);

				session.initialize();
			} else if (SessionImpl.SessionStatus.INITIALIZING == status) { 
				Log.d(TAG, "session initialing.. waiting...");
				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						showNotice(noticeLocation, title, showViewListener, true);
					}
				};

				session.getQueue().add(runnable);

			} else if ( 1 == noticeLocation ){

				HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {

					@Override
					public void onReceive(Result result, String response) {
						if (result.isSuccess()) {
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(response);
								int totalCount = jsonObject.optInt("totalCount");
								int rtnCode = jsonObject.optInt("rtnCode", -99);

								// Return codes 0 and -1 count as success; a missing rtnCode
								// defaults to -99 and fails.
								if(rtnCode == 0 || rtnCode == -1){

									// A missing totalCount reads as 0, which closes the flow
									// through onClosed without showing a dialog.
									if(totalCount == 0){

										showViewListener.onClosed();

										isCalledNotice = false;

									}else{

										showNotice(title, showViewListener);

									}

								}else{

									showViewListener.onFailed();

									isCalledNotice = false;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								showViewListener.onFailed();

								isCalledNotice = false;
							}

						} else {
							Log.w(TAG, "Fail to get notice count : " + result.getMessage());
							showViewListener.onFailed();

							isCalledNotice = false;
						}
					}
				};

				PopupNetwork.getNoticeCount(session.getUrl("webviewUrl"), Configuration.getGameCode(), Configuration.getMarket(), listener);
			}else {
				showNotice(title, showViewListener);
			}
		}

	}

	/**
	 * Shows the promotion web view for a location. The call waits in a queue first while the
	 * session or the popup info is still loading. Retries fail if the session has not reached
	 * INITIALIZED or popupStatus is below 2.
	 */
	public void showWebView(final int webViewLocation, final boolean isFullScreen, final UiView.ShowViewListener showViewListener, boolean isRetry){

		final SessionImpl sessionimpl = SessionImpl.getInstance();
		SessionImpl.SessionStatus status = sessionimpl.getStatus();

		if (isRetry && status.compare(SessionImpl.SessionStatus.INITIALIZED) < 0) {
			Log.e(TAG, "Fail to get zalvovanS constants");
			showViewListener.onFailed();
			this.isCalledPromotion = false;
		} else if (isRetry && 2 > this.popupStatus ) {
			Log.e(TAG, "Fail to get popup Info");

			showViewListener.onFailed();

			this.isCalledPromotion = false;
		} else if (!isRetry && this.isCalledPromotion == true) {
			Log.e(TAG, "Already API called : showPromotionView");

			showViewListener.onFailed();
		} else {
			// From here on the flag is cleared only by a failed retry, by dismissing the dialog,
			// or by open() reporting that there is no data.
			this.isCalledPromotion = true;
			if (SessionImpl.SessionStatus.NONE == status) { 
				Log.d(TAG, "session not initialized. waiting...");
				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						showWebView(webViewLocation, isFullScreen, showViewListener, true);
					}
				};

				sessionimpl.getQueue().add(runnable);

				sessionimpl.initialize();
			}else if (SessionImpl.SessionStatus.INITIALIZING == status) { 
				Log.d(TAG, "session initialing.. waiting...");

				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						showWebView(webViewLocation, isFullScreen, showViewListener, true);
					}
				};

				sessionimpl.getQueue().add(runnable);

			} else if ( 0 == popupStatus ) { // popup not initialized
				// Queued on this class's queue rather than the session's, because
				// requestMarblePopInfo drains it when popup info arrives.
				Log.d(TAG, "popup not initialized. waiting...");

				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						showWebView(webViewLocation, isFullScreen, showViewListener, true);
					}
				};

				queue.add(runnable);

				initialize();
			} else if ( 1 == popupStatus ) { //popup initialing
				Log.d(TAG, "popup initialing.. waiting...");

				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						showWebView(webViewLocation, isFullScreen, showViewListener, true);
					}
				};

				queue.add(runnable);

			} else {

				final Activity activity = sessionimpl.getActivity();
				final String playerID = sessionimpl.getPlayerID();
				currentLocation = webViewLocation;
				// The location maps to the same list the dialog receives, so getWebViewData later
				// finds the entries this dialog displayed.
				showUrlMap.put(webViewLocation, showUrls);
				final String gameInfoUrl = sessionimpl.getUrl("gameInfoUrl");


				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						webViewDialog = new WebViewDialog(activity, webViewLocation,isFullScreen, 
								android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, showUrls, gameInfoUrl, playerID, showViewListener);

						webViewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								Log.v(TAG, "webViewDialog onDismiss");
								isCalledPromotion = false;
							}
						});

						// Cookies are set before open() so that the pages the dialog loads carry
						// them.
						Map<String, String> cookies = getCookieForPromotionView();
						CookieHelper.setCookies(activity, "zalvovan.net", cookies);
						CookieHelper.setCookies(activity, ".zalvovan.net", cookies);
						CookieHelper.setCookies(activity, "zalvovan.com", cookies);
						CookieHelper.setCookies(activity, ".zalvovan.com", cookies);
						CookieHelper.setCookies(activity, "zalvovan.com.cn", cookies);
						CookieHelper.setCookies(activity, ".zalvovan.com.cn", cookies);
						
						UiViewImpl.getInstance().setCommonCookie();

						// When open() reports that there is no data, the flag is cleared here so
						// that a later call is not refused.
						String retiurnString = webViewDialog.open();
						if(retiurnString.equals("There is no data to show WebView")){
							isCalledPromotion = false;
						}
					}
				});
			}
		}
	}


}
