/*
 * Public entry points for WeChat profile and friend requests. Each request logs its call and then
 * asks SessionImpl for an activity. Without one, it builds an error Result and calls the listener
 * at once on the caller's thread. With one, it wraps the listener in WeChatProfileListener or
 * WeChatFriendsListener and passes it to MSDKImpl, and the answer reaches the caller on that
 * activity's UI thread. WeChatProfile holds fields copied from a PersonInfo.
 */
package net.zalvovan;

import android.app.Activity;

import com.tencent.msdk.remote.api.PersonInfo;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.impl.MSDKImpl;
import net.zalvovan.impl.SessionImpl;

/**
 * 위챗 친구 정보를 포함한 각종 api 호출
 */
public class WeChat {

    /**
     * Package-visible so the two wrapper listeners log under the same tag.
     */
    static final String TAG = WeChat.class.getSimpleName();

    /**
     * requestFriends API에 대한 Response listener
     */
    public interface RequestFriendsListener {

        /**
         * 호출 결과와 사용자의 친구 Profile 정보를 callback으로 반환한다.
         *
         * @param result     호출 결과를 받을 {@link Result}
         * @param appFriend  게이머 ID가 등록 된 유저의 친구 정보
         * @param friendList Social friend의 전체 정보
         * @see Result
         * @see WeChatProfile
         */
        void onReceived(Result result, List<WeChatProfile> appFriend, List<WeChatProfile> friendList);
    }

    /**
     * requestMyProfile API에 대한 Response listener
     */
    public interface RequestMyProfileListener {

        /**
         * 호출 결과와 사용자의 Profile 정보를 callback으로 반환한다.
         *
         * @param result  호출 결과 정보
         * @param profile Channel.WeChat 프로파일 정보
         * @see Result
         * @see WeChatProfile
         */
        void onReceived(Result result, WeChatProfile profile);
    }

    /**
     * 위챗 플레이어 프로파일 정보
     *
     * @see WeChat#requestMyProfile(RequestMyProfileListener)
     */
    public static class WeChatProfile {

        /**
         * parse does not fill this field; only setPlayerID assigns it.
         */
        private String playerID;
        private String weChatID;

        private String nickname;
        private String profileImageURL;
        private String profileThumbnailImageURL;
        private String province;
        private String gender;
        private String city;
        private String gpsCity;
        /**
         * Primitive fields stay at 0 or false until parse or a setter runs.
         */
        private float distance;
        private boolean isFriend;
        private long timestamp;
        private String lang;
        private String country;

        public String getCity() {
            return city;
        }

        public String getCountry() {
            return country;
        }

        public float getDistance() {
            return distance;
        }

        public String getGender() {
            return gender;
        }

        public String getGpsCity() {
            return gpsCity;
        }

        public String getLang() {
            return lang;
        }

        public String getNickname() {
            return nickname;
        }

        public String getPlayerID() {
            return playerID;
        }

        public String getProfileImageURL() {
            return profileImageURL;
        }

        public String getProfileThumbnailImageURL() {
            return profileThumbnailImageURL;
        }

