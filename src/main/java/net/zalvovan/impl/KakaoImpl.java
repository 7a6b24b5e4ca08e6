/*
 * Wraps the Kakao SDK as one process-wide instance that handles sign-in, profile and friend
 * lookups, story posts, link messages, sign-out and unregistering. initialize must succeed first,
 * because it reads the client id and secret from manifest meta-data, builds the Kakao object,
 * posts creation of the login handler to the UI thread and loads stored tokens from
 * SharedPreferences. Each public operation checks that the SDK is present, then runs the SDK call
 * on the session activity's UI thread with a KakaoResponseHandler that turns the outcome into a
 * Result for the caller's listener. Sign-in is chained: the login handler's completion fetches the
 * user's own profile, whose listener hands the Kakao ID to the stored loginCallback. A friend
 * request merges the Kakao friend list with a server lookup that attaches player IDs to friends
 * who use the app.
 */
package net.zalvovan.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.Kakao.KakaoProfile;
import net.zalvovan.Kakao.PostStoryListener;
import net.zalvovan.Kakao.RequestFriendsListener;
import net.zalvovan.Kakao.RequestMyProfileListener;
import net.zalvovan.Kakao.ResponseListener;
import net.zalvovan.Kakao.SendMessageListener;
import net.zalvovan.Kakao.UnregisterListener;
import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KakaoImpl {
    private static final String TAG = KakaoImpl.class.getName();

	/**
	 * Gets the outcome of a sign-in; error paths pass a null id, while the profile path passes the
	 * profile's Kakao ID, or "" if no profile came back.
	 */
	public interface SignInCallback {
		void onSignIn(Result result, String kakaoId);
	}

	/**
	 * Splits a friends response into app friends, keyed by Kakao ID, and other friends, kept in
	 * response order.
	 */
	private static class KakaoBuddyList {
		private Map<String,KakaoProfile> appBuddyList = new HashMap<String, KakaoProfile>();
		private List<KakaoProfile> buddyList = new ArrayList<KakaoProfile>();
		
		public KakaoBuddyList(JSONObject jsonObject) {
			// optJSONArray gives null for a missing or non-array key, so an absent section just
			// leaves its collection empty.
			JSONArray appFriendsArr = jsonObject.optJSONArray("app_friends_info");
			JSONArray friendsArr = jsonObject.optJSONArray("friends_info");

			int count;
            if(appFriendsArr != null) {
                count = appFriendsArr.length();
                for (int i = 0; i < count; i++) {
                    JSONObject appFriendInfo = appFriendsArr.optJSONObject(i);
                    if (appFriendInfo != null) {
                        KakaoProfile profile = new KakaoProfile(appFriendInfo);
                        // Keyed by Kakao ID, so two entries with the same ID collapse into one and
                        // the later entry replaces the earlier.
                        appBuddyList.put(profile.getKakaoID(), profile);
                    }
                }
            }

            if(friendsArr != null) {
                count = friendsArr.length();
                for (int i = 0; i < count; i++) {
                    JSONObject friendInfo = friendsArr.optJSONObject(i);
                    if (friendInfo != null) {
                        KakaoProfile buddy = new KakaoProfile(friendInfo);
                        buddyList.add(buddy);
                    }
                }
            }
		}
		
		/**
		 * Returns the live map; requestProfiles removes matched entries from it.
		 */
		public Map<String, KakaoProfile> getAppBuddyList() {
			return appBuddyList;
		}
		
		/**
		 * Returns the live list; requestProfiles appends unmatched app friends to it.
		 */
		public List<KakaoProfile> getBuddyList() {
			return buddyList;
		}
		
		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("KakaoBuddyList{");
			
			if (appBuddyList != null) {
				buffer.append("\nappBuddyList{");
				for(KakaoProfile friend : appBuddyList.values()) {
					buffer.append(friend.toString());
				}
				buffer.append("}");
			}

			if (buddyList != null) {
				buffer.append("\nbuddyList{");
				for(KakaoProfile friend : buddyList) {
					buffer.append(friend.toString());
				}
				buffer.append("}");
			}
			
			buffer.append("}");
			return buffer.toString();
		}
	} 

	/**
	 * The instance is built on the first getInstance call, and the JVM's class initialization
	 * makes that happen once.
	 */
	private static class KakaoImplHolder {
		static final KakaoImpl instance = new KakaoImpl();
	}
	
	public static KakaoImpl getInstance() {
		return KakaoImplHolder.instance;
	}
	
	/**
	 * Null until initialize has run createKakao with success.
	 */
	public static Kakao getKakao() {
	    return getInstance().kakao;
    }

	/**
	 * SharedPreferences file that holds the token pair under "access_token" and "refresh_token".
	 */
	public static final String PREF_KEY = "channel.kakao";

	/**
	 * Assigned only in setKakaoToken, so the token getters need a successful initialize first.
	 */
	private SharedPreferences pref;

	private Kakao kakao;
	/**
	 * Created on the UI thread during initialize; signIn and onActivityResult both pass it to the
	 * SDK.
	 */
	private KakaoResponseHandler loginResponseHandler;

	/**
	 * Set by signIn and persistedSignIn; each call replaces the previous one, so only the latest
	 * caller hears the result.
	 */
	private SignInCallback loginCallback;

	private String clientId;
	
	/**
	 * Kept so the story activity can read the message and URL through the static getters, and so
	 * onPostStory can reach the callback.
	 */
	private String postStoryMessage;
	private String postStoryExecuteURLString;
	private PostStoryListener postStoryCallback;
    /**
     * Holds the values from the latest sendMessage, and the shared completion handler logs
     * whatever is stored when it runs; the URL is only overwritten when a non-empty one is given.
     */
    private String sendMessageExecuteUri;

    private String sendMessageReceiverID;

	private boolean createKakao(Activity activity) {
		boolean result = false;

		ApplicationInfo appInfo = null;
		try {
			appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (null != appInfo) {
			final Bundle extra = appInfo.metaData;
			if (null != extra) {
				this.clientId = extra.getString("kakao.client.id");
				final String clientSecret = extra.getString("kakao.client.secret");
				final String executeUrlString = "kakao" + this.clientId + "://exec";

				if (!TextUtils.isEmpty(this.clientId) && !TextUtils.isEmpty(clientSecret)) {
					try {
						kakao = new Kakao(activity, this.clientId, clientSecret, executeUrlString);
						result = true;
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "Fail to create 'Kakao'.");
					}
				} else {
					Log.e(TAG, "clientId or clientSecret is null. Check your application setting.");
				}
			}
		}
		
		return result;
	}

	/**
	 * On completion the login result itself is not used; the handler fetches the own profile on
	 * the UI thread, and getUserCallback forwards it to loginCallback. Errors go straight to
	 * loginCallback with a null id. With no loginCallback neither path does anything.
	 */
	private void createLoginResponseHandler(final Activity activity) {
		loginResponseHandler = new KakaoResponseHandler(activity) {
			@Override
			protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				if (loginCallback != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							requestMyProfile(activity, getUserCallback());
						}
					});
				}
			}

			@Override
			protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				if (loginCallback != null) {
					Result r = new Result("KAKAO_DOMAIN", 65538, result.toString());
					loginCallback.onSignIn(r, null);
				}
			}
		};
	}
	
	/**
	 * One handler type serves send, post, unregister and sign-out, dispatching on the listener's
	 * runtime type; any other listener type gets no callback. channelID is read when the handler
	 * is built, so unregister logs the ID held before the stored one is cleared.
	 */
	private KakaoResponseHandler getKakaoResponseHandler(final Context context, final ResponseListener listener) {
		final String channelID = SessionImpl.getInstance().getChannelID(Channel.Kakao);
		
		return new KakaoResponseHandler(context) {
			@Override
			protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				Log.v(TAG, "httpStatus : "+httpStatus+", kakaoStatus : "+kakaoStatus+", result : "+result);
				
				Result r = new Result("KAKAO_DOMAIN", 65538, result.toString());
				
				if (listener != null) {
					if (listener instanceof SendMessageListener) {
						((SendMessageListener)listener).onSend(r);
					} else if (listener instanceof PostStoryListener) {
						((PostStoryListener)listener).onPost(r);
					} else if (listener instanceof UnregisterListener) {
						// Unregister and sign-out clear the stored channel ID and token on error
						// as well as on success.
						SessionDataManager.setChannelID(context, Channel.Kakao, null);
						SessionDataManager.setChannelToken(context, Channel.Kakao, null);

						((UnregisterListener)listener).onUnregister(r);
					} else if (listener instanceof SignOutListener) {
						SessionDataManager.setChannelID(context, Channel.Kakao, null);
						SessionDataManager.setChannelToken(context, Channel.Kakao, null);

						((SignOutListener) listener).onSignOut(r);
					}
				}
			}

			@Override
			protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				Result r = new Result(0, "Success");
				
				if (listener != null) {
					if (listener instanceof SendMessageListener) {
						ZalvovanLog.sendMessage(Channel.Kakao, sendMessageReceiverID, sendMessageExecuteUri);
						((SendMessageListener)listener).onSend(r);
					} else if (listener instanceof PostStoryListener) {
						ZalvovanLog.postStory(Channel.Kakao);
						((PostStoryListener)listener).onPost(r);
					} else if (listener instanceof UnregisterListener) {
						ZalvovanLog.disconnecToChannel(Channel.Kakao, channelID);
						SessionDataManager.setChannelID(context, Channel.Kakao, null);
						SessionDataManager.setChannelToken(context, Channel.Kakao, null);
						
						((UnregisterListener)listener).onUnregister(r);
					} else if (listener instanceof SignOutListener) {
						SessionDataManager.setChannelID(context, Channel.Kakao, null);
						SessionDataManager.setChannelToken(context, Channel.Kakao, null);
						
						((SignOutListener) listener).onSignOut(r);
					}
				}
			}
		};
	}

	/**
	 * The token listener from setKakaoToken keeps this value in sync with the SDK.
	 */
	public String getAccessToken() {
		return pref.getString("access_token", null);
	}
	
	public static String getPostStoryExecuteString() {
		return getInstance().postStoryExecuteURLString;
	}
	
	public static String getPostStoryMessage() {
		return getInstance().postStoryMessage;
	}

	public String getClientId() {
		return clientId;
	}

	public String getExecuteUrl() {
		return null;
	}

	public String getRefreshToken() {
		return pref.getString("refresh_token", null);
	}

	public String getVersion() {
		return "1.3.2";
	}

	/**
	 * Maps a missing profile to an empty id rather than null and passes the profile request's
	 * Result through unchanged.
	 */
	private RequestMyProfileListener getUserCallback() {
		return new RequestMyProfileListener() {
			@Override
			public void onReceived(Result result, KakaoProfile profile) {
				String kakaoId = "";
				if (profile != null) {
					kakaoId = profile.getKakaoID();
				}

				if (loginCallback != null) {
					loginCallback.onSignIn(result, kakaoId);
				}
			}
		};
	}

	/**
	 * Returns false when the SDK is missing or createKakao fails. The login handler is created
	 * through runOnUiThread, which may run after this returns, while the token restore runs right
	 * away.
	 */
	public boolean initialize(Activity activity) {

		boolean result = false;

		if (!Utils.checkSDK(Channel.Kakao)) {
			Log.w(TAG, "Kakao SDK is not included.");
		} else if (createKakao(activity)){
            final Activity fActivity = activity;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    createLoginResponseHandler(fActivity);
                }
            });

			// Runs after createKakao so that the kakao field exists when tokens are loaded into
			// it.
			setKakaoToken(activity);
			result = true;
		}

		return result;
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (Utils.checkSDK(Channel.Kakao)) {
			// Needs a successful initialize, since kakao is dereferenced whenever the SDK check
			// passes; the SDK gets the login handler, so a finished login continues into the
			// profile fetch.
			kakao.onActivityResult(requestCode, resultCode, data, activity, loginResponseHandler);
			
			// After the SDK processes a successful result, a missing token pair restarts
			// authorization with the same login handler; a cancelled login is not started again.
			if (resultCode == Activity.RESULT_OK && !kakao.hasTokens()) {
				kakao.authorize(loginResponseHandler);
			}
		}
	}

	/**
	 * Static entry for the story result JSON. The callback stays stored afterwards, so a later
	 * result also reaches it.
	 */
	public static void onPostStory(JSONObject result) {
		Log.v(TAG, "onPostStory " + result);
		KakaoImpl instance = getInstance();
		if (instance.postStoryCallback != null) {
			
			Result r = null;
			// A missing "response" key defaults to 65537, which matches neither 0 nor 131073, so
			// it falls to the error Result carrying the whole JSON.
			int postResult = result.optInt("response", 65537);
			
			if (0 == postResult) {
				ZalvovanLog.postStory(Channel.Kakao);
				r = new Result(0, "Success");
			} else if(131073 == postResult){
				r = new Result(131073, "User canceled.");
			}
			
			else {
				r = new Result("KAKAO_DOMAIN", 65538, result.toString());
			}
			
			instance.postStoryCallback.onPost(r);
		}
	}

	/**
	 * With stored tokens the profile fetch reports through getUserCallback to the callback saved
	 * here; without tokens the failure is reported right away with a null id.
	 */
	public void persistedSignIn(Context context, SignInCallback callback) {
		if (!Utils.checkSDK(Channel.Kakao)) {
			callback.onSignIn(new Result(196611, "Kakao SDK is not included."), null);
		} else {

			this.loginCallback = callback;

			if (kakao.hasTokens()) {
				requestMyProfile(context, getUserCallback());
			} else {
				Result result = new Result(131074,"not found kakao access token");
				if (callback != null) {
					callback.onSignIn(result, null);
				}
			}
		}
	}

	/**
	 * Checks the SDK and then the bitmap, stores message, URL and callback for the story activity
	 * and onPostStory, then starts ThirdPartyPostStoryActivity on the session activity's UI
	 * thread.
	 */
	public void postStory(final Activity activity, final Bitmap bitmap, final String message,
                          String executeUrl, PostStoryListener callback) {
		if (!Utils.checkSDK(Channel.Kakao)) {
			callback.onPost(new Result(196611, "Kakao SDK is not included."));
		} else if (bitmap == null) {
			callback.onPost(new Result(196610, "Bitmap is null. Check your parameter."));
		} else {
            postStoryCallback = callback;
            postStoryExecuteURLString = executeUrl;
            postStoryMessage = message;

            final PostStoryListener fCallback = callback;
            SessionImpl.getInstance().getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					kakao.startPostStoryActivity(getKakaoResponseHandler(activity, fCallback), activity, ThirdPartyPostStoryActivity.class, bitmap, message);
				}
			});
		}
	}

	/**
	 * Posts the request to the session activity's UI thread; the listener then gets either the
	 * merged lists or a failure with nulls.
	 */
	public void requestFriends(final Context context, RequestFriendsListener callback) {
		if (!Utils.checkSDK(Channel.Kakao)) {
			callback.onReceived(new Result(196611, "Kakao SDK is not included."), null, null);
		} else {
            final RequestFriendsListener fCallback = callback;
            SessionImpl.getInstance().getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					requestFriendsRunOnUiThread(context, fCallback);
				}
			});
		}
	}

	/**
	 * When app friends exist, their player IDs are looked up on the server first; otherwise the
	 * lists are reported as they stand.
	 */
	private void requestFriendsRunOnUiThread(
			final Context context, final RequestFriendsListener getBuddyListCallback) {
		KakaoResponseHandler callback = new KakaoResponseHandler(context) {
			@Override
			protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				Result r = new Result("KAKAO_DOMAIN", 65538, result.toString());
				getBuddyListCallback.onReceived(r, null, null);
			}

			@Override
			protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				KakaoBuddyList buddyList = new KakaoBuddyList(result);
				if (buddyList.getAppBuddyList() != null && buddyList.getAppBuddyList().size() != 0) {
					requestProfiles(buddyList, getBuddyListCallback);
				} else {
					Result r = new Result(0, "Success");

					// In this branch the app friend map is empty, so the app friend list passed on
					// is empty.
					List<KakaoProfile> appBuddyList = new ArrayList<KakaoProfile>(buddyList.getAppBuddyList().values());
					ZalvovanLog.getBuddyList(appBuddyList.size(), buddyList.getBuddyList().size(), Channel.Kakao);
					getBuddyListCallback.onReceived(r, appBuddyList, buddyList.getBuddyList());
				}
			}
		};

		kakao.friends(callback);
	}

	public void requestMyProfile(final Context context, final RequestMyProfileListener callback) {
		if (!Utils.checkSDK(Channel.Kakao)) {
			callback.onReceived(new Result(196611, "Kakao SDK is not included."), null);
		} else {
            SessionImpl.getInstance().getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					requestMyProfileRunOnUiThread(context, callback);
				}
			});
		}
	}

	/**
	 * On success the SDK's user JSON becomes a KakaoProfile; on error the listener gets a failure
	 * Result and a null profile.
	 */
	private void requestMyProfileRunOnUiThread(
			final Context context, final RequestMyProfileListener getUserCallback) {

		KakaoResponseHandler callback = new KakaoResponseHandler(context) {
			@Override
			protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				ZalvovanLog.getMyProfile(Channel.Kakao);
				Result r = new Result(0, "Success");
				KakaoProfile profile = new KakaoProfile(result);
				SessionImpl sInstance = SessionImpl.getInstance();
				// Stamps the profile with the session's current player ID, since this is the
				// signed-in user's own profile.
				profile.setPlayerID(sInstance.getPlayerID());

				getUserCallback.onReceived(r, profile);
			}

			@Override
			protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				Result r = new Result("KAKAO_DOMAIN", 65538, result.toString());
				getUserCallback.onReceived(r, null);
			}
		};

		kakao.localUser(callback);
	}

	/**
	 * Sends the app friends' Kakao IDs to the server. Matched friends get player IDs and go to
	 * appBuddies; unmatched app friends join the plain friend list. Example: app friends a, b, c
	 * with players returned for a and c give appBuddies [a, c] and add b to the friend list.
	 */
	private void requestProfiles(final KakaoBuddyList buddyList, final RequestFriendsListener onComplete) {
		if (!Utils.checkSDK(Channel.Kakao)) {
			onComplete.onReceived(new Result(196611, "Kakao SDK is not included."), null, null);
		} else {
			SessionImpl sInstance = SessionImpl.getInstance();
			Activity activity = sInstance.getActivity();
			final String url = sInstance.getUrl("authUrl");
			final String deviceKey = sInstance.getDeviceKey();
			final String playerID = sInstance.getPlayerID();
			final String channelCode = Channel.Kakao.getChannelCode();
			final String gameCode = Configuration.getGameCode();
			
			final String token = sInstance.getGameToken();
						
			List<String> channelIDs = new ArrayList<String>();
			for(KakaoProfile profile : buddyList.getAppBuddyList().values()) {
				channelIDs.add(profile.getKakaoID());
			}
			
			final HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
				@Override
				public void onReceive(Result result, String data) {
					
					if(result.isSuccess()){
						
						JSONArray jsonArray = null;
						try {
							JSONObject jsonObject = new JSONObject(data);
							int resultCode = jsonObject.getInt("resultCode");
							
							// A response that parses but lacks resultCode 200 is reported as a
							// failure whose message carries the code.
							if(200 != resultCode) {
								Result r = new Result(65538, "Result code : " + resultCode);
								responseRequestFriends(onComplete, r, null, null);
								return;
							}
							
							// A missing resultData or players key throws JSONException and is
							// reported as "No players data".
							jsonArray = jsonObject.getJSONObject("resultData").getJSONArray("players");
						
						} catch (JSONException e) {
							e.printStackTrace();
							Result r = new Result(196613, "No players data");
							responseRequestFriends(onComplete, r, null, null);
							return;
						}
					
						Map<String,KakaoProfile> buddies = buddyList.getAppBuddyList();
						List<KakaoProfile> appBuddies = new ArrayList<KakaoProfile>();
						
						for (int i = 0; i < jsonArray.length(); i++) {
							
							JSONObject friend = jsonArray.optJSONObject(i);
							
							if(friend != null) {
							
								String playerId = friend.optString("playerId", null);
								String kakaoId = friend.optString(Channel.Kakao.getIdKey());
								
								// A match needs a non-empty player ID and Kakao ID that is still
								// in the map; removing it afterwards means a repeated entry for
								// the same friend is matched only once.
								if(!TextUtils.isEmpty(playerId) && !TextUtils.isEmpty(kakaoId) && buddies.containsKey(kakaoId)){
							
									KakaoProfile profile = buddies.get(kakaoId);
									profile.setPlayerID(playerId);
									appBuddies.add(profile);
									
									buddies.remove(kakaoId);
								}
							}
						}
						
						Result r = new Result(0, "Success");
						
						List<KakaoProfile> appBuddyList = new ArrayList<KakaoProfile>(buddies.values());
						List<KakaoProfile> nBuddyList = buddyList.getBuddyList();
						// Appends to the KakaoBuddyList's own list instead of a copy.
						nBuddyList.addAll(appBuddyList);
						
						// Logs the matched count and the size of the combined list.
						ZalvovanLog.getBuddyList(appBuddies.size(), nBuddyList.size(), Channel.Kakao);
						
						responseRequestFriends(onComplete, r, appBuddies, nBuddyList);
					} else {
						responseRequestFriends(onComplete, result, null, null);
					}
				}
			};

            SessionNetwork.profiles(activity.getApplicationContext(), url, deviceKey, playerID, channelCode, gameCode, channelIDs, token, listener);
		}
	}
	
	private void responseRequestFriends(final RequestFriendsListener listener, final Result r, final List<KakaoProfile> appBuddyList, final List<KakaoProfile> buddyList) {
		
		// HttpAsyncTask 가 백그라운드 스레드에서 수행이 돼서 이쪽 부분도 UI thread 에서 다시 수행해 줘야 한다.
		Activity activity = SessionImpl.getInstance().getActivity();
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				listener.onReceived(r, appBuddyList, buddyList);
			}
		});
	}

	/**
	 * Checks the receiver before the SDK, so a null receiver is reported even when the SDK is
	 * missing.
	 */
	public void sendMessage(final Context context, final KakaoProfile receiver, final String inTemplateID,
                            final Bitmap image, final String executeUrl, final Map<String, String> tags, final SendMessageListener callback) {

		if (receiver == null) {
			String message = "receiver is null";
			Log.e(TAG, message);
			callback.onSend(new Result(196610, message));
		} else if (!Utils.checkSDK(Channel.Kakao)) {
			String message = "Kakao SDK not found";
			Log.e(TAG, message);
			callback.onSend(new Result(196611, "Kakao SDK is not included."));
		} else {
			SessionImpl.getInstance().getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Order of puts sets precedence: tags go in after os, devicetype and
					// executeurl, so a tag named "os" replaces "android", and the image goes in
					// last, replacing any "image" tag.
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("os", "android");
					params.put("devicetype", "phone");

					if (!TextUtils.isEmpty(executeUrl)) {
                        sendMessageExecuteUri = executeUrl;
                        params.put("executeurl", sendMessageExecuteUri);
					}

					if(tags != null) {
						params.putAll(tags);
					}

					// Stored so the completion handler can log the receiver.
					sendMessageReceiverID = receiver.getKakaoID();
					
					if (image != null) {
						params.put("image", image);
					}
					kakao.sendLinkMessage(context, getKakaoResponseHandler(context, callback), sendMessageReceiverID, inTemplateID, params);
				}
			});
		}
	}

	/**
	 * The login result returns through onActivityResult, then loginResponseHandler, the profile
	 * fetch and finally this callback.
	 */
	public void signIn(Activity activity, SignInCallback callback) {
		if (!Utils.checkSDK(Channel.Kakao)) {
			callback.onSignIn(new Result(196611, "Kakao SDK is not included."), null);
		} else {

			this.loginCallback = callback;
			final Activity fActivity = activity;
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					kakao.login(fActivity, loginResponseHandler);
				}
			});
		}
	}

	/**
	 * Extends ResponseListener so getKakaoResponseHandler can accept it and pick it out by type.
	 */
	public interface SignOutListener extends net.zalvovan.Kakao.ResponseListener {
		public void onSignOut(Result result);
	}
	
	/**
	 * An empty stored Kakao channel ID counts as already signed out, so success is reported with
	 * no SDK call; otherwise the shared handler clears the ID and token whatever the outcome.
	 */
	public void signOut(final Context context, final SignOutListener callback) {
		if (!Utils.checkSDK(Channel.Kakao)) {
			if (callback != null)
				callback.onSignOut(new Result(196611, "Kakao SDK is not included."));
		} else if(TextUtils.isEmpty(SessionDataManager.getChannelID(context, Channel.Kakao))) {
			Log.d(TAG, "Already kakao logout complete");
			if (callback != null)
				callback.onSignOut(new Result(0, "Success"));
		} else {
            SessionImpl.getInstance().getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					KakaoResponseHandler cb = getKakaoResponseHandler(context, callback);
					kakao.logout(cb);
				}
			});
		}
	}

	/**
	 * The shared handler logs the disconnect on success and clears the stored ID and token on
	 * either outcome.
	 */
	public void unregister(final Context context, final UnregisterListener callback) {
		if (!Utils.checkSDK(Channel.Kakao)) {
			callback.onUnregister(new Result(196611, "Kakao SDK is not included."));
		} else {
            SessionImpl.getInstance().getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					kakao.unregister(getKakaoResponseHandler(context, callback));
				}
			});
		}
	}

	/**
	 * Opens the token file in private mode (0), keeps it in sync through the listener, then loads
	 * any stored pair, possibly null, into the SDK.
	 */
	private void setKakaoToken(Activity activity) {
		pref = activity.getSharedPreferences(PREF_KEY, 0);

		Kakao.KakaoTokenListener listener = new Kakao.KakaoTokenListener() {

			@Override
			public void onSetTokens(String access, String refresh) {
				Log.v(TAG, "accessToken set : " + !TextUtils.isEmpty(access));
				Log.v(TAG, "refreshToken set : " + !TextUtils.isEmpty(refresh));
				
				// If either token is empty both are removed, so this listener never leaves half a
				// pair behind.
				if (TextUtils.isEmpty(access) || TextUtils.isEmpty(refresh)) {
					pref.edit().remove("access_token").remove("refresh_token").commit();
				} else {
					pref.edit().putString("access_token", access).putString("refresh_token", refresh).commit();
				}
			}
		};

		kakao.setTokenListener(listener);

        String acToken = pref.getString("access_token", null);
        String rhToken = pref.getString("refresh_token", null);
		kakao.setTokens(acToken, rhToken);
	}

}
