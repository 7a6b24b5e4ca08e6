/*
 * Shows a dialog that steps through a queue of popups for one display location, each either an
 * HTML page loaded in its own WebView or an image notice rebuilt from a cached HTML file's img and
 * anchor tags. The constructor filters and orders the entries. open() checks that something can be
 * shown and calls show(), which runs onCreate; onCreate builds the views and displays the last
 * entry. Each close() then moves to the entry before it until the queue is used up and the dialog
 * is cancelled. Image popups are gated by heap estimates in checkHeapSize, which also sets the
 * sample size used to decode the bitmaps. Clicks in images and pages go through the same
 * prefix-based link dispatch, which logs the click and then opens an external activity or loads
 * the overlay link WebView.
 */
package net.zalvovan.popup.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.UiView;
import net.zalvovan.analytics.ReferralReceiver;
import net.zalvovan.attribution.AttributionNetwork;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.impl.ZalvovanLog;
import net.zalvovan.impl.SessionImpl;
import net.zalvovan.uiview.ZalvovanDialog;
import net.zalvovan.util.CookieHelper;
import net.zalvovan.util.DialogUtility;
import net.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  WEB/HTML 공지사항/이벤트 팝업 및 크로스프로모션 팝업을 출력하는 클래스
 */
public class WebViewDialog extends ZalvovanDialog
{	
	private static final String TAG = WebViewDialog.class.getName();

	private Button closeWebViewButton;
	private CheckBox checkBox;
	private TextView doNotShowTodayTextView;

	private View errorView;

	private LinearLayout loadingLayout;

	private View mainView;
	private FrameLayout webViewFrameLayout;
	private int theme;
	private Activity activity;
	private Context context;
	private View[] views;
	
	private int webViewLocation;
	
	/**
	 * Counts the popups already closed; the entry on screen is always showUrls.get(showUrls.size()
	 * - 1 - currentrlOrder), so display runs from the end of the list toward index 0.
	 */
	private int currentrlOrder = 0;
	/**
	 * Entries kept by the constructor, sorted by descending priority; because display starts at
	 * the last index, the lowest-priority entry is shown first.
	 */
	private ArrayList<JSONObject> showUrls = new ArrayList<JSONObject>();
	private UiView.ShowViewListener showViewListener;
	private JSONObject currentUrl = new JSONObject();
	
	/**
	 * Bitmaps decoded for the current image popup; clearImageViewData recycles and empties them
	 * each time close() runs.
	 */
	private ArrayList<Bitmap> currentBitmap = new ArrayList<Bitmap>();
	/**
	 * URLs whose page finished loading after onReceivedError fired; moveWebViewFirst reloads a
	 * WebView when its entry's URL is in this list.
	 */
	private List<String> errorUrls = new ArrayList<String>();
	
	private String gameUrl;

	private LinearLayout imageViewLayout;
	private ScrollView imageViewScrollView;

	/**
	 * Margins of 5% of the display size, set in onCreate only when not full screen; image views
	 * are sized to the display width minus twice widthMargin.
	 */
	private int widthMargin = 0;
	private int heightMargin = 0;
	
	private String playerID;
	
	/**
	 * Display size in pixels, filled by getFirstHeapSizeCheckResult and again in onCreate; used as
	 * the divisor when choosing a sample size for oversized images.
	 */
	private int displayWidth = 0;
	private int displayHeight = 0;
	
	private boolean isFullScreen = false;
	/**
	 * Overlay WebView used to show the targets of link clicks; close() blanks and hides it before
	 * moving on.
	 */
	private WebView linkWebView;
	
	//error state
	private boolean isError = false;

	/**
	 * Set once the final close path has run, so a later close() returns true at once without
	 * cancelling or calling onClosed a second time.
	 */
	private boolean closeCallbackFlag = false;

	/**
	 * Sample size chosen by the most recent checkHeapSize call, then read as inSampleSize when the
	 * image is decoded for real.
	 */
	private int bitmapSamplingValue = 1;

	/**
	 * Matches "https" if present, otherwise "http", anywhere in the string; checkValidProtocol
	 * uses the first match to restore a missing colon.
	 */
	private Pattern protocolPattern = Pattern.compile("https{0,1}");
	
