/*
 * Provides a single shared object for in-game customer support. It can open a full-screen WebView
 * dialog on a consultation page, using a URL built from session, device and configuration values.
 * It also runs a rewarded store-review flow: showReview checks permission, the locally stored
 * review status and the server URLs, then requests review info, and the response decides whether
 * the ask-review dialog opens. When the user returns from the store, the REQUEST_CODE branch of
 * onActivityResult asks the server for the reward and shows a success or error dialog. Fields such
 * as activity, showViewListener, reviewInfo, reviewInfoUrl, pinId and gameCode are written by
 * earlier steps and read by later callbacks. The host Activity must forward
 * onConfigurationChanged, onResume, onActivityResult and onDestroy so that the open dialogs
 * receive them.
 */
package net.zalvovan.customersupport.impl;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.UiView;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.impl.ZalvovanLog;
import net.zalvovan.impl.SessionImpl;
import net.zalvovan.uiview.UiViewImpl;
import net.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtained only through getInstance, so every field keeps its value between calls. For example,
 * mobileNumber from one consult call stays in place if a later call lacks phone-state permission.
 */
public class CustomerSupportImpl {

	/**
	 * The JVM initializes this holder class, and with it the single instance, only on the first
	 * access made by getInstance.
	 */
	private static class CustomerSupportImplHolder {
		static final CustomerSupportImpl instance = new CustomerSupportImpl();
	}

	/**
	 * Inner rather than static because its constructor calls the outer getMarketUrl, which reads
	 * the outer market field. That field must already be set by initializeRewardReview before an
	 * instance is built. Any missing text key becomes an empty string.
	 */
	public class ReviewInformation {
		String title;
		String description;
		String buttonMarket;
		String buttonOpinion;
		String buttonLater1;
		String buttonLater2;

		String rewardTitle;
		String rewardDesc;
		String buttonClose;

		String marketUrl;

		public ReviewInformation(JSONObject jObj) {
			title = jObj.optString("title", "");
			description = jObj.optString("description", "");
			buttonMarket = jObj.optString("buttonMarket", "");
			buttonOpinion = jObj.optString("buttonOpinion", "");
			buttonLater1 = jObj.optString("buttonLater1", "");
			buttonLater2 = jObj.optString("buttonLater2", "");
			rewardTitle = jObj.optString("rewardTitle", "");
			rewardDesc = jObj.optString("rewardDesc", "");
			buttonClose = jObj.optString("buttonClose", "");
			// The store link comes from the nested "marketUrl" object of the same response and is
			// chosen by the current market.
			marketUrl = getMarketUrl(jObj.optJSONObject("marketUrl"));
		}
	}

	private static final String TAG = CustomerSupportImpl.class.getName();

	private Activity activity;

	/**
	 * The latest dialog of each kind is kept so that the lifecycle forwarders can reach it. A
	 * field stays set after its dialog is dismissed, which is why those forwarders also check
	 * isShowing().
	 */
	private CustomerSupportDialog customerSupportDialog;
	private CustomerSupportAskReviewDialog askReviewDialog;
	private CustomerSupportRewardReviewDialog rewardReviewDialog;
	private CustomerSupportReviewDialog reviewDialog;
	private CustomerSupportErrorDialog errorDialog;

	/**
	 * Stored by showReview so that the later asynchronous steps (ask-review dismissal, reward
	 * result, reward or error dialog) report to the same listener. It is cleared after the reward
	 * or error dialog closes, or in onDestroy.
	 */
	private UiView.ShowViewListener showViewListener;

	// 게임코드
	private String gameCode;
	// pinId
	private String pinId;
	// 모바일 번호
	private String mobileNumber;
	// OS 종류
	private final String osType = "DVTY0001";
	// 파트너 코드
	private String partnerCode = "zalvovan";
	// 문의 유형 코드값 - 디폴트 : 일반 상담 - 게임 내부에서 변경할 수 있는 부분이 아니다.
	private String consultType = "SDTY0003";

	// 접속 마켓
	private String market;
	// 아웃소싱 게임코드
	private String consultCn;
	// 고객센터 유저아이디
	private String consultUserId;
	// 고객센터 이름
	private String consultUserName;
	// 고객센터 회신 이메일
	private String userEmail;
	// 고객센터 회신 SMS
	private String userSms;
	// 채널유저 ID
	private String channelUserId;

	// 상품평 정보 URL
	private String reviewInfoUrl;

	// 상품평 URL
	private String reviewUrl;
	/**
	 * Set from each successful review-info response, then read by the ask-review dialog and by the
	 * reward dialog texts.
	 */
	private ReviewInformation reviewInfo;

	/**
	 * Private so that the holder creates the only instance.
	 */
	private CustomerSupportImpl() {

	}