        public String getProvince() {
            return province;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getWeChatID() {
            return weChatID;
        }

        public boolean isFriend() {
            return isFriend;
        }

        /**
         * Copies the PersonInfo fields one to one, with openId going into weChatID and
         * pictureLarge and pictureSmall into the two image URLs. A null personInfo leaves every
         * field as it was, and playerID is never touched.
         */
        public void parse(PersonInfo personInfo) {
            Log.v(TAG, "personInfo = " + personInfo);
            if (personInfo == null)
                return;

            weChatID = personInfo.openId;

            nickname = personInfo.nickName;
            profileImageURL = personInfo.pictureLarge;
            profileThumbnailImageURL = personInfo.pictureSmall;

            province = personInfo.province;
            gender = personInfo.gender;
            city = personInfo.city;
            gpsCity = personInfo.gpsCity;

            distance = personInfo.distance;
            isFriend = personInfo.isFriend;
            timestamp = personInfo.timestamp;
            lang = personInfo.lang;
            country = personInfo.country;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setDistance(float distance) {
            this.distance = distance;
        }

        public void setFriend(boolean friend) {
            isFriend = friend;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public void setGpsCity(String gpsCity) {
            this.gpsCity = gpsCity;
        }

        public void setLang(String lang) {
            this.lang = lang;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        public void setProfileImageURL(String profileImageURL) {
            this.profileImageURL = profileImageURL;
        }

        public void setProfileThumbnailImageURL(String profileThumbnailImageURL) {
            this.profileThumbnailImageURL = profileThumbnailImageURL;
        }

        public void setProvince(String province) {
            this.province = province;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setWeChatID(String weChatID) {
            this.weChatID = weChatID;
        }

        @Override
        public String toString() {
            // Lists every field, and unset strings print as "null".
            return "WeChatProfile{" +
                    "playerID=" + playerID +
                    ",WeChatID=" + weChatID +
                    ",nickname=" + nickname +
                    ",profileImageURL=" + profileImageURL +
                    ",profileThumbnailImageURL=" + profileThumbnailImageURL +
                    ",province=" + province +
                    ",gender=" + gender +
                    ",city=" + city +
                    ",gpsCity=" + gpsCity +
                    ",distance=" + distance +
                    ",isFriend=" + isFriend +
                    ",timestamp=" + timestamp +
                    ",lang=" + lang +
                    ",country=" + country + '}';
        }
    }

    /**
     * WeChat 친구 정보를 요청한다.
     *
     * @param listener 호출 결과에 대한 callback listener.
     */
    public static void requestFriends(RequestFriendsListener listener) {
        // The listener is logged only through its toString.
        String parameterLog = "Parameters\n" +
                "listener : " + listener;

        Log.APICalled("void WeChat.requestFriends()", parameterLog);
        Log.d(TAG, parameterLog);

        Activity activity = SessionImpl.getInstance().getActivity();
        // Without an activity no wrapper can reach a UI thread, so the error is reported
        // synchronously on the caller's thread.
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, "Activity is null");
            List<WeChatProfile> appBuddyList = new ArrayList<>();
            List<WeChatProfile> buddyList = new ArrayList<>();

            String logString = result +
                    "\n" + "appBuddyList : " + appBuddyList +
                    '\n' + "buddyList : " + buddyList;

            Log.d(TAG, "requestFriends_callback " + logString);
            Log.APICallback("void WeChat.requestFriends()", logString);

            // The listener receives two new empty lists, equal to the ones that were logged.
            if (listener != null)
                listener.onReceived(result, new ArrayList<WeChatProfile>(), new ArrayList<WeChatProfile>());
        } else {
            // The wrapper logs the answer and moves the callback onto the activity's UI thread.
            RequestFriendsListener requestFriendsListener = new WeChatFriendsListener(listener, activity);

            MSDKImpl.getInstance().requestWeChatFriends(requestFriendsListener);
        }
    }

    /**
     * 위챗 사용자 프로파일 정보를 요청한다.
     *
     * @param listener 호출 결과에 대한 callback listener.
     * @see WeChatProfile
     * @see RequestMyProfileListener
     */
    public static void requestMyProfile(RequestMyProfileListener listener) {
        String parameterLog = "Parameters\n" +
                "listener : " + listener;

        Log.APICalled("void WeChat.requestMyProfile()", parameterLog);
        Log.d(TAG, parameterLog);

        Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            // Same error code and message as the no-activity path of requestFriends.
            Result result = new Result(196610, "Activity is null");
            WeChatProfile profile = new WeChatProfile();

            String logString = result +
                    "\n" + "profile : " + profile;

            Log.d(TAG, "requestMyProfile_callback " + logString);
            Log.APICallback("void WeChat.requestMyProfile()", logString);

            // Unlike requestFriends, this passes on the same empty profile that was logged.
            if (listener != null)
                listener.onReceived(result, profile);
        } else {
            // MSDKImpl answers through the wrapper, never through the caller's listener directly.
            RequestMyProfileListener requestMyProfileListener = new WeChatProfileListener(listener, activity);

            MSDKImpl.getInstance().requestMyWeChatProfile(requestMyProfileListener);
        }
    }
}
