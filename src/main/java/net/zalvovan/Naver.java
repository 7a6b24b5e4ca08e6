package net.zalvovan;

import android.app.Activity;
import android.text.TextUtils;

import net.zalvovan.impl.NaverImpl;
import net.zalvovan.impl.SessionImpl;
import net.zalvovan.util.XMLParser;

public class Naver {

    private static final String TAG = "Naver";

    /**
     * requestMyProfile API에 대한 Response listener
     */
    public interface RequestMyProfileListener {

        /**
         * 호출 결과와 사용자 Profile 정보를 callback으로 반환한다.
         *
         * @param result  호출 결과 정보
         * @param profile 사용자 Profile 정보
         * @see Result
         * @see NaverProfile
         */
        public void onReceived(Result result, NaverProfile profile);
    }

    /**
     * 네이버 플레이어 프로파일 정보
     *
     * @see Naver#requestMyProfile(RequestMyProfileListener)
     */
    public static class NaverProfile {

        private String resultCode;

        private String encryptID;
        private String naverID;
        private String email;
        private String nickname;
        private String profileImageURL;
        private Profile.Gender gender = Profile.Gender.OTHER;

        /**
         * 게이머 고유 ID
         */
        private String playerID;

        public NaverProfile() {
        }

        /**
         * Parses the XML profile response. If the input is empty or parsing fails, every field is
         * left null and gender stays OTHER.
         */
        public NaverProfile(String xmlString) {
            if (TextUtils.isEmpty(xmlString)) {
                Log.e(TAG, "xmlString is null or empty");
                return;
            }

            XMLParser parser = new XMLParser();
            XMLParser.Element root = null;
            try {
                root = parser.parse(xmlString);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // Each search() result is dereferenced directly, so every one of these tags is
            // expected to be present in a parsed response.
            resultCode = root.search("resultcode").getValue();
            encryptID = root.search("enc_id").getValue();
            naverID = root.search("id").getValue();
            email = root.search("email").getValue();
            nickname = root.search("nickname").getValue();
            profileImageURL = root.search("profile_image").getValue();
            gender = Profile.Gender.getGender(root.search("gender").getValue());
        }

        /**
         * 네이버 유저의 이메일을 반환한다.
         *
         * @return 이메일
         */
        public String getEmail() {
            return email;
        }

        /**
         * @return 암호화된 사용자 ID
         */
        public String getEncryptID() {
            return encryptID;
        }

        /**
         * 성별을 반환한다.
         * 네이버 조회 성별 정보는 OTHER가 될 수 있다.
         *
         * @return 성별
         * @see net.zalvovan.Profile.Gender
         */
        public Profile.Gender getGender() {
            return gender;
        }

        /**
         * 네이버 회원의 고유 정보를 반환한다.
         *
         * @return 네이버 회원 고유 정보
         */
        public String getNaverID() {
            return naverID;
        }

        /**
         * 네이버 계정의 닉네임을 반환한다.
         *
         * @return 닉네임
         */
        public String getNickname() {
            return nickname;
        }

        /**
         * 게이머 고유 ID를 반환한다.
         *
         * @return 게이머 unique ID
         */
        public String getPlayerID() {
            return playerID;
        }

        /**
         * 네이버 계정 프로필 이미지 url을 반환한다.
         *
         * @return 네이버 계정 프로필 이미지 url
         */
        public String getProfileImageURL() {
            return profileImageURL;
        }

        public String getResultCode() {
            return resultCode;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setEncrytID(String encrytID) {
            this.encryptID = encrytID;
        }

        public void setNaverID(String naverID) {
            this.naverID = naverID;
        }

        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        @Override
        public String toString() {
            // toString reads gender.getName(), so gender must never be set to null.
            return new StringBuffer().append("NaverProfile{")
                    .append("playerID=").append(playerID).append(',')
                    .append("naverID=").append(naverID).append(',')
                    .append("encryptID=").append(encryptID).append(',')
                    .append("email=").append(email).append(',')
                    .append("nickname=").append(nickname).append(',')
                    .append("profileImageURL=").append(profileImageURL).append(',')
                    .append("gender=").append(gender.getName())
                    .append('}')
                    .toString();
        }
    }

    /**
     * 네이버 사용자 프로파일 정보를 요청한다.
     *
     * @param listener 호출 결과에 대한 callback listener.
     * @see NaverProfile
     * @see RequestMyProfileListener
     */
    public static void requestMyProfile(RequestMyProfileListener listener) {
        String parameterLog = "Parameters\n" +
                "listener : " + listener;

        Log.APICalled("void Naver.requestMyProfile()", parameterLog);
        Log.d(TAG, parameterLog);

        // Without a session activity there is no thread to post to. The listener is answered at
        // once on the caller's thread with error 196610 and an empty profile.
        Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, "Activity is null");
            NaverProfile profile = new NaverProfile();

            String logString = result +
                    "\n" + "profile: " + profile;

            Log.d(TAG, "requestMyProfile_callback " + logString);
            Log.APICallback("void Naver.requestMyProfile()", logString);

            if (listener != null)
                listener.onReceived(result, new NaverProfile());
        } else {
            // The wrapper makes sure the caller's listener runs on the activity's UI thread.
            RequestMyProfileListener requestMyProfileListener = new NaverProfileListener(listener, activity);

            NaverImpl.getInstance().requestMyProfile(requestMyProfileListener);
        }
    }
}
