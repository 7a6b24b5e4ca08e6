/*
 * Wraps the Naver OAuth login library as a singleton for interactive sign-in, silent auto sign-in,
 * profile lookup and sign-out. createOAuthInstance reads the client id, secret and callback URL
 * from string resources and initializes the shared OAuthLogin; signIn and autoSignIn then start
 * its login activity with loginHandler or autoSignInHandler, which copy the tokens into fields.
 * Interactive sign-in goes on to fetch the profile through requestMyProfile, which runs on
 * SessionImpl's thread pool, refreshes the token and retries when Naver answers 24, and posts
 * results to the UI thread. Context, tokens and the OAuth instance are shared across calls, so a
 * sign-in must come before a profile request.
 */
package net.zalvovan.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginDefine;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.util.DeviceAppInfo;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.Naver;
import net.zalvovan.Result;
import net.zalvovan.Session;
import net.zalvovan.util.Utils;

public class NaverImpl {
	private static final String TAG = "NaverImpl";

	private static final String KEY_CLIENT_ID  = "naverClientId";
	private static final String KEY_CLIENT_SECRET  = "naverClientSecret";
	private static final String KEY_CALLBACK_URL = "naverCallbackURL";

	/**
	 * Read by onActivityResult to decide whether a pending sign-in callback should get a failure
	 * result.
	 */
	public boolean isInstalledNaver;

	private static class NaverImplHolder {
		static final NaverImpl instance = new NaverImpl();
	}

	public static NaverImpl getInstance() {
		return NaverImplHolder.instance;
	}

	/**
	 * Pending interactive sign-in callback; the handlers and onActivityResult set it to null after
	 * calling it so it fires only once.
	 */
	private SignInCallback loginCallback;
	private AutoSignInCallback autoSignInCallback;
	
	/**
	 * The last activity passed to signIn or autoSignIn; the handlers and the profile request pass
	 * it to the OAuth library.
	 */
	private Context context;
	private OAuthLogin oAuthLoginInstance;

	/**
	 * A null accessToken means not authenticated, and requestMyProfile fails at once in that case.
	 */
	private String accessToken;
	private String refreshToken;
	private long expiresAt;

	private OAuthLoginHandler loginHandler = new OAuthLoginHandler() {
		@Override
		public void run(boolean isSuccess) {
			// On success the tokens are stored, then the profile is fetched so the callback gets
			// the Naver ID together with the access token.
			if (isSuccess) {
				accessToken = oAuthLoginInstance.getAccessToken(context);
				refreshToken = oAuthLoginInstance.getRefreshToken(context);
				expiresAt = oAuthLoginInstance.getExpiresAt(context);
				// Only "****" or null is logged so token values never reach the log.
				Log.d(TAG, "accessToken: " + (accessToken != null ? "****" : null));
				Log.d(TAG, "refreshToken: " + (refreshToken != null ? "****" : null));
				Log.d(TAG, "expiresAt: " + expiresAt);

				requestMyProfile(new Naver.RequestMyProfileListener() {
					@Override
					public void onReceived(Result result, Naver.NaverProfile profile) {
						if (null != loginCallback) {
							if (result.isSuccess()) {
								loginCallback.onSignIn(result, profile.getNaverID(), accessToken);
							} else {
								loginCallback.onSignIn(result, null, null);
							}

							loginCallback = null;
						}
					}
				});
			} else {
				OAuthErrorCode lastError = oAuthLoginInstance.getLastErrorCode(context);
				Log.e(TAG, "Fail to signIn : " + lastError);

				if (null != loginCallback) {
					Result result;
					// A user cancel gets its own result code; every other library error is
					// reported as a generic sign-in failure.
					if (OAuthErrorCode.CLIENT_USER_CANCEL.equals(lastError)) {
						result = new Result(131073, "Try naver login, but user canceled.");
					} else {
						result = new Result(65538, "Naver signin fail.");
					}

					loginCallback.onSignIn(result, null, null);
					loginCallback = null;
				}
			}
		}
	};

	/**
	 * Unlike loginHandler, this stores the access token through SessionDataManager under the Naver
	 * channel and reports success without a profile fetch; autoSignInCallback is not cleared.
	 */
	private OAuthLoginHandler autoSignInHandler = new OAuthLoginHandler() {
		@Override
		public void run(boolean isSuccess) {
			Log.v(TAG, "autoSignInHandler. run. isSuccess : " + isSuccess);
			
			if (isSuccess) {
				accessToken = oAuthLoginInstance.getAccessToken(context);
				Log.v(TAG, "accessToken : " + (accessToken != null ? "****" : null));

				refreshToken = oAuthLoginInstance.getRefreshToken(context);
				expiresAt = oAuthLoginInstance.getExpiresAt(context);
				SessionDataManager.setChannelToken(context, Channel.Naver, accessToken);
				
				if (null != autoSignInCallback) {
					Result result = new Result(0, "Success");
					autoSignInCallback.onSignIn(result);
				}
			} else {
				if (autoSignInCallback != null) {
					Result result = new Result(65538, "Naver autoSignInHandler return isSuccess false");
					autoSignInCallback.onSignIn(result);
				}
			}
		}
	};
	
