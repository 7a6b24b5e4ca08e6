/*
 * Bridges the Unity game to the session SDK and to Android, Facebook, Play Games and Firebase
 * services through static methods that Unity calls by name. Results come back asynchronously
 * through SDK listeners and reach Unity as SendMessageToUnity calls, each carrying a method name
 * and a plain-string or JSON payload. The single shared session is created by setZone, and most
 * other calls dereference it, so setZone has to run before sign-in, channel, profile and token
 * calls. requestChannel and channelConnectOptionList_ carry a pending channel connection from the
 * connect listener over to selectChannelConnectOption. Activity lifecycle events are forwarded to
 * the session once it exists.
 */
package com.cynovia.unityplugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import net.zalvovan.Configuration;
import com.zalvovan.EmailAuth;
import net.zalvovan.Facebook;
import com.zalvovan.Profile;
import net.zalvovan.Channel;
import net.zalvovan.Result;
import net.zalvovan.Session;
import net.zalvovan.Session.ChannelConnectOption;
import net.zalvovan.Session.ConnectToChannelListener;
import net.zalvovan.Session.DisconnectFromChannelListener;
import net.zalvovan.Session.SelectChannelConnectOptionListener;
import net.zalvovan.Util;
import com.zalvovan.emailauth.Callback;
import com.zalvovan.emailauth.Request;
import com.zalvovan.emailauth.Response;
import com.zalvovan.log.CommonLog;
import com.zalvovan.pushnotification.LocalPushNotification;
import com.zalvovan.pushnotification.PushNotification;
import com.zalvovan.pushnotification.PushNotificationPayload;
import com.zalvovan.pushnotification.impl.PushNotificationDataManager;
import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.TermsListener;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.uiview.TermsOfServiceEventListener;
import com.zalvovan.uiview.TermsOfServiceState;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.uiview.contents.CommonWebView;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.contents.Coupon;
import com.zalvovan.uiview.contents.CustomerSupport;
import com.zalvovan.uiview.contents.Forum;
import com.zalvovan.uiview.contents.Notice;
import com.zalvovan.uiview.contents.Promotion;
import com.zalvovan.uiview.tos.TosDataManager;
import net.zalvovan.util.CookieHelper;
import com.cynovia.common.Common;
import com.cynovia.common.Log;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.cynovia.common.Common.SendMessageToUnity;
import static com.cynovia.common.Common.addActivityHandler;
import static com.cynovia.common.Log.Print;
import static com.cynovia.common.Log.PrintError;
import static com.cynovia.common.Log.PrintStackTrace;
import static com.cynovia.common.Log.PrintWarning;
import static com.cynovia.unityplugins.UnityPluginCommon.setDeepLinkDelegate;

public class UnityPluginZalvovanS {
    private static final String TAG = UnityPluginZalvovanS.class.getName();

    /**
     * Null until setZone succeeds, then holds Session.getInstance() and is never cleared in this
     * class. Methods that use it without a null check throw NullPointerException before that
     * point; some catch and log it, others let it reach the caller.
     */
    private static Session session;

    /**
     * Code of the channel whose connect result is still awaited, or -1 after that result has been
     * handled. Example: connectToChannel(1) followed by connectToChannel(2) leaves 2 here, so the
     * result for code 1 sees 1 != 2 and is dropped without any message to Unity.
     */
    private static int requestChannel;
    /**
     * Numeric channel codes exchanged with Unity; getChannel turns them into SDK channel names and
     * getChannelCode turns the names back into codes.
     */
    private static final int CHANNELCODE_FACEBOOK = 1;
    private static final int CHANNELCODE_GOOGLEPLUS = 2;
    private static final int CHANNELCODE_EMAIL = 10;
    private static final int CHANNELCODE_GAMECENTER = 3;

    /**
     * These strings must equal Channel.name() as reported by the SDK, because the sign-in listener
     * and getChannelCode compare against them; "GooglePlus" and "EmailAuth" are written inline
     * elsewhere.
     */
    private static final String CHANNEL_FACEBOOK = "Facebook";
    private static final String CHANNEL_GAMECENTER = "GameCenter";

    /**
     * Options offered by the SDK after a failed channel connect. signIn and connectToChannel clear
     * the list, only a failed connect fills it, and selectChannelConnectOption later looks an
     * option up here by its type value.
     */
    private static List<ChannelConnectOption> channelConnectOptionList_ = new ArrayList<>();

    /**
     * Stays null until create runs; onActivityResult skips the Facebook forwarding while it is
     * null.
     */
    private static CallbackManager faceBookCallbackManager = null;

    static {
        // Static initialisers run in textual order, so this block runs when the class loads,
        // before tosEventListner further down is assigned; the block does not touch that field.
        Print("Created ZalvovanS plugin.");
        addActivityHandler(UnityPluginZalvovanS.class);
    }

    /**
     * Needs UnityPlayer.currentActivity to be set, since Session.onCreated receives it; the
     * callback manager made here is the one onActivityResult later feeds.
     */
    public static void create() {
        //Facebook
        faceBookCallbackManager = CallbackManager.Factory.create();
        //Netmarble사용하기 위한 start 함수 call됨.
        Session.onCreated(UnityPlayer.currentActivity);
    }

    /**
     * Sets the WebView config used for Promotion contents. signIn calls this after every
     * successful sign-in, so the config is applied again on each sign-in, before any promotion
     * view opens.
     */
    public static void InitializePromotionView(){
        WebViewConfig _webViewConfig = new WebViewConfig();
        _webViewConfig.useTitleBar(false);
        _webViewConfig.useControllerBar(false);
        _webViewConfig.useProgressBar(true);
        _webViewConfig.useNotShowToday(false);
        WebView.setConfig(Promotion.class,_webViewConfig);
    }
    /**
     * Maps a short code to an SDK language; any unlisted code, e.g. "en_US" or "zh_tw", leaves
     * NONE. Note that "zh" gives traditional Chinese while simplified Chinese needs "zh_cn". A
     * null code throws NullPointerException from the string switch.
     */
    public static void setLanguage(String code) {
        Configuration.Language language = Configuration.Language.NONE;

        switch (code) {
            case "ar":  language = Configuration.Language.ARABIC;                break;
            case "de":  language = Configuration.Language.GERMAN;                break;
            case "en":  language = Configuration.Language.ENGLISH;               break;
            case "zh":  language = Configuration.Language.TRADITIONAL_CHINESE;   break;
            case "es":  language = Configuration.Language.SPANISH;               break;
            case "fr":  language = Configuration.Language.FRENCH;                break;
            case "in":  language = Configuration.Language.INDONESIAN;            break;
            case "it":  language = Configuration.Language.ITALIAN;               break;
            case "ja":  language = Configuration.Language.JAPANESE;              break;
            case "ko":  language = Configuration.Language.KOREAN;                break;
            case "pt":  language = Configuration.Language.PORTUGUESE;            break;
            case "ru":  language = Configuration.Language.RUSSIAN;               break;
            case "th":  language = Configuration.Language.THAI;                  break;
            case "tr":  language = Configuration.Language.TURKISH;               break;
            case "zh_cn":  language = Configuration.Language.SIMPLIFIED_CHINESE;   break;
        }

        Configuration.setLanguage(language);
    }

