package com.zalvovan;

import android.app.Activity;

import com.google.android.gms.games.Player;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.googleplus.GooglePlusImpl;

import java.util.List;

/**
 * @brief GooglePlus 객체를 사용하여 Google+ 로그인을 할 수 있습니다.
 *
 * GooglePus에서 제공하는 모든 함수는 static으로 구성되어 있으며 App의 어디서든 접근할 수 있습니다.<br/>
 */
public class GooglePlus {

    /*!
     * @interface AuthenticateListener
     *
     * @brief GooglePlus authenticate 콜백 리스너입니다.
     */
    public interface AuthenticateListener {
        /*!
         * @fn onAuthenticated
         *
         * @brief GooglePlus authenticate 콜백을 받습니다.
         *
         * @param[in] result authenticate
         */
        void onAuthenticated(Result result);
    }

    /*!
     * @interface RequestMyProfileListener
     *
     * @brief Google+ 사용자 계정 정보 콜백 리스너입니다.
     */
    public interface RequestMyProfileListener {
        /*!
         * @fn onReceived
         *
         * @brief Google+ User profile 정보를 받습니다.
         *
         * @param[in] result result
         * @param[in] profile profile의 getGooglePlusID(), getNickname(), getProfileImageURL() 세 가지를 사용할 수 있습니다.
         */
        void onReceived(Result result, GooglePlusProfile profile);
    }

    /*!
     * @interface RequestFriendsListener
     *
     * @brief Google+ 친구 계정 정보 콜백 리스너입니다.
     */
    public interface RequestFriendsListener {
        /*!
         * @fn onReceived
         *
         * @brief 친구자격/비 친구자격 정보를 받습니다.
         *
         * @param[in] result result
         * @param[in] friends 친구자격 정보를 사용할 수 있습니다.
         * @param[in] invitableFriends 비 친구자격 정보를 사용할 수 있습니다.
         */
        void onReceived(Result result, List<GooglePlusProfile> friends, List<GooglePlusProfile> invitableFriends);
    }

    /*!
     * @def CHANNEL_NAME
     *
     * @brief Google+ use channel name
     */
    public static final String CHANNEL_NAME = "GooglePlus";

    private static final String TAG = GooglePlus.class.getName();

    /**
     * Process-wide flag read through getAddPlusScope(); it has to be set before the sign-in client
     * is built, since GoogleAuth reads its value only once, in its constructor.
     */
    public static boolean ADD_PLUS_SCOPE;

    /**
     * Only stores the flag and logs the old and new values, so a change does not affect a sign-in
     * client that already exists.
     */
    public static void setAddPlusScope(boolean addPlusScope) {
        android.util.Log.i(TAG, "GooglePlus.addPlusScope(" + addPlusScope + ")");
        android.util.Log.i(TAG, "addPlusScope(before) " + ADD_PLUS_SCOPE);
        ADD_PLUS_SCOPE = addPlusScope;
        android.util.Log.i(TAG, "addPlusScope(after) " + ADD_PLUS_SCOPE);
    }

    /*!
     * @fn getAddPlusScope
     *
     * @brief Google+ 계정정보 접근 설정 값을 반환합니다.
     */
    public static boolean getAddPlusScope() {
        return ADD_PLUS_SCOPE;
    }

    /*!
     * @fn authenticate
     *
     * @brief 구글 로그인에 사용하는 함수입니다.
     *
     * 해당 함수를 호출하고 콜백에서 Result를 잘 받아야 합니다.<br/>
     *
     * @param[in] listener 벤더사 콜백 리스너.
     */
    public static void authenticate(final AuthenticateListener listener) {
        // The listener's toString() goes into the API call log, not any request data.
        String _httpParams = "Parameters\nlistener : " + listener;
        Log.APICalled("void GooglePlus.authenticate()", _httpParams);
        Log.d(TAG, _httpParams);

        // The Activity comes from the session; without one there is nothing to hand to the sign-in
        // flow or to post callbacks on.
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            // Fails synchronously with 196610 and calls the listener directly on the calling
            // thread, unlike the success path, which posts to the UI thread.
            Result result = new Result(196610, "Activity is null");
            Log.d(TAG, "authenticate_callback " + result);
            Log.APICallback("void GooglePlus.authenticate()", result.toString());
            if (listener != null) {
                listener.onAuthenticated(result);
            }
            return;
        }