	public interface SignInCallback {
		void onSignIn(Result result, String id, String token);
	}
	
	public interface AutoSignInCallback {
		void onSignIn(Result result);
	}

	/**
	 * Each of the three resources must both exist (id not 0) and be non-empty; the first failure
	 * returns a configuration error naming that key, and only when all pass is init called with
	 * the app name.
	 */
	private Result createOAuthInstance(Activity activity) {
		Result result = null;
		oAuthLoginInstance = OAuthLogin.getInstance();

		int id = Utils.getResourceId(activity, "string", KEY_CLIENT_ID);
		if (0 == id) {
			result = new Result(196610, "Check naverClientId on your 'res/string'");
			return result;
		}
		String clientId = activity.getResources().getString(id);
		if (TextUtils.isEmpty(clientId)) {
			result = new Result(196610, "Check naverClientId on your 'res/string'");
			return result;
		}

		id = Utils.getResourceId(activity, "string", KEY_CLIENT_SECRET);
		if (0 == id) {
			result = new Result(196610, "Check naverClientSecret on your 'res/string'");
			return result;
		}
		String clientSecret = activity.getResources().getString(id);
		if (TextUtils.isEmpty(clientSecret)) {
			result = new Result(196610, "Check naverClientSecret on your 'res/string'");
			return result;
		}

		id = Utils.getResourceId(activity, "string", KEY_CALLBACK_URL);
		if (0 == id) {
			result = new Result(196610, "Check naverCallbackURL on your 'res/string'");
			return result;
		}
		String callbackPath = activity.getResources().getString(id);
		if (TextUtils.isEmpty(callbackPath)) {
			result = new Result(196610, "Check naverCallbackURL on your 'res/string'");
			return result;
		}

		String appName = Utils.getApplicationName(activity);
		oAuthLoginInstance.init(activity, clientId, clientSecret, appName, callbackPath);
		result = new Result(0, "Success");
		return result;
	}

