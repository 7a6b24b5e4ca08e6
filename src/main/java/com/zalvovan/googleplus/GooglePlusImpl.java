/*
 * Connects a game session to a Google sign-in channel through one lazily created instance of the
 * channel plug-in interface. The public signIn and autoSignIn both pass through the private
 * signIn. That method checks for the Play services library and the manifest meta-data, builds or
 * reuses a GoogleAuth bound to the current activity, then hands off to doSignIn or doAutoSignIn.
 * Those two turn GoogleAuth outcomes into Result codes, may register a Google mapping with a
 * gateway server, and answer through SignInCallback. The public signIn stores the channel id and
 * token that setChannel later reads to link the channel through ChannelNetwork. The googleAuth
 * field and its activity reference are shared by every flow, and onActivityResult must be
 * forwarded so GoogleAuth receives the sign-in screen's result.
 */
package com.zalvovan.googleplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import net.zalvovan.Configuration;
import com.zalvovan.GooglePlus;
import com.zalvovan.Log;
import com.zalvovan.Result;
import net.zalvovan.Session;
import com.zalvovan.auth.ChannelNetwork;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import net.zalvovan.impl.ConfigurationImpl;
import net.zalvovan.impl.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import net.zalvovan.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used only through getInstance, so every caller shares the same googleAuth state, whichever entry
 * point created it.
 */
public class GooglePlusImpl implements IChannel {

    private static final String TAG = GooglePlusImpl.class.getName();

    /**
     * Request codes passed to GoogleAuth.signIn, one per flow: AUTHENTICATE for authenticate,
     * CONNECT_TO_CHANNEL for interactive sign-in and SILENT_SIGN_IN for auto sign-in.
     */
    public final static int AUTHENTICATE = 4270;
    public final static int CONNECT_TO_CHANNEL = 4271;
    public final static int SILENT_SIGN_IN = 4272;

    /**
     * Null until the first authenticate, sign-in or sign-out creates it, and replaced when the
     * activity changes. This is why onActivityResult, requestMyProfile and checkPlayerStats test
     * it for null.
     */
    private GoogleAuth googleAuth;
    /**
     * Held weakly so a finished activity is not kept alive. needsGoogleAuth compares against it,
     * and a cleared reference returns null, which never equals a live activity, so GoogleAuth is
     * rebuilt.
     */
    private WeakReference<Activity> googleAuthActivity;
    /**
     * isNewVersion writes this into GooglePlusDataManager and reports true when it differs from
     * the stored value, which triggers the version log.
     */
    private final static String VERSION = "4.9.0.1.1";

    /**
     * Manifest meta-data keys read by getClientID and getClientSecret; the private signIn fails
     * when either value is empty.
     */
    public final static String GOOGLE_CLIENT_ID = "google.client.id";
    public final static String GOOGLE_CLIENT_SECRET = "google.client.secret";
    /**
     * Utils.containsClass probes for this class to decide whether the Play services auth library
     * is linked; entry points check it before touching Google classes.
     */
    private final static String PACKAGE_NAME = "com.google.android.gms.auth.api.Auth";

    /**
     * Private, so the holder's field is the only instance; the version is logged once, when that
     * instance is built.
     */
    private GooglePlusImpl() {
        android.util.Log.i(TAG, "[Plug-in Version] GooglePlus : " + VERSION);
    }

    public static GooglePlusImpl getInstance() {
        return GooglePlusImplHolder.instance;
    }

    /**
     * The JVM initializes this holder on the first getInstance call and runs that initialization
     * once, so creation is lazy and concurrent first calls still see one instance.
     */
    private static class GooglePlusImplHolder {
        static final GooglePlusImpl instance = new GooglePlusImpl();
    }