    public static void setZone(String zone) {

        // Makes this method one-shot: once a session exists, later calls return at once and change
        // neither the zone nor the logging flag.
        if(session != null){
            return;
        }

        try {
            Configuration.setZone(zone);

            // Only the exact string "dev" turns on SDK logging and, further down, Facebook debug
            // mode; every other zone turns logging off. A null zone throws at the latest here, and
            // the catch below only logs it.
            boolean isDeverZone = zone.equals("dev");
            Configuration.setUseLog(isDeverZone);
            // The session is created first and then read back from the singleton, so the listener
            // and deep-link setup below always apply to that same instance.
            Session.createSession(UnityPlayer.currentActivity);
            session = Session.getInstance();

            // Listener for error handle
            session.setChannelSignInListener(new Session.ChannelSignInListener() {
                @Override
                public void onChannelSignIn(Result result, Channel channel) {
                    // On success, the channel name picks which profile fetch runs, and other
                    // channels get no profile request. On failure, only GooglePlus is handled, and
                    // only for the codes checked below.
                    String channelName = channel.name();
                    if(result.isSuccess()) {
                        // If login succeeded
                        if(channelName.equals("GooglePlus")) {
                            requestGooglePlusProfile();
                        }
                        else if(channelName.equals(CHANNEL_FACEBOOK)) {
                            requestFacebookProfile();
                        }
                    }
                    else {
                        // If login failed
                        if(channelName.equals("GooglePlus")) {
                            // True only when both the domain and the code match. The disconnect
                            // below runs for code 196609 from any domain, or for 65537 from the
                            // domain compared here.
                            boolean bZalvovanDisconnect =
                                    result.getDomain().equals("NETMARBLES_DOMAIN") &&
                                            result.getCode() == 65537;

                            // Check error code for google sign-in
                            if(result.getCode() == 196609 ||
                                    bZalvovanDisconnect) {
                                // The disconnect result is ignored, and Unity gets no message
                                // about it.
                                Session.getInstance().disconnectFromChannel("GooglePlus", new Session.DisconnectFromChannelListener() {
                                    @Override
                                    public void onDisconnect(Result result) { }
                                });
                            }
                        }
                    }
                }
            });
            // Called after the session exists, so the deep-link delegate is registered against a
            // created session.
            setDeepLinkDelegate();


            if(isDeverZone) {
                FacebookSdk.setIsDebugEnabled(true);
            }

            //캘리포니아(Data Processing) 설정
            FacebookSdk.setDataProcessingOptions(new String[] { "LDU" }, 0, 0);
        }
        catch (Exception e) {
            // If createSession threw, session stays null and the next setZone call tries again. If
            // a later step threw, session is already set, and every later setZone returns early at
            // the guard above.
            PrintStackTrace(e);
        }
    }

    /**
     * A failure is only logged; Unity gets no reply.
     */
    public static void setCharacterID(String characterID) {
        try {
            Profile.setCharacterID(characterID);
        }
        catch (Exception e) {
            PrintStackTrace(e);
        }
    }

    @SuppressWarnings("unused")
    public static void signIn() {
        // Listener for sign-in
        Session.SignInListener onSignInListener = new Session.SignInListener() {
            @Override
            public void onSignIn(Result result, List<ChannelConnectOption> channelConnectOptionList) {
                // Throwable is caught rather than Exception, so that even an Error inside the
                // callback is logged instead of escaping into the SDK's callback thread.
                try {
                    printChannelConnectOption(result);
                    // If it succeeded
                    if (result.isSuccess() && session != null) {
                        InitializePromotionView();
                        // Send PlayerID to Unity
                        SendMessageToUnity("OnSignIn", session.getPlayerID() != null? session.getPlayerID() : "");
                    }
                    else {
                        // Send a error code to Unity
                        if (result.getCode() == 65538  && result.getDetailCode() == 1009) {
                            SendMessageToUnity("OnSignInSiwaFailed", Integer.toString(result.getCode()));
                        } else {
                            SendMessageToUnity("OnSignInFailed", Integer.toString(result.getCode()));
                        }
                    }
                } catch (Throwable e) {
                    // PrintStackTrace takes an Exception, so a non-Exception Throwable is wrapped
                    // first.
                    PrintStackTrace(e instanceof Exception ? (Exception) e: new Exception(e));
                }
            }
        };

        try {
            // sign-in with the listener
            channelConnectOptionList_.clear();
            // With no session this throws NullPointerException, which is only logged; Unity then
            // gets neither the success nor the failure message.
            session.signIn(onSignInListener);
        }
        catch (Exception e) {
            PrintStackTrace(e);
        }
    }

    @SuppressWarnings("unused")
    public static void connectToChannel(int channelCode) {
        // Set on the caller's thread before the UI-thread post, so a later call overwrites it even
        // before this call's runnable has run.
        requestChannel = channelCode;
        channelConnectOptionList_.clear();
        // Facebook permissions are registered before the connect starts on the UI thread, so the
        // SDK sees them during that login.
        addPermission(channelCode);

        // The connect is started on the UI thread, and the listener result arrives later through
        // the SDK.
        Common.runOnUiThred(new Runnable() {
            @Override
            public void run() {
                String channelName = getChannel(channelCode);
                ConnectToChannelListener onConnect = new ConnectToChannelListener() {
                    @Override
                    public void onConnect(Result result, List<ChannelConnectOption> channelConnectOptionList) {
                        try {
                            // Logged before the stale check, so results that are then dropped
                            // still appear in the log.
                            printChannelConnectOption(result, channelConnectOptionList);

                            // 현재 연결하려는 채널이 아니면 무시함
                            if(channelCode != requestChannel) return;
                            // Reset an requester
                            requestChannel = -1;

                            if (result.isSuccess()) {
                                // Send to Unity with no value when it succeeded
                                SendMessageToUnity("OnConnectToChannel", "");
                            } else {
                                // Failure payload shape, e.g.
                                // {"result":327682,"channel":1,"playerId":"..."}. The channel and
                                // playerId keys appear only when a LoadChannelConnection option
                                // exists.
                                JSONObject jsonObject = new JSONObject();

                                if (channelConnectOptionList !=  null) {
                                    // Because the list was cleared when this call started and
                                    // stale results returned above, it now holds only this
                                    // attempt's options.
                                    channelConnectOptionList_.addAll(channelConnectOptionList);
                                }

                                // checkChannelConnectOption only logs a warning when an expected
                                // option is absent; its return value is not used, so the payload
                                // below is built the same way in either case.
                                if (result.getCode() == 327681) {
                                     // 사용자가 중지할 경우
                                     checkChannelConnectOption(Session.ChannelConnectOptionType.Cancel.getValue());
                                }
                                else if (result.getCode() == 327683) {
                                    // 이미 계정이 가입되어 있는 경우
                                    checkChannelConnectOption(Session.ChannelConnectOptionType.CreateChannelConnection.getValue());
                                    checkChannelConnectOption(Session.ChannelConnectOptionType.Cancel.getValue());
                                } else if (result.getCode() == 327682) {
                                    // 이미 다른 계정에 가입되어 있는 경우
                                    checkChannelConnectOption(Session.ChannelConnectOptionType.LoadChannelConnection.getValue());
                                    checkChannelConnectOption(Session.ChannelConnectOptionType.Cancel.getValue());
                                }

                                // The result code is always present in the failure JSON, whatever
                                // the other keys hold.
                                jsonObject.put("result", result.getCode());
                                // When no load option exists, e.g. after code 327681, this lookup
                                // also writes an error line to the log before returning null.
                                ChannelConnectOption loadChannelConnectOption = getChannelConnectOption(Session.ChannelConnectOptionType.LoadChannelConnection.getValue(), channelConnectOptionList_);
                                if(loadChannelConnectOption != null) {
                                    // The channel name goes back through getChannelCode, so Unity
                                    // receives a numeric code; an unknown name gives 0.
                                    jsonObject.put("channel", getChannelCode(loadChannelConnectOption.getChannel().name()));
                                    jsonObject.put("playerId", loadChannelConnectOption.getPlayerID()); // 다른 계정에 가입되어 있는 경우 그 계정에 해당하는 playerId를 전송한다.
                                }
                                SendMessageToUnity("OnConnectToChannelFailed", jsonObject.toString());
                            }
                        }catch (Exception e){
                            PrintStackTrace(e);
                            SendMessageToUnity("OnConnectToChannelFailed", "");
                        }
                    }
                };

                try {
                    // Try to connect to a channel
                    session.connectToChannel(channelName, onConnect);
                }
                catch (Exception e) {
                    PrintStackTrace(e);
                    // Send to Unity with no value when it failed
                    SendMessageToUnity("OnConnectToChannelFailed", "");
                }
            }

        });
    }

