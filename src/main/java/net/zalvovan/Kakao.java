/*
 * Gives the game a static entry point to KakaoTalk profile, friend list, messaging, story posting
 * and unlink requests, plus plain value types built from JSON replies. Each request method reads
 * the Activity held by the SessionImpl singleton. If none is set, it answers the listener at once
 * on the calling thread with a Result carrying code 196610 and "Activity is null", and with empty
 * data. Otherwise it wraps the caller's listener in one that logs the reply and forwards it to the
 * UI thread through that Activity, and passes the wrapper to the KakaoImpl singleton. A session
 * Activity must therefore be set before any request is made.
 */
package net.zalvovan;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalvovan.impl.KakaoImpl;
import net.zalvovan.impl.SessionImpl;

import org.json.JSONObject;

/**
 * All members are static and the class holds no state, so marking it abstract only stops it from
 * being instantiated directly.
 */
public abstract class Kakao {
    /**
     * Shared log tag for every method here and for the nested value classes' JSON constructors.
     */
    private static final String TAG = "Kakao";

    public static class KakaoProfile
    {
        /**
         * Never read from JSON; it stays null unless setPlayerID is called.
         */
        private String playerID;

        /**
         * Holds user_id as a decimal string, so a missing id becomes "0" rather than null.
         */
        private String kakaoID;    // user_id
        private String nickname;
        private String profileImageURL;
        private String hashedUserKey;
        /**
         * The defaults false here and true below match the fallbacks in the JSON constructor, so a
         * profile built with no arguments and one built from JSON lacking these keys agree.
         */
        private boolean messageBlocked = false;

        private boolean supportedDevice = true;

        public KakaoProfile() { }

        /**
         * Every key is read with an opt accessor, so absent keys never throw. Missing strings
         * become empty strings (not null), and a missing user_id becomes 0. json itself must be
         * non-null, because the log line calls toString on it first.
         */
        public KakaoProfile(JSONObject json)
        {
            Log.v(TAG, "json = " + json.toString());
            // For example, {"user_id":42} gives kakaoID "42", and {} gives "0".
            kakaoID = Long.toString(json.optLong("user_id"));
            nickname = json.optString("nickname");
            profileImageURL = json.optString("profile_image_url");
            hashedUserKey = json.optString("hashed_talk_user_id");
            messageBlocked = json.optBoolean("message_blocked", false);

            // Defaults to true, so a reply without this key is treated as coming from a supported
            // device.
            supportedDevice = json.optBoolean("supported_device", true);
        }

        public String getHashedUserKey() {
            return hashedUserKey;
        }

        public String getKakaoID() {
            return kakaoID;
        }

        /**
         * 메시지 수신 차단 여부를 리턴한다(return)
         */
        public boolean getMessageBlocked() {
            return messageBlocked;
        }

        /**
         * 카카오계정에 등록된 닉네임을 리턴한다(return)
         */
        public String getNickname() {
            return nickname;
        }

        /**
         * 마블플랫폼 계정 아이디를 리턴한다(return)
         */
        public String getPlayerID() {
            return playerID;
        }

        /**
         * 카카오계정에 등록된 사용자의 프로필 이미지 URL을 리턴한다(return).
         */
        public String getProfileImageURL() {
            return profileImageURL;
        }

        /**
         * 사용자가 카카오톡을 지원하는 기기를 사용하는지 여부를 리턴한다(return).
         */
        public boolean getSupportedDevice() {
            return supportedDevice;
        }

        public void setKakaoID(String kakaoID) {
            this.kakaoID = kakaoID;
        }

