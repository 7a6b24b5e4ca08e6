/*
 * Wraps Google Play Games sign-in, sign-out and player lookups behind one process-wide instance.
 * signIn checks manifest metadata and Play Services availability, builds a fresh GoogleApiClient
 * and connects. Its connection callbacks either report the current player ID or, for interactive
 * sign-in, fetch a server auth code on the session thread pool. When a connection failure has a
 * resolution, the platform resolution screen is launched, and the host must forward
 * onActivityResult here so the stored signInCallback is answered or the client reconnects.
 * requestFriends and requestMyProfile need that connected client and a stored channel ID;
 * requestFriends loads recently played players, then asks the auth server which of them are game
 * players and splits them into two lists.
 */
package net.zalvovan.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.GooglePlus.GooglePlusProfile;
import net.zalvovan.GooglePlus.RequestFriendsListener;
import net.zalvovan.GooglePlus.RequestMyProfileListener;
import net.zalvovan.Kakao;
import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the single GoogleApiClient and the pending sign-in callback shared by every method;
 * because all callers go through getInstance, a second signIn replaces the client and stored
 * callback of the first.
 */
public class GooglePlusImpl {
	private static final String	TAG = GooglePlusImpl.class.getName();

	/**
	 * Manifest meta-data keys read by getClientID, getClientSecret and getAppID; signIn stops with
	 * an error when any of the three values is empty.
	 */
	public static final String	GOOGLE_CLIENT_ID = "google.client.id";
	public static final String	GOOGLE_CLIENT_SECRET = "google.client.secret";
	private static final String GOOGLE_APP_ID = "com.google.android.gms.games.APP_ID";

	/**
	 * Request code passed to startResolutionForResult; onActivityResult acts only on this value.
	 */
	public static final int		REQUEST_CODE_RESOLVE_ERR = 20140709;

	/**
	 * Callback of the latest signIn that passed its checks; requestCodeResolveErr clears it after
	 * a cancel or error so a later activity result does not answer it again.
	 */
	private SignInCallback		signInCallback;
	private GoogleApiClient		googleAPIClient;
	/**
	 * Hint bundle from the last onConnected, exposed through getConnectionHint; it keeps its
	 * previous value until the next connection.
	 */
	private Bundle				connectionHint;
	/**
	 * Last server auth code fetched by getAuthCode; written from a pool thread and null after a
	 * request that returned no code.
	 */
	private String				code = "";

	/**
	 * playerID and code are null on failure, and code is also null after a successful auto
	 * sign-in.
	 */
	public interface SignInCallback {
		public void onSignIn(Result result, String playerID, String code);
	}

	public interface SignOutListener extends Kakao.ResponseListener {
		public void onSignOut(Result result);
	}
	
	/**
	 * Holder idiom: the JVM initializes the instance on the first getInstance call, giving
	 * one-time, thread-safe creation without locking.
	 */
	private static class GooglePlusImplHolder {
		static final GooglePlusImpl instance = new GooglePlusImpl();
	};
	public static GooglePlusImpl getInstance() {
		return GooglePlusImplHolder.instance;
	}