	/**
	 *  WebViewDialog 생성자
	 * @param activity Activity
	 * @param theme 테마 정보
	 * @param showUrls 보여줄 유효한 데이터 리스트
	 * @param gameUrl 고객 게임 서버의 단말 정보 및 상태 값을 전송하는 URL
	 * @param showViewListener 사용자가 등록한 리스너 
	 */
	public WebViewDialog(Activity activity, int webViewLocation, boolean isFullScreen, int theme, ArrayList<JSONObject> showUrls, String gameUrl, String playerID, UiView.ShowViewListener showViewListener) 
	{
		// The application context is kept separately for file access, so file lookups do not
		// depend on the activity.
		super(activity, theme);
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.showViewListener = showViewListener;		
		this.gameUrl = gameUrl;
		this.isFullScreen = isFullScreen;
		this.webViewLocation = webViewLocation;
		this.showUrls.clear();
		this.playerID = playerID;
		for(JSONObject object : showUrls)
		{
			String fileName = getFileNameFromUrl(object);
			// Returns the date saved by saveTransaction for this fileUrl; the entry is skipped
			// only when that date equals today in yyyyMMdd form, so a "don't show today" choice
			// expires at local midnight.
			String currentTransactionTime = DataManager.loadTransactions(context, object.optString("fileUrl"));
			
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			Date currentTime = new Date();
			String dday = formatter.format(currentTime);

			// Entries for other display locations are dropped here; a missing webViewLoc counts as
			// location 0.
			if(!currentTransactionTime.equals(dday) && webViewLocation == object.optInt("webViewLoc", 0)) 
			{
				boolean isShowNotice = true;
				String data = DataManager.getFileData(activity.getApplicationContext(), fileName);
				// An entry with no cached file is still kept; only image entries whose cached HTML
				// names a missing image file are rejected, and both their cached file and the
				// "temp" file are deleted.
				if (!TextUtils.isEmpty(data)) {
					if(object.optString( "webViewTypeCd" ).equals("0")){ // webViewTypeCd이 0이면 이미지 타입
						isShowNotice = checkImageViewData(data);
					}
					if(!isShowNotice) {
						File currentFile = new File(context.getFilesDir(), getFileNameFromUrl(object));
						currentFile.delete();
						currentFile = new File(context.getFilesDir(), getTempFileNameFromUrl(object));
						currentFile.delete();
					}
				}
				if(isShowNotice)
					this.showUrls.add(object);
			}
		}

		// Sorting puts higher priority first; entries with equal priority keep their relative
		// order, because Collections.sort is stable.
		Collections.sort(this.showUrls, new priorityCompare());

		// showUrls here is the constructor argument, which shadows the field, so this pass walks
		// the unfiltered input; removing an entry that is not in the field changes nothing.
		if(showUrls.size() != 0){
			List<JSONObject> opjects = new ArrayList<JSONObject>();
			for(int i=0; i<showUrls.size(); i++){
				if(showUrls.get(i).optString("webViewTypeCd" ).equals("0")){ // webViewTypeCd이 0이면 이미지 타입
					String data = DataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(showUrls.get(i)));

					// getFirstHeapSizeCheckResult returns false for empty data, so image entries
					// with no cached file are also removed at this point.
					if(!getFirstHeapSizeCheckResult(data)){
						opjects.add(showUrls.get(i));
					}
				}
			}
			for(int i=0; i<opjects.size(); i++){
				this.showUrls.remove(opjects.get(i));
			}
		}
	}
	
	/**
	 * Orders by descending priority, with a missing priority read as 0; for example, priorities 3,
	 * 0 and 5 sort to 5, 3, 0.
	 */
	private class priorityCompare implements Comparator<JSONObject> {
		@Override
		public int compare(JSONObject obj1, JSONObject obj2) {
			int result = 0;
			
			int priority1 = obj1.optInt("priority", 0);
			int priority2 = obj2.optInt("priority", 0);
			if (priority1 > priority2) {
				result = -1;
			} else if (priority1 < priority2) {
				result = 1;
			}

			return result;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void moveWebViewFirst() {
		String noticeData = DataManager.getFileData(activity, getFileNameFromUrl(currentUrl));
		
		// Called after reloadWebView has already advanced the counter, so this index is the entry
		// just closed; for example, with 3 entries and currentrlOrder 1, position is 2, the first
		// one shown.
		int position = showUrls.size() - currentrlOrder;
		
		if(TextUtils.isEmpty(noticeData))
		{
			// webViewTypeCd이 0이면 이미지 타입
			if(currentUrl.optString( "webViewTypeCd" ).equals("0"))
			{
				// An image entry without a cached file cannot be drawn, so close() advances again,
				// recursively, or ends the dialog if this was the last entry.
				close();
			}
			else
			{
				//웹뷰
				if(imageViewScrollView.getVisibility()!= View.GONE)
				{
					imageViewScrollView.setVisibility(View.GONE);
				}
				
				if(views[position] != null)
				{
					views[position].setVisibility(View.GONE);
				}
				
				String url = currentUrl.optString( "fileUrl","");				
				
				// A page that previously ended in an error is loaded again when its entry comes
				// back into view; the slot can be null for entries that got no WebView, hence the
				// instanceof test.
				if(errorUrls.contains(url) && (views[showUrls.size() - 1 - currentrlOrder] instanceof WebView))
				{
					((WebView)views[showUrls.size() - 1 - currentrlOrder]).loadUrl(url);
				}
			}
		}
		else
		{
			// webViewTypeCd이 0이면 이미지 타입
			if(currentUrl.optString( "webViewTypeCd" ).equals("0"))
			{
				if(views[position] != null)
				{
					views[position].setVisibility(View.GONE);
				}
				if(imageViewScrollView.getVisibility() != View.VISIBLE){
					imageViewScrollView.setVisibility(View.VISIBLE);
				}
				// Only image entries with cached data are rebuilt here; a non-image entry with
				// cached data gets no view change.
				getImageViewData(noticeData, imageViewLayout);
			}
		}
	}
	
	private void reloadWebView(){
		// Advance first, because currentUrl, the open log and moveWebViewFirst all rely on the new
		// index.
		currentrlOrder++;
		Log.d(TAG, "WebViewPopup " + currentrlOrder + "'s popUp closed");		
		currentUrl = showUrls.get( showUrls.size() - 1 - currentrlOrder );
		
		// 크로스 프로모션 배너 오픈 로그 전송
		sendAttributionOpenLog();
		
		moveWebViewFirst();

		if(showUrls.size() - currentrlOrder - 1 >= 0)
		{
			// The checkbox is cleared for every new entry so that a tick applies only to the popup
			// it was set on; only an explicit "N" hides it.
			checkBox.setChecked(false);
			if(currentUrl.optString("todayEnableFlag").equals("N")) {
				checkBox.setVisibility(View.INVISIBLE);
				doNotShowTodayTextView.setVisibility(View.INVISIBLE);
			} else {
				checkBox.setVisibility(View.VISIBLE);
				doNotShowTodayTextView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Estimates whether each image in the cached HTML fits in memory; returns false for empty
	 * data, stops at the first image that does not fit, and leaves bitmapSamplingValue as set for
	 * the last image checked.
	 */
	private boolean getFirstHeapSizeCheckResult(String data) {
		Log.v(TAG, "getFirstHeapSizeCheckResult : " + data);
		if (!TextUtils.isEmpty(data)) {
			boolean result = checkImageViewData(data);
			
			List<String> imageArray = new ArrayList<String>();
			
			Pattern imgSrcPattern = Pattern.compile("(?<=<img src=\")[^\"]*");
			Matcher matcher = imgSrcPattern.matcher(data);
			
			while(matcher.find()) {
				imageArray.add(matcher.group());
			}

	        // The display size must be known before the sampling calculation below, because the
	        // constructor calls this method before onCreate has run.
	        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();
	        displayWidth = display.getWidth();  // deprecated
	        displayHeight = display.getHeight();  // deprecated
	        
			for (int i = 0; i < imageArray.size(); i++) {
				String[] name = imageArray.get(i).split("/");
				String imageName = name[(name.length - 1)];
		        
		        BitmapFactory.Options options = new BitmapFactory.Options();
		        options.inJustDecodeBounds = true;
		        BitmapFactory.decodeFile(activity.getFilesDir() + "/" + imageName, options);
		        
		        int imageWidth = options.outWidth;  
		        int imageHeight = options.outHeight;
		        
		        int heapSizeCheckSamplingValue = 1;
		        // For example, a 3000x1000 image on a 1080x1920 display gives widthScale 2 and
		        // heightScale 0, so the sample becomes 0, which checkHeapSize treats as 1.
		        if (imageWidth > displayWidth || imageHeight > displayHeight) {
		        	int widthScale = (int) imageWidth / displayWidth;
		            int heightScale= (int) imageHeight / displayHeight;
		            heapSizeCheckSamplingValue = (widthScale < heightScale ? widthScale : heightScale);
		        }
		        result = checkHeapSize(imageWidth, imageHeight, heapSizeCheckSamplingValue);
		        if (!result) {
		        	break;
		        }
			}
			// When the HTML has no img tags, this is the result of checkImageViewData, which is
			// true in that case.
			return result;
		} else {
			Log.v(TAG, "fileData is null");
			return false;
		}
	}
	
	/**
	 * Returns false as soon as the file name taken from any img src is not found by
	 * Utils.isExistFile; HTML with no images passes.
	 */
	private boolean checkImageViewData(String noticeData) {
		boolean result = true;
		
		List<String> imageArray = new ArrayList<String>();
		List<String> urlArray = new ArrayList<String>();
		
		Pattern imgSrcPattern = Pattern.compile("(?<=<img src=\")[^\"]*");
		Matcher matcher = imgSrcPattern.matcher(noticeData);
		
		while(matcher.find()) {
			imageArray.add(matcher.group());
		}
		
		Pattern linkSrcPattern = Pattern.compile("(?<=<a href=\")[^\"]*");
		Matcher matcher2 = linkSrcPattern.matcher(noticeData);
		
		while(matcher2.find()) {
			urlArray.add(matcher2.group());
		}
		
		if(imageArray.size() != 0){
			for(int i=0; i<imageArray.size(); i++){
				// Only the last path segment is used, because images are looked up by bare file
				// name in the app's files directory.
				String[] name = imageArray.get(i).split("/");
				String imageName = name[(name.length - 1)];
				
				boolean isExist = Utils.isExistFile(activity, imageName);
				if(!isExist){
					return false;
				}
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Logs a click for the current entry; the segment ids default to -1 when segmentInfo is
	 * absent.
	 */
	private void sendClickLog() {
		if (currentUrl != null) {
			int seq = currentUrl.optInt("seq", 0);
			int csId = -1;
			long hId = -1;
			long sId = -1;
			JSONObject segmentObj = currentUrl.optJSONObject("segmentInfo");
			if (segmentObj != null) {
				csId = segmentObj.optInt("csId", -1);
				hId = segmentObj.optLong("hId", -1);
				sId = segmentObj.optLong("sId", -1);
			}
			ZalvovanLog.clickPopupView(webViewLocation, seq, csId, hId, sId);
		}
	}
	
	/**
	 * A priority of exactly 0 marks a cross-promotion entry; a missing priority reads as -1 and so
	 * does not count.
	 */
	private boolean isCrossPromotionView() {
		if (null != currentUrl) {
			return (0 == currentUrl.optInt("priority", -1)) ? true : false;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns 0 when there is no current entry or no adKey; 0 is what sendAttributionOpenLog and
	 * startActivityFromUrl treat as "no ad".
	 */
	private int getAdKey() {
		int adKey = 0;
		
		Log.v(TAG, "getAdKey.");
		
		if (null == currentUrl) {
			Log.v(TAG, "getAdKey. currentUrl is null.");
		} else {
			adKey = currentUrl.optInt("adKey", 0);
			Log.v(TAG, "adKey : " + adKey);
		}
		
		return adKey;
	}
	
	/**
	 * Returns null when the entry has no targetGameCode.
	 */
	private String getTargetGameCode() {
		String gameCode = null;
		
		Log.v(TAG, "getTargetGameCode.");
		
		if (null == currentUrl) {
			Log.v(TAG, "getTargetGameCode. currentUrl is null.");
		} else {
			gameCode = currentUrl.optString("targetGameCode", null);
			Log.v(TAG, "targetGameCode : " + gameCode);
		}
		
		return gameCode;
	}
	
	/**
	 * Runs on the session thread pool; getAdKey and getTargetGameCode are read inside the task, so
	 * they reflect currentUrl at the moment the task runs, not when it was queued.
	 */
	private void sendAppClick() {
		final SessionImpl sessionImpl = SessionImpl.getInstance();		
		SessionImpl.getInstance().getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				AttributionNetwork.AttributionData data = new AttributionNetwork.AttributionData();
				data.adKey = getAdKey();
				data.deviceKey = Utils.getAndroidID(context);
				data.gameCode = getTargetGameCode();
				data.platformAdId = Utils.getAdvertisingId(context);
				data.channelUserId = sessionImpl.getPlayerID();
				
				HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {

					@Override
					public void onReceive(Result result, String msg) {
						Log.d(TAG, "appClick onReceived result : " + result + ", response : " + msg);
					}
				};
				
				String url = sessionImpl.getUrl("attributionUrl");
				AttributionNetwork.appClick(context, url, data, listener);
			}
		});
	}
	
	/**
	 * Sends an impression only for entries that have both a non-zero adKey and a non-empty
	 * targetGameCode; it is called from open() and again each time reloadWebView brings a new
	 * entry forward.
	 */
	private void sendAttributionOpenLog() {
		Log.v(TAG, "sendAttributionOpenLog. currentUrl : " + currentUrl);
		
		if (null == activity) {
			Log.e(TAG, "sendAttributionOpenLog. but activity is null.");
			return;
		}
		
		int adKey = getAdKey();
		if (0 == adKey) {
			Log.v(TAG, "sendAttributionOpenLog. but adKey is 0. means current webView is not CrossPromotionView.");
			return;
		}
		
		String gameCode = getTargetGameCode();
		if (TextUtils.isEmpty(gameCode)) {
			Log.v(TAG, "sendAttributionOpenLog. but targetGameCode is empty. means current webView is not CrossPromotionView.");
			return;
		}
		
		ZalvovanLog.impression(activity.getApplicationContext(), adKey, gameCode);
		Log.v(TAG, "sendAttributionOpenLog sent.");
	}
	
	/**
	 * 이미지형 공지, 이벤트 표출시 다운로드 받은 이미지의 크기와 현재 메모리 상태를 체크하여 이미지 크기 배율(bitmapSamplingValue)을 설정하는 함수
	 * @return 이미지를 표시할 메모리가 충분하면 true
	 */
	private boolean checkHeapSize(int width, int height, int xySampleSize)
	{	
		// A computed sample of 0, where the image exceeds the display in only one dimension, is
		// treated as no down-sampling.
		if(xySampleSize == 0)
		{
			xySampleSize = 1;
		}
		
		long currentHeapSize = Runtime.getRuntime().totalMemory() / 1048576L;
		long maxHeapSize =  (long) ((Runtime.getRuntime().maxMemory() / 1048576L) * 0.9f);
		// All sizes are in whole MB at 4 bytes per pixel; for example, 4000x3000 at sample 1 is
		// 48,000,000 bytes, which truncates to 45 MB, and the limit for a 256 MB maxMemory is 230
		// MB.
		long bitmapHeapSize = (long)(width / xySampleSize * (height / xySampleSize) * 4) / 1048576L; // 1048576 = 1M, 4byte per pixel
		// Before Honeycomb, bitmap pixels were counted in native memory, so the native allocated
		// size stands in for the Java heap figure.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
			currentHeapSize = Debug.getNativeHeapAllocatedSize() / 1048576L;
		}

		Log.v(TAG, "HEAP SIZE CHECK > Image Size : " + bitmapHeapSize + " / Current Heap Size : " + currentHeapSize + " / Max Heap Size : " + maxHeapSize);

		if(currentHeapSize + bitmapHeapSize >= maxHeapSize)
		{
			if(1 == xySampleSize)
			{
				// At sample 1 a half-size decode is tried; for example, with 200 MB in use, 200 +
				// 45 reaches 230, but 2000x1500 is 11 MB and 211 stays below, so sample 2 is
				// chosen and the check passes.
				if(currentHeapSize + (width/2 * (height/2) * 4) / 1048576L >= maxHeapSize) // in case of over 1:2 image
				{
					bitmapSamplingValue = 1;
					return false;
				}
				else
				{
					bitmapSamplingValue = 2;
					return true;
				}
			}
			else // 2(1:2/4) or more
			{
				// A sample already above 1 that still does not fit is rejected without trying a
				// larger sample.
				bitmapSamplingValue = 1;
				return false;
			}
		}
		else
		{
			bitmapSamplingValue = xySampleSize;
		}
		
		return true;
	}

	public String getFileNameFromUrl(JSONObject item) {
		String url = item.optString("fileUrl", "");
		String[] name = url.split("/");
		String fileName = name[(name.length - 1)];
		return fileName;
	}
	
	/**
	 * The same name with "temp" appended, for the companion file that the constructor deletes
	 * alongside the cached file.
	 */
	private String getTempFileNameFromUrl(JSONObject item) {
		String url = item.optString("fileUrl", "");
		String[] name = url.split("/");
		String fileName = name[(name.length - 1)];
		return fileName + "temp";
	}
	
	/**
	 * With a single entry, an image entry must have cached data, existing images and enough heap
	 * in total; with several entries, any non-image entry or any image entry with existing images
	 * is enough, and heap is not checked.
	 */
	private boolean checkShowUrls() {
		boolean result  = false;

		if(1 == showUrls.size())
		{
			JSONObject current = showUrls.get(showUrls.size() - 1);
			if( current.optString("webViewTypeCd","").equals("0")) // webViewTypeCd이 0이면 이미지 팝업
			{
				String noticeData = DataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(current));
				
				if (TextUtils.isEmpty(noticeData)) 
				{
					Log.v(TAG, "fileData is null");
				}
				else if(!checkImageViewData(noticeData))
				{
					Log.v(TAG,"imageViewData is null");
				}
				else if (!checkImageHeapData(noticeData)) 
				{
					Log.v(TAG,"heapSize is overflow");
				}
				else
				{
					result = true;
				}
			}
			else
			{
				result = true;
			}
		}
		else
		{
			for(JSONObject current : showUrls)
			{
				if(!current.optString( "webViewTypeCd", "").equals("0")) // webViewTypeCd이 0이면 이미지 팝업
				{
					result = true;
					break;
				}
				
				String fileData = DataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(current));
				if(!TextUtils.isEmpty(fileData) && checkImageViewData(fileData))
				{	
					result = true;
					break;
				}
			}
			
			if (!result) 
				Log.v(TAG,"fileData is null or imageViewData is null");
		}
		
		return result;
	}
	
	/**
	 * Adds up the decoded size in MB of every image, each term truncated separately, and compares
	 * current heap plus that sum to 90% of the maximum heap; HTML without images passes.
	 */
	private boolean checkImageHeapData(String noticeData) {
		List<String> imageArray = new ArrayList<String>();
		List<String> urlArray = new ArrayList<String>();
		
		Pattern imgSrcPattern = Pattern.compile("(?<=<img src=\")[^\"]*");
		Matcher matcher = imgSrcPattern.matcher(noticeData);
		
		while(matcher.find()) {
			imageArray.add(matcher.group());
		}
		
		Pattern linkSrcPattern = Pattern.compile("(?<=<a href=\")[^\"]*");
		Matcher matcher2 = linkSrcPattern.matcher(noticeData);
		
		while(matcher2.find()) {
			urlArray.add(matcher2.group());
		}
		
		if(imageArray.size() != 0){
			
			// The same bounds-only options object is reused for every image, so each decodeFile
			// call overwrites outWidth and outHeight.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			long imageHeapSizeSum = 0;
			
			for(int i=0; i<imageArray.size(); i++){
				String url = imageArray.get(i);
				String[] name = url.split("/");
				String imageName = name[(name.length - 1)];
				BitmapFactory.decodeFile(activity.getFilesDir() + "/" + imageName, options);
				imageHeapSizeSum += (options.outWidth * options.outHeight * 4) / 1048576L;
			}
			
			long currentHeapSize = Runtime.getRuntime().totalMemory() / 1048576L;
			long maxHeapSize = (long) ((Runtime.getRuntime().maxMemory() / 1048576L) * 0.9f);
    		
    		Log.v(TAG, "currentHeapSize : " + currentHeapSize);
    		Log.v(TAG, "maxHeapSize : " + maxHeapSize);
    		Log.v(TAG, "imageHeapSizeSum : " + imageHeapSizeSum);
    		
    		if(currentHeapSize + imageHeapSizeSum >= maxHeapSize) {
    			return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}
	
	@SuppressLint("InlinedApi")
	private void setSubScreenWindowParams()
	{
		Window wind = getWindow();
		WindowManager.LayoutParams lp = wind.getAttributes();
		// Assigning rather than OR-ing replaces every existing window flag with FLAG_DIM_BEHIND;
		// hardware acceleration is added back afterwards.
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.7f;
		wind.setAttributes(lp);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	}
	
	@Override
	public void dismiss() {
		// Removing the children releases the image views and WebViews before the dialog goes away.
		if(mainView != null)
		{
			((ViewGroup)mainView).removeAllViews();
		}
		
		super.dismiss();
	}
	
	/**
	 * Rebuilds the image popup inside parentView, which is emptied first; any missing data,
	 * missing image, heap shortage or failed decode calls close(), which moves to the next entry
	 * or ends the dialog.
	 */
	private void getImageViewData(String noticeData, final View parentView) {
		((ViewGroup)parentView).removeAllViews();
		boolean isNotice = !TextUtils.isEmpty(noticeData);	
		if(isNotice)
			isNotice = checkImageViewData(noticeData);

		if(isNotice){
			
			List<String> imageArray = new ArrayList<String>();
			List<String> urlArray = new ArrayList<String>();
			
			Pattern imgSrcPattern = Pattern.compile("(?<=<img src=\")[^\"]*");
			Matcher matcher = imgSrcPattern.matcher(noticeData);
			
			while(matcher.find()) {
				imageArray.add(matcher.group());
			}
			
			Pattern linkSrcPattern = Pattern.compile("(?<=<a href=\")[^\"]*");
			Matcher matcher2 = linkSrcPattern.matcher(noticeData);
			
			while(matcher2.find()) {
				urlArray.add(matcher2.group());
			}
			
			if(imageArray.size() != 0){
				
				for(int i=0; i<imageArray.size(); i++){
					// 이미지 수보다 링크 수가 적으면 링크 없이 이미지만 표시
					String linkUrl = null;
					// The i-th link is paired with the i-th image by position, not by which anchor
					// actually wraps which image.
					try {
						linkUrl = urlArray.get(i);
					} catch (IndexOutOfBoundsException e){
						e.printStackTrace();
					}
					final String url = linkUrl;
					
					String restOfUrl = imageArray.get(i);
					String[] name = restOfUrl.split("/");
					String imageName = name[(name.length - 1)];
					
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
			        BitmapFactory.decodeFile(activity.getApplicationContext().getFilesDir() + "/" + imageName, options);
			        
			        int imageWidth = options.outWidth;  
			        int imageHeight = options.outHeight;
			        
			        int heapSizeCheckSamplingValue = 1;
			        // These divisions need displayWidth and displayHeight to be non-zero; onCreate
			        // sets them before the first call here.
			        if (imageWidth > displayWidth || imageHeight > displayHeight) {
			        	int widthScale = (int) imageWidth / displayWidth;
			            int heightScale= (int) imageHeight / displayHeight;
			            heapSizeCheckSamplingValue = (widthScale < heightScale ? widthScale : heightScale);
			        }
			        // checkHeapSize also stores the sample size that the real decode below uses.
			        if (!checkHeapSize(imageWidth, imageHeight, heapSizeCheckSamplingValue)){
			        	Log.w(TAG, "CLOSE WEBVIEW, CAUSE : LOW MEMORY");
			        	close();
			        	return;
			        }

			        options.inJustDecodeBounds = false;
			        options.inSampleSize = bitmapSamplingValue;
			        options.inPurgeable = true;
			        options.inDither = false;
			        Bitmap bitmap = null;
	
			        bitmap = BitmapFactory.decodeFile(activity.getApplicationContext().getFilesDir() + "/" + imageName , options);
			        // A file that cannot be decoded is deleted together with the cached HTML, so
			        // the constructor sees no data on the next run and does not offer this popup
			        // again.
			        if(bitmap == null) {
			        	Log.w(TAG, "CLOSE WEBVIEW CAUSE : BITMAP IS NULL");
			        	
			        	File tempImageFile = new File(activity.getFilesDir() + "/" + imageName);
			    		if (tempImageFile.exists()) {
			    			boolean deleted = tempImageFile.delete();
			    			Log.v(TAG, "file is deleted : " + deleted);
			    		}
			    		
			    		tempImageFile = new File(context.getFilesDir(), getFileNameFromUrl(currentUrl));
			    		if(tempImageFile.exists()) {
			    			boolean deleted = tempImageFile.delete();
			    			Log.v(TAG, "html file is deleted : " + deleted);
			    		}
			        	
			        	close();
			        	return;
			        }
			        
			        currentBitmap.add(bitmap);
			        
					int imageScaleX = activity.getWindowManager().getDefaultDisplay().getWidth() - widthMargin * 2;
					// The height keeps the bitmap's aspect ratio at the fitted width; for example,
					// a 1080-pixel display with 54-pixel margins gives a width of 972, so an
					// 800x1200 bitmap is shown at 972x1458.
					int imageScaleY = bitmap.getHeight() * imageScaleX / bitmap.getWidth();
					
					ImageView imageView = new ImageView(activity);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageView.setLayoutParams(new 
							FrameLayout.LayoutParams(imageScaleX, imageScaleY));
					imageView.setImageBitmap(bitmap);
					// Images without a paired link get no click handler.
					if(!TextUtils.isEmpty(url)) {
						imageView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (isCrossPromotionView()) {
									sendAppClick();
								}
								
								if (url.toLowerCase().contains("http://[run]".toLowerCase())) {
									Log.d(TAG, "RUN WINDOW");
									sendClickLog();
									
									String gameId = url.substring("http://[run]".length());
									DialogUtility.showRunorInstallGame(activity, gameUrl, gameId, getAdKey(), new Runnable() {
										@Override
										public void run() {
											close();
										}
									});
								} else if (url.toLowerCase().contains("http://[blankLink]".toLowerCase())) {
									Log.d(TAG, "NEW WINDOW");
									sendClickLog();
									
									String targetUrl = checkValidProtocol(url.substring("http://[blankLink]".length()));
									startActivityFromUrl(targetUrl);
								} else if (url.toLowerCase().contains("http://[userIdLink]".toLowerCase())) {
									Log.d(TAG, "USERID WINDOW");
									sendClickLog();
									
									String targetUrl = checkValidProtocol(url.substring("http://[userIdLink]".length()));
									
									linkWebView.setVisibility(View.VISIBLE);
									
									// The player id is appended with "&" when the URL already has
									// a query, otherwise with "?".
									if(targetUrl.contains("?")) {
										targetUrl = targetUrl + "&userId=" + playerID;
										linkWebView.loadUrl(targetUrl);
									} else {										
										targetUrl = targetUrl + "?userId=" + playerID;
										linkWebView.loadUrl(targetUrl);
									}
								} else if (url.toLowerCase().contains("http://[selfLink]".toLowerCase())) {
									Log.d(TAG, "CURRENT WINDOW");
									sendClickLog();
									
									String targetUrl = checkValidProtocol(url.substring("http://[selfLink]".length()));
									
									linkWebView.setVisibility(View.VISIBLE);						
									linkWebView.loadUrl(targetUrl);
								} else if (url.contains("market://details?id=")) {
									Log.d(TAG, "DEFAULT WINDOW");
									sendClickLog();
									
									startActivityFromUrl(url);
								} else if (!TextUtils.isEmpty(url) && !url.contains("#")) {
									Log.d(TAG, "DEFAULT WINDOW");
									sendClickLog();
									
									linkWebView.setVisibility(View.VISIBLE);
									linkWebView.loadUrl(url);
								}
							}
						});
					}
					
					((ViewGroup)parentView).addView(imageView);
				}
			} else {
				close();
			}
		} else {
			Log.w(TAG, "CLOSE WEBVIEW, CAUSE : IMAGE NOT FOUND");
			close();
		}
	}
	
	/**
	 * Non-zero ad keys are added to the target through ReferralReceiver.makeReferralUrl; any
	 * failure, such as no app able to handle the intent, is caught and only printed.
	 */
	private void startActivityFromUrl(String origin) {
		try
		{
			String realUrl = origin;
			int adKey = getAdKey();
			if (0 != adKey) {
				realUrl = ReferralReceiver.makeReferralUrl(origin, adKey);
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(realUrl));
			activity.startActivity(intent);
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}

	private String checkValidProtocol(String url) {
		if (!TextUtils.isEmpty(url)) {
			Matcher protocolMatcher = protocolPattern.matcher(url);
			String protocol = null;
			if(protocolMatcher.find()) {
				protocol = protocolMatcher.group();
			}
			
			if(TextUtils.isEmpty(protocol)) {
				return url;
			} else {
				if (protocol.equals("http")) {
					if (!url.startsWith("http:")) {
						return url.replaceFirst("http", "http:");
					}
				} else if (protocol.equals("https")) {
					if (!url.startsWith("https:")) {
						return url.replaceFirst("https", "https:");
					}
				}
			}
		}
		
		return url;
	}
	
	@SuppressLint({"SetJavaScriptEnabled", "InlinedApi"})
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Requires at least one entry, which open() ensures before calling show(); the last entry
		// is the first one displayed.
		currentUrl = showUrls.get( showUrls.size() - 1 );
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		// Full-screen popups get no dimmed background and no margins.
		if(!isFullScreen) {
			setSubScreenWindowParams();
		}

		setContentView(Utils.getResourceId(activity, "layout", "nm_promotion_view"));
		mainView = (View) findViewById(Utils.getResourceId(activity, "id", "nm_promotion_layout"));
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainView.getLayoutParams();
		
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		displayWidth = display.getWidth();  // deprecated
		displayHeight = display.getHeight();  // deprecated
		
		if(!isFullScreen) {
			// For example, a 1080x1920 display gives margins of 54 horizontally and 96 vertically.
			widthMargin = (int) (0.05 * displayWidth);
			heightMargin = (int) (0.05 * displayHeight);
			
			params.setMargins(widthMargin, heightMargin, widthMargin, heightMargin);
		}
		mainView.setLayoutParams(params);
		
		imageViewLayout = (LinearLayout) findViewById(Utils.getResourceId(activity, "id", "nm_promotion_imageview_layout"));
		imageViewScrollView = (ScrollView) findViewById(Utils.getResourceId(activity, "id", "nm_promotion_scrollview"));
		loadingLayout = (LinearLayout)findViewById(Utils.getResourceId(activity, "id", "nm_promotion_loading"));
		checkBox = (CheckBox)findViewById(Utils.getResourceId(activity, "id", "nm_promotion_checkbox"));
		doNotShowTodayTextView = (TextView) findViewById(Utils.getResourceId(activity, "id", "nm_promotion_textview"));
		int orientation = activity.getResources().getConfiguration().orientation;
		if (isFullScreen && Configuration.ORIENTATION_PORTRAIT == orientation) {
			doNotShowTodayTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		}
		
		closeWebViewButton = (Button)findViewById(Utils.getResourceId(activity, "id", "nm_promotion_closebutton"));
		closeWebViewButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();	
			}
		});
		

		// Here a missing flag defaults to "Y", so the checkbox is hidden only when the entry says
		// "N".
		if(currentUrl.optString( "todayEnableFlag", "Y" ).equals("N")) {
			checkBox.setVisibility(View.INVISIBLE);
			doNotShowTodayTextView.setVisibility(View.INVISIBLE);
		}
		
		errorView = (View) findViewById(Utils.getResourceId(activity, "id", "nm_promotion_error_layout"));
		
		// One client is shared by the link WebView and every popup WebView, so isError and the
		// error view are shared across them too.
		WebViewClient webClient = new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.v(TAG, "onPageFinished " + url);
				if(loadingLayout.getVisibility() == View.VISIBLE) {
					loadingLayout.setVisibility(View.GONE);
				}

				// isError is set by onReceivedError before the page finishes; the failed URL is
				// recorded so moveWebViewFirst can retry it later.
				if (isError) {
					if(errorView.getVisibility() == View.INVISIBLE) {
						errorView.setVisibility(View.VISIBLE);
					}
					if(view.getVisibility() == View.VISIBLE) {
						view.setVisibility(View.INVISIBLE);
					}
					errorUrls.add(url);
				} else {
					if(mainView.getVisibility() == View.INVISIBLE) {
						mainView.setVisibility(View.VISIBLE);
					}
					if(view.getVisibility() == View.INVISIBLE) {
						view.setVisibility(View.VISIBLE);
					}
					if(errorView.getVisibility() == View.VISIBLE) {
						errorView.setVisibility(View.INVISIBLE);
					}
				}
				super.onPageFinished(view, url);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.v(TAG, "onPageStarted " + url);
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,  String description, String failingUrl) {
				Log.v(TAG, "onReceivedError " + failingUrl);
				if(loadingLayout.getVisibility() == View.VISIBLE) {
					loadingLayout.setVisibility(View.GONE);
				}

				if(mainView.getVisibility() == View.INVISIBLE) {
					mainView.setVisibility(View.VISIBLE);
				}
				isError = true;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@SuppressLint("DefaultLocale")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.v(TAG, "shouldOverrideUrlLoading " + url);
				
				// Each new navigation clears the error state before the outcome of this load is
				// known.
				isError = false;
				boolean flag = true;
				
				// Every navigation in a cross-promotion page, including its own redirects, sends
				// an app click.
				if (isCrossPromotionView()) {
					sendAppClick();
				}
				
				// Returning true keeps the WebView from loading the reward URL itself; after
				// onRewarded, the text following "action=" is loaded as the next page, if that
				// parameter is present.
				if(url.startsWith("http://receiveRewardOk") || url.startsWith("http://receiverewardok")){
					if(showViewListener != null) {
						showViewListener.onRewarded();
					}
					
					int last = url.indexOf("action=");
					if ( last > -1 ) {
						int start = last + "action=".length();
						url = url.substring( start );
						Log.v(TAG, "reload url : " + url);
						view.loadUrl(url);
					}
					
					flag = true;
				} else if (url.toLowerCase().contains("http://[run]".toLowerCase())) {
					Log.d(TAG, "RUN WINDOW");
					sendClickLog();
					
					String gameId = url.substring("http://[run]".length());
					DialogUtility.showRunorInstallGame(activity, gameUrl, gameId, getAdKey(), new Runnable() {
						@Override
						public void run() {
							close();
						}
					});
					flag = true;
				} else if (url.toLowerCase().contains("http://[blankLink]".toLowerCase())) {
					Log.d(TAG, "NEW WINDOW");
					sendClickLog();
					
					url = checkValidProtocol(url.substring("http://[blankLink]".length()));
					startActivityFromUrl(url);
					flag = true;
				} else if (url.toLowerCase().contains("http://[userIdLink]".toLowerCase())) {
					Log.d(TAG, "USERID WINDOW");
					sendClickLog();
					
					url = checkValidProtocol(url.substring("http://[userIdLink]".length()));
					
					if(url.contains("?")) {
						url = url + "&userId=" + playerID;
						view.loadUrl(url);
					} else {										
						url = url + "?userId=" + playerID;
						view.loadUrl(url);
					}

					// Returning false lets the WebView go on with the original URL as well as the
					// loadUrl issued above.
					flag = false;
				} else if(url.toLowerCase().contains("http://[selfLink]".toLowerCase())) {
					Log.d(TAG, "CURRENT WINDOW");
					sendClickLog();
					
					url = checkValidProtocol(url.substring("http://[selfLink]".length()));
					
					view.loadUrl(url);

					flag = false;
				} else if(url.contains("couponInput") || url.contains("couponinput")){
					String clipData = Utils.getClipData(activity);
					Log.v("clipData", clipData);
					if(!TextUtils.isEmpty(clipData)){
						// 클립보드 내용을 JS 문자열 리터럴로 이스케이프하여 전달
						view.loadUrl("javascript:inputApply(" + JSONObject.quote(clipData) + ")");
					} else {
						Log.w(TAG, "clipData is null or empty");
					}
					flag = true;
				} else {
					// The entry's own fileUrl, compared without case, is not logged as a click, so
					// its first load records nothing.
					if(!currentUrl.optString( "fileUrl", "" ).equalsIgnoreCase(url)) {
						Log.d(TAG, "DEFAULT WINDOW");
						sendClickLog();
					}
					
					if (url.contains("market://details?id=")) {
						startActivityFromUrl(url);
						flag = true;
					} else {
						// Plain URLs fall back to the framework default, which lets the WebView
						// load them.
						flag = super.shouldOverrideUrlLoading(view, url);
					}
				}
				return flag;
			}
		};
		
		linkWebView = (WebView) findViewById(Utils.getResourceId(activity, "id", "nm_promotion_link_webview"));
		linkWebView.getSettings().setJavaScriptEnabled(true);
		linkWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		linkWebView.setWebViewClient(webClient);
		
		webViewFrameLayout = (FrameLayout) findViewById(Utils.getResourceId(activity, "id", "nm_promotion_framelayout"));
		
		// Before Honeycomb, cookies from PopupImpl are set for every entry URL before any WebView
		// loads.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			for(int i=0; i<showUrls.size(); i++) {
				String url = showUrls.get(i).optString( "fileUrl", "" );
				if(!TextUtils.isEmpty(url)) {
					Map<String, String> map = PopupImpl.getInstance().getCookieForPromotionView();
					CookieHelper.setCookies(activity.getApplicationContext(), url, map);
				}
			}
		}

		// views runs parallel to showUrls; only non-image entries without a cached file get a
		// WebView, and all other slots stay null.
		views = new View[showUrls.size()];
		for(int i=0; i<views.length; i++) {
			JSONObject object = showUrls.get(i);
			String fileName = getFileNameFromUrl(object);
			String data = DataManager.getFileData(activity, fileName);
			String webviewType = object.optString("webViewTypeCd");
			if(!TextUtils.isEmpty(data) || webviewType.equals("0")){
				continue;
			}

			views[i] = new WebView(activity);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			views[i].setLayoutParams(layoutParams);
			((WebView)views[i]).getSettings().setJavaScriptEnabled(true);

			((WebView)views[i]).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			((WebView)views[i]).setWebViewClient(webClient);
			// Later WebViews are added on top, so the last index, the entry shown first, is the
			// topmost one.
			webViewFrameLayout.addView(views[i]);
			
			String url = object.optString("fileUrl");
			SessionImpl session = SessionImpl.getInstance();
			Map<String, String> cookieMap = session.getZalvovanSDeviceInfo();
			String gameToken = session.getGameToken();
			// The device-info map from the session is given the game token and set as cookies for
			// the URL's host before the page loads.
			cookieMap.put("NMGameToken", gameToken);
			Context context = session.getApplicationContext();
			String domain = getDomain(url);
			Log.v(TAG, "set cookie " + domain);

			CookieHelper.setCookies(context, domain, cookieMap);
			
			((WebView) views[i]).loadUrl(url);

			if(imageViewScrollView.getVisibility() == View.VISIBLE){
				imageViewScrollView.setVisibility(View.GONE);
			}
		}
		
		
		JSONObject current = showUrls.get(showUrls.size() - 1);
		// The initial entry is built as an image popup only when it is of image type; WebView
		// entries were already loaded in the loop above.
		if( current.optString("webViewTypeCd").equals("0") ) { // webViewTypeCd이 0이면 이미지 팝업
			String data = DataManager.getFileData(activity, getFileNameFromUrl(current));
			if(imageViewScrollView.getVisibility() != View.VISIBLE) {
				imageViewScrollView.setVisibility(View.VISIBLE);
			}
			getImageViewData(data, imageViewLayout);
		}

		// The loading indicator is hidden here without waiting for onPageFinished.
		if(loadingLayout.getVisibility() == View.VISIBLE){
			loadingLayout.setVisibility(View.GONE);
		}

		if(mainView.getVisibility() == View.INVISIBLE) {
			mainView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 웹뷰 팝업을 오픈하는 함수
	 */
	public String open() {
		Log.v(TAG, "open. showUrls size : " + showUrls.size());
		String result = null;
		// Both failure paths call onFailed and return the same message; the success path logs the
		// show and sends an impression for the first entry.
		if(showUrls.size() > 0)
		{	
			if(!checkShowUrls()) {
				Log.d(TAG, "WebViewPopup failed");
				if(showViewListener != null)
				{
					showViewListener.onFailed();
				}
				result = "There is no data to show WebView";
			} else {
				show();
				Log.d(TAG, "WebViewPopup opened");
				if(showViewListener != null)
				{
					showViewListener.onOpened();
				}
				
				ZalvovanLog.showPopupView();
				
				// 크로스 프로모션 배너 오픈 로그 전송
				sendAttributionOpenLog();
				
				result = "WebView has been opened successfully";
			}
		} else  {
			Log.v(TAG, "open. showUrls size is 0");
			Log.d(TAG, "WebViewPopup failed");
			if(showViewListener != null)
			{
				showViewListener.onFailed();
			}
			result = "There is no data to show WebView";
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Back steps through the queue exactly as the close button does, rather than dismissing
		// everything.
		close();
		return;
	}
	
	/**
	 * Returns false after advancing to the next entry and true once the dialog has been cancelled;
	 * before either, it hides the link overlay and recycles the current bitmaps.
	 */
	public boolean close() {			
		isError = false;
		
		if( linkWebView != null ) {
			if(linkWebView.getVisibility() == View.VISIBLE) {
				linkWebView.loadUrl("about:blank");
				linkWebView.setVisibility(View.GONE);
			}
		}
		imageViewScrollView.smoothScrollTo(0, 0);
		clearImageViewData();
		
		boolean closeFlag = false;
		// Advancing is possible while the shown index is above 0; for example, with 3 entries,
		// close() advances twice and ends the dialog on the third call.
		if(currentrlOrder < showUrls.size() - 1) {
			if( (WebView)views[showUrls.size() - 1 - currentrlOrder] != null )
				((WebView)views[showUrls.size() - 1 - currentrlOrder]).loadUrl("about:blank");
			
			saveTransaction();
			
			int seq = currentUrl.optInt("seq", 0);
			int csId = -1;
			long hId = -1;
			long sId = -1;
			JSONObject segmentObj = currentUrl.optJSONObject("segmentInfo");
			if (segmentObj != null) {
				csId = segmentObj.optInt("csId", -1);
				hId = segmentObj.optLong("hId", -1);
				sId = segmentObj.optLong("sId", -1);
			}
			ZalvovanLog.closePopupView(webViewLocation, seq, csId, hId, sId);
			ZalvovanLog.showPopupView();
			
			reloadWebView();
			
			closeFlag = false;
		} else {
			// Later calls, for example from onBackPressed after cancellation, return here without
			// logging or notifying again.
			if(closeCallbackFlag)
				return true;
			
			if( (WebView)views[showUrls.size() - 1 - currentrlOrder] != null )
				((WebView)views[showUrls.size() - 1 - currentrlOrder]).loadUrl("about:blank");				

			
			saveTransaction();
			
			// The dialog is cancelled before the close log and the onClosed callback run.
			cancel();
			int seq = currentUrl.optInt("seq", 0);
			int csId = -1;
			long hId = -1;
			long sId = -1;
			JSONObject segmentObj = currentUrl.optJSONObject("segmentInfo");
			if (segmentObj != null) {
				csId = segmentObj.optInt("csId", -1);
				hId = segmentObj.optLong("hId", -1);
				sId = segmentObj.optLong("sId", -1);
			}
			ZalvovanLog.closePopupView(webViewLocation, seq, csId, hId, sId);
			
			Log.d(TAG, "WebViewPopup closed");
			if(showViewListener != null)
			{
				showViewListener.onClosed();
			}
			closeCallbackFlag = true;
			// Clears PopupImpl's promotion flag once the whole queue has been closed.
			PopupImpl.getInstance().setIsCalledPromotion(false);
			closeFlag = true;
		}
		
		return closeFlag;
	}

	protected String getDomain( String url ) {
    	String domain = null;
    	
    	if(TextUtils.isEmpty(url)) {
    		return domain;
    	}
    	
    	int start = url.indexOf("://");
    	if(-1 != start) {
    		domain = url.substring(start + 3);
    		int dash = domain.indexOf("/");
    		if(-1 == dash) {
    			dash = domain.indexOf("?");
    			if(-1 != dash) {
    				domain = domain.substring(0, dash);
    			}
    		} else {
    			domain = domain.substring(0, dash);
    		}
    	}
    	
		return domain;
	}
	
	/**
	 * Records today's date against the entry's fileUrl only when the checkbox is ticked; the
	 * constructor reads this back to skip the entry for the rest of the day.
	 */
	private void saveTransaction() {
		if(checkBox.isChecked()) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			Date currentTime = new Date();
			String dday = formatter.format(currentTime);
			
			JSONObject object = new JSONObject();
			try {
				object.put("date", dday);
				object.put("noticeUrl", currentUrl.optString("fileUrl", ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.v(TAG, "User clicked checkbox. save info.\n" + object);
			DataManager.saveTransaction(activity.getApplicationContext(), object);
		}
	}
	
	private void clearImageViewData()  {
		// Recycling frees the pixel memory right away, so these bitmaps must not be drawn again
		// once this has run.
		for(Bitmap bitmap : currentBitmap)  {
			bitmap.recycle();
		}
		currentBitmap.clear();
	}
}
