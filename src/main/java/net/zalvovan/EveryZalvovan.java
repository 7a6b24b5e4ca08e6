/*
 * Public entry points for fetching the user's own profile and friend lists. Each request logs its
 * call, then takes the Activity held by SessionImpl. If there is none, it answers the listener at
 * once on the caller's thread with an error Result and empty data. Otherwise it wraps the caller's
 * listener in one that logs the callback and re-posts it to the UI thread, then hands the
 * application Context and that wrapper to EveryZalvovanImpl. EveryZalvovanProfile carries one
 * profile and can be filled from a JSON object.
 */
package net.zalvovan;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.impl.EveryZalvovanImpl;
import net.zalvovan.impl.SessionImpl;

import org.json.JSONObject;

/**
 * 네마블 아이디 프로필 및 친구목록을 가져오기 위한 클래스
 */
public abstract class EveryZalvovan {

    private static final String TAG = "EveryZalvovan";
    
    /**
     * 네마블 아이디 친구 목록을 조회합니다.
     *
     * @param listener
     */
    public static void requestFriends(final RequestFriendsListener listener) {
        // The same text goes to both the API-call log and the debug log; the listener appears
        // through its toString.
        String parameters = "Parameters" + "\n" + "listener" + " : " + listener;
        Log.APICalled("void EveryZalvovan.requestFriends()", parameters);
        Log.d(TAG, parameters);

        // Depends on an earlier session setup having stored an Activity; a null here is treated as
        // that setup not having happened.
        final Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            // Error path: no request is sent, and the listener runs synchronously on the calling
            // thread rather than through runOnUiThread as on success.
            Result result = new Result(196610, "Activity is null");
            // These lists only feed the log text. The listener below receives two other fresh
            // empty lists, never null.
            List<EveryZalvovanProfile> appBuddyList = new ArrayList<>();
            List<EveryZalvovanProfile> buddyList = new ArrayList<>();
            String callbackParam = result +
                    "\n" + "appBuddyList" + " : " + appBuddyList +
                    "\n" + "buddyList" + " : " + buddyList;
            Log.d(TAG, "requestFriends_callback " + callbackParam);
            Log.APICallback("void EveryZalvovan.requestFriends()", callbackParam);
            // A null listener is allowed; the call still logs and simply delivers nothing.
            if (listener != null) {
                listener.onReceived(result, new ArrayList<EveryZalvovanProfile>(), new ArrayList<EveryZalvovanProfile>());
            }
        } else {
            // Wrapper that logs the result before delivery and passes the result and both lists
            // through as the same references.
            RequestFriendsListener requestFriendsListener = new RequestFriendsListener() {
                @Override
                public void onReceived(final Result result, final List<EveryZalvovanProfile> appBuddyList, final List<EveryZalvovanProfile> buddyList) {
                    String callbackParam = result +
                            "\n" + "appBuddyList" + " : " + appBuddyList +
                            "\n" + "buddyList" + " : " + buddyList;
                    Log.d(TAG, "requestFriends_callback " + callbackParam);
                    Log.APICallback("void EveryZalvovan.requestFriends()", callbackParam);
                    if (listener != null) {
                        // 결과는 UI 스레드에서 전달
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onReceived(result, appBuddyList, buddyList);
                            }
                        });
                    }
                }
            };
            // The Impl gets the application Context, not the Activity. The Activity is held only
            // by the wrapper for the UI-thread hop, so it stays referenced until the callback
            // arrives.
            EveryZalvovanImpl.getInstance().requestFriends(activity.getApplicationContext(), requestFriendsListener);
        }
    }

    /**
     * 네마블 아이디 프로필 정보를 조회합니다.
     *
     * @param listener
     */
    public static void requestMyProfile(final RequestMyProfileListener listener) {
        String parameters = "Parameters" + "\n" + "listener" + " : " + listener;
        Log.APICalled("void EveryZalvovan.requestMyProfile()", parameters);
        Log.d(TAG, parameters);

        final Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, "Activity is null");
            // Unlike the friends path, the listener receives this same logged object, a profile
            // whose fields are all null.
            EveryZalvovanProfile profile = new EveryZalvovanProfile();
            String callbackParam = result + "\n" + "profile" + " : " + profile;
            Log.d(TAG, "requestMyProfile_callback " + callbackParam);
            Log.APICallback("void EveryZalvovan.requestMyProfile()", callbackParam);
            if (listener != null) {
                listener.onReceived(result, profile);
            }
        } else {
            // Mirrors the friends wrapper: it logs first, then delivers the unchanged result and
            // profile on the UI thread.
            RequestMyProfileListener requestMyProfileListener = new RequestMyProfileListener() {
                @Override
                public void onReceived(final Result result, final EveryZalvovanProfile profile) {
                    String callbackParam = result + "\n" + "profile" + " : " + profile;
                    Log.d(TAG, "requestMyProfile_callback " + callbackParam);
                    Log.APICallback("void EveryZalvovan.requestMyProfile()", callbackParam);
                    if (listener != null) {
                        // 결과는 UI 스레드에서 전달
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onReceived(result, profile);
                            }
                        });
                    }
                }
            };
            EveryZalvovanImpl.getInstance().requestMyProfile(activity.getApplicationContext(), requestMyProfileListener);
        }
    }

    /**
     * 네마블 아이디 프로필 정보를 담는 클래스
     */
    public static class EveryZalvovanProfile {

        /**
         * Assigned only by setPlayerID; the JSON constructor leaves it null.
         */
        private String playerID;                    // 게임별 Player ID
        private String everyZalvovanID;             // everyZalvovan ID
        private String nickname;                    // 닉네임
        private String profileImageURL;             // 프로필 이미지
        private String profileThumbnailImageURL;    // 섬네일 이미지
        private String statusMessage;               // 상태 메세지

        public EveryZalvovanProfile() {
        }

        /**
         * Some JSON keys differ from the field names: "cn" fills everyZalvovanID and
         * "introduceText" fills statusMessage. Missing keys give optString's default string
         * instead of null, and playerID is not read at all.
         */
        public EveryZalvovanProfile(JSONObject jsonObject) {
            // The whole object is logged at verbose level before parsing, so a null jsonObject
            // throws a NullPointerException here.
            Log.v(TAG, "json = " + jsonObject.toString());
            everyZalvovanID = jsonObject.optString("cn");
            nickname = jsonObject.optString("nickname");
            statusMessage = jsonObject.optString("introduceText");
            profileImageURL = jsonObject.optString("profileImage");
            profileThumbnailImageURL = jsonObject.optString("profileThumbnailImage");
        }

        /**
         * 이버네마블 아이디를 반환
         *
         * @return 이버네마블 아이디
         */
        public String getEveryZalvovanID() {
            return everyZalvovanID;
        }

        /**
         * 닉네임을 반환
         *
         * @return 닉네임
         */
        public String getNickname() {
            return nickname;
        }

        /**
         * 게임에서 사용하는 플레이어ID를 반환
         *
         * @return 플레이어ID
         */
        public String getPlayerID() {
            return playerID;
        }

        /**
         * 프로필 이미지 URL을 반환
         *
         * @return 프로필 이미지 URL
         */
        public String getProfileImageURL() {
            return profileImageURL;
        }

        /**
         * 섬네일 이미지 URL을 반환
         *
         * @return 섬네일 이미지 URL
         */
        public String getProfileThumbnailImageURL() {
            return profileThumbnailImageURL;
        }

        /**
         * 상태 메시지를 반환
         *
         * @return 상태 메시지
         */
        public String getStatusMessage() {
            return statusMessage;
        }

        /**
         * 이버네마블 아이디를 설정
         *
         * @param everyZalvovanID 이버네마블 아이디
         */
        public void setEveryZalvovanID(String everyZalvovanID) {
            this.everyZalvovanID = everyZalvovanID;
        }

        /**
         * 닉네임을 설정
         *
         * @param nickname 닉네임
         */
        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        /**
         * 게임에서 사용하는 플레이어ID를 설정
         *
         * @param playerID 플레이어ID
         */
        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        /**
         * 프로필 이미지 URL을 설정
         *
         * @param profileImageURL 프로필 이미지 URL
         */
        public void setProfileImageURL(String profileImageURL) {
            this.profileImageURL = profileImageURL;
        }

        /**
         * 섬네일 이미지 URL을 설정
         *
         * @param profileThumbnailImageURL 프로필 섬네일 이미지 URL
         */
        public void setProfileThumbnailImageURL(String profileThumbnailImageURL) {
            this.profileThumbnailImageURL = profileThumbnailImageURL;
        }

        /**
         * 상태 메시지를 설정
         *
         * @param statusMessage 상태 메시지
         */
        public void setStatusMessage(String statusMessage) {
            this.statusMessage = statusMessage;
        }

        /**
         * Fields print in declaration order, comma-separated without spaces, and null fields show
         * as "null", e.g. EveryZalvovanProfile{playerID=null,everyZalvovanID=...}.
         */
        @Override
        public String toString() {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("EveryZalvovanProfile{")
                .append("playerID=").append(playerID).append(",")
                .append("everyZalvovanID=").append(everyZalvovanID).append(",")
                .append("nickname=").append(nickname).append(",")
                .append("profileImageURL=").append(profileImageURL).append(",")
                .append("profileThumbnailImageURL=").append(profileThumbnailImageURL).append(",")
                .append("statusMessage=").append(statusMessage)
                .append("}");
            return stringBuffer.toString();
        }

    }

    /**
     * 이버네마블 아이디 친구 목록 조회 요청 결과를 받을 리스너
     */
    public interface RequestFriendsListener {
        /**
         * 결과 수신
         *
         * @param result         요청 결과
         * @param appBuddyList   게임 아이디 친구 목록
         * @param everyZalvovanBuddyList 이버 네마블 아이디 친구 목록
         */
        public void onReceived(Result result, List<EveryZalvovanProfile> appBuddyList, List<EveryZalvovanProfile> everyZalvovanBuddyList);
    }

    /**
     * 이버네마블 아이디 프로필 조회 요청 결과를 받을 리스너
     */
    public interface RequestMyProfileListener {
        /**
         * 결과 수신
         *
         * @param result  요청 결과
         * @param profile 아이디 프로필 정보
         */
        public void onReceived(Result result, EveryZalvovanProfile profile);
    }
}