	/**
	 * 접속 마켓에 맞는 상품평 마켓 주소를 반환
	 * 
	 * @param jObj
	 *            서버로부터 응답받은 marketUrl 정보
	 * @return 마켓 주소, 지원하지 않는 마켓이면 빈 문자열
	 */
	private String getMarketUrl(JSONObject jObj) {

		// Stays empty for an unsupported market value; showReview then rejects the link.
		String marketUrl = "";

		// The market field is compared case-insensitively, so "Google" and "GOOGLE" both take this
		// branch.
		if (market.equalsIgnoreCase("google")) {

			// 구글은 패키지 이름이 내려오므로, 마켓 주소가 붙어있지 않으면 앞에 붙여준다.
			marketUrl = jObj.optString("googlePackage");

			if (!marketUrl.contains("market://details?id=")) {
				marketUrl = "market://details?id=" + marketUrl;
			}

		} else if (market.equalsIgnoreCase("olleh")) {

			// The remaining supported markets use the configured value as given, with no prefix
			// added.
			marketUrl = jObj.optString("ollehPackage");

		} else if (market.equalsIgnoreCase("tStore")) {

			marketUrl = jObj.optString("tStorePackage");

		} else if (market.equalsIgnoreCase("nStore")) {

			marketUrl = jObj.optString("nStorePackage");

		} else {

			Log.i(TAG, "Market not supported : " + market);
		}

		return marketUrl;
	}

	/**
	 * 고객센터 WebView를 연결하기 위한 필요한 리소스를 초기화
	 * 
	 * @param context
	 *            Application Context
	 * @return true면 초기화 성공
	 */
	private boolean initializeConsult(Context context) {
		// Only a missing INTERNET permission makes this false. A missing READ_PHONE_STATE
		// permission is logged as a warning and does not block the consult page.
		boolean isSuccess = true;

		boolean hasInternetPermission = Utils.checkPermission(context, Manifest.permission.INTERNET);
		boolean hasReadPhoneStatePermission = Utils.checkPermission(context, Manifest.permission.READ_PHONE_STATE);

		StringBuffer errorMessageBuffer = new StringBuffer();

		if (!hasInternetPermission) {

			isSuccess = false;

			errorMessageBuffer.append("Permission Denied").append("\n");
			errorMessageBuffer.append("Please Check AndroidManifest").append("\n");
			errorMessageBuffer.append("<uses-permission android:name=\"android.permission.INTERNET\"/>").append("\n");
		}

		// Without phone-state permission, mobileNumber is not refreshed and its value from any
		// earlier call is kept.
		if (!hasReadPhoneStatePermission) {
			StringBuffer phoneStateMessageBuffer = new StringBuffer();

			phoneStateMessageBuffer.append("Permission Denied").append("\n");
			phoneStateMessageBuffer.append("Please Check AndroidManifest").append("\n");
			phoneStateMessageBuffer.append("<uses-permission android:name=\"android.permission.READ_PHONE_STATE\"/>")
					.append("\n");

			Log.w(TAG, phoneStateMessageBuffer.toString());
		}

		// On failure, gameCode and pinId keep their previous values, and the caller stops before
		// building any URL.
		if (!isSuccess) {
			Log.i(TAG, errorMessageBuffer.toString());
		} else {

			// Refreshed on each consult call because getConsultUrl reads these fields later on the
			// UI thread.
			gameCode = Configuration.getGameCode();
			pinId = SessionImpl.getInstance().getPlayerID();

			// 권한이 없을시에는 단말 전화번호를 전송하지 않음
			if (hasReadPhoneStatePermission) {

				mobileNumber = Utils.getMobileNumber(context);

				// TOA(type of address) 145 : 국제 번호 형식으로 변환
				mobileNumber = PhoneNumberUtils.stringFromStringAndTOA(mobileNumber, PhoneNumberUtils.TOA_International);
			}
		}

		return isSuccess;
	}

	/**
	 * CustomerSupport 보상형 상품평에 필요한 리소스를 초기화
	 * 
	 * @param context
	 *            Application Context
	 * @return true면 초기화 성공
	 */
	private boolean initializeRewardReview(Context context) {
		// Returns false only when INTERNET is missing. Otherwise it sets gameCode, pinId and
		// market, which the review URL, the per-pinId status storage and getMarketUrl depend on.
		boolean isSuccess = true;

		boolean hasInternetPermission = Utils.checkPermission(context, Manifest.permission.INTERNET);
		StringBuffer errorMessageBuffer = new StringBuffer();

		if (!hasInternetPermission) {

			isSuccess = false;

			errorMessageBuffer.append("Permission Denied").append("\n");
			errorMessageBuffer.append("Please Check AndroidManifest").append("\n");
			errorMessageBuffer.append("<uses-permission android:name=\"android.permission.INTERNET\"/>").append("\n");

			Log.e(TAG, errorMessageBuffer.toString());
			return false;
		}

		gameCode = Configuration.getGameCode();
		pinId = SessionImpl.getInstance().getPlayerID();
		// Must run before the review-info response arrives, because the ReviewInformation
		// constructor reads market through getMarketUrl.
		market = Configuration.getMarket();

		return isSuccess;
	}