        // Wraps the caller's listener so every result is logged once and then delivered on the UI
        // thread, whatever thread the implementation calls back on.
        AuthenticateListener _listener = new AuthenticateListener() {
            @Override
            public void onAuthenticated(final Result result) {
                Log.d(TAG, "authenticate_callback " + result);
                Log.APICallback("void GooglePlus.authenticate()", result.toString());
                if (listener != null) {
                    // A null listener still gets logging; only delivery is skipped.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAuthenticated(result);
                        }
                    });
                }
            }
        };

        GooglePlusImpl.getInstance().authenticate(activity, _listener);
    }

    /*!
     * @fn requestMyProfile
     *
     * @brief 구글 유저 정보를 받아오는 함수입니다.
     *
     * 해당 함수를 호출하고 콜백에서 Result를 잘 받아야 합니다.<br/>
     *
     * @param[in] listener 벤더사 콜백 리스너.
     */
    public static void requestMyProfile(final RequestMyProfileListener listener) {
        String _httpParams = "Parameters\nlistener : " + listener;
        Log.APICalled("void GooglePlus.requestMyProfile()", _httpParams);
        Log.d(TAG, _httpParams);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, "Activity is null");
            // A profile built only for the log line; the listener receives a separate empty
            // profile, so both show all fields as null.
            GooglePlusProfile googlePlusProfile = new GooglePlusProfile();
            String callbackStr = result + "\nprofile : " + googlePlusProfile;
            Log.d(TAG, "requestMyProfile_callback " + callbackStr);
            Log.APICallback("void GooglePlus.requestMyProfile()", callbackStr);
            if (listener != null) {
                listener.onReceived(result, new GooglePlusProfile());
            }
            return;
        }

        // Same wrapping as authenticate: log first, then post delivery to the UI thread of the
        // Activity captured above.
        RequestMyProfileListener _listener = new RequestMyProfileListener() {
            @Override
            public void onReceived(final Result result, final GooglePlusProfile profile) {
                String callbackStr = result + "\nprofile : " + profile;
                Log.d(TAG, "requestMyProfile_callback " + callbackStr);
                Log.APICallback("void GooglePlus.requestMyProfile()", callbackStr);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, profile);
                        }
                    });
                }
            }
        };

        // Passes the application context, not the Activity, so the implementation cannot hold on
        // to the Activity through this call.
        GooglePlusImpl.getInstance().requestMyProfile(activity.getApplicationContext(), _listener);
    }

    /**
     * Plain holder; any field may be null, and the no-argument constructor leaves all four null.
     */
    public static class GooglePlusProfile {
        private String playerID;
        private String googlePlusID;
        private String nickname;
        private String profileImageURL;

        public GooglePlusProfile() {
        }

        /**
         * googlePlusID holds the Games player id here, and playerID is left null for the caller to
         * set.
         */
        public GooglePlusProfile(Player player) {
            this.googlePlusID = player.getPlayerId();
            this.nickname = player.getDisplayName();
            this.profileImageURL = player.getIconImageUrl();
        }

        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        public String getPlayerID() {
            return playerID;
        }

        public void setGooglePlusID(String googlePlusID) {
            this.googlePlusID = googlePlusID;
        }

        public String getGooglePlusID() {
            return googlePlusID;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getNickname() {
            return nickname;
        }

        public void setProfileImageURL(String profileImageURL) {
            this.profileImageURL = profileImageURL;
        }

        public String getProfileImageURL() {
            return profileImageURL;
        }

        @Override
        public String toString() {
            return new StringBuffer()
                    .append("GooglePlusProfile{")
                    .append("playerID=").append(playerID)
                    .append(",googlePlusID=").append(googlePlusID)
                    .append(",nickname=").append(nickname)
                    .append(",profileImageURL=").append(profileImageURL)
                    .append("}")
                    .toString();
        }
    }

}