    @Override
    public boolean checkConfiguration(){
        // Returns before any Google class is touched when the library is absent.
        if (!Utils.containsClass(PACKAGE_NAME)) {
            Log.w(TAG, "google-play-services-library not included");
            return false;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        int gmsVersion = Utils.getMetaDataInteger(context, "com.google.android.gms.version");
        Log.v(TAG, "com.google.android.gms.version : " + gmsVersion);
        // The code treats 0 as the meta-data entry being absent; the message built below shows the
        // exact entry to add to the manifest.
        if(gmsVersion == 0){
            StringBuffer message = new StringBuffer();
            message.append("com.google.android.gms.version not found\n");
            message.append("please check your AndroidManifest.xml\n");
            message.append("<meta-data\n");
            message.append("android:name=\"com.google.android.gms.version\"\n");
            message.append("android:value=\"@integer/google_play_services_version\"/>\n");
            Log.e(TAG, message.toString());
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
    }

    @Override
    public void print() {
        if (!Utils.containsClass(PACKAGE_NAME)) {
            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        // Looked up by name; a 0 id means the resource is not present, and nothing is logged.
        int resourceId = Utils.getResourceId(context, "integer", "google_play_services_version");
        if (resourceId != 0) {
            android.util.Log.i(TAG, "GooglePlayService SDK version " + context.getResources().getInteger(resourceId));
        }
    }

    @Override
    public String getCode() {
        // setChannel parses this with Integer.parseInt, so it must stay numeric; requestMyProfile
        // also passes it to the profile log.
        return "5";
    }

    @Override
    public String getIdKey() {
        return "googleKey";
    }

    @Override
    public String getName() {
        // Serves as the key for ChannelDataManager storage and is converted with Channel.valueOf
        // in autoSignIn, so changing it changes both the stored keys and the enum lookup.
        return "GooglePlus";
    }

    @Override
    public boolean provideCancelOption() {
        return true;
    }

    @Override
    public boolean provideOption() {
        return true;
    }

    @Override
    public void initialize() { }

    @Override
    public void signIn(final Session.ConnectToChannelListener connectToChannelListener) {
        // May be null; the private signIn then reports 196610 without starting a sign-in.
        final Activity activity = ActivityManager.getInstance().getActivity();

        // Google plug-in version send log
        if(activity != null &&
                isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            GooglePlusLog.sendNewVersion(getName(), VERSION,
                    ConfigurationImpl.getInstance().getGameCode());
        }
        // Interactive path (isAutoSignIn false), ending in doSignIn.
        signIn(activity, false, new SignInCallback() {
            @Override
            public void onSignIn(Result result, String userKey, String accessToken) {
                if(result.isSuccess()) {
                    // Saved so that setChannel and later silent sign-ins can read the Google
                    // player id and access token back from ChannelDataManager.
                    ChannelDataManager.setConnectedChannelID(activity, getName(), userKey);
                    ChannelDataManager.setChannelToken(activity, getName(), accessToken);
                    // On success the listener goes to requestPlayerInfoByChannelID and is not
                    // called here; on failure it gets the result with an empty list.
                    ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), userKey, connectToChannelListener);

                    // Runs after sign-in without waiting; its outcome is only logged and never
                    // reaches the listener.
                    checkPlayerStats();
                } else {
                    connectToChannelListener.onConnect(result, new ArrayList<>());
                }
            }
        });
    }

    @Override
    public void autoSignIn(final Session.ChannelSignInListener channelSignInListener){

        Log.v(TAG, "googlePlusAutoSignIn");

        final Activity activity = ActivityManager.getInstance().getActivity();

        // Google plug-in version send log
        if(activity != null &&
            isNewVersion(ActivityManager.getInstance().getApplicationContext())) {

            GooglePlusLog.sendNewVersion(getName(), VERSION,
                    ConfigurationImpl.getInstance().getGameCode());
        }
        // Silent path: doAutoSignIn succeeds only when the Google player id equals the id saved by
        // an earlier sign-in.
        signIn(activity, true, new SignInCallback() {
            @Override
            public void onSignIn(Result result, String userKey, String accessToken) {
                if(result.isSuccess()) {
                    Log.d(TAG, "GooglePlus, autoSignIn is succeed.");

                    // Only the id is stored again here; the access token saved by the last
                    // interactive sign-in is left as it was.
                    ChannelDataManager.setConnectedChannelID(ActivityManager.getInstance().getActivity(), getName(), userKey);

                    checkPlayerStats();

                } else{
                    Log.d(TAG, "GooglePlus, auto signIn is failed.");
                }

                // The listener is told on both success and failure, with the channel enum taken
                // from getName.
                channelSignInListener.onChannelSignIn(result, net.zalvovan.Channel.valueOf(getName()));
            }
        });
    }

    @Override
    public void signOut(Session.DisconnectFromChannelListener listener) {

        // Without the library, the stored channel data is left untouched and the listener, if any,
        // gets 196611.
        if (!Utils.containsClass(PACKAGE_NAME)) {
            Log.e(TAG, "GooglePlus SDK not found");
            if(listener != null) {
                Result result = new Result(196611, "GooglePlus SDK not found");
                listener.onDisconnect(result);
            }
            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        // The stored id and token are cleared before the Google sign-out starts, so they are gone
        // even if that call never completes. A later autoSignIn then finds an empty id and fails.
        ChannelDataManager.setConnectedChannelID(context, getName(), null);
        ChannelDataManager.setChannelToken(context, getName(), null);

        final Session.DisconnectFromChannelListener finalListener = listener;

        // The private signOut reports only Success, once GoogleAuth finishes, so the listener
        // never sees a failure from this path.
        signOut(new SignOutListener() {
            @Override
            public void onSignOut(Result result) {
                if(finalListener != null) {
                    finalListener.onDisconnect(result);
                }
            }

        });

    }

    @Override
    public void setChannel(String playerId,
                           String targetPlayerId,
                           String gameToken,
                           final Session.ConnectToChannelListener connectToChannelListener) {

        // Both values come from the last successful interactive sign-in; the stored access token
        // is sent as googleAuthCode.
        Context context = ActivityManager.getInstance().getApplicationContext();
        String channelToken = ChannelDataManager.getChannelToken(context, getName());
        String channelID = ChannelDataManager.getConnectedChannelID(context, getName());

        // Google-specific parameters; ChannelNetwork.setChannel sends them with the player,
        // device, game-token and target fields.
        Map<String, String> parameter = new HashMap<>();
        parameter.put("googleAuthCode", channelToken);
        parameter.put("googleUserId", channelID);
        parameter.put("googleClientId", getClientID(context));
        parameter.put("googleClientSercret", getClientSecret(context));
        parameter.put("googleAppId", getAppID(context));

        // Normalizes the gateway reply. Code 0 or 65538 with a non-zero errorCode becomes 65538
        // carrying the server's code and message. Code 0 with errorCode 0 becomes Success. Any
        // other code passes through unchanged.
        Function2<Result, JSONObject, Unit> channelCallback = new Function2<Result, JSONObject, Unit>() {
            @Override
            public Unit invoke(Result result, JSONObject responseData) {

                int resultCode;
                switch(result.getCode()) {
                    case 0:
                        try {
                            // getInt and getString throw JSONException when a key is missing or
                            // mistyped; the catch turns that into 196613.
                            int errorCode = responseData.getInt("errorCode");
                            if(errorCode != 0) {
                                resultCode = result.getCode();
                                String errorMessage = responseData.getString("errorMessage");
                                result = new Result(65538, "Zalvovan Auth Server errorCode : " + errorCode +
                                        ", resultCode : " + resultCode + ", resultMessage : " + errorMessage);
                                // Leaves the switch, so the Success assignment below is skipped.
                                break;
                            }

                            result = new Result(0, "Success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The warning logs the incoming result, while the parse error is what
                            // reaches the listener.
                            Result parseErrorResult = new Result(196613, e.getMessage());

                            GooglePlusLogger.w("[setChannel] - " + result.toString(),
                                    "GOOGLE_PLUS_JSON_PARSING_WARNING", null);
                            result = parseErrorResult;
                        }
                        break;

                    case 65538:
                        // optInt gives 0 for a missing key, so a 65538 reply without errorCode
                        // keeps its original Result. With errorCode 5 and message "x" the text
                        // becomes "Zalvovan Auth Server errorCode : 5, resultCode : 65538,
                        // resultMessage : x".
                        int errorCode = responseData.optInt("errorCode");
                        if (errorCode != 0) {
                            resultCode = result.getCode();
                            String errorMessage = responseData.optString("errorMessage");
                            result = new Result(65538, "Zalvovan Auth Server errorCode : " + errorCode +
                                    ", resultCode : " + resultCode + ", resultMessage : " + errorMessage);
                        }
                        break;
                }

                // Reached from every branch of the switch, always with an empty player list.
                connectToChannelListener.onConnect(result, new ArrayList<>());
                return null;
            }
        };

        // getCode returns "5", so channelCode is 5.
        int channelCode = Integer.parseInt(getCode());
        String clientId = Configuration.getGameCode();
        String deviceKey = SessionImpl.getInstance().getDeviceKey();
        String idfv = Utils.getAndroidID(context);

        ChannelNetwork.INSTANCE.setChannel (PlatformDetails.INSTANCE.getGatewayUrlAuth(), clientId, playerId,
                deviceKey, gameToken, channelCode, targetPlayerId, idfv, parameter, channelCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult. resultCode : " + resultCode);
        // Results are forwarded only once a GoogleAuth exists; before the first flow creates one,
        // they are ignored.
        if (googleAuth != null) {
            googleAuth.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }

    /**
     * Sets both fields together, so googleAuthActivity always names the activity the current
     * GoogleAuth was built with. GooglePlus.ADD_PLUS_SCOPE is passed as the scope flag.
     */
    private void createGoogleAuth(Activity activity) {
        googleAuth = new GoogleAuth(activity, GooglePlus.ADD_PLUS_SCOPE);
        googleAuthActivity = new WeakReference<>(activity);
    }

    private boolean needsGoogleAuth(Activity activity) {
        // True when no GoogleAuth exists yet, or when a non-null activity differs from the
        // remembered one. Once one exists, a null activity never forces it to be rebuilt.
        return googleAuth == null || (activity != null && googleAuthActivity.get() != activity);
    }

    /**
     * Signs in to Google for a game session that is already logged in, without touching stored
     * channel data; reports only a Result.
     */
    public void authenticate(final Activity activity, final GooglePlus.AuthenticateListener authenticateListener) {

        if(activity != null && isNewVersion(activity.getApplicationContext())) {
            GooglePlusLog.sendNewVersion(getName(), VERSION,
                    ConfigurationImpl.getInstance().getGameCode());
        }

        // A game token is required; without one it fails with 196609 before any Google call.
        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            String error = "not authenticated: playerId";
            authenticateListener.onAuthenticated(new Result(196609, error));
            return;
        }

        if(!Utils.containsClass(PACKAGE_NAME)) {
            authenticateListener.onAuthenticated(new Result(196611, "GooglePlayService is not included."));
            return;
        }

        // The same GoogleAuth instance is reused across authenticate, sign-in and sign-out. It is
        // recreated when the current activity differs from the one it was created for.
        if(needsGoogleAuth(activity)) {
            createGoogleAuth(activity);
        }

        googleAuth.signIn(AUTHENTICATE, new GoogleAuth.GoogleAuthListener() {

            @Override
            public void onConnected(int requestCode, String playerId, String accessToken, String idToken) {
                // Attaches Play Games popups to this activity's decor view; skipped when no
                // signed-in account is found.
                if (activity != null) {
                    GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(
                            activity.getApplicationContext());
                    if (googleSignInAccount != null) {
                        Games.getGamesClient(activity.getApplicationContext(), googleSignInAccount)
                                .setViewForPopups(activity.getWindow().getDecorView());
                    }
                }

                Result result = new Result(0, "Success");
                authenticateListener.onAuthenticated(result);
            }

            @Override
            public void onConnectionFailed(int requestCode, int resultCode, String resultMessage) {

                // Maps GoogleAuth failure codes. 131073, 12501 and 16 all become 131073 and are
                // not logged. 65537 stays 65537 and is logged. Anything else is wrapped in
                // GOOGLEPLUS_DOMAIN with the raw code and logged. For example, 12501 reaches the
                // listener as 131073 with the original message.
                Result result;
                if (resultCode == 131073) {
                    result = new Result(131073, resultMessage);

                } else if (resultCode == 12501) {
                    result = new Result(131073, resultMessage);

                } else if (resultCode == 16) {
                    result = new Result(131073, resultMessage);

                } else if (resultCode == 65537) {
                    result = new Result(65537, resultMessage);
                    GooglePlusLogger.e("[authenticate-signIn] - " + result, "GOOGLE_PLUS_SIGN_IN_ERROR", null);

                } else {
                    result = new Result("GOOGLEPLUS_DOMAIN", resultCode, resultMessage);
                    GooglePlusLogger.e("[authenticate-signIn] - " + result, "GOOGLE_PLUS_SIGN_IN_ERROR", null);
                }
                authenticateListener.onAuthenticated(result);
            }
        });

    }

    /**
     * Loads the current Play Games player and wraps it as a GooglePlusProfile tagged with the
     * session's player id.
     */
    public void requestMyProfile(final Context context, final GooglePlus.RequestMyProfileListener getUserCallback) {
        Log.v(TAG, "requestMyProfile");

        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        final int resultCode = availability.isGooglePlayServicesAvailable(context);

        // Any result other than SUCCESS shows the system error notification and fails with the raw
        // availability code in GOOGLEPLUS_DOMAIN; the message lists the constants for comparison.
        if(resultCode != ConnectionResult.SUCCESS) {
            Log.e(TAG, "isGooglePlayServicesAvailable : " + resultCode);
            availability.showErrorNotification(context, resultCode);

            StringBuffer buffer = new StringBuffer();
            buffer.append("SERVICE_MISSING").append(" ").append(ConnectionResult.SERVICE_MISSING);
            buffer.append("\n").append("SERVICE_VERSION_UPDATE_REQUIRED"). append(" ").append(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
            buffer.append("\n").append("SERVICE_DISABLED").append(" ").append(ConnectionResult.SERVICE_DISABLED);
            buffer.append("\n").append("SERVICE_INVALID").append(" ").append(ConnectionResult.SERVICE_INVALID);
            buffer.append("\nGooglePlayServices is not available : ").append(resultCode);
            Result result = new Result("GOOGLEPLUS_DOMAIN", resultCode, buffer.toString());
            GooglePlusLogger.e("[requestMyProfile] - " + result.toString(), "GOOGLE_PLUS_REQUEST_MY_PROFILE_ERROR", null);
            getUserCallback.onReceived(result, null);
            return;
        }

        // Null means no flow has created a GoogleAuth in this process, reported as 196609. A
        // non-null value does not prove an account is signed in, which is checked next.
        if(googleAuth == null) {
            String errorMessage = "google is not logined";
            Log.d(TAG, errorMessage);
            getUserCallback.onReceived(new Result(196609, errorMessage), null);
            return;
        }

        final GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(context);
        if(googleSignInAccount != null) {
            Games.getPlayersClient(context, googleSignInAccount).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
                @Override
                public void onComplete( Task<Player> task) {

                    try {
                        // getResult rethrows a failed task's ApiException, which the catch reports
                        // as 196609. Every failure path here answers 196609 with a null profile.
                        Player playerInfo = task.getResult(ApiException.class);
                        if(task.isSuccessful() && playerInfo != null) {
                            Result result = new Result(0, "Success");
                            GooglePlus.GooglePlusProfile profile = new GooglePlus.GooglePlusProfile(playerInfo);
                            profile.setPlayerID(SessionImpl.getInstance().getPlayerID());

                            // The profile log is sent before the caller is told of success.
                            GooglePlusLog.getMyProfile(getCode());
                            getUserCallback.onReceived(result, profile);
                        } else {
                            Exception exception = task.getException();
                            Log.e(TAG, exception + "");
                            String errorMessage = exception + "";
                            if(exception != null){
                                errorMessage = exception.getMessage();
                            }

                            Result result = new Result(196609, errorMessage);
                            getUserCallback.onReceived(result, null);
                        }
                    } catch (ApiException e) {
                        Log.e(TAG, e + "");
                        String errorMessage = e.getMessage();
                        Result result = new Result(196609, errorMessage);
                        getUserCallback.onReceived(result, null);
                    }
                }
            });
        } else {
            String errorMessage = "googleSignInAccount is not connected";
            Log.e(TAG, errorMessage);
            getUserCallback.onReceived(new Result(196609, errorMessage), null);
        }

    }

    boolean isNewVersion(Context context) {
        // Returns true only on the first call after VERSION differs from the stored value, because
        // it stores VERSION at the same time. Callers rely on this to send the version log once.
        if(!GooglePlusDataManager.getVersion(context).equals(VERSION)) {
            GooglePlusDataManager.setVersion(context, VERSION);
            return true;
        }

        return false;
    }

    public String getClientID(Context context) {
        // Returns an empty string rather than null, both for a null context and for missing
        // meta-data; the private signIn treats empty as missing.
        if(context == null) {
            Log.e(TAG, "context is null");
            return "";
        }

        String clientId = Utils.getMetaDataString(context, GOOGLE_CLIENT_ID);
        if(clientId == null){
            clientId = "";
        }
        return clientId;
    }

    /**
     * Same empty-string rule as getClientID, for the client secret key.
     */
    public String getClientSecret(Context context) {
        if(context == null) {
            Log.e(TAG, "context is null");
            return "";
        }

        String clientSecret = Utils.getMetaDataString(context, GOOGLE_CLIENT_SECRET);
        if(clientSecret == null){
            clientSecret = "";
        }
        return clientSecret;
    }

    /**
     * Same empty-string rule, for the Play Games app id meta-data key.
     */
    public String getAppID(Context context) {
        if(context == null) {
            Log.e(TAG, "context is null");
            return "";
        }

        String appID = Utils.getMetaDataString(context, "com.google.android.gms.games.APP_ID");
        if(appID == null){
            appID = "";
        }
        return appID;
    }

    /**
     * Registers the Google ids with the Google gateway for the current session. On success it
     * records that this Google player is mapped and turns on auto sign-in, so later sign-ins find
     * the mapping and skip the request.
     */
    public void requestGoogleMapping(final Context context, final String googlePlusId, final String googleGamesId, final GoogleMappingCallback callback) {
        SessionImpl session = SessionImpl.getInstance();
        String gatewayURL = getGoogleGatewayUrl();
        String playerID = session.getPlayerID();
        String clientId = Configuration.getGameCode();
        String gameToken = session.getGameToken();
        HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {

                if(result.isSuccess()) {
                    try {
                        JSONObject responseJSON = new JSONObject(response);
                        // A missing resultCode reads as -1 and so counts as an error.
                        // resultMessage is required; if it is absent, the catch reports 196613.
                        int resultCode = responseJSON.optInt("resultCode", -1);
                        String resultMessage = responseJSON.getString("resultMessage");

                        // For example, resultCode 500 with message "x" becomes 65538 "auth server
                        // error. resultCode : 500, resultMessage : x", and nothing is saved.
                        if (resultCode != 200) {
                            result = new Result(65538, "auth server error. resultCode : " + resultCode +
                                    ", resultMessage : " + resultMessage);
                        } else {
                            // getJSONObject makes resultData mandatory. The object itself is not
                            // used, but a missing one throws into the catch before anything is
                            // saved.
                            JSONObject resultData = responseJSON.getJSONObject("resultData");

                            // Google 계정 mapping 정보 저장
                            GoogleMappingDataManager.saveMapping(context, googleGamesId);

                            // Google 계정 자동 로그인 설정 값 저장
                            GoogleMappingDataManager.saveAutoSignCheck(context);

                            result = new Result(0, "Success");
                        }

                        callback.onReceived(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new Result(196613, e.getMessage());

                        GooglePlusLogger.w("[requestGoogleMapping] - " + result, "GOOGLE_PLUS_JSON_PARSING_WARNING", null);
                        callback.onReceived(result);
                    }
                } else {
                    // Transport failures are passed through unchanged.
                    callback.onReceived(result);
                }
            }
        };

        GooglePlusNetworkManager.googleMapping(gatewayURL, playerID, clientId, gameToken, googlePlusId, googleGamesId, listener);
    }

    /**
     * Interactive branch of the private signIn, which has already made sure googleAuth exists and
     * matches this activity.
     */
    private void doSignIn(final Activity activity, final SignInCallback signInCallback) {

        googleAuth.signIn(CONNECT_TO_CHANNEL, new GoogleAuth.GoogleAuthListener() {

            @Override
            public void onConnected(int requestCode, final String playerId, final String accessToken, String idToken) {

                // activity is non-null here because signIn returns early on null.
                GoogleSignInAccount settings = GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext());
                if (settings != null) {
                    Games.getGamesClient(activity.getApplicationContext(), settings)
                            .setViewForPopups(activity.getWindow().getDecorView());
                }

                // With no id token, or with the plus scope flag off, the mapping step is skipped
                // and sign-in succeeds at once.
                if(TextUtils.isEmpty(idToken) || !GooglePlus.ADD_PLUS_SCOPE) {
                    Result result = new Result(0, "Success");
                    signInCallback.onSignIn(result, playerId, accessToken);
                } else {

                    // Mapping state is keyed by the Google player id; for a player already mapped,
                    // only the auto-sign flag is restored if missing.
                    boolean isMapped = GoogleMappingDataManager.loadMapping(activity.getApplicationContext(), playerId);
                    if(isMapped) {
                        Log.d(TAG, playerId + " is already mapped");
                        boolean autoSignCheck = GoogleMappingDataManager.loadAutoSignCheck(activity.getApplicationContext());
                        if (!autoSignCheck) {
                            GoogleMappingDataManager.saveAutoSignCheck(activity.getApplicationContext());
                        }
                        Result result = new Result(0, "Success");
                        signInCallback.onSignIn(result, playerId, accessToken);

                    } else {
                        // idToken is sent as googlePlusId and playerId as googleGamesId; the
                        // latter is what saveMapping stores on success.
                        requestGoogleMapping(activity, idToken, playerId, new GoogleMappingCallback() {
                            @Override
                            public void onReceived(Result result) {
                                if(result.isSuccess()) {
                                    Log.d(TAG, "requestGoogleMapping success");
                                    signInCallback.onSignIn(result, playerId, accessToken);
                                } else {

                                    // A failed mapping signs the Google account out. The callback
                                    // is called right away with the server's result and null ids,
                                    // without waiting for sign-out to finish.
                                    signOut(new SignOutListener() {
                                        @Override
                                        public void onSignOut(Result result) { }
                                    });
                                    signInCallback.onSignIn(result, null, null);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onConnectionFailed(int requestCode, int resultCode, String resultMessage) {

                // Same code mapping as in authenticate, logged under this flow's tag.
                Result result;
                if (resultCode == 131073) {
                    result = new Result(131073, resultMessage);

                } else if (resultCode == 12501) {
                    result = new Result(131073, resultMessage);

                } else if (resultCode == 16) {
                    result = new Result(131073, resultMessage);

                } else if (resultCode == 65537) {
                    result = new Result(65537, resultMessage);
                    GooglePlusLogger.e("[doSignIn-signIn] - " + result, "GOOGLE_PLUS_SIGN_IN_ERROR", null);

                } else {
                    result = new Result("GOOGLEPLUS_DOMAIN", resultCode, resultMessage);
                    GooglePlusLogger.e("[doSignIn-signIn] - " + result, "GOOGLE_PLUS_SIGN_IN_ERROR", null);
                }

                signInCallback.onSignIn(result, null, null);
            }

        });
    }

    /**
     * Silent branch. It accepts the Google account only if it matches the channel id stored by an
     * earlier sign-in, then applies the same mapping step as doSignIn.
     */
    private void doAutoSignIn(final Activity activity, final SignInCallback signInCallback) {

        googleAuth.signIn(SILENT_SIGN_IN, new GoogleAuth.GoogleAuthListener() {

            @Override
            public void onConnected(int requestCode, final String playerId, final String accessToken, String idToken) {

                GoogleSignInAccount settings = GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext());
                if (settings != null) {
                    Games.getGamesClient(activity.getApplicationContext(), settings)
                            .setViewForPopups(activity.getWindow().getDecorView());
                }

                String channelUserId = ChannelDataManager.getConnectedChannelID(activity, getName());
                // An empty stored id (never signed in, or cleared by the public signOut) or an
                // empty Google id makes it sign out and fail with 65537.
                if (TextUtils.isEmpty(channelUserId) || TextUtils.isEmpty(playerId)) {

                    signOut(new SignOutListener() {
                        @Override
                        public void onSignOut(Result result) {}
                    });

                    Result result = new Result(65537, getName() + " channel user id is null");
                    signInCallback.onSignIn(result, null, null);
                    return;
                }

                // A mismatch also signs out: with "A" stored and "B" returned by Google, the
                // callback gets 65537 "GooglePlus channel user id is not matched".
                if (!channelUserId.equals(playerId)) {

                    signOut(new SignOutListener() {
                        @Override
                        public void onSignOut(Result result) {}
                    });

                    Result result = new Result(65537, getName() + " channel user id is not matched");
                    signInCallback.onSignIn(result, null, null);
                    return;
                }

                if(TextUtils.isEmpty(idToken) || !GooglePlus.ADD_PLUS_SCOPE) {
                    Result result = new Result(0, "Success");
                    signInCallback.onSignIn(result, playerId, accessToken);
                } else {
                    boolean isMapped = GoogleMappingDataManager.loadMapping(activity.getApplicationContext(), playerId);
                    if(isMapped) {
                        Log.d(TAG, playerId + " is already mapped");
                        boolean autoSignCheck = GoogleMappingDataManager.loadAutoSignCheck(activity.getApplicationContext());
                        if (!autoSignCheck) {
                            GoogleMappingDataManager.saveAutoSignCheck(activity.getApplicationContext());
                        }
                        Result result = new Result(0, "Success");
                        signInCallback.onSignIn(result, playerId, accessToken);

                    } else {
                        requestGoogleMapping(activity, idToken, playerId, new GoogleMappingCallback() {
                            @Override
                            public void onReceived(Result result) {
                                if(result.isSuccess()) {
                                    Log.d(TAG, "requestGoogleMapping success");
                                    signInCallback.onSignIn(result, playerId, accessToken);
                                } else {

                                    signOut(new SignOutListener() {
                                        @Override
                                        public void onSignOut(Result result) { }
                                    });
                                    signInCallback.onSignIn(result, null, null);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onConnectionFailed(int requestCode, int resultCode, String resultMessage) {

                // Same code mapping as in authenticate, logged under this flow's tag.
                Result result;
                if (resultCode == 131073) {
                    result = new Result(131073, resultMessage);

                } else if (resultCode == 12501) {
                    result = new Result(131073, resultMessage);

                } else if (resultCode == 16) {
                    result = new Result(131073, resultMessage);

                } else if (resultCode == 65537) {
                    result = new Result(65537, resultMessage);
                    GooglePlusLogger.e("[doAutoSignIn-signIn] - " + result, "GOOGLE_PLUS_SIGN_IN_ERROR", null);

                } else {
                    result = new Result("GOOGLEPLUS_DOMAIN", resultCode, resultMessage);
                    GooglePlusLogger.e("[doAutoSignIn-signIn] - " + result, "GOOGLE_PLUS_SIGN_IN_ERROR", null);
                }

                signInCallback.onSignIn(result, null, null);
            }

        });

    }

    /**
     * Checks run in order: library present (196611), activity non-null (196610), then all three
     * manifest values non-empty. Only after that is GoogleAuth prepared and the chosen branch
     * started. Each failure calls the callback once with null ids.
     */
    private void signIn(final Activity activity, final boolean isAutoSignIn, final SignInCallback signInCallback) {
        if (!Utils.containsClass(PACKAGE_NAME)) {
            Result result = new Result(196611, "GooglePlus SDK is not included.");
            signInCallback.onSignIn(result, null, null);
            return;
        }

        if (activity == null) {
            Result result = new Result(196610, "Activity is null");
            signInCallback.onSignIn(result, null, null);
            return;
        }

        String clientID = getClientID(activity);
        String clientSecret = getClientSecret(activity);
        String appID = getAppID(activity);

        boolean isClientIDEmpty = TextUtils.isEmpty(clientID);
        boolean isClientSecretEmpty = TextUtils.isEmpty(clientSecret);
        boolean isAppIDEmpty = TextUtils.isEmpty(appID);

        // Every missing entry goes into one message. A manifest missing both the client id and the
        // app id gets both snippets in a single 65538 result.
        if(isClientIDEmpty || isClientSecretEmpty || isAppIDEmpty) {
            StringBuilder sb = new StringBuilder();
            sb.append("please check your AndroidManifest.xml\n");

            if(isClientIDEmpty) {
                sb.append("clientID not found\n\n");
                sb.append("<meta-data\n");
                sb.append("    android:name=\"google.client.id\"\n");
                sb.append("    android:value=\"@string/GOOGLE_CLIENT_ID\" />\n");
            }

            if(isClientSecretEmpty) {
                sb.append("clientSecret not found\n\n");
                sb.append("<meta-data\n");
                sb.append("    android:name=\"google.client.secret\"\n");
                sb.append("    android:value=\"@string/GOOGLE_CLIENT_SECRET\" />\n");
            }

            if(isAppIDEmpty) {
                sb.append("appID not found\n\n");
                sb.append("<meta-data\n");
                sb.append("    android:name=\"com.google.android.gms.games.APP_ID\"\n");
                sb.append("    android:value=\"@string/gms_app_id\" />\n");
            }

            Log.e(TAG, sb.toString());
            Result result = new Result("NETMARBLES_DOMAIN", 65538, sb.toString());
            signInCallback.onSignIn(result, null, null);
            return;
        }

        // Rebuilt when the activity changed, so the sign-in screen is tied to the activity passed
        // in.
        if(needsGoogleAuth(activity)) {
            createGoogleAuth(activity);
        }

        if (isAutoSignIn) {
            doAutoSignIn(activity, signInCallback);
        } else {
            doSignIn(activity, signInCallback);
        }
    }

    /**
     * Called once per sign-in attempt; failure paths pass null for both ids.
     */
    public interface SignInCallback {
        void onSignIn(Result result, String playerId, String accessToken);
    }

    /**
     * Creates or rebinds GoogleAuth for the current activity as the sign-in paths do, then reports
     * Success when GoogleAuth finishes; it has no failure result.
     */
    private void signOut(final SignOutListener listener){
        Activity activity = ActivityManager.getInstance().getActivity();
        if(needsGoogleAuth(activity)) {
            createGoogleAuth(activity);
        }
        googleAuth.signOut(new GoogleAuth.SignOutListener() {

            @Override
            public void onComplete() {
                if(listener != null){
                    Result result = new Result(0, "Success");
                    listener.onSignOut(result);
                }
            }
        });
    }

    public interface SignOutListener {
        void onSignOut(Result result);
    }

    /**
     * Receives the normalized result of requestGoogleMapping: Success, 65538 for a non-200 server
     * code, 196613 for a reply that fails to parse, or the transport result unchanged.
     */
    public interface GoogleMappingCallback {
        void onReceived(Result result);
    }

    /**
     * Loads Play Games stats for the signed-in account and only logs them, passing them to
     * GooglePlusLog; nothing is reported to callers. The null check makes it do nothing before any
     * flow has created GoogleAuth.
     */
    private void checkPlayerStats() {

        if(googleAuth == null) {
            Log.d(TAG, "getGoogleAPIClient is null");
            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(context);
            if (googleSignInAccount != null) {
                boolean sposoredImpression = false;
                // The boolean is loadPlayerStats's force-reload argument; false lets cached stats
                // be returned.
                Games.getPlayerStatsClient(context, googleSignInAccount).loadPlayerStats(sposoredImpression)
                        .addOnCompleteListener(new OnCompleteListener<AnnotatedData<PlayerStats>>() {
                            @Override
                            public void onComplete(Task<AnnotatedData<PlayerStats>> task) {

                                try {
                                    AnnotatedData<PlayerStats> playerStatsAnnotatedData =
                                            task.getResult(ApiException.class);

                                    if (task.isSuccessful() && playerStatsAnnotatedData != null) {

                                        PlayerStats playerStats = playerStatsAnnotatedData.get();
                                        if (playerStats != null) {
                                            int daysSinceLastPlayed = playerStats.getDaysSinceLastPlayed();
                                            Log.d(TAG, "Player stats loaded " + daysSinceLastPlayed);

                                            // These thresholds only choose which debug line is
                                            // written; no state changes.
                                            if (playerStats.getDaysSinceLastPlayed() > 7) {
                                                Log.d(TAG, "It's been longer than a week");
                                            }

                                            if (playerStats.getNumberOfSessions() > 1000) {
                                                Log.d(TAG, "Veteran player");
                                            }

                                            if (playerStats.getChurnProbability() == 1) {
                                                Log.d(TAG, "Player is at high risk of churn");
                                            }

                                            GooglePlusLog.playerStats(playerStats);
                                        } else {
                                            Log.d(TAG, "stats is null");
                                        }
                                    } else {
                                        Log.d(TAG, "Failed to fetch Stats Data status: " + task.getException());
                                        // Failures are logged as warnings only, so a missing stats
                                        // permission or network error never affects sign-in.
                                        GooglePlusLogger.w("[checkPlayerStats] - " + task.getException(),
                                                "GOOGLE_CHECK_PLAYER_STATS_WARNING", null);
                                    }
                                } catch (ApiException e) {
                                    Log.d(TAG, "Failed to fetch Stats Data status: " + e);

                                    GooglePlusLogger.w("[checkPlayerStats] - " + e,
                                            "GOOGLE_CHECK_PLAYER_STATS_WARNING", null);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Prefers the session's gatewayUrl_google entry and falls back to the platform's general
     * gateway URL when that entry is empty or null.
     */
    private String getGoogleGatewayUrl() {
        SessionImpl session = SessionImpl.getInstance();
        String gatewayURL = session.getUrl("gatewayUrl_google");
        if(TextUtils.isEmpty(gatewayURL)) {
            gatewayURL = PlatformDetails.INSTANCE.getGatewayUrl();
        }

        return gatewayURL;
    }
}