        /**
         * The only way playerID gets a value; the JSON constructor leaves it null.
         */
        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        /**
         * Builds one line with all seven fields in a fixed order; null fields print as "null", and
         * booleans are spelled out explicitly.
         */
        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("KakaoProfile{");
            sb.append("playerID=").append(playerID).append(",");
            sb.append("kakaoUserID=").append(kakaoID).append(",");
            sb.append("nickname=").append(nickname).append(",");
            sb.append("profileImageUrl=").append(profileImageURL).append(",");
            sb.append("hashedUserKey=").append(hashedUserKey).append(",");
            sb.append("messageBlocked=").append(messageBlocked ? "true" : "false").append(",");
            sb.append("supportedDevice=").append(supportedDevice ? "true" : "false");
            sb.append("}");
            return sb.toString();
        }
    }


    /**
     * 유저 카카오톡 프로파일 요청 리스너
     *
     * @see Kakao#requestMyProfile(RequestMyProfileListener)
     */
    public static interface RequestMyProfileListener {
        /**
         * Called once per requestMyProfile. On the normal path it runs on the UI thread; when no
         * session Activity exists, it runs synchronously on the caller's thread.
         */
        void onReceived(Result result, KakaoProfile profile);
    }

    /**
     * 친구목록 불러오기 리스너
     *
     * @see Kakao#requestFriends(RequestFriendsListener)
     */
    public static interface RequestFriendsListener {
        /**
         * Both lists are non-null on the no-Activity path, since fresh empty ArrayLists are passed
         * there.
         */
        void onReceived(Result result, List<Kakao.KakaoProfile> appBuddyList, List<Kakao.KakaoProfile> buddyList);
    }

    /**
     * 카카오톡 메시지 전송 결과 리스너
     *
     * @see Kakao#sendMessage(Kakao.KakaoProfile, String, Bitmap, String, Map, Kakao.SendMessageListener)
     * @see Kakao#sendMessage(Kakao.KakaoProfile, String, String, Map, Kakao.SendMessageListener)
     */
    public static interface SendMessageListener extends Kakao.ResponseListener {
        void onSend(Result result);
    }

    /**
     * 카카오 스토리 메시지 전송 결과 리스너
     *
     * @see Kakao#postStory(Bitmap, String, String, Kakao.PostStoryListener)
     */
    public static interface PostStoryListener extends Kakao.ResponseListener {
        void onPost(Result result);
    }

    /**
     * User unlink 결과 리스너
     *
     * @see Kakao#unregister(UnregisterListener)
     */
    public static interface UnregisterListener extends ResponseListener {
        void onUnregister(Result result);
    }

    /**
     * Inviter 요청 결과 리스너
     */
    public static interface RequestInviterListener extends ResponseListener {
        void onReceived(Result result, Kakao.Inviter inviter);
    }

    /**
     * Marker with no methods. The send, story, unregister and invitation listeners extend it,
     * while the profile and friends listeners do not.
     */
    public static interface ResponseListener {

    }

    /**
     * InvitationEvent 리스트 요청 결과 리스너
     */
    public static interface RequestInvitationEventListListener extends ResponseListener {
        /**
         * Receives the sender summary together with the list of events in a single callback.
         */
        void onReceived(Result result, InvitationSender invitationSender, List<InvitationEvent> invitationEventList);
    }

    /**
     * Invitee 리스트 요청 결과 리스너
     */
    public static interface RequestAcceptedInviteesListener extends ResponseListener {
        void onReceived(Result result, List<Kakao.Invitee> inviteeList);
    }

    /**
     * KakaoTalk API 객체를 얻어온다(get).
     */
    public static com.kakao.api.Kakao getKakao() {
        // Returns KakaoImpl's object directly, with no session check or API logging, unlike the
        // request methods below.
        return KakaoImpl.getKakao();
    }

    /**
     * KakaoTalk application을 실행하기 위한 url 정보를 리턴한다(return).
     *
     * @see Kakao#postStory(Bitmap, String, String, Kakao.PostStoryListener)
     * @see Kakao#sendMessage(Kakao.KakaoProfile, String, Bitmap, String, Map, Kakao.SendMessageListener)
     * @see Kakao#sendMessage(Kakao.KakaoProfile, String, String, Map, Kakao.SendMessageListener)
     * @return executeUrl
     */
    public static String getExecuteUrl() {
        // Does not need a session Activity, so it can be called before the session is set up; the
        // URL comes from the KakaoImpl singleton unchanged.
        Log.APICalled("String Kakao.getExecuteUrl()", null);

        String executeUrl = KakaoImpl.getInstance().getExecuteUrl();

        String message = "executeUrl : " + executeUrl;
        Log.d(TAG, message);

        Log.APIReturn("String Kakao.getExecuteUrl()", message);
        return executeUrl;
    }

    /**
     * 카카오톡에 등록된 사용자정보를 가져온다(get).
     * @param listener
     */
    public static void requestMyProfile(final Kakao.RequestMyProfileListener listener) {
        // The parameter text is built once and sent both to the API call log and the debug log.
        String message = "Parameters" + "\n" + "listener : " + listener;
        Log.APICalled("void Kakao.requestMyProfile()", message);
        Log.d(TAG, message);
        // This Activity serves two purposes: it supplies the application context for KakaoImpl,
        // and it provides runOnUiThread for delivering the reply.
        final Activity activity = SessionImpl.getInstance().getActivity();
        // Early exit: the listener is invoked before the method returns, on the caller's thread
        // rather than posted to the UI thread. The profile passed is a fresh empty instance,
        // separate from the one that was logged.
        if(activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, "Activity is null");
            KakaoProfile profile = new KakaoProfile();
            message = result + "\n" + "profile : " + profile;
            Log.d(TAG, "requestMyProfile_callback " + message);
            Log.APICallback("void Kakao.requestMyProfile()", message);
            if (listener != null) {
                listener.onReceived(result, new KakaoProfile());
            }
            return;
        }
        // The wrapper is always handed to KakaoImpl, even when the caller passed a null listener,
        // so the reply is still logged. The null check happens only at delivery time.
        final Kakao.RequestMyProfileListener _listener = new Kakao.RequestMyProfileListener() {
            @Override
            public void onReceived(Result result, KakaoProfile profile) {
                String message = result + "\n" + "profile : " + profile;
                Log.d(TAG, "requestMyProfile_callback " + message);
                Log.APICallback("void Kakao.requestMyProfile()", message);

                if (listener != null) {
                    // runOnUiThread runs the task immediately when already on the UI thread;
                    // otherwise it queues the task. The Activity captured is the one present when
                    // the request was made, not whatever the session holds when the reply arrives.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, profile);
                        }
                    });
                }
            }
        };
        // Passes the application context rather than the Activity, so KakaoImpl does not hold onto
        // the Activity for the duration of the request.
        KakaoImpl.getInstance().requestMyProfile(activity.getApplicationContext(), _listener);
    }

    /**
     * 친구목록을 가져온다(get).
     * @see Kakao#sendMessage(Kakao.KakaoProfile, String, Bitmap, String, Map, Kakao.SendMessageListener)
     * @see Kakao#sendMessage(Kakao.KakaoProfile, String, String, Map, Kakao.SendMessageListener)
     * @param listener
     */
    public static void requestFriends(final Kakao.RequestFriendsListener listener) {
        String message = "Parameters" + "\n" + "listener : " + listener;
        Log.APICalled("void Kakao.requestFriends()", message);
        Log.d(TAG, message);
        // Follows the same session check and wrapper pattern as requestMyProfile, but with two
        // lists in the reply.
        final Activity activity = SessionImpl.getInstance().getActivity();
        if(activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, "Activity is null");
            List<Kakao.KakaoProfile> appBuddyList = new ArrayList<Kakao.KakaoProfile>();
            List<Kakao.KakaoProfile> buddyList = new ArrayList<Kakao.KakaoProfile>();
            message = result + "\n" + "appBuddyList : " + appBuddyList + "\n" + "buddyList : " + buddyList;
            Log.d(TAG, "requestFriends_callback " + message);
            Log.APICallback("void Kakao.requestFriends()", message);
            if (listener != null) {
                listener.onReceived(result, appBuddyList, buddyList);
            }
            return;
        }
        // Logs both lists, then hands the same list references to the caller on the UI thread.
        final Kakao.RequestFriendsListener _listener = new Kakao.RequestFriendsListener() {
            @Override
            public void onReceived(Result result, List<Kakao.KakaoProfile> appBuddyList, List<Kakao.KakaoProfile> buddyList) {
                String message = result + "\n" + "appBuddyList : " + appBuddyList + "\n" + "buddyList : " + buddyList;
                Log.d(TAG, "requestFriends_callback " + message);
                Log.APICallback("void Kakao.requestFriends()", message);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, appBuddyList, buddyList);
                        }
                    });
                }
            }
        };
        // Uses the application context, as requestMyProfile does.
        KakaoImpl.getInstance().requestFriends(activity.getApplicationContext(), _listener);
    }

    /**
     * 카카오톡으로 메시지를 전송한다(send).
     * @see Kakao#requestFriends(Kakao.RequestFriendsListener)
     * @see Kakao#getExecuteUrl()
     * @param friend
     * @param templateId
     * @param executeUrl
     * @param tags
     * @param listener
     */
    public static void sendMessage(final Kakao.KakaoProfile friend, final String templateId, final String executeUrl,
                                   final Map<String, String> tags, final Kakao.SendMessageListener listener) {
        String message = "Parameters"
                + "\n" + "receiver : " + friend
                + "\n" + "templateID : " + templateId
                + "\n" + "executeUrl : " + executeUrl
                + "\n" + "tags : " + tags
                + "\n" + "listener: " + listener;
        Log.APICalled("void Kakao.sendMessage()", message);
        Log.d(TAG, message);
        // Without a session Activity, onSend receives the 196610 result synchronously, and nothing
        // is passed to KakaoImpl.
        final Activity activity = SessionImpl.getInstance().getActivity();
        if(activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, "Activity is null");
            message = result.toString();
            Log.d(TAG, "sendMessage_callback " + message);
            Log.APICallback("void Kakao.sendMessage()", message);
            if (listener != null) {
                listener.onSend(result);
            }
            return;
        }
        // Logs the Result text, then forwards the same Result object on the UI thread.
        final Kakao.SendMessageListener _listener = new Kakao.SendMessageListener() {
            @Override
            public void onSend(Result result) {
                String message = result.toString();
                Log.d(TAG, "sendMessage_callback " + message);
                Log.APICallback("void Kakao.sendMessage()", message);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSend(result);
                        }
                    });
                }
            }
        };
        // Shares the KakaoImpl.sendMessage call with the image overload, passing null in the image
        // slot; this overload is the image-less case.
        KakaoImpl.getInstance().sendMessage(activity.getApplicationContext(), friend, templateId,
                                           null, executeUrl, tags, _listener);
    }

    /**
     * 이미지를 포함하여 카카오톡으로 메시지를 전송한다(send).
     * @see Kakao#requestFriends(Kakao.RequestFriendsListener)
     * @see Kakao#getExecuteUrl()
     * @param friend
     * @param templateId
     * @param avatarImage
     * @param executeUrl
     * @param tags
     * @param listener
     */
    public static void sendMessage(final Kakao.KakaoProfile friend, final String templateId, final Bitmap avatarImage,
                                   final String executeUrl, final Map<String, String> tags, final Kakao.SendMessageListener listener) {
        String message = "Parameters"
                + "\n" + "receiver : " + friend
                + "\n" + "templateID : " + templateId
                + "\n" + "image : " + avatarImage
                + "\n" + "executeUrl : " + executeUrl
                + "\n" + "tags : " + tags
                + "\n" + "listener: " + listener;
        Log.APICalled("void Kakao.sendMessage()", message);
        Log.d(TAG, message);
        // Applies the same session check as the text-only overload; the Bitmap is only logged
        // before this point.
        final Activity activity = SessionImpl.getInstance().getActivity();
        if(activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, "Activity is null");
            message = result.toString();
            Log.d(TAG, "sendMessage_callback " + message);
            Log.APICallback("void Kakao.sendMessage()", message);
            if (listener != null) {
                listener.onSend(result);
            }
            return;
        }
        // This wrapper is identical to the one in the text-only overload, so both overloads report
        // results the same way.
        final Kakao.SendMessageListener _listener = new Kakao.SendMessageListener() {
            @Override
            public void onSend(Result result) {
                String message = result.toString();
                Log.d(TAG, "sendMessage_callback " + message);
                Log.APICallback("void Kakao.sendMessage()", message);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSend(result);
                        }
                    });
                }
            }
        };
        // avatarImage goes to KakaoImpl as given, in the same position where the other overload
        // passes null.
        KakaoImpl.getInstance().sendMessage(activity.getApplicationContext(), friend, templateId,
                                           avatarImage, executeUrl, tags, _listener);
    }

    /**
     * 카카오 스토리에 게시물을 등록한다.
     * @see PostStoryListener
     * @param imageSrc
     * @param content
     * @param executeUrl
     * @param listener
     */
    public static void postStory(final Bitmap imageSrc, final String content, final String executeUrl,
                                      final Kakao.PostStoryListener listener)
    {
        // The log labels content as "message" and imageSrc as "image".
        String message = "Parameters" + "\n" + "image : " + imageSrc + "\n" + "message : " + content + "\n"
                + "executeUrl: " + executeUrl + "\n" + "listener: " + listener;
        Log.APICalled("void Kakao.postStory()", message);
        Log.d(TAG, message);
        // If this Activity is null, onPost receives the 196610 result on the calling thread.
        final Activity activity = SessionImpl.getInstance().getActivity();
        if(activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, "Activity is null");
            message = result.toString();
            Log.d(TAG, "postStory_callback " + message);
            Log.APICallback("void Kakao.postStory()", message);
            if (listener != null) {
                listener.onPost(result);
            }
            return;
        }
        // Logs under the postStory_callback label, then forwards on the UI thread.
        final Kakao.PostStoryListener _listener = new Kakao.PostStoryListener() {
            @Override
            public void onPost(Result result) {
                String message = result.toString();
                Log.d(TAG, "postStory_callback " + message);
                Log.APICallback("void Kakao.postStory()", message);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPost(result);
                        }
                    });
                }
            }
        };
        // Unlike the other requests, passes the Activity itself rather than its application
        // context.
        KakaoImpl.getInstance().postStory(activity, imageSrc, content, executeUrl, _listener);
    }

    /**
     * 카카오톡 계정으로부터 등록을 해제한다(Unregister).
     * @param listener
     */
    public static void unregister(final Kakao.UnregisterListener listener) {
        String message = "Parameters"
                + "\n" + "listener : " + listener;
        Log.APICalled("void Kakao.unregister()", message);
        Log.d(TAG, message);
        // Unlinking follows the same guard: with no session Activity, onUnregister receives the
        // 196610 result at once, and KakaoImpl is not called.
        final Activity activity = SessionImpl.getInstance().getActivity();
        if(activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, "Activity is null");
            message = result.toString();
            Log.d(TAG, "unregister_callback " + message);
            Log.APICallback("void Kakao.unregister()", message);
            if (listener != null) {
                listener.onUnregister(result);
            }
            return;
        }
        // Logs the Result text before forwarding it to the UI thread.
        final Kakao.UnregisterListener _listener = new Kakao.UnregisterListener() {
            @Override
            public void onUnregister(Result result) {
                String message = result.toString();
                Log.d(TAG, "unregister_callback " + message);
                Log.APICallback("void Kakao.unregister()", message);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUnregister(result);
                        }
                    });
                }
            }
        };
        // Uses the application context, like the profile, friends and message requests.
        KakaoImpl.getInstance().unregister(activity.getApplicationContext(), _listener);
    }

    //----------------- Inviter 내부 객체 선언 시작 ---------------------
    public static class Inviter {
        /**
         * user_id is stored as a string, giving "0" when the key is missing.
         */
        private String kakaoID;    // user_id
        private String nickname;
        private String profileImageURL;
        /**
         * eventID and receiverReward come only from the nested invitation_event object, so they
         * stay null (not empty) when that object is absent.
         */
        private String eventID;
        private String receiverReward;
        private String invitationURL;
        private int totalReceiversCount;

        public Inviter() {}

        /**
         * For example, {"user_id":7,"invitation_url":"u"} yields kakaoID "7", invitationURL "u",
         * empty nickname and profileImageURL, null eventID and receiverReward, and
         * totalReceiversCount 0.
         */
        public Inviter(JSONObject json)
        {
            Log.d(TAG, "json = " + json.toString());
            // optJSONObject returns null when the key is missing or not an object, and that null
            // skips both nested reads.
            JSONObject object = json.optJSONObject("invitation_event");
            if(object != null) {
                eventID = object.optString("id");
                receiverReward = object.optString("receiver_reward");
            }

            invitationURL = json.optString("invitation_url");
            kakaoID = Long.toString(json.optLong("user_id"));
            nickname = json.optString("nickname");
            profileImageURL = json.optString("profile_image_url");
            // Defaults to 0 when the key is absent.
            totalReceiversCount = json.optInt("total_receivers_count", 0);
        }

        // 초대 이벤트의 ID.
        public String getEventID()
        {
            return eventID;
        }

        // 초대장의 URL.
        public String getInvitationURL()
        {
            return invitationURL;
        }

        // 카카오톡에 등록된 Inviter 정보중 사용자 ID.
        public String getKakaoID()
        {
            return kakaoID;
        }

        // 카카오톡에 등록된 Inviter 정보중 닉네임.
        public String getNickname()
        {
            return nickname;
        }

        // 카카오톡에 등록된 Inviter 정보중 프로파일 이미지.
        public String getProfileImageURL()
        {
            return profileImageURL;
        }

        // 초대 이벤트의 receiver 리워드 입니다.
        public String getReceiverReward()
        {
            return receiverReward;
        }

        // Inviter 가 초대한 총 인원입니다.
        public int getTotalReceiversCount()
        {
            return totalReceiversCount;
        }


        public void setEventID(String eventID) {
            this.eventID = eventID;
        }

        public void setInvitationURL(String invitationURL) {
            this.invitationURL = invitationURL;
        }

        public void setKakaoID(String kakaoID) {
            this.kakaoID = kakaoID;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setProfileImageURL(String profileImageURL) {
            this.profileImageURL = profileImageURL;
        }

        public void setReceiverReward(String receiverReward) {
            this.receiverReward = receiverReward;
        }

        public void setTotalReceiversCount(int totalReceiversCount) {
            this.totalReceiversCount = totalReceiversCount;
        }

        /**
         * Lists all seven fields in declaration order; fields that were never filled print as
         * "null".
         */
        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("KakaoProfile{");
            sb.append("kakaoUserID=").append(kakaoID).append(",");
            sb.append("nickname=").append(nickname).append(",");
            sb.append("profileImageUrl=").append(profileImageURL).append(",");
            sb.append("eventID=").append(eventID).append(",");
            sb.append("receiverReward=").append(receiverReward).append(",");
            sb.append("invitationURL=").append(invitationURL).append(",");
            sb.append("totalReceiversCount=").append(totalReceiversCount);
            sb.append("}");
            return sb.toString();
        }
    }
    //----------------- Inviter 내부 객체 선언 종료 ---------------------

    //----------------- InvitationSender 내부 객체 선언 시작 ---------------------
    public static class InvitationSender {

        /**
         * Both fields come from the top level of the JSON reply.
         */
        private String invitationURL;
        private int totalReceiversCount;

        public InvitationSender() {}

        /**
         * A missing invitation_url gives an empty string, and a missing total_receivers_count
         * gives 0.
         */
        public InvitationSender(JSONObject json)
        {
            Log.v(TAG, "json = " + json.toString());
            invitationURL = json.optString("invitation_url");
            totalReceiversCount = json.optInt("total_receivers_count", 0);
        }

        /**
         * Sender 가 가진 초대장의 URL.
         */
        public String getInvitationURL() {
            return invitationURL;
        }

        /**
         * 해당 게임에서 Sender 가 초대한 총 인원입니다.
         */
        public int getTotalReceiversCount() {
            return totalReceiversCount;
        }

        public void setInvitationURL(String invitationURL) {
            this.invitationURL = invitationURL;
        }

        public void setTotalReceiversCount(int totalReceiversCount) {
            this.totalReceiversCount = totalReceiversCount;
        }

        /**
         * Prints the two fields on one line for the callback logs.
         */
        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("KakaoProfile{");
            sb.append("invitationURL=").append(invitationURL).append(",");
            sb.append("totalReceiversCount=").append(totalReceiversCount);
            sb.append("}");
            return sb.toString();
        }
    }
    //----------------- InvitationSender 내부 객체 선언 종료 ---------------------

    //----------------- InvitationEvent 내부 객체 선언 시작 ---------------------
    public static class InvitationEvent {
        /**
         * Holds the event id as the raw "id" string from the reply.
         */
        private String eventID;
        /**
         * Read from the key max_sender_rewards_count, with a fallback of 0.
         */
        private int maxSenderRewardCount;
        /**
         * startsAt and endsAt hold the reply's text as-is; they are not parsed into times.
         */
        private String startsAt;
        private String endsAt;
        private String senderReward;
        private String receiverReward;

        public InvitationEvent() {}

        /**
         * Every string key falls back to an empty string, so a constructed event never has null
         * fields. Only the no-argument constructor leaves them null.
         */
        public InvitationEvent(JSONObject json)
        {
            Log.v(TAG, "json = " + json.toString());
            eventID = json.optString("id");
            maxSenderRewardCount = json.optInt("max_sender_rewards_count", 0);
            startsAt = json.optString("starts_at");
            endsAt = json.optString("ends_at");
            senderReward = json.optString("sender_reward");
            receiverReward = json.optString("receiver_reward");
        }

        /**
         * 이벤트가 종료되는 시각.
         */
        public String getEndsAt() {
            return endsAt;
        }

        /**
         * 초대 이벤트의 ID.
         */
        public String getEventID() {
            return eventID;
        }

        /**
         * sender 가 받을 수 있는 최대 리워드 횟수.
         */
        public int getMaxSenderRewardCount() {
            return maxSenderRewardCount;
        }

        /**
         * 참여자가 이 재화를 받을 수 있습니다.
         */
        public String getReceiverReward() {
            return receiverReward;
        }

        /**
         * 초대자가 이 재화를 받을 수 있습니다.
         */
        public String getSenderReward() {
            return senderReward;
        }

        /**
         * 이벤트가 시작되는 시각.
         */
        public String getStartsAt() {
            return startsAt;
        }

        public void setEndsAt(String endsAt) {
            this.endsAt = endsAt;
        }

        public void setEventID(String eventID) {
            this.eventID = eventID;
        }

        public void setMaxSenderRewardCount(int maxSenderRewardCount) {
            this.maxSenderRewardCount = maxSenderRewardCount;
        }

        public void setReceiverReward(String receiverReward) {
            this.receiverReward = receiverReward;
        }

        public void setSenderReward(String senderReward) {
            this.senderReward = senderReward;
        }

        public void setStartsAt(String startsAt) {
            this.startsAt = startsAt;
        }

        /**
         * Prints the six fields in the same order the constructor reads them.
         */
        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("KakaoProfile{");
            sb.append("eventID=").append(eventID).append(",");
            sb.append("maxSenderRewardCount=").append(maxSenderRewardCount).append(",");
            sb.append("startsAt=").append(startsAt).append(",");
            sb.append("endsAt=").append(endsAt).append(",");
            sb.append("senderReward=").append(senderReward).append(",");
            sb.append("receiverReward=").append(receiverReward);
            sb.append("}");
            return sb.toString();
        }
    }
    //----------------- InvitationEvent 내부 객체 선언 종료 ---------------------

    //----------------- Invitee 내부 객체 선언 시작 ---------------------
    public static class Invitee {
        /**
         * Holds user_id as a decimal string, which is "0" when absent.
         */
        private String kakaoID;
        private String nickname;
        private String profileImageURL;
        private String senderRewardState;
        private String receiverRewardState;
        private String senderReward;
        /**
         * Filled from the reply key created_at.
         */
        private String createAt;

        public Invitee() {}

        /**
         * A missing key leaves an empty string in each string field, except kakaoID, which becomes
         * "0".
         */
        public Invitee(JSONObject json)
        {
            Log.d(TAG, "json = " + json.toString());
            kakaoID = Long.toString(json.optLong("user_id"));
            nickname = json.optString("nickname");
            profileImageURL = json.optString("profile_image_url");
            senderRewardState = json.optString("sender_reward_state");
            receiverRewardState = json.optString("receiver_reward_state");
            senderReward = json.optString("sender_reward");
            createAt = json.optString("created_at");
        }

        /**
         * 가입한 날짜
         */
        public String getCreateAt() {
            return createAt;
        }

        /**
         * 카카오톡에 등록된 Invitee 정보중 사용자 ID
         */
        public String getKakaoID() {
            return kakaoID;
        }

        /**
         * 카카오톡에 등록된 Invitee 정보중 닉네임
         */
        public String getNickname() {
            return nickname;
        }

        /**
         * 카카오톡에 등록된 Invitee 정보중 프로파일 이미지
         */
        public String getProfileImageURL() {
            return profileImageURL;
        }

        /**
         * Receiver 의 리워드 상태
         */
        public String getReceiverRewardState() {
            return receiverRewardState;
        }

        /**
         * Sender 의 리워드
         */
        public String getSenderReward() {
            return senderReward;
        }

        /**
         * Sender 의 리워드 상태
         */
        public String getSenderRewardState() {
            return senderRewardState;
        }

        public void setCreateAt(String createAt) {
            this.createAt = createAt;
        }

        public void setKakaoID(String kakaoID) {
            this.kakaoID = kakaoID;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setProfileImageURL(String profileImageURL) {
            this.profileImageURL = profileImageURL;
        }

        public void setReceiverRewardState(String receiverRewardState) {
            this.receiverRewardState = receiverRewardState;
        }

        public void setSenderReward(String senderReward) {
            this.senderReward = senderReward;
        }

        public void setSenderRewardState(String senderRewardState) {
            this.senderRewardState = senderRewardState;
        }

        /**
         * Prints all seven fields on one line; the creation value appears under the label
         * createAt.
         */
        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("KakaoProfile{");
            sb.append("kakaoUserID=").append(kakaoID).append(",");
            sb.append("nickname=").append(nickname).append(",");
            sb.append("profileImageURL=").append(profileImageURL).append(",");
            sb.append("senderRewardState=").append(senderRewardState).append(",");
            sb.append("receiverRewardState=").append(receiverRewardState).append(",");
            sb.append("senderReward=").append(senderReward).append(",");
            sb.append("createAt=").append(createAt);
            sb.append("}");
            return sb.toString();
        }
    }
    //----------------- Invitee 내부 객체 선언 종료 ---------------------
}