    /**
     * Only code 1 registers permissions; every other code leaves Facebook permissions untouched.
     */
    public static void addPermission(int channelCode) {
        // If it is facebook
        if(channelCode == CHANNELCODE_FACEBOOK) {
            // Setup an permission to use
            List<String> permissionList = new ArrayList<>();
            permissionList.add("email");
            permissionList.add("public_profile");
            // Add permission
            Facebook.addPermissions(permissionList);
        }
    }

    @SuppressWarnings("unused")
    public static void disconnectFromChannel(int channelCode) {
        // Success sends an empty payload and failure sends the result code. An exception raised
        // before the request is only logged, and Unity then gets no reply.
        try {
            String channelName = getChannel(channelCode);
            DisconnectFromChannelListener onDisconnect = new DisconnectFromChannelListener() {
                @Override
                public void onDisconnect(Result result) {
                    // Send to Unity with no value when it succeeded
                    if (result.isSuccess()) SendMessageToUnity("OnDisconnectFromChannel", "");
                        // Send a error code to Unity
                    else SendMessageToUnity("OnDisconnectFromChannelFailed", Integer.toString(result.getCode()));
                }
            };
            // Try to disconnect from a channel
            session.disconnectFromChannel(channelName, onDisconnect);
        }
        catch (Exception e) {
            PrintStackTrace(e);
        }
    }


    @SuppressWarnings("unused")
    public static void EmailLogin(final int channelCode) {
        // The OnJustLog messages trace each step to Unity; they carry text only and change no
        // state.
        SendMessageToUnity("OnJustLog", "EmailLogin start");

        Request request = new Request();
        // The action value selects the EmailAuth operation; the callback below checks only
        // resultCode and resultMessage.
        request.action = 21;
        request.callback = new Callback() {
            @Override
            public void onReceived(Response response) {
                // A null response sends nothing at all, not even an OnJustLog line.
                if (response != null) {
                    if (response.resultCode == 0) {
                        SendMessageToUnity("OnJustLog", "EmailLogin success");
                                                
                        // Connects the channel only if the session has no ID for it yet, e.g. code
                        // 10 checks the "EmailAuth" channel; when an ID exists, no connect message
                        // follows.
                        if(IsExistChannelID(getChannel(channelCode)))
                        {
                            SendMessageToUnity("OnJustLog", "already connected");
                        }
                        else
                        {
                            SendMessageToUnity("OnJustLog", "Try connectToChannel");
                            // The outcome of this connect reaches Unity through connectToChannel's
                            // own OnConnectToChannel messages.
                            UnityPluginZalvovanS.connectToChannel(channelCode);
                        }
                        
                    } else {
                        SendMessageToUnity("OnJustLog", "EmailLogin Fail => resultCode : " + response.resultCode + ", resultMessage : " + response.resultMessage);
                    }
                }
            }
        };

        SendMessageToUnity("OnJustLog", "EmailAuth execute start");
        EmailAuth.execute(request);
        // Sent as soon as execute returns; the callback's messages may arrive before or after this
        // one.
        SendMessageToUnity("OnJustLog", "EmailAuth execute end");
    }

    public static boolean IsExistChannelID(String channelName){
        // Treats both null and "" as not connected. With no session this throws
        // NullPointerException to the caller, which EmailLogin's callback does not catch.
        return !TextUtils.isEmpty(session.getChannelID(channelName));
    }



    public static void OpenEmailSetting(){
        Request request = new Request();
        // Unity is told only through OnJustLog text; there is no dedicated success or failure
        // message.
        request.action = 22;
        request.callback = new Callback() {
            @Override
            public void onReceived(Response response) {
                if (response != null) {
                    if (response.resultCode == 0) {
                        SendMessageToUnity("OnJustLog", "OpenEmailSetting success");
                    } else {
                        SendMessageToUnity("OnJustLog", "OpenEmailSetting Fail");
                    }
                }
            }
        };

        EmailAuth.execute(request);
    }



    public static void resetSession() {
    }

    @SuppressWarnings("unused")
    public static void resetSession2() {
        // Does nothing before setZone has created the session.
        if(session == null) return;
        session.resetSession();

    }