	/**
	 * CustomerSupport 싱글톤 객체
	 * 
	 * @return CustomerSupportImpl
	 */
	public static CustomerSupportImpl getInstance() {
		return CustomerSupportImplHolder.instance;
	}

	/**
	 * Builds object text that maps each channel value to its ID, in Channel.values() order, and
	 * skips channels with an empty ID. For example, channels "a"→"1" and "b"→"2" give
	 * {"a":"1","b":"2"}: the first adds {" then a":"1, the second adds "," then b":"2, and the
	 * close adds "}. With no IDs, the result is an empty string.
	 */
	private String getChannelUserIDList() {
		StringBuilder builder = new StringBuilder();

		for (Channel channel : Channel.values()) {
			String id = SessionImpl.getInstance().getChannelID(channel);
			if (!TextUtils.isEmpty(id)) {
				if (builder.length() == 0) {
					builder.append("{\"");
				} else {
					builder.append("\",\"");
				}

				builder.append(channel.getValue()).append("\":\"").append(id);
			}
		}

		if (builder.length() != 0) {
			builder.append("\"}");
		}

		return builder.toString();
	}

	/**
	 * 고객센터 접근을 위한 URL 설정
	 * 
	 * @param context
	 *            Application Context
	 * @param executeConsultUrl
	 *            고객센터 기본 url
	 * @param page
	 *            연결할 고객센터 페이지
	 * @return 완성된 URL
	 */
	private String getConsultUrl(Context context, String executeConsultUrl, UiView.CustomerSupportPage page) {

		// The language comes from the default Locale as a code such as "ko". The OS release, app
		// version and model are read fresh on each call.
		String country_code = SessionImpl.getInstance().getCountryCode();
		String lang = Locale.getDefault().getLanguage();
		String rel = Build.VERSION.RELEASE;
		String appVersion = Utils.getAppVersion(context);
		String device = Build.MODEL;

		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append(executeConsultUrl);

		// These parameters are always appended and are not URL-encoded, and pinId is sent under
		// four parameter names. Only device, consultUserName, userSms and mobileNumber are encoded
		// as UTF-8.
		urlBuffer.append("?urlparam=").append(page.getPageName());
		urlBuffer.append("&gameCode=").append(gameCode);
		urlBuffer.append("&consultType=").append(consultType);
		urlBuffer.append("&consultUserPinId=").append(pinId);
		urlBuffer.append("&pinId=").append(pinId);
		urlBuffer.append("&nickName=").append(pinId);
		urlBuffer.append("&userId=").append(pinId);
		urlBuffer.append("&partnerCode=").append(partnerCode);
		urlBuffer.append("&osType=").append(osType);
		urlBuffer.append("&osVersion=").append(rel);
		urlBuffer.append("&gameVersion=").append(appVersion);
		urlBuffer.append("&lcCountry=").append(country_code);
		urlBuffer.append("&lcLocale=").append(lang);

		// Encoding keeps a model name with spaces intact; for example, "AB 12" becomes "AB+12".
		// UTF-8 is always supported by Java, so the raw fallback is not expected to run.
		urlBuffer.append("&device=");
		try {
			urlBuffer.append(URLEncoder.encode(device, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			urlBuffer.append(device);
		}

		// The channel list text goes in as built. When the channelUserId field is set, a second
		// parameter of the same name is added further down.
		urlBuffer.append("&channelUserId=").append(getChannelUserIDList());
		urlBuffer.append("&nickNameOpenFlag=1");

		// Each of the following parameters is added only when its value is non-empty, so unset
		// fields leave no empty key in the query.
		if (!TextUtils.isEmpty(consultCn)) {
			urlBuffer.append("&consultCn=").append(consultCn);
		}

		if (!TextUtils.isEmpty(consultUserId)) {
			urlBuffer.append("&consultUserId=").append(consultUserId);
		}

		if (!TextUtils.isEmpty(channelUserId)) {
			urlBuffer.append("&channelUserId=").append(channelUserId);
		}

		if (!TextUtils.isEmpty(consultUserName)) {
			urlBuffer.append("&consultUserName=");

			try {
				urlBuffer.append(URLEncoder.encode(consultUserName, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				urlBuffer.append(consultUserName);
			}
		}

		if (!TextUtils.isEmpty(userEmail)) {
			urlBuffer.append("&userEmail=").append(userEmail);
		}

		if (!TextUtils.isEmpty(userSms)) {
			urlBuffer.append("&userSms=");
			try {
				urlBuffer.append(URLEncoder.encode(userSms, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				urlBuffer.append(userSms);
			}
		}

		// Encoding turns the "+" added by initializeConsult into %2B, so "+12345" is not read as "
		// 12345" when the query is decoded.
		if (!TextUtils.isEmpty(mobileNumber)) {
			urlBuffer.append("&mobileNumber=");
			try {
				urlBuffer.append(URLEncoder.encode(mobileNumber, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				urlBuffer.append(mobileNumber);
			}
		}

		// 마켓 설정
		urlBuffer.append("&store=").append(Configuration.getMarket());
		// SDK Version
		urlBuffer.append("&sdkVer=").append(Configuration.getSDKVersion());
		// LocalizedLevel
		urlBuffer.append("&nmlocalizedlevel=").append(Configuration.getLocalizedLevel());

		return urlBuffer.toString();
	}

	/**
	 * 고객센터 WebView Dialog 열기
	 * 
	 * @param activity
	 *            CustomerSupport Consult를 실행시킬 Activity
	 * @param page
	 *            연결할 고객센터 페이지
	 */
	public void showConsult(final Activity activity, final UiView.CustomerSupportPage page,
			final UiView.ShowViewListener showViewListener) {
		// Every early exit reports onFailed at most once, tolerates a null listener, and returns
		// without opening anything.
		if (activity == null) {
			if (showViewListener != null) {
				showViewListener.onFailed();
			}

			return;
		}

		// Permission checks and the field refresh use the application context. The activity itself
		// is needed only to host the dialog.
		boolean isSuccess = initializeConsult(activity.getApplicationContext());
		if (!isSuccess) {
			if (showViewListener != null) {
				showViewListener.onFailed();
			}

			return;
		}

		// A null value means the session has no URL under this key, so the page cannot open.
		String consultUrl = SessionImpl.getInstance().getUrl("consultUrl");
		if (consultUrl == null) {
			Log.e(TAG, "consultUrl: " + consultUrl);
			if (showViewListener != null) {
				showViewListener.onFailed();
			}

			return;
		}

		Log.d(TAG, "consultUrl: " + consultUrl);

		// runOnUiThread runs the Runnable at once on the UI thread and otherwise queues it. The
		// dialog may therefore not be visible yet when the log call below runs.
		UiViewImpl.getInstance().setCommonCookie();
		showWebViewDialog(activity, consultUrl, page, showViewListener);
		ZalvovanLog.showConsultView();
	}

	/**
	 * CustomerSupport 보상형 상품평을 확인 및 Dialog를 오픈하는 함수
	 * 
	 * @param activity
	 *            CustomerSupport showReview 를 실행시킬 Activity
	 * 
	 *            저장된 상품평 상태 </br> 2 -> 유저가 '다시 보지 않음' 눌렀을 경우 </br> 3 -> 유저가 이미
	 *            보상형 상품평을 남겼을 경우 </br>
	 */
	public void showReview(final Activity activity, final UiView.ShowViewListener showViewListener) {
		if (activity == null) {
			Log.e(TAG, "Show review failed - Activity is null");
			if (showViewListener != null) {
				showViewListener.onFailed();
			}

			return;
		}

		// Stored before any check so that later callbacks and dialogs use this call's activity and
		// listener; this overwrites the values of any earlier flow.
		this.activity = activity;
		this.showViewListener = showViewListener;

		// Runs when the review-info request completes. It fails on a network error, invalid JSON,
		// a nonzero or missing errorCode, an unusable store link, a closed flag, or an existing
		// reward. Otherwise it either opens the dialog or only bumps the stored counter.
		final HttpAsyncTask.HttpAsyncTaskListener showReviewListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {

				Context appContext = activity.getApplicationContext();
				if (!result.isSuccess()) {
					if (showViewListener != null) {
						showViewListener.onFailed();
					}

					return;
				}

				JSONObject parseObj;
				try {
					parseObj = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
					if (showViewListener != null) {
						showViewListener.onFailed();
					}

					return;
				}

				// 상품평 팝업 정책이 담겨 있는 파라미터
				int errorCode = parseObj.optInt("errorCode", -1);
				String errorMessage = parseObj.optString("errorMessage", "");

				if (errorCode != 0) {

					Log.e(TAG,
							"CustomerSupport error code : " + errorCode + ", server error message : " + errorMessage);
					if (showViewListener != null) {
						showViewListener.onFailed();
					}

					return;
				}

				// Building this reads the market field set by initializeRewardReview, inside
				// getMarketUrl.
				reviewInfo = new ReviewInformation(parseObj);

				// 구글 마켓 주소에 패키지 이름이 없거나 마켓 주소를 열 수 없으면 실패 처리
				if (market.equalsIgnoreCase("google")
						&& TextUtils.isEmpty(reviewInfo.marketUrl.replace("market://details?id=", ""))) {
					Log.e(TAG, "Market url not supported : " + reviewInfo.marketUrl + "\nPlease check your game config");
					if (showViewListener != null) {
						showViewListener.onFailed();
					}

					return;
				} else {
					if (!Utils.isAvailableIntent(appContext, reviewInfo.marketUrl)) {
						Log.e(TAG,
								"Market url not supported : " + reviewInfo.marketUrl + "\nPlease check your game config");
						if (showViewListener != null) {
							showViewListener.onFailed();
						}
						return;
					}
				}

				// A missing "open" flag defaults to false, so the popup stays hidden unless the
				// server enables it.
				int G_ReviewCount = parseObj.optInt("accessCount", 0);
				boolean isOpen = parseObj.optBoolean("open", false);

				if (!isOpen) {
					Log.w(TAG, "Not Opend : Please check your game config");
					if (showViewListener != null) {
						showViewListener.onFailed();
					}

					return;
				}

				// Status 3 is saved so that the next showReview stops at the stored-status check
				// before making any network request.
				boolean isRewarded = parseObj.optBoolean("rewarded", false);
				if (isRewarded) {
					// 이미 서버에서 보상받았다고 되어있다면 팝업을 띄우지 않음!
					CustomerSupportDataManager.saveReviewStatus(appContext, pinId, 3);
					Log.d(TAG, "User already rewarded");
					if (showViewListener != null) {
						showViewListener.onFailed();
					}

					return;
				}

				// 특정 G_ReviewCount동안은 리뷰팝업을 띄우지 않음
				int G_StoredReviewCount = CustomerSupportDataManager.loadReviewCount(appContext, pinId);

				// With G_ReviewCount of 0 from a missing "accessCount", the dialog does not open
				// again once the stored count is nonzero; a zero stored count short-circuits and
				// always opens the dialog. With accessCount 3 the dialog opens at stored counts
				// 0, 3, 6, and calls at 1, 2, 4, 5 only bump the counter.
				if (G_StoredReviewCount == 0 || (G_ReviewCount != 0 && (G_StoredReviewCount % G_ReviewCount) == 0)) {

					// 리뷰창 열기
					showReviewDialog(G_StoredReviewCount);

				} else {
					// 횟수 증가
					CustomerSupportDataManager.saveReviewCount(appContext, pinId, G_StoredReviewCount + 1);
					// The counter grows here and in showReviewDialog, so skipped calls still
					// advance it toward the next multiple of accessCount.
					Log.d(TAG, "Server Access Count : " + G_ReviewCount + " review open Count : " + G_StoredReviewCount);
					if (showViewListener != null) {
						showViewListener.onFailed();
					}
				}
			}

		};

		// The listener above captures this call's parameters and runs only after the request
		// below. Initialization happens first because it sets pinId and market.
		boolean isSuccess = initializeRewardReview(activity.getApplicationContext());
		if (!isSuccess) {
			if (showViewListener != null) {
				showViewListener.onFailed();
			}

			return;
		}

		// 저장된 상품평 상태에 따라 팝업을 띄우지 않음
		int reviewStatus = CustomerSupportDataManager.loadReviewStatus(activity.getApplicationContext(), pinId);
		// Only values 2 and 3 stop the flow here; any other stored value continues to the server
		// request.
		if (reviewStatus == 2) {
			Log.d(TAG, "User clicked \"Do not show review\"");
			if (showViewListener != null) {
				showViewListener.onFailed();
			}

			return;
		} else if (reviewStatus == 3) {
			Log.d(TAG, "User already rewarded");
			if (showViewListener != null) {
				showViewListener.onFailed();
			}

			return;
		}

		SessionImpl session = SessionImpl.getInstance();

		// 상품평 정보
		reviewInfoUrl = session.getUrl("reviewInfoUrl");
		// 상품평 링크
		reviewUrl = session.getUrl("reviewUrl");

		if (reviewInfoUrl == null || reviewUrl == null) {
			Log.e(TAG, "GMC2 not contains review_info_url or review_url");
			if (showViewListener != null) {
				showViewListener.onFailed();
			}

			return;
		}

		// 서버에 접속하여 상품평 정보를 가져오고 정보에 따라 상품평 보상형 서비스를 제공함
		String playerID = session.getPlayerID();
		String gameToken = session.getGameToken();

		// Without a game token, no request is sent and the listener receives onFailed instead.
		if (gameToken == null) {
			Log.e(TAG, "gameToken is null");
			if (showViewListener != null) {
				showViewListener.onFailed();
			}

		} else {
			// The request runs asynchronously, and its outcome is handled only by
			// showReviewListener.
			CustomerSupportNetwork.requestGoodReview(reviewInfoUrl, playerID, gameToken, showReviewListener);
		}
	}

	/***********************************************************
	 * WebView를 보여주는 Dialog를 열기 위한 Function
	 ***********************************************************/
	private void showWebViewDialog(final Activity activity, final String executeUrl,
			final UiView.CustomerSupportPage page, final UiView.ShowViewListener showViewListener) {

		// The dialog must be created on the UI thread. The URL is built inside the Runnable, so it
		// uses gameCode, pinId and mobileNumber as they are when it runs.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				customerSupportDialog = null;

				String consultUrl = getConsultUrl(activity.getApplicationContext(), executeUrl, page);
				Log.d(TAG, "consultUrl : " + consultUrl);

				final int orientation = activity.getRequestedOrientation();

				customerSupportDialog = new CustomerSupportDialog(activity,
						android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, consultUrl);
				// onClosed fires however the dialog is dismissed, and onOpened follows show() in
				// the same Runnable.
				customerSupportDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						if (showViewListener != null) {
							showViewListener.onClosed();
						}
					}
				});
				customerSupportDialog.show();

				if (showViewListener != null) {
					showViewListener.onOpened();
				}
			}
		});
	}

	/***********************************************************
	 * 리뷰 Dialog를 띄우기 위한 Function
	 * 
	 * @param currentReviewCount
	 *            저장된 리뷰 오픈 횟수
	 ***********************************************************/
	private void showReviewDialog(final int currentReviewCount) {
		// Called only from the review-info callback, after showReview has stored activity,
		// showViewListener and reviewInfo.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				askReviewDialog = new CustomerSupportAskReviewDialog(activity);
				askReviewDialog.setReviewInformation(reviewInfo);
				askReviewDialog.setPinId(pinId);

				StringBuffer reviewURLSB = new StringBuffer();
				// For example, a reviewUrl of "B" with gameCode "G1" gives "B/reply/G1/99".
				reviewURLSB.append(reviewUrl).append("/reply/").append(gameCode).append("/99");

				// 리뷰 페이지 URL을 설정
				askReviewDialog.setReviewUrl(reviewURLSB.toString());

				// The flags are checked in order and the first true one wins. Later, close and
				// back (when nothing was sent) report onClosed. A market click reports nothing
				// here, and the REQUEST_CODE branch of onActivityResult is where this class next
				// reports after the store visit.
				askReviewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {

						if (askReviewDialog.getIsUserClickLater()) {

							// '나중에 하기' 버튼 클릭
							Log.i(TAG, "User clicked later button");
							if (showViewListener != null) {
								showViewListener.onClosed();
							}

							return;

						} else if (askReviewDialog.getIsUserClickClose()) {

							// 'X' 버튼 클릭
							Log.i(TAG, "User clicked close button");
							if (showViewListener != null) {
								showViewListener.onClosed();
							}

							return;
						} else if (askReviewDialog.getIsUserClickMarket()) {

							// '하러 가기' 버튼 클릭
							Log.i(TAG, "User clicked market button");
							return;
						} else {

							if (!askReviewDialog.getIsSendReview()) {
								Log.i(TAG, "User clicked backpressed button");
								if (showViewListener != null) {
									showViewListener.onClosed();
								}
							}

							return;
						}
					}
				});