	/**
	 * Refreshing is a network call, so it runs on the thread pool; the new token is stored even
	 * when null, then the profile request is retried or a failure is delivered.
	 */
	private void refreshAccessToken(final Naver.RequestMyProfileListener listener) {
		SessionImpl.getInstance().getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				accessToken = oAuthLoginInstance.refreshAccessToken(context);
				SessionDataManager.setChannelToken(context, Channel.Naver, accessToken);

				if (accessToken != null) {
					requestMyProfile(listener);
				} else {
					Result result = new Result(65538, "Fail to Naver access token refreshed.");
					responseRequestMyProfile(listener, result, null);
				}
			}
		});
	}

	private void responseRequestMyProfile(final Naver.RequestMyProfileListener listener,
										  final Result result,
										  final  Naver.NaverProfile profile) {
		
		// With a current activity the listener runs on the UI thread; without one it runs on the
		// calling thread, which may be a pool thread.
		Activity activity = SessionImpl.getInstance().getActivity();
		if (null == activity) {
			listener.onReceived(result, profile);
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onReceived(result, profile);
				}
			});
		}
	}

	public void autoSignIn(Activity activity, AutoSignInCallback callback) {
		Log.v(TAG, "autoSignIn");
		
		if (!Utils.checkSDK(Channel.Naver)) {
			Log.w(TAG, "Naver SDK is not included.");
			
			if (null != callback) {
				callback.onSignIn(new Result(196611, "Naver SDK is not included."));
			}
			
			return;
		}

		// TIMEOUT is a global static in milliseconds, so a configured 30 seconds becomes 30000.
		OAuthLoginDefine.TIMEOUT = 1000 * Configuration.getHttpTimeOutSec();

		Log.v(TAG, "autoSignIn. activity : " + activity);
		if (null == activity) {
			Log.e(TAG, "Check your parameter on 'activity'");
			if (null != callback) {
				callback.onSignIn(new Result(196610, "Check your parameter on 'activity'"));
			}
			return;
		}
		
		// Unlike signIn, auto sign-in rebuilds the OAuth instance on every call, and it launches
		// the login activity on the UI thread.
		context = activity;
		autoSignInCallback = callback;

		Result result = createOAuthInstance(activity);
		if (result.getCode() == 0) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					oAuthLoginInstance.startOauthLoginActivity(activity, autoSignInHandler);
				}
			});
		}
		else {
			Log.e(TAG, "Fail to auto signIn.");
			if (callback != null) {
				callback.onSignIn(result);
			}
		}
	}
	
	/**
	 * Only the success flag is returned; the error message from createOAuthInstance is discarded.
	 */
	public boolean initialize(Activity activity) {
		Result result = createOAuthInstance(activity);
		return result.isSuccess();
	}

	public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "[onActivityResult] requestCode: " + requestCode + " resultCode: " + resultCode);

		// When the flag is set, any pending sign-in callback is answered with a failure whose
		// message depends on whether the package com.nhn.android.search exists, and is then
		// cleared.
		boolean isInstalledNaver = NaverImpl.getInstance().isInstalledNaver;
		if(isInstalledNaver) {
			if(DeviceAppInfo.isAppExist(context, "com.nhn.android.search")) {
				if (null != loginCallback) {
					Result result = new Result(65538, "Naver app is installed. Try login.");
					loginCallback.onSignIn(result, null, null);
					loginCallback = null;
				}
			}
			else {
				if(null != loginCallback) {
					Result result = new Result(65538, "Naver app is not installed. Try login again.");
					loginCallback.onSignIn(result, null, null);
					loginCallback = null;
				}
			}
		}
	}

	public void requestMyProfile(final Naver.RequestMyProfileListener listener) {
		// Without a token the failure is delivered at once, without using the thread pool.
		if (accessToken == null) {
			Result result = new Result(196609, "'AccessToken' is null. You have to authenticate first.");
			responseRequestMyProfile(listener, result, null);
			return;
		}

		// The profile call is a blocking network request, so it runs on the pool; if listener is
		// null the request is still made but the result is dropped.
		SessionImpl.getInstance().getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				String requestUrl = SessionImpl.getInstance().getUrl("naverProfileUrl");
				String profile = oAuthLoginInstance.requestApi(context, accessToken, requestUrl);
				Log.v(TAG, "profile: " + profile);

				if (null == listener) {
					return;
				}

				if (TextUtils.isEmpty(profile)) {
					Result result = new Result("NAVER_DOMAIN", 65538, "Naver profile is null or empty.");
					responseRequestMyProfile(listener, result, new Naver.NaverProfile());
				} else {
					Naver.NaverProfile naverProfile = new Naver.NaverProfile(profile);

					int resultCode = 0;
					String naverResultCode = naverProfile.getResultCode();
					// A code such as "24" parses to 24; an empty or non-digit code such as "-1" or
					// "E1" becomes -1 and is treated as an error.
					if (!TextUtils.isEmpty(naverResultCode) && TextUtils.isDigitsOnly(naverResultCode))
						resultCode = Integer.parseInt(naverProfile.getResultCode());
					else
						resultCode = -1;

					if (resultCode == 0) {
						Result result = new Result(resultCode, "Success");
						// On success the session's player ID is attached to the profile before
						// delivery.
						naverProfile.setPlayerID(Session.getInstance().getPlayerID());
						responseRequestMyProfile(listener, result, naverProfile);
					} else if (24 == resultCode) {
						// access token needs a refresh; retry the request after refreshing
						refreshAccessToken(listener);
					} else {
						// For other codes the Naver result code itself becomes the error message.
						Result result = new Result(65538, naverProfile.getResultCode());
						responseRequestMyProfile(listener, result, naverProfile);
					}
				}
			}
		});
	}
	
	public void signIn(Activity activity, SignInCallback callback) {
		// With no callback nothing happens at all, because the outcome could not be reported.
		if (null == callback) {
			return;
		}

		loginCallback = callback;

		if (!Utils.checkSDK(Channel.Naver)) {
			callback.onSignIn(new Result(196611, "Naver SDK is not included."), null, null);
			return;
		}

		OAuthLoginDefine.TIMEOUT = 1000 * Configuration.getHttpTimeOutSec();

		if (null == activity) {
			callback.onSignIn(new Result(196610, "Check your parameter on 'activity'"), null, null);
			return;
		}

		context = activity;

		// An OAuth instance built by an earlier call is reused, and here the login activity starts
		// on the calling thread.
		if (null == oAuthLoginInstance) {
			Result result = createOAuthInstance(activity);
			if (result.getCode() != 0) {
				callback.onSignIn(result, null, null);
				return;
			}
		}

		oAuthLoginInstance.startOauthLoginActivity(activity, loginHandler);
	}
	
	public void signOut(Context context, final KakaoImpl.SignOutListener callback) {
		// Without the Naver SDK this returns without calling the callback.
		if (!Utils.checkSDK(Channel.Naver)) {
			return;
		}
		
		// Without a prior sign-in or initialize there is no OAuth client to log out; only the
		// local tokens are cleared then.
		if (null != oAuthLoginInstance) {
			oAuthLoginInstance.logout(context);
		}
		// Only the in-memory tokens are cleared; expiresAt and the token stored through
		// SessionDataManager stay as they are.
		accessToken = null;
		refreshToken = null;

		callback.onSignOut(new Result(0, "Success"));
	}
}