    public static void selectChannelConnectOption(int typeCode) {
        try {
            // Looks up the option by its type value in the list filled by the last failed connect.
            // If none matches, option is null, the toString call throws, and the catch below
            // reports the exception text to Unity.
            final ChannelConnectOption option = getChannelConnectOption(typeCode);
            Print("selectChannelConnectOption : option=" + option.toString());

            SelectChannelConnectOptionListener onSelect = new SelectChannelConnectOptionListener() {
                @Override
                public void onSelect(Result result) {
                    // option is final so the listener can use the same instance that was passed to
                    // the session.
                    Print("onSelect : result=" + result.toString() + ", option=" + option);
                    // Send to Unity with no value when it succeeded
                    if (result.isSuccess()) SendMessageToUnity("OnSelectChannelConnectOption", option.getPlayerID() != null? option.getPlayerID() : "");
                    else {
                        // Send a error code to Unity
                        SendMessageToUnity("OnSelectChannelConnectOptionFailed", result.toString());
                    }
                }
            };

            session.selectChannelConnectOption(option, onSelect);
        }
        catch(Exception e){
            PrintStackTrace(e);
            SendMessageToUnity("OnSelectChannelConnectOptionFailed", e.toString());
        }
    }
    public static void requestChannelProfile(int channelCode){
            // Only codes 1 and 2 fetch a profile; any other code does nothing and sends nothing to
            // Unity.
            if(channelCode == CHANNELCODE_FACEBOOK) {
                requestFacebookProfile();
            }else if(channelCode == CHANNELCODE_GOOGLEPLUS){
                requestGooglePlusProfile();
            }
    }
    private static void  requestMyFacebookProfile(){
        Log.Print("FB> requestMyFacebookProfile");
       // Graph "me" request for the current access token; the fields requested below are the same
       // ones the callback reads.
       GraphRequest graphRequest=GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // A null object sends nothing to Unity, so Unity cannot tell this case from a
                // request that never completes.
                if(object== null){
                    Log.Print("FB> OnRequestFacebookProfile: empty");
                    return;
                }

                JSONObject jsonObject_return = new JSONObject();
                try {
                    jsonObject_return.put("playerID",session.getPlayerID());
                    jsonObject_return.put("channelID",object.optString("id"));
                    jsonObject_return.put("name",object.optString("name"));
                    // A missing picture or data object throws JSONException. Keys put before it
                    // remain, so Unity still receives playerID, channelID and name without
                    // imageURL.
                    jsonObject_return.put("imageURL",object.getJSONObject("picture").getJSONObject("data").getString("url"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String _result = jsonObject_return.toString();
                Log.Print("FB> OnRequestFacebookProfile: " + _result);
                SendMessageToUnity("OnRequestFacebookProfile", _result);
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "picture,name,id");
        graphRequest.setParameters(parameters);
        // Runs asynchronously; the JSON reaches Unity only from the callback above.
        graphRequest.executeAsync();
    }
    private static void  requestFacebookFriends(){
        Log.Print("FB> requestFacebookFriends");

        // Graph friends request for the current access token; each friend becomes an object
        // {"channelID","name","imageURL"} in one array.
        GraphRequest graphRequest= GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
            @Override
            public void onCompleted(JSONArray array, GraphResponse response) {
                if(array== null){
                    Log.Print("FB> OnRequestFacebookFriends: empty");
                    return;
                }
                JSONArray jsonArray_list = new JSONArray();
                try {
                    int count = array.length();
                    Log.Print("FB> requestFacebookFriends result len: " + count);
                    for (int i = 0; i < count; i++) {
                        JSONObject data = array.optJSONObject(i);
                        JSONObject jsonObject_element = new JSONObject();
                        jsonObject_element.put("channelID", data.optString("id"));
                        jsonObject_element.put("name", data.optString("name"));
                        // A friend lacking picture data throws here and ends the loop, but the
                        // array is still sent with the entries added so far. Example: with three
                        // friends and the second lacking a picture, Unity receives one entry.
                        jsonObject_element.put("imageURL", data.getJSONObject("picture").getJSONObject("data").getString("url"));
                        jsonArray_list.put(jsonObject_element);
                        Log.Print("FB> channelID: " + data.optString("id"));
                    }
                } catch (JSONException e) {
                    Log.Print("FB> exception");
                    e.printStackTrace();
                }
                String _result = jsonArray_list.toString();
                SendMessageToUnity("OnRequestFacebookFriends", _result);
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "picture,name,id");
        // Requests up to 500 friends in one response; no further pages are requested here.
        parameters.putString("limit",  "500");
        graphRequest.setParameters(parameters);

        graphRequest.executeAsync();
    }

    private static void  requestFacebookPlayerId(String _list) {
        Log.Print("FB> requestFacebookPlayerId");
        // Splits on commas with no trimming, so "a, b" gives "a" and " b". An empty string gives
        // one empty ID, and the list is fixed-size.
        List<String> channelIds_Arr = Arrays.asList(_list.split(","));

        Facebook.RequestProfilesListener requestProfilesListener = new Facebook.RequestProfilesListener() {
            @Override
            public void onReceived(Result result, Map<String, String> playerIdMap) {
                // Success sends [{"channelID":..,"playerID":..},..] in the map's key order;
                // failure is only logged, and Unity gets no reply.
                if(result.isSuccess()) {
                    JSONArray jsonArray_channelIdPlayerId = new JSONArray();
                    Iterator<String> it = playerIdMap.keySet().iterator();
                    try {
                        while (it.hasNext()) {
                            String channelId = it.next();
                            JSONObject jsonObject_channelIdPlayerId = new JSONObject();
                            jsonObject_channelIdPlayerId.put("channelID", channelId);
                            jsonObject_channelIdPlayerId.put("playerID", playerIdMap.get(channelId));
                            jsonArray_channelIdPlayerId.put(jsonObject_channelIdPlayerId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SendMessageToUnity("OnRequestFacebookPlayerId", jsonArray_channelIdPlayerId.toString());
                } else
                    Log.Print("FB> " + "requestFacebookPlayerId Fail: " + result.getCode());
            }
        };
        Facebook.requestProfiles(channelIds_Arr, requestProfilesListener);
    }

    private static void  requestFacebookProfile(){
        Log.Print("FB> requestFacebookProfile: " + FacebookSdk.isInitialized());
    }
    public static String getFacebookAccessToken() {
        // Returns "" when there is no current token or the token string is null, so Unity never
        // receives null from this method.
        String ret = "";
        AccessToken _accessToken = AccessToken.getCurrentAccessToken();

        if(_accessToken == null) return ret;
        if(_accessToken.getToken() == null) return ret;

        ret = _accessToken.getToken();
        return ret;
    }

    public static void reauthorizeFacebookDataAccess() {
        LoginManager loginManager = LoginManager.getInstance();
        // Uses the current Unity activity; the outcome is handled by the Facebook SDK and is not
        // reported to Unity here.
        loginManager.reauthorizeDataAccess( UnityPlayer.currentActivity);
    }

    // Unity로 Profile 정보를 보내준다. {"playerID":"", "channelID":"", "name":"", "imageURL":""}
    private static void  requestGooglePlusProfile(){
        try{
            PlayersClient playersClient = PlayGames.getPlayersClient(UnityPlayer.currentActivity);
            Task<Player> task = playersClient.getCurrentPlayer();
            task.addOnCompleteListener(new OnCompleteListener<Player>() {
                @Override
                public void onComplete(Task<Player> task) {
                    // A failed task sends nothing to Unity; a success goes to the
                    // OnRequestGameCenterProfile handler even though it comes from Play Games.
                    if(task.isSuccessful()) {
                        // channelID is the channel code as text, "2", not a Play Games ID; the
                        // Play Games player ID goes under playerID instead.
                        String channelID = Integer.toString(CHANNELCODE_GOOGLEPLUS);
                        Player player = task.getResult();

                        JSONObject jsonObject_Data = new JSONObject();
                        try {
                            jsonObject_Data.put("playerID", player.getPlayerId());
                            jsonObject_Data.put("channelID", channelID);
                            jsonObject_Data.put("name", player.getDisplayName());
                            // A player without an icon sends an empty imageURL.
                            jsonObject_Data.put("imageURL", player.getIconImageUri() != null ? player.getIconImageUri().toString() : "");
                        } catch (JSONException e) {
                            PrintStackTrace(e);
                        }
                        SendMessageToUnity("OnRequestGameCenterProfile", jsonObject_Data.toString());
                    }
                }
            });
        }catch(Exception e)
        {

        }
    }

    public static String getChannelId(int channelCode) {
        String channelId = null;
        String channel = getChannel(channelCode);

        // A null ID becomes "", so Unity always gets a string. Any code not listed in getChannel
        // is looked up as GameCenter, e.g. code 5.
        channelId = session.getChannelID(channel);
        if(channelId == null) channelId = "";

        return channelId;
    }

    public static String getGameToken() {
        // Returns the session's value as is, with no "" substitution for null, unlike
        // getChannelId.
        String ret = session.getGameToken();
        return ret;
    }

    @SuppressWarnings("unused")
    private static String getChannel(int channelCode) {
        // Any code other than 1, 2 or 10 falls through to GameCenter, so 3, 0 and -1 all give the
        // same name.
        if(channelCode == CHANNELCODE_FACEBOOK) return CHANNEL_FACEBOOK;
        else if(channelCode == CHANNELCODE_GOOGLEPLUS) return "GooglePlus";
        else if(channelCode == CHANNELCODE_EMAIL) return "EmailAuth";
        else return CHANNEL_GAMECENTER;
    }

    private static int getChannelCode(String channel) {
        // Reverse of getChannel; unknown names give 0, and a null name throws. Example:
        // getChannelCode(getChannel(7)) is 3, not 7.
        if(channel.equals(CHANNEL_FACEBOOK)) return CHANNELCODE_FACEBOOK;
        else if(channel.equals("GooglePlus")) return CHANNELCODE_GOOGLEPLUS;
        else if(channel.equals("EmailAuth")) return CHANNELCODE_EMAIL;
        else if(channel.equals(CHANNEL_GAMECENTER)) return CHANNELCODE_GAMECENTER;
        else return 0;
    }

    private static Session.ChannelConnectOption getChannelConnectOption(int typeCode) {
        // Always searches the shared list filled by connectToChannel's failure path.
        return getChannelConnectOption(typeCode, channelConnectOptionList_);
    }

    private static boolean checkChannelConnectOption(int typeCode) {
        // The lookup already logs an error when the option is missing; this adds a warning that
        // names the type code.
        Session.ChannelConnectOption option = getChannelConnectOption(typeCode);
        if(option == null) {
            PrintWarning("checkChannelConnectOption : typeCode(" + typeCode + ") is missing.");
            return false;
        }
        return true;
    }

    private static void printChannelConnectOption(Result result) {
        String str = "ChannelConnectOptions : " + result;
        Print(str);
    }

    /**
     * Logs the result, then one line per option with its channel ID and type; a null list logs
     * only the first line.
     */
    private static void printChannelConnectOption(Result result, List<Session.ChannelConnectOption> channelConnectOptionList) {
        String str = "ChannelConnectOptions : " + result;
        Print(str);

        if(channelConnectOptionList == null) return;
        for(int i = 0; i < channelConnectOptionList.size(); i++){
            ChannelConnectOption channelConnectOption = channelConnectOptionList.get(i);
            str = " > " + channelConnectOption.getChannelID() + ", " + channelConnectOption.getType();
            Print(str);
        }
    }

    /**
     * Returns the first option whose type value equals typeCode; with no match or a null list it
     * logs an error and returns null.
     */
    private static Session.ChannelConnectOption getChannelConnectOption(int typeCode, List<Session.ChannelConnectOption> channelConnectOptionList) {

        if(channelConnectOptionList != null) {
            for(int i = 0; i < channelConnectOptionList.size(); i++){
                Session.ChannelConnectOption channelConnectOption = channelConnectOptionList.get(i);
                if(typeCode == channelConnectOption.getType().getValue()) return channelConnectOption;
            }
        }

        PrintError("getChannelConnectOption returns null : " + typeCode);
        return null;
    }

    // json to map 변환.
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> deserializeJson(JSONObject jsonObject) {
        // Converts nested JSONObjects recursively into HashMaps, while other values, JSONArray
        // included, are kept as returned by get. Example: {"a":1,"b":{"c":"x"}} becomes {a=1,
        // b={c=x}}.
        HashMap<String, Object> ret = new HashMap<>();
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value;
            try {
                value = jsonObject.get(key);
                if (value instanceof JSONObject) {
                    JSONObject inJsonObject = (JSONObject)value;
                    value = deserializeJson(inJsonObject);
                    ret.put(key, value);
                } else {
                    ret.put(key, value);
                }
            } catch (JSONException e) {
                PrintStackTrace(e);
            }
        }
        return ret;
    }

    @SuppressWarnings("unused")
    public static void sendLog(final int category, final int logId, final String description, final String json) {

        try {
            // json must be a JSON object; text that does not parse as one is logged below, and no
            // game log is sent.
            JSONObject jodata = new JSONObject(json);

            CommonLog.sendGameLog(category, logId, description, deserializeJson(jodata));
        } catch (JSONException e) {
            PrintStackTrace(e);
        }
    }

    @SuppressWarnings("unused")
    public static void setCommonLogEventListener() {
        // Each update pushes the current elements to Unity through the same message that
        // getCommonLogElements uses.
        CommonLog.setCommonLogEventListener(new CommonLog.CommonLogEventListener() {
            @Override
            public void onUpdated() {
                getCommonLogElementsImpl();
            }
        });
    }

    @SuppressWarnings("unused")
    public static void getCommonLogElements() {
        getCommonLogElementsImpl();
    }

    @SuppressWarnings("unused")
    public static void getCommonLogElementsImpl() {
        // Unity receives the elements string exactly as the SDK provides it.
        CommonLog.getElements(new CommonLog.ElementListener() {
            @Override
            public void onGetElements(String elements) {
                // callback
                SendMessageToUnity("OnGetCommonLogElements", elements);
            }
        });
    }

    public static void showForumWebView() {
        WebView.contents(new Forum.Official())
                .listener(new OnWebViewEventListener() {
                    @Override
                    public void onEvent(WebViewState state, WebViewResult result) {
                        // The result code is read but not used; only the state chooses the message
                        // sent below.
                        result.getResultCode();
                        // Payloads: OPENED "2", CLOSED "1", REWARDED "10", FAILED "0". Any other
                        // state sends nothing.
                        switch(state){
                            case OPENED: SendMessageToUnity("OnForumCallback", "2"); break; // UIVIEW_SUCCESS
                            case CLOSED: SendMessageToUnity("OnForumCallback", "1"); break; // UIVIEW_CANCEL
                            case REWARDED: SendMessageToUnity("OnForumCallback", "10"); break;
                            case FAILED: SendMessageToUnity("OnForumCallback", "0"); break;
                        }
                    }
                })
                .show();
    }

    @SuppressWarnings("unused")
    public static void showTermsOfServiceCoppaView() {

        Common.runOnUiThred(new Runnable() {
            @Override
            public void run() {
                // Uses the shared tosEventListner, so COPPA events reach Unity as the same
                // OnViewOpened codes used by the web views.
                TermsOfService.show(TermsOfService.COPPA, tosEventListner);
            }
        });
    }

    @SuppressWarnings("unused")
    public static void showTermsOfServiceBuyLimitView() {
        Common.runOnUiThred(new Runnable() {
            @Override
            public void run() {
                // Shares tosEventListner with the COPPA view, so Unity cannot tell from the
                // message which of the two views sent it.
                TermsOfService.show(TermsOfService.BUY_LIMIT, tosEventListner);
            }
        });
    }

    @SuppressWarnings("unused")
    public static void showTermsOfServiceView() {
        Common.runOnUiThred(new Runnable() {
            @Override
            public void run() {
        TermsOfService.show ( new TermsListener () {

            @Override
            public void onOpened () {
                Log.Print("TermsOfService onOpened");
                SendMessageToUnity("OnViewOpened", "2");
            }

            @Override
            public void onClosed (int resultCode, String resultMessages, Map<String, Boolean> credentials) {
                // resultCode 0 means agreement, with credentials; 1 and 3 send "1"; any other
                // code, e.g. 2, sends nothing to Unity.
                switch (resultCode) {
                    // agreements
                    case 0:
                        // Agreement with no credentials map is reported to Unity as a failure,
                        // "0".
                        if (credentials == null ) {
                            Log.Print("showTermsOfServiceView onFailed" );
                            SendMessageToUnity("OnViewOpened","0");
                            return;
                        }
                        // Only a key that is present updates the initial push permission; whether
                        // it is present or not, Unity receives "1".
                        Boolean noticePushAlarm = credentials.get("game_news_and_offers_ko");
                         if( noticePushAlarm == null){
                              Log.Print("showTermsOfServiceView onClosed" );
                              SendMessageToUnity("OnViewOpened","1");
                        }else{
                             TermsOfService.setInitialPushAllow(
                                    noticePushAlarm,null, null);

                            Log.Print("showTermsOfServiceView onClosed" );
                            SendMessageToUnity("OnViewOpened","1");
                     }
                 break;
                 // already agreed
                 case 1:
                     Log.Print("RESULT_ALREADY_AGREED");
                        SendMessageToUnity("OnViewOpened","1");
                 break;
                 // terms empty
                 case 3:
                     Log.Print("RESULT_TERMS_EMPTY");
                     SendMessageToUnity("OnViewOpened","1");
                 break;
             }
            }

            @Override
            public void onFailed (int errorCode, String errorMessage, Object json) {
                // -9 and -8 are dropped without a message; -1 and every other code send "0", so
                // those two branches behave the same.
                switch(errorCode){
                // Ignored error codes
                case -9:
                 break;

                case -8:
                 break;

                case -1:
                     Log.Print("showTermsOfServiceView onFailed" );
                      SendMessageToUnity("OnViewOpened","0");
                 break;

                default:
                     Log.Print("showTermsOfServiceView onFailed" );
                      SendMessageToUnity("OnViewOpened","0");
                 break;
      }
            }
        });
         }
        });
    }

    @SuppressWarnings("unused")
    public static void showTermsOfServiceViewIndividual(final String termsCode) {
        Common.runOnUiThred(new Runnable() {
            @Override
            public void run() {
        TermsOfService.show ( termsCode, new TermsListener () {
            @Override
            public void onOpened () {
                Log.Print("TermsOfServiceIndividual onOpened");
                SendMessageToUnity("OnViewOpened", "2");
            }
            @Override
            public void onClosed (int resultCode, String resultMessages, Map<String, Boolean> credentials) {
            // 0 grants all four Firebase consent types and 2 denies them; 1 and 3 only report "1";
            // other codes send nothing.
            switch (resultCode) {
                 // agreements
                 case 0:
                     if(credentials == null){
                           Log.Print("showTermsOfServiceViewIndividual onFailed" );
                           SendMessageToUnity("OnViewOpened","0");
                           return ;
                     }
                    // An EnumMap keyed by the consent enum holds exactly the four types set below,
                    // so setConsent receives all of them in one call.
                    EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings =
                        new EnumMap<>(FirebaseAnalytics.ConsentType.class);

                        //동의함.
                         consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                         consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                         consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
                         consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
                         // Relies on UnityPluginFirebase.mFirebaseAnalytics having been set first;
                         // if it is null, this throws inside the listener before any message below
                         // is sent.
                         UnityPluginFirebase.mFirebaseAnalytics.setConsent(consentSettings);
                                                                       
                         Log.Print("showTermsOfServiceViewIndividual onClosed" );
                         SendMessageToUnity("OnViewOpened","1");
                         // The second message tells Unity the consent choice, "1" for granted,
                         // matching "2" in the denied branch.
                         SendMessageToUnity("OnAppsflyerConsent", "1");
                 break;
                 // already agreed
                 case 1:
                     Log.Print("RESULT_ALREADY_AGREED");
                        SendMessageToUnity("OnViewOpened","1");
                 break;

                 // terms empty
                 case 3:
                     Log.Print("RESULT_TERMS_EMPTY");
                     SendMessageToUnity("OnViewOpened","1");
                 break;
                 // all consents denied
                 case 2:
                     EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings2 =
                        new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                        consentSettings2.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                        consentSettings2.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                        consentSettings2.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.DENIED);
                        consentSettings2.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.DENIED);
                        UnityPluginFirebase.mFirebaseAnalytics.setConsent(consentSettings2);
                         Log.Print("showTermsOfServiceViewIndividual onClosed" );
                         SendMessageToUnity("OnViewOpened","1");
                         SendMessageToUnity("OnAppsflyerConsent", "2");
                 break;
             }
          }
            @Override
            public void onFailed (int errorCode, String errorMessage, Object json) {

                // Same handling as the combined terms view: -9 and -8 are dropped, and any other
                // code sends "0".
                switch (errorCode) {
                // Ignored error codes
                case -9:
                 break;

                case -8:
                 break;


                case -1:
                           Log.Print("showTermsOfServiceViewIndividual onFailed" );
                           SendMessageToUnity("OnViewOpened","0");

                 break;

                default:
                           Log.Print("showTermsOfServiceViewIndividual onFailed" );
                           SendMessageToUnity("OnViewOpened","0");
                 break;
             }
            }
        });
            }
        });

    }

    public static void showNoticeView(final int seq) {
        Common.runOnUiThred(new Runnable() {
            @Override
            public void run() {
                // Opens the intro notice through showWebView, which reports open, close and
                // failure to Unity.
                showWebView(new Notice.Intro());
            }
        });
    }
    public static void showPromotionView(final int location) {
        Common.runOnUiThred(new Runnable() {
            @Override
            public void run() {
                // Locations 1 to 3 open the named promotion pages; any other value, e.g. 5, is
                // passed on as new Promotion(5).
                switch (location){
                case 1: showWebView(new Promotion.Main()); break;
                case 2: showWebView(new Promotion.Event()); break;
                case 3: showWebView(new Promotion.Etc()); break;
                    default: showWebView(new Promotion(location)); break;

                }
            }
        });
    }

    private static void showWebView(final String url) {
        Common.runOnUiThred(new Runnable() {
            @Override
            public void run() {
                // Wraps a URL in a CommonWebView and shows it with the same listener as the other
                // content views.
                showWebView(new CommonWebView(url));
            }
        });
    }
    /**
     * Shared by every content view. OPENED, CLOSED and FAILED send "2", "1" and "0" to
     * OnViewOpened; REWARDED goes to OnRewarded with an empty payload; other states send nothing.
     */
    private static void showWebView(Contents contents) {
        WebView.contents(contents)
                .listener(new OnWebViewEventListener() {
                    @Override
                    public void onEvent(WebViewState state, WebViewResult result)
        {
            result.getResultCode();
            switch(state){
                case OPENED:

                    SendMessageToUnity("OnViewOpened", "2"); break; // UIVIEW_SUCCESS
                case CLOSED: SendMessageToUnity("OnViewOpened", "1"); break; // UIVIEW_CANCEL
                case FAILED: SendMessageToUnity("OnViewOpened", "0"); break; // UIVIEW_ERROR
                    case REWARDED: SendMessageToUnity("OnRewarded", ""); break;
                                  default:
                 break;
             }
        }
      })
      .show();
    }
    
    @SuppressWarnings("unused")
    public static void CloseWebView() {

        Log.Print("closeWebView");
        Common.runOnUiThred(new Runnable() {
            @Override
            public void run() {
        // Closed on the UI thread, in the same way that every view opened by the runnable-based
        // methods is shown.
        WebView.close();
            }
        });

    }

    /**
     * Shared listener for the COPPA and buy-limit views. It is set during class initialisation, so
     * it is non-null by the time the show methods use it.
     */
    private static TermsOfServiceEventListener tosEventListner = new TermsOfServiceEventListener() {
        @Override
        public void onEvent(TermsOfServiceState state) {

            switch (state) {
                case OPENED:
                    Log.Print("showUIView onOpened");
                    SendMessageToUnity("OnViewOpened","2");
                    break;

                case CLOSED:
                    Log.Print("showUIView onClosed");
                    SendMessageToUnity("OnViewOpened","1");
                    break;

                case FAILED:
                    Log.Print("showUIView onFailed");
                    SendMessageToUnity("OnViewOpened","0");
                    break;

                default:
                    break;
            }
        }
    };
    @SuppressWarnings("unused")
    private static int getCoppaStatus() {

        // Returns -1 when anything throws, e.g. when there is no session yet; otherwise it returns
        // whatever TosDataManager reports for the player.
        int result = -1;
        try {
            String playerID = session.getPlayerID();
            Activity activity = UnityPlayer.currentActivity;

            result = TosDataManager.getCoppaStatus(activity, playerID);
        } catch (Exception e) {
            PrintStackTrace(e);
        }

        return result;
    }

    @SuppressWarnings("unused")
    private static void getBuyLimitLevel() {
        try {
            TermsOfService.GetBuyLimitLevelListener onGetBuyLimitLevelListener = new TermsOfService.GetBuyLimitLevelListener() {
                @Override
                public void onGetBuyLimitLevel(int buyLimitLevel) {
                    Log.Print("_getBuyLimitLevel : " + buyLimitLevel);
                    // The level is sent to Unity as decimal text, e.g. 3 becomes "3".
                    SendMessageToUnity("OnGetBuyLimitLevel", Integer.toString(buyLimitLevel));
                }
            };
            TermsOfService.getBuyLimitLevel(onGetBuyLimitLevelListener);
        }
        catch (Exception e) {
            PrintStackTrace(e);
        }
    }


    // ===================================================== //
    // Common
    // ===================================================== //
    // Device Cookie 등록
    @SuppressWarnings("unused")
    public static void registerDeviceCookie()
    {
        Map<String, String> cookies = new HashMap<>();
        // The device key cookie holds the Android ID, and the same map is set below for both forms
        // of the domain.
        cookies.put("NMDeviceKey", Common.getAndroidID());
        CookieHelper.setCookies(UnityPlayer.currentActivity, "zalvovan.net", cookies);
        CookieHelper.setCookies(UnityPlayer.currentActivity, ".zalvovan.net", cookies);
    }

    @SuppressWarnings("unused")
    public static void showCouponView() {
        Common.runOnUiThred(new Runnable() {
            @Override
            public void run() {
                // The coupon, support and guide views each post to the UI thread and share
                // showWebView's messages.
                showWebView(new Coupon());
            }
        });
    }

    @SuppressWarnings("unused")
    public static void showCSView() {
        Common.runOnUiThred(new Runnable() {
            @Override
            public void run() {
                showWebView(new CustomerSupport.Home());
            }
        });
    }

    @SuppressWarnings("unused")
    public static void showGuideView() {
        Common.runOnUiThred(new Runnable() {
            @Override
            public void run() {
                showWebView(new CustomerSupport.Guide());
            }
        });
    }

    public static int setLocalNotification(int pushId, String title, int delayInSeconds, boolean badge, String deeplink) {
        Map<String, Object> extras = new HashMap<>();
        // badge is always present in the extras; deeplink is added only when non-empty, and a null
        // deeplink throws here.
        extras.put("badge", badge);

        if (!deeplink.isEmpty()) {
            extras.put("deeplink", deeplink);
        }

        final PushNotificationPayload pushNotificationPayload = new PushNotificationPayload();
        // The title becomes the notification message, with the extras attached. The method returns
        // the SDK's result unchanged.
        pushNotificationPayload.setMessage(title);
        pushNotificationPayload.setExtras(extras);

        // delayInSeconds is passed as the delay argument.
        return LocalPushNotification.INSTANCE.setLocalNotification(UnityPlayer.currentActivity.getApplicationContext(),
                pushId,
                delayInSeconds,
                pushNotificationPayload);
    }

    public static void cancelLocalNotification(int pushId) {
        // The outcome is only logged; Unity learns nothing except through its return value, which
        // this method does not pass on.
        if (LocalPushNotification.INSTANCE.cancelLocalNotification(UnityPlayer.currentActivity.getApplicationContext(), pushId)) {
            Log.Print("Push Cancel Ok (pushId:" + pushId + ")");
        } else {
            Log.PrintError("Push Cancel Fail (pushId:" + pushId + ")");
        }
    }

    public static void cancelAllLocalNotifications() {
        try {
            // Uses the application context, not the activity itself; failures are logged only.
            LocalPushNotification.INSTANCE.cancelAllLocalNotifications(UnityPlayer.currentActivity.getApplicationContext());
        }
        catch (Exception e) {
            PrintStackTrace(e);
        }
    }

    public static String getCountryCode() {
        String country_code="";
        try {
            // Reads the singleton directly rather than the session field, so an exception when no
            // session exists yields "". A null from the SDK is returned as is.
            country_code = Session.getInstance().getCountryCode();
            return country_code;
        }catch (Exception e) { PrintStackTrace(e); }
        return country_code;
    }

    public static String getJoinedCountryCode() {
        String country_code="";
        try {
            // Same pattern as getCountryCode: "" only when an exception is thrown.
            country_code = Session.getInstance().getJoinedCountryCode();
            return country_code;
        }catch (Exception e) { PrintStackTrace(e); }
        return country_code;
    }

    public static String getPlayerId() {
        String returnValue="";
        try {
            // Also reads the singleton, so it works even if this class's session field has not
            // been set.
            returnValue = Session.getInstance().getPlayerID();
            return returnValue;
        }catch (Exception e) { PrintStackTrace(e);}
        return returnValue;
    }

    public static String getTimeZone() {
        String returnValue="";
        try {
            // Read from the SDK's Util without any session; "" only on an exception.
            returnValue = Util.getTimeZone();
            return returnValue;
        }catch (Exception e) {PrintStackTrace(e); }
        return returnValue;
    }

    public static void getAllowPushNotification() {
        PushNotification.INSTANCE.getAllowPushNotification(UnityPlayer.currentActivity.getApplicationContext(), new Function2<Result, PushNotification.AllowTypes, Unit>() {
            @Override
            public Unit invoke(Result result, PushNotification.AllowTypes allowTypes) {
                if (result.isSuccess()) {
                    Log.Print("getAllowPushNotification success. \n"
                            + "notice : " + allowTypes.getNotice() + "\n"
                            + "Game : " + allowTypes.getGame() + "\n"
                            + "nightNotice : " + allowTypes.getNightNotice());
                    try {
                        JSONObject jsonObject_allowTypes = new JSONObject();
                        // Each flag is true only when its type is ON. Example payload:
                        // {"notice":true,"game":false,"nightNotice":true}.
                        jsonObject_allowTypes.put("notice", allowTypes.getNotice()==PushNotification.AllowType.ON);
                        jsonObject_allowTypes.put("game", allowTypes.getGame()==PushNotification.AllowType.ON);
                        jsonObject_allowTypes.put("nightNotice", allowTypes.getNightNotice()==PushNotification.AllowType.ON);
                        SendMessageToUnity("OnGetAllowPushNotification", jsonObject_allowTypes.toString());
                    } catch (JSONException e) {
                        PrintStackTrace(e);
                        // A JSON failure reuses the result's code, which belongs to a successful
                        // result.
                        SendMessageToUnity("OnGetAllowPushNotificationFail", Integer.toString(result.getCode()));
                    }
                } else {
                    Log.Print("getAllowPushNotification fail " + result);
                    SendMessageToUnity("OnGetAllowPushNotificationFail", Integer.toString(result.getCode()));
                }

                // null satisfies the Kotlin Unit return type from Java.
                return null;
            }
        });
    }

    public static void setAllowPushNotification(boolean allowNoticePushAlarm,boolean allowGamePushAlarm,boolean allowNightPushAlarm) {
        PushNotification.AllowType noticeType, gameType, nightType;
        // Each boolean maps to ON for true and OFF for false, and all three are sent together in
        // one AllowTypes.
        noticeType = allowNoticePushAlarm? PushNotification.AllowType.ON : PushNotification.AllowType.OFF;
        gameType = allowGamePushAlarm? PushNotification.AllowType.ON : PushNotification.AllowType.OFF;
        nightType = allowNightPushAlarm? PushNotification.AllowType.ON : PushNotification.AllowType.OFF;

        PushNotification.AllowTypes allowTypes = 
                new PushNotification.AllowTypes(noticeType, gameType, nightType);

        PushNotification.INSTANCE.setAllowPushNotification(
                UnityPlayer.currentActivity.getApplicationContext(), allowTypes, new Function1<Result, Unit>() {
            @Override
            public Unit invoke(Result result) {
                if (result.isSuccess()) {
                    Log.Print("setAllowPushNotification success");
                    SendMessageToUnity("OnSetAllowPushNotification","");
                } else {
                    Log.Print("setAllowPushNotification fail");
                    // The payload on failure is the result code as text; on success it is empty.
                    SendMessageToUnity("OnSetAllowPushNotificationFail", Integer.toString(result.getCode()));
                }
                return null;
            }
        });
    }

    public static String GetPushRegistrationId(){
        String returnValue="";
        try {
            // Builds a new data manager each call and returns the stored ID; "" only on an
            // exception.
            returnValue =new PushNotificationDataManager(UnityPlayer.currentActivity).loadRegistrationId();
            return returnValue;
        }catch (Exception e) {PrintStackTrace(e); }
        return returnValue;
    }

    // ===================================================== //
    // Activity Life Cycle
    // ===================================================== //
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards in a fixed order: the Play Games plugin first, then the session once it exists,
        // then the Facebook manager once create has run.
        UnityPluginGooglePlus.onActivityResult(requestCode, resultCode);
        if (session != null) session.onActivityResult(requestCode, resultCode, data);
        
        if(faceBookCallbackManager != null) faceBookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public static void onResume() {
        // Lifecycle calls before setZone are no-ops for the SDK.
        if (session != null) session.onResume();
    }
    public static void onPause() { if (session != null) session.onPause(); }
    public static void onStop() { if (session != null) session.onStop(); }
    public static void onDestroy() { if (session != null) session.onDestroy(); }
    /**
     * A static Session call, so new intents are forwarded even before a session exists.
     */
    public static void onNewIntent(Intent intent) { Session.onNewIntent(UnityPlayer.currentActivity.getApplicationContext(), intent); }
    public static void onConfigurationChanged(android.content.res.Configuration newConfig) { if (session != null) session.onConfigurationChanged(newConfig); }
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The session receives the permission results only once it exists; earlier results are not
        // kept for later.
        if (session != null) session.onRequestPermissionsResult(requestCode, permissions, grantResults); }

    public static boolean isMuted() {
        boolean muted = false;
        try {
            if (UnityPlayer.currentActivity == null) return false;
            AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // Only silent mode counts as muted; vibrate and normal both return false, as does a
            // missing activity.
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) muted = true;
        } catch (Exception e) {
            // Treated as not muted
        }
        return muted;
    }

    public static void RequestNotificationPermission() {
        // Asks only when the current permission code is -1; for any other code nothing is
        // requested and Unity gets no message.
        if (PushNotification.getCurrentNotificationPermissionCode(UnityPlayer.currentActivity.getApplicationContext()) == -1) {
            PushNotification.requestNotificationPermission(UnityPlayer.currentActivity.getApplicationContext(), new PushNotification.NotificationPermissionResultListener() {
                @Override
                public void onRequestPermissionResult(int permissionResultCode) {
                    Log.Print("RequestNotificationPermission : _permissionResultCode=" + Integer.toString(permissionResultCode));
                    SendMessageToUnity("OnRequestNotificationPermission", Integer.toString(permissionResultCode));
                }
            });
        }
    }

    public static int GetCurrentNotificationPermissionCode() {
        // Returns the SDK's code unchanged after logging it.
        int permissionResultCode = PushNotification.getCurrentNotificationPermissionCode(UnityPlayer.currentActivity.getApplicationContext());
        Log.Print("GetCurrentNotificationPermissionCode : _permissionResultCode=" + Integer.toString(permissionResultCode));
        return permissionResultCode;
    }

    public static void inviteFacebookFriends(String title, String body, String strfilter) {
    }




}