				askReviewDialog.show();

				// LOG 전송!
				ZalvovanLog.showReviewView();

				// 리뷰오픈 한 횟수 증가 및 저장
				CustomerSupportDataManager.saveReviewCount(activity.getApplicationContext(), pinId,
						currentReviewCount + 1);

				if (showViewListener != null) {
					showViewListener.onOpened();
				}
			}
		});
	}

	/***********************************************************
	 * 보상을 받았음을 유저에게 알려주기 위한 Popup
	 ***********************************************************/
	private void showRewardReviewDialog() {

		// activity is null after a reward or error dialog closes, or after onDestroy, and then
		// nothing is shown.
		if (activity == null) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				DialogInterface.OnDismissListener rewardReviewOnDismissListener = new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {

						// Checked again because onDestroy may have cleared activity while this
						// dialog was open.
						if (activity == null) {
							return;
						}

						Log.i(TAG, "User clicked : rewardReView Button");
						// Status 3 makes every later showReview for this pinId stop before any
						// network request.
						CustomerSupportDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, 3);

						if (showViewListener != null) {
							showViewListener.onClosed();
						}

						// Clearing both ends the flow, so a new showReview must store fresh values
						// before another dialog can appear.
						activity = null;
						showViewListener = null;
					}
				};

				rewardReviewDialog = new CustomerSupportRewardReviewDialog(activity);
				// Texts come from the reviewInfo of the most recent successful showReview response
				// in this instance.
				rewardReviewDialog.setRewardTitle(reviewInfo.rewardTitle);
				rewardReviewDialog.setRewardDesc(reviewInfo.rewardDesc);
				rewardReviewDialog.setButtonClose(reviewInfo.buttonClose);
				// Not cancelable, so the back key does not dismiss it and the dismiss listener
				// runs only when the dialog is closed another way.
				rewardReviewDialog.setCancelable(false);
				rewardReviewDialog.setOnDismissListener(rewardReviewOnDismissListener);

				rewardReviewDialog.show();
			}
		});
	}

	/***********************************************************
	 * 보상에 실패했음을 유저에게 알려주기 위한 Popup
	 ***********************************************************/
	private void showErrorDialog() {

		if (activity == null) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Unlike the reward dialog, this path saves no status, so a later showReview can
				// offer the review again.
				DialogInterface.OnDismissListener errorDialogOnDismissListener = new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Log.d(TAG, "User clicked : error reward confirm Button");

						if (showViewListener != null) {
							showViewListener.onClosed();
						}

						activity = null;
						showViewListener = null;
					}
				};

				errorDialog = new CustomerSupportErrorDialog(activity);
				errorDialog.setCancelable(false);
				errorDialog.setOnDismissListener(errorDialogOnDismissListener);
				errorDialog.show();

				// LOG 전송!
				ZalvovanLog.rewardFail();
			}
		});
	}

	/***********************************************************
	 * 화면 회전 이벤트를 받아야 해당 Dialog를 다시 그릴 수 있기 때문에 해당 함수에 대한 콜백을 받아아한다.
	 ***********************************************************/
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		// isShowing is checked because the fields still hold dialogs that were dismissed earlier.
		if (customerSupportDialog != null && customerSupportDialog.isShowing()) {
			customerSupportDialog.onConfigurationChanged();
		}

		if (askReviewDialog != null && askReviewDialog.isShowing()) {
			askReviewDialog.onConfigurationChanged();
		}

		if (rewardReviewDialog != null && rewardReviewDialog.isShowing()) {
			rewardReviewDialog.onConfigurationChanged();
		}

		if (reviewDialog != null && reviewDialog.isShowing()) {
			reviewDialog.onConfigurationChanged();
		}

		if (errorDialog != null && errorDialog.isShowing()) {
			errorDialog.onConfigurationChanged();
		}
	}

	/***********************************************************
	 * Activity가 다시 활성화될 때 보여지고 있는 Dialog에 전달한다.
	 ***********************************************************/
	public void onResume() {
		// Only dialogs that are still showing receive onResume, for the same reason as above.
		if (customerSupportDialog != null && customerSupportDialog.isShowing()) {
			customerSupportDialog.onResume();
		}

		if (askReviewDialog != null && askReviewDialog.isShowing()) {
			askReviewDialog.onResume();
		}

		if (rewardReviewDialog != null && rewardReviewDialog.isShowing()) {
			rewardReviewDialog.onResume();
		}

		if (reviewDialog != null && reviewDialog.isShowing()) {
			reviewDialog.onResume();
		}

		if (errorDialog != null && errorDialog.isShowing()) {
			errorDialog.onResume();
		}
	}

	/***********************************************************
	 * Activity 결과를 구분하기 위한 요청 코드
	 ***********************************************************/
	public static final int REQUEST_CODE = 20140407;
	/**
	 * Results with this code go to the consult dialog when one exists; all other codes except
	 * REQUEST_CODE are ignored.
	 */
	public static final int UPLOAD_FILE_REQUEST_CODE = 20140828;

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == UPLOAD_FILE_REQUEST_CODE) {
			if (customerSupportDialog != null) {
				customerSupportDialog.onActivityResult(requestCode, resultCode, data);
			}

		} else if (requestCode == REQUEST_CODE) {

			// 사용자가 구글 플레이를 갔다가 돌아왔을 경우
			// 무조건 resultCode : 0
			if (resultCode == Activity.RESULT_CANCELED) {

				Log.i(TAG, "Comeback : review popup");
				// Dismissing runs the ask-review dismiss listener. After a market click, that
				// listener returns without a callback, so this branch does the reporting.
				if (askReviewDialog.isShowing()) {
					askReviewDialog.dismiss();
				}

				// 서버와 통신해서 보상을 받는다.
				HttpAsyncTask.HttpAsyncTaskListener rewardUserListener = new HttpAsyncTask.HttpAsyncTaskListener() {

					@Override
					public void onReceive(Result result, String response) {

						if (!result.isSuccess()) {
							showErrorDialog();
							return;
						}

						JSONObject parseObj;
						try {
							parseObj = new JSONObject(response);
						} catch (JSONException e) {
							e.printStackTrace();
							if (showViewListener != null) {
								showViewListener.onClosed();
							}

							return;
						}

						int errorCode = parseObj.optInt("errorCode", -1);
						String errorMessage = parseObj.optString("errorMessage", "");
						String rewardCode = parseObj.optString("rewardCode", "");

						if (errorCode == 0) {
							// The dialog is posted to the UI thread, so onRewarded below does not
							// wait for it; onClosed comes later from the dialog's dismissal.
							showRewardReviewDialog();

							ZalvovanLog.rewardSuccess(rewardCode);

							if (showViewListener != null) {
								showViewListener.onRewarded();
							}

						} else {

							Log.e(TAG,
									"CustomerSupport error code : " + errorCode + ", error message : " + errorMessage);
							showErrorDialog();
						}
					}
				};

				SessionImpl session = SessionImpl.getInstance();

				String playerID = session.getPlayerID();
				String gameToken = session.getGameToken();

				if (gameToken == null) {
					Log.e(TAG, "gameToken is null");
					if (showViewListener != null) {
						showViewListener.onFailed();
					}
				} else {
					// Uses the reviewInfoUrl stored by showReview, the same URL as the review-info
					// request.
					CustomerSupportNetwork.requestRewardGoodReview(reviewInfoUrl, playerID, gameToken,
							rewardUserListener);
				}
			}
		}
	}

	/***********************************************************
	 * 이 모듈의 사용이 끝나게 될 때 호출
	 ***********************************************************/
	public void onDestroy() {
		// Dismisses whatever dialogs exist. Clearing activity afterwards makes
		// showRewardReviewDialog and showErrorDialog return early if a reward response arrives
		// later.
		if (customerSupportDialog != null) {
			customerSupportDialog.dismiss();
		}

		if (askReviewDialog != null) {
			askReviewDialog.dismiss();
		}

		if (rewardReviewDialog != null) {
			rewardReviewDialog.dismiss();
		}

		if (reviewDialog != null) {
			reviewDialog.dismiss();
		}

		if (errorDialog != null) {
			errorDialog.dismiss();
		}

		activity = null;
		showViewListener = null;
	}

	/***********************************************************
	 * 웹뷰 쿠키 정보 갱신을 위한 쿠키 설정 메소드
	 * 
	 * @param context
	 *            Context
	 * @param url
	 *            설정하는 쿠키를 사용할 웹뷰 URL
	 ***********************************************************/
	public void setCookie(Context context, String url) {

		// The local osType "ANDROID" shadows the field, so these cookies carry a different OS
		// value than the consult URL. pinId and gameCode are the fields set by the initializers.
		String device = Build.MODEL;

		String appVersion = Utils.getAppVersion(context);
		String osType = "ANDROID";

		StringBuffer headerInfoBuffer = new StringBuffer();
		headerInfoBuffer.append("pinId=").append(pinId).append(";");
		headerInfoBuffer.append("device=").append(device).append(";");
		headerInfoBuffer.append("osType=").append(osType).append(";");
		headerInfoBuffer.append("gameVersion=").append(appVersion).append(";");
		headerInfoBuffer.append("nickName=").append(pinId).append(";");
		headerInfoBuffer.append("nickNameOpenFlag=").append("1").append(";");
		headerInfoBuffer.append("gameCode=").append(gameCode).append(";");
		headerInfoBuffer.append("userId=").append(pinId).append(";");
		// Locale.toString gives a form such as "ko_KR", unlike the language-only "ko" sent as
		// lcLocale.
		headerInfoBuffer.append("NS_Lang=").append(Locale.getDefault().toString());

		// get header information
		String headerInfo = headerInfoBuffer.toString();
		// Splitting on ";" yields one "name=value" string per cookie, for example "pinId=P1",
		// because setCookie takes one cookie per call.
		String[] infoArray = headerInfo.split(";");

		// createInstance must run before the CookieSyncManager.getInstance call at the end, which
		// would otherwise throw.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		// The loop handles the first returned entry and then breaks. Only that cookie name is
		// overwritten with an empty value and an expiry already in the past, and then expired
		// cookies are removed.
		String oldCookie = cookieManager.getCookie(url);
		if (oldCookie != null) {
			String[] tempCookies = oldCookie.split(";");
			for (String ar1 : tempCookies) {
				String[] temp = ar1.split("=");
				if (temp.length > 0) {
					String cookieName = temp[0];

					StringBuffer removeBuffer = new StringBuffer();
					// Trimming strips the space that getCookie places around entries.
					removeBuffer.append(cookieName.trim());
					removeBuffer.append("=");
					removeBuffer.append(";");
					removeBuffer.append("expires=Sat, 1 Jan 2000 00:00:01 UTC;");

					cookieManager.setCookie(url, removeBuffer.toString());
					cookieManager.removeExpiredCookie();
					break;
				}
			}
		}

		for (String infoString : infoArray) {
			cookieManager.setCookie(url, infoString);
		}

		// Flushes the cookies set above so that the WebView sees them.
		CookieSyncManager.getInstance().sync();
	}
}