	/**
	 * Runs on the session thread pool because await blocks until the auth code request completes,
	 * so the callback is invoked on that pool thread. A null code yields an error result with no
	 * player ID; otherwise success carries both the player ID and the code.
	 */
	private void getAuthCode(final Activity activity, final String playerID, final SignInCallback signInCallback) {
		SessionImpl.getInstance().getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				String clientID = getClientID(activity.getApplicationContext());

				// Request a server auth code for the client ID
				Games.GetServerAuthCodeResult authCodeResult = Games.getGamesServerAuthCode(googleAPIClient, clientID).await();
				code = authCodeResult.getCode();
				Log.d(TAG, "code : " + code);

				if (code == null) {
					Result result = new Result(
							65538, "GooglePlus service error. code is null");
					signInCallback.onSignIn(result, null, null);
				} else {
					Result result = new Result(0, "Success");
					signInCallback.onSignIn(result, playerID, code);
				}

			}
		});
	}

	/**
	 * Handles the result of the resolution screen launched from onConnectionFailed. Cancel reports
	 * a failure and forgets the callback, OK reconnects the existing client, and any other code is
	 * logged with a reference text and reported with that code as the error.
	 */
	private void requestCodeResolveErr(int resultCode) {
		if (resultCode == Activity.RESULT_CANCELED) {
			Log.d(TAG, "Try googlePlus login, but user canceled.");
			if (signInCallback != null) {
				Result result = new Result(
						131073,
						String.format("Try googlePlus login, but user canceled."));

				signInCallback.onSignIn(result, null, null);
				signInCallback = null;
			}
		} else if (Activity.RESULT_OK == resultCode) {
			if (googleAPIClient == null) {
				Log.e(TAG, "googleAPIClient is null");
			} else {
				// The connection callbacks built in signIn handle the outcome of this reconnect
				// and answer the sign-in from there.
				googleAPIClient.connect();
			}
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append("see https://developer.android.com/reference/com/google/android/gms/games/GamesActivityResultCodes.html");
			sb.append("\n\nRESULT_APP_MISCONFIGURED(10004 (0x00002714))\n");
			sb.append("Result code sent back to the calling Activity when the game is not properly configured to access the Games service. Developers should check the logs for more details.");
			sb.append("\nRESULT_LICENSE_FAILED(10003 (0x00002713))\n");
			sb.append("Result code sent back to the calling Activity when the game is not licensed to the user.");
			sb.append("\nRESULT_NETWORK_FAILURE(10006 (0x00002716))\n");
			sb.append("Result code sent back to the calling Activity when the server request resulted in a network error.");
			sb.append("\nRESULT_RECONNECT_REQUIRED(10001 (0x00002711))\n");
			sb.append("Result code sent back to the calling Activity when a reconnect is required.");
			sb.append("\n\nThe GoogleApiClient is in an inconsistent state and must reconnect to the service to resolve the issue. Further calls to the service using the current connection are unlikely to succeed.");
			sb.append("\nRESULT_SIGN_IN_FAILED(10002 (0x00002712))\n");
			sb.append("Result code sent back to the calling Activity when the server request resulted in a network error.");
			String errorMessage = sb.toString();
			Log.e(TAG, errorMessage);
			
			if (signInCallback != null) {
				Result result = new Result(
						"GOOGLEPLUS_DOMAIN", resultCode, 
						errorMessage);
				signInCallback.onSignIn(result, null, null);
				signInCallback = null;
			}
		}
	}

	/**
	 * Delivers friend results on the UI thread when the session has an activity; without one the
	 * listener runs directly on the current thread, which may be a pool or network thread.
	 */
	private void responseRequestFriends(final RequestFriendsListener listener, 
			final Result result, final List<GooglePlusProfile> appBuddyList, final List<GooglePlusProfile> buddyList) {

		Activity activity = SessionImpl.getInstance().getActivity();
		if (activity == null) {
			Log.w(TAG, "activity is null");
			listener.onReceived(result, appBuddyList, buddyList);
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onReceived(result, appBuddyList, buddyList);
				}
			});
		}
	}
	
	/**
	 * Sends the Google IDs in profileMap to the auth server and splits the profiles by its reply.
	 * For example, with keys A, B and C and a reply listing players for A and C, the app list gets
	 * A and C with their player IDs set, and the other list gets B.
	 */
	@SuppressWarnings("deprecation")
	private void requestProfiles(final Map<String, GooglePlusProfile> profileMap, final RequestFriendsListener listener) {

		SessionImpl session = SessionImpl.getInstance();

		// Session values are read here, on the calling thread, before the request is sent.
		final Activity activity = session.getActivity();
		String url = session.getUrl("authUrl");
		String deviceKey = session.getDeviceKey();
		String playerID = session.getPlayerID();
		String channelCode = Channel.GooglePlus.getChannelCode();
		String gameCode = Configuration.getGameCode();
		String gameToken = session.getGameToken();

		HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {

			@Override
			public void onReceive(Result result, String httpResultString) {
				if (result.isSuccess()) {
					try {
						JSONObject resultObject = new JSONObject(httpResultString);
						// A missing resultCode becomes -1 and falls into the server-error branch;
						// a missing resultMessage throws and is reported through the JSONException
						// path.
						int resultCode = resultObject.optInt("resultCode", -1);
						String resultMessage = resultObject.getString("resultMessage");

						if (200 == resultCode) {

							JSONObject resultDataObject = resultObject.getJSONObject("resultData");
							int count = resultDataObject.optInt("count", -1);
							Log.v(TAG, "player count : " + count);

							JSONArray players = resultDataObject.getJSONArray("players");

							List<GooglePlusProfile> appBuddyList = new ArrayList<GooglePlusProfile>();
							List<GooglePlusProfile> buddyList = new ArrayList<GooglePlusProfile>();

							// get playerID
							Map<String, String> playerIDMap = new HashMap<String, String>();
							for (int i = 0; i < players.length(); ++i) {
								JSONObject playerObject = players.getJSONObject(i);
								String _playerID = playerObject.optString("playerId");
								String googlePlusID = playerObject.optString(Channel.GooglePlus.getIdKey());
								// Entries lacking either ID are skipped, so their profiles end up
								// in the non-app list.
								if (!TextUtils.isEmpty(_playerID) 
										&& !TextUtils.isEmpty(googlePlusID)) {
									playerIDMap.put(googlePlusID, _playerID);
								}
							}

							// Both lists follow profileMap's key iteration order, not the order in
							// which the players were loaded.
							for (String key : profileMap.keySet()) {
								GooglePlusProfile profile = profileMap.get(key);
								if (playerIDMap.containsKey(key)) {
									profile.setPlayerID(playerIDMap.get(key));
									appBuddyList.add(profile);
								} else {
									buddyList.add(profile);
								}
							}
							Log.v(TAG, "googlePlusProfileList : " + appBuddyList + "\nbudyList: " + buddyList);

							// Logs only the count of profiles that are not game players, tagged
							// with the channel.
							ZalvovanLog.getBuddyList(buddyList.size(), 0, Channel.GooglePlus);

							Result responseResult = new Result(0, "Success");
							responseRequestFriends(listener, responseResult, appBuddyList, buddyList);
						} else {
							Result responseResult = new Result(
									65538, "auth server error. resultCode : " + resultCode + ", resultMessage : " + resultMessage);
							responseRequestFriends(listener, responseResult, null, null);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						Result responseResult = new Result(196613, e.getMessage());
						responseRequestFriends(listener, responseResult, null, null);
					}
				} else {
					// A transport-level failure is passed on unchanged, with no lists.
					responseRequestFriends(listener, result, null, null);
				}
			}
		};

		ArrayList<String> googlePlusIDList = new ArrayList<String>(profileMap.keySet());
		// This check follows the listener setup because the request needs the activity's
		// application context.
		if (activity == null) {
			Log.e(TAG, "activity is null");
			responseRequestFriends(listener, new Result(196610, "Activity is null"), null, null);
			return;
		}
		SessionNetwork.profiles(
				activity.getApplicationContext(), url, deviceKey, playerID, channelCode,
				gameCode, googlePlusIDList, gameToken, httpAsyncTaskListener);
	}

	/**
	 * Advertising ID가 존재하면 반환합니다. advertising id 사용자의 선호 광고 제한 상태도 같이 저장합니다.
	 * @param context
	 * @return advertising id
	 */
	public String getAdvertisingId(Context context) {
		// getAdvertisingIdInfo blocks on Play Services and throws IllegalStateException on the
		// main thread, which is caught here. Any of the four caught exceptions leaves the result
		// null and skips storing the limit-ad-tracking flag.
		String advertisingID = null;
        if (context == null) {
        	Log.e(TAG, "context is null");
        } else {
			try {
				AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
				advertisingID = info.getId();
				
				SessionDataManager.setIsLimitAdTrackingEnabled(context, info.isLimitAdTrackingEnabled());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesNotAvailableException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) {
				e.printStackTrace();
			}
		}

		return advertisingID;
	}
	
	/**
	 * Returns null for a null context; otherwise it returns whatever the meta-data lookup yields,
	 * which signIn treats as missing when empty.
	 */
	public String getAppID(Context context) {
		String appID = null;
		if (context == null) {
			Log.e(TAG, "context is null");
		} else {
			appID = Utils.getMetaDataString(context, GOOGLE_APP_ID);
		}
		return appID;
	}
	
	public String getClientID(Context context) {
		String clientID = null;
		if (context == null) {
			Log.e(TAG, "context is null");
		} else {
			clientID = Utils.getMetaDataString(context, GOOGLE_CLIENT_ID); 
		}
		return clientID;
	}

	public String getClientSecret(Context context) {
		String clientSecret = null;
		if (context == null) {
			Log.e(TAG, "context is null");
		} else {
			clientSecret = Utils.getMetaDataString(context, GOOGLE_CLIENT_SECRET);
		}
		return clientSecret;
	}

	public Bundle getConnectionHint() {
		return connectionHint;
	}

	/**
	 * Null until a signIn passes its checks; the returned client may not be connected.
	 */
	public GoogleApiClient getGooglePlusClient() {
		return googleAPIClient;
	}
	
	/**
	 * The host activity must forward its results here; request codes other than
	 * REQUEST_CODE_RESOLVE_ERR have no effect.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult. resultCode : " + resultCode);

		switch (requestCode) {
		case REQUEST_CODE_RESOLVE_ERR: {
			requestCodeResolveErr(resultCode);
			break;
		}

		}
	}

	/**
	 * Checks, in order, Play Services availability, a stored Google channel ID and a connected
	 * client, answering with an error at the first failure. The availability failure calls the
	 * listener directly on the calling thread, while the later failures go through
	 * responseRequestFriends.
	 */
	public void requestFriends(Context context, final RequestFriendsListener requestFriendsListener) {
		Log.v(TAG, "requestFriends");

		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		final int isAvailable = availability.isGooglePlayServicesAvailable(context);
		if (isAvailable != ConnectionResult.SUCCESS) {
			Log.e(TAG, "isGooglePlayServicesAvailable : " + isAvailable);
			availability.showErrorNotification(context, isAvailable);

			// The message lists reference status codes followed by the actual value, which is also
			// used as the result code.
			StringBuffer sb = new StringBuffer();
			sb.append("SERVICE_MISSING 1")
			.append("\nSERVICE_VERSION_UPDATE_REQUIRED 2")
			.append("\nSERVICE_DISABLED 3")
			.append("\nSERVICE_INVALID 9")
			.append("\nGooglePlayServices is not available : ").append(isAvailable);

			Result result = new Result(
					"GOOGLEPLUS_DOMAIN", isAvailable, sb.toString());

			requestFriendsListener.onReceived(result, null, null);
		} else {
			SessionImpl session = SessionImpl.getInstance();
			String googlePlusID = session.getChannelID(Channel.GooglePlus);
			if (TextUtils.isEmpty(googlePlusID)) {
				Log.e(TAG, "googlePlus is not logined");
				Result result = new Result(196609, "googlePlus is not logined");
				responseRequestFriends(requestFriendsListener, result, null, null);
				return;
			}

			if (googleAPIClient == null) {
				Log.e(TAG, "googleAPIClient is null");
				Result result = new Result(65538, "googleAPIClient is null");
				responseRequestFriends(requestFriendsListener, result, null, null);
			} else {
				boolean isConnected = googleAPIClient.isConnected();
				Log.v(TAG, "requestMyProfile. googleAPIClient isConnected :  " + isConnected);
				if (!isConnected) {
					Log.e(TAG, "googleAPIClient is not connected");
					Result result = new Result(65538, "googleAPIClient is not connected");
					responseRequestFriends(requestFriendsListener, result, null, null);
				} else {
					// Runs on the pool because await blocks until the players are loaded.
					Runnable task = new Runnable() {
						public void run() {

							// get friends
							Players.LoadPlayersResult loadPlayersResult = null;
							try {
								// Loads at most 25 recently played players, with forceReload false
								// so cached data may be returned; a SecurityException is reported
								// as an error and ends the task.
								loadPlayersResult = Games.Players.loadRecentlyPlayedWithPlayers(googleAPIClient, 25, false).await();
							} catch( SecurityException e ) {
								String errorMessage = "SecurityException: " + e.toString();
            					Log.e( TAG, errorMessage);
            					Result responsedResult = new Result(65538, errorMessage);
            					responseRequestFriends(requestFriendsListener, responsedResult, null, null);
            					return;
            				}
							
							com.google.android.gms.common.api.Status status = loadPlayersResult.getStatus();
							Log.v(TAG, "status : " + status);
							PlayerBuffer players = loadPlayersResult.getPlayers();
							List<GooglePlusProfile> appBuddyList = new ArrayList<GooglePlusProfile>();

							for (Player player : players) {
								appBuddyList.add(new GooglePlusProfile(player));
								String displayName = player.getDisplayName();
								Log.v(TAG, "displayName : " + displayName);
							}

							// With no players there is nothing to ask the server, so success is
							// reported with two empty lists.
							if (appBuddyList.size() == 0) {
								Result result = new Result(0, "Success");
								List<GooglePlusProfile> buddyList = new ArrayList<GooglePlusProfile>();
								responseRequestFriends(requestFriendsListener, result, appBuddyList, buddyList);
							} else {
								Map<String, GooglePlusProfile> profileMap = new HashMap<String, GooglePlusProfile>();
								for (GooglePlusProfile profile : appBuddyList) {
									// Keyed by Google ID, so players sharing an ID collapse to the
									// last one added.
									profileMap.put(profile.getGooglePlusID(), profile);
								}
								requestProfiles(profileMap, requestFriendsListener);
							}

						}
					};
					SessionImpl.getInstance().getThreadPool().execute(task);
				}
			}
		}
	}

	/**
	 * Runs the same checks as requestFriends, but every answer is sent synchronously on the
	 * calling thread. On success the current player's profile is tagged with the session's player
	 * ID, not one from the server.
	 */
	public void requestMyProfile(Context context, RequestMyProfileListener requestMyProfileListener) {
		Log.v(TAG, "requestMyProfile");

		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		int isAvailable = availability.isGooglePlayServicesAvailable(context);
		if (isAvailable != ConnectionResult.SUCCESS) {
			Log.e(TAG, "isGooglePlayServicesAvailable : " + isAvailable);
			availability.showErrorNotification(context, isAvailable);

			StringBuffer sb = new StringBuffer();
			sb.append("SERVICE_MISSING 1")
			.append("\nSERVICE_VERSION_UPDATE_REQUIRED 2")
			.append("\nSERVICE_DISABLED 3")
			.append("\nSERVICE_INVALID 9")
			.append("\nGooglePlayServices is not available : ").append(isAvailable);

			Result result = new Result("GOOGLEPLUS_DOMAIN", isAvailable, sb.toString());
			requestMyProfileListener.onReceived(result, null);
		} else {
			SessionImpl session = SessionImpl.getInstance();
			String googlePlusID = session.getChannelID(Channel.GooglePlus);
			if (TextUtils.isEmpty(googlePlusID)) {
				Log.d(TAG, "googlePlus is not logined");
				Result result = new Result(196609, "googlePlus is not logined");
				requestMyProfileListener.onReceived(result, null);
				return;
			}
			
			if (googleAPIClient == null) {
				Log.e(TAG, "googleAPIClient is null");
				Result result = new Result(65538, "googleAPIClient is null");
				requestMyProfileListener.onReceived(result, null);
				
			} else {
				boolean isConnected = googleAPIClient.isConnected();
				Log.v(TAG, "requestMyProfile. googleAPIClient isConnected :  " + isConnected);
				if (!isConnected) {
					Log.e(TAG, "googleAPIClient is not connected");
					Result result = new Result(65538, "googleAPIClient is not connected");
					requestMyProfileListener.onReceived(result, null);
				} else {
					Player player = Games.Players.getCurrentPlayer(googleAPIClient);
					Log.v(TAG, "player : " + player);
					Result result = new Result(0, "Success");
					
					GooglePlusProfile profile = new GooglePlusProfile(player);
					String playerID = SessionImpl.getInstance().getPlayerID();
					profile.setPlayerID(playerID);
					requestMyProfileListener.onReceived(result, profile);
				}
			} 
		}
	}

	/**
	 * Checks, in order, that the SDK is present, the activity is non-null, the three manifest
	 * values are set and Play Services is available; each failure answers the callback at once and
	 * returns. isAutoSignIn selects a silent path with no resolution screen and no auth code, only
	 * the player ID.
	 */
	public void signIn(final Activity activity, final boolean isAutoSignIn, final SignInCallback signInCallback) {
		if (!Utils.checkSDK(Channel.GooglePlus)) {
			signInCallback.onSignIn(new Result(196611, "GooglePlus SDK is not included."), null, null);
			return;
		}

		if (activity == null) {
			signInCallback.onSignIn(new Result(196610, "Activity is null"), null, null);
			return;
		}

		String clientID = getClientID(activity);
		String clientSecret = getClientSecret(activity);
		String appID = getAppID(activity);
		boolean isEmptyClientID = TextUtils.isEmpty(clientID);
		boolean isEmptyClientSecret = TextUtils.isEmpty(clientSecret);
		boolean isEmptyAppID = TextUtils.isEmpty(appID);
		// The message adds a manifest snippet for each missing value, so two missing values
		// produce two snippets.
		if (isEmptyClientID || isEmptyClientSecret || isEmptyAppID) {
			StringBuilder sb = new StringBuilder();
			sb.append("please check your AndroidManifest.xml\n");

			if (isEmptyClientID) {
				sb.append("clientID not found\n\n");
				sb.append("<meta-data\n");
				sb.append("    android:name=\"google.client.id\"\n");
				sb.append("    android:value=\"@string/GOOGLE_CLIENT_ID\" />\n");
			}

			if (isEmptyClientSecret) {
				sb.append("clientSecret not found\n\n");
				sb.append("<meta-data\n");
				sb.append("    android:name=\"google.client.secret\"\n");
				sb.append("    android:value=\"@string/GOOGLE_CLIENT_SECRET\" />\n");
			}

			if (isEmptyAppID) {
				sb.append("appID not found\n\n");
				sb.append("<meta-data\n");
				sb.append("    android:name=\"com.google.android.gms.games.APP_ID\"\n");
				sb.append("    android:value=\"@string/gms_app_id\" />\n");
			}

			final String errorMessage = sb.toString();
			Log.e(TAG, errorMessage);
			signInCallback.onSignIn(new Result("NETMARBLES_DOMAIN", 65538, errorMessage), null, null);
			return;
		}

		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();

		final int isAvailable = availability.isGooglePlayServicesAvailable(activity.getApplicationContext());
		if (isAvailable != ConnectionResult.SUCCESS) {
			Log.e(TAG, "isGooglePlayServicesAvailable : " + isAvailable);
			// Shows the platform's own error notification for this status before reporting it.
			availability.showErrorNotification(activity, isAvailable);

			StringBuffer sb = new StringBuffer();
			sb.append("SERVICE_MISSING 1");
			sb.append("\nSERVICE_VERSION_UPDATE_REQUIRED 2");
			sb.append("\nSERVICE_DISABLED 3");
			sb.append("\nSERVICE_INVALID 9");
			sb.append("\nGooglePlayServices is not available : ").append(isAvailable);

			signInCallback.onSignIn(new Result(
					"GOOGLEPLUS_DOMAIN", isAvailable, sb.toString()), null, null);
		} else {
			// Stored so requestCodeResolveErr can answer it after the resolution screen; the
			// connection callbacks below use the parameter directly.
			this.signInCallback = signInCallback;

			GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle connectionHint) {
					Log.d(TAG, "GooglePlus connected");

					// The hint is stored before the checks, so it is updated even when this
					// connection then reports an error.
					GooglePlusImpl.this.connectionHint = connectionHint;
					Log.d(TAG, "set connectionHint : " + connectionHint);

					// Rechecks the field, since it may be null or disconnected by the time this
					// callback runs.
					if (googleAPIClient == null) {
						Log.e(TAG, "googleAPIClient null or not connected. Are you call connectToChannel API? maybe try to googlePlus autoSignIn. but googleAPIClient is modified");
						Result result = new Result(
								65538, 
								"googleAPIClient null or not connected");
						signInCallback.onSignIn(result, null, null);
					} else if (!googleAPIClient.isConnected()) {
						Log.e(TAG, "googleAPIClient null or not connected. Are you call connectToChannel API? maybe try to googlePlus autoSignIn. but googleAPIClient is modified");
						Result result = new Result(
								65538, 
								"googleAPIClient null or not connected");
						signInCallback.onSignIn(result, null, null);
					} else {
						String googlePlayerID = Games.Players.getCurrentPlayerId(googleAPIClient);
						Log.v(TAG, "googlePlayerID  : " + googlePlayerID);
						if (googlePlayerID == null) {
							Log.e(TAG, "googlePlayerID is null or empty");
							Result result = new Result(
									65538, 
									"googlePlayerID is null or empty");
							signInCallback.onSignIn(result, null, null);
						} else {
							// Auto sign-in reports success with the player ID and no code;
							// interactive sign-in continues on the pool in getAuthCode.
							if (isAutoSignIn) {
								Result result = new Result(0, "Success");
								signInCallback.onSignIn(result, googlePlayerID, null);
							} else {
								getAuthCode(activity, googlePlayerID, signInCallback);
							} 
						}
					}
				}

				@Override
				public void onConnectionSuspended(int cause) {
					//  서비스 연결이 끊긴 경우 호출됩니다. 로그만 남깁니다.

					Log.d(TAG, "GooglePlus connection is suspended : " + cause);
				}
			};
			
			GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
				@Override
				public void onConnectionFailed(ConnectionResult result) {
					Log.d(TAG, "GooglePlus connection failed. request connect " + result);

					// In auto mode a resolvable failure is reported with the library error code
					// and no UI is shown; in interactive mode the resolution activity is started
					// and its result returns through onActivityResult.
					if (result.hasResolution()) {
						Log.d(TAG, "result : " + result);
						if (isAutoSignIn) {
							Result signInResult = new Result(
									"GOOGLEPLUS_DOMAIN", result.getErrorCode(), 
									"GooglePlus connection failed. see https://developers.google.com/android/reference/com/google/android/gms/common/ConnectionResult");
							signInCallback.onSignIn(signInResult, null, null);
						} else {
							try {
								result.startResolutionForResult(activity, REQUEST_CODE_RESOLVE_ERR);
							} catch (IntentSender.SendIntentException e) {
								e.printStackTrace();
								// If the resolution intent cannot be sent, the client reconnects,
								// which runs these callbacks again.
								googleAPIClient.connect();
							}
						}
					} else {
						Result signInResult = new Result(65538, "GooglePlus connection failed.");
						signInCallback.onSignIn(signInResult, null, null);
					}
				}
			};

			if (googleAPIClient != null) {
				googleAPIClient = null;
			}
			
			// Built against the sign-in activity with the Games API and scope; the callbacks above
			// capture this call's activity, mode and callback.
			googleAPIClient = new GoogleApiClient.Builder(activity)
			.addConnectionCallbacks(connectionCallbacks)
			.addOnConnectionFailedListener(connectionFailedListener)
			.addApi(Games.API).addScope(Games.SCOPE_GAMES)
			.build();

			// connect returns at once; its outcome arrives through onConnected or
			// onConnectionFailed.
			googleAPIClient.connect();
		}
	}

	/**
	 * A missing or disconnected client counts as already signed out and succeeds at once on the
	 * calling thread. Otherwise a pool thread clears the default account, waits for that to
	 * finish, disconnects, and then calls the listener on that pool thread.
	 */
	public void signOut(final SignOutListener signOutListener) {

		if (googleAPIClient == null || !googleAPIClient.isConnected()) {
			Log.d(TAG, "GooglePlus not connected");

			if (signOutListener != null) {
				Result result = new Result(0, "Success");
				signOutListener.onSignOut(result);
			}

		} else {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					PendingResult<com.google.android.gms.common.api.Status> clearDefaultAccountResult = 
							googleAPIClient.clearDefaultAccountAndReconnect();
					com.google.android.gms.common.api.Status status = clearDefaultAccountResult.await();
					Log.v(TAG, "status : " + status);

					// Disconnects only after await, because clearing the default account also
					// reconnects the client.
					googleAPIClient.disconnect();

					if (signOutListener != null) {
						Result result = new Result(0, "Success");
						signOutListener.onSignOut(result);
					}
				}
			};

			SessionImpl.getInstance().getThreadPool().execute(task);
		}
	}
}
