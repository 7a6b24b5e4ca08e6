/*
 * Exposes Kakao account features to the game as static calls that forward to the KakaoImplVer2
 * singleton, plus KakaoProfile, a data holder for one Kakao user. Each request method records its
 * parameters with Log.APICalled and Log.d, wraps the caller's listener in one that records the
 * outcome with Log.APICallback, and passes that wrapper to the implementation. Wrappers hand the
 * Result to the caller on the main thread by posting to a Handler bound to the main Looper.
 * unregister instead needs the activity held by ActivityManager and answers through runOnUiThread.
 * The class keeps no state of its own.
 */
package com.zalvovan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kakao.friends.response.model.FriendInfo;
import com.kakao.kakaotalk.response.KakaoTalkProfile;
import com.kakao.usermgmt.response.model.UserProfile;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.kakao.KakaoImplVer2;

import java.util.List;
import java.util.Map;

public class Kakao {
    private static final String TAG = "Kakao";

    public static final String CHANNEL_NAME = "kakao";

    /**
     * Holds one user's identifiers, display data and message-blocked flag, filled either from a
     * friend entry or from a user profile; playerID is set by neither constructor and stays null
     * until setPlayerID is called.
     */
    public static class KakaoProfile {
        private String playerID;
        private String kakaoID;
        private String kakaoGameID;
        private String nickname;
        private String profileImageURL;
        /**
         * Stays false for the no-argument constructor; the other two constructors derive it from
         * their source object.
         */
        private boolean messageBlocked = false;
        private String hashedUserKey;

        /**
         * Filled only by setKakaoTalkProfile with a non-null value; no constructor sets it.
         */
        private KakaoTalkProfile kakaoTalkProfile;

        /**
         * Each constructor keeps the object it copied from and leaves the other source null;
         * setFriendInfo can later replace friendInfo without updating the fields that were copied
         * from it.
         */
        private FriendInfo friendInfo;
        private UserProfile userProfile;

        /**
         * Leaves every string null and messageBlocked false; afterwards only kakaoID, playerID,
         * friendInfo and the talk profile can be set, through their setters.
         */
        public KakaoProfile() {
        }

        /**
         * Copies ids, nickname, thumbnail and UUID from a friend entry, turning the ids into
         * strings with String.valueOf; messageBlocked is the inverse of isAllowedMsg, so a friend
         * who allows messages gets false.
         */
        public KakaoProfile(FriendInfo friendInfo) {
            Log.v(TAG, "friendInfo = " + friendInfo);
            this.friendInfo = friendInfo;
            kakaoID = String.valueOf(friendInfo.getServiceUserId());
            kakaoGameID = String.valueOf(friendInfo.getId());
            nickname = friendInfo.getProfileNickname();
            profileImageURL = friendInfo.getProfileThumbnailImage();
            hashedUserKey = friendInfo.getUUID();
            this.messageBlocked = !friendInfo.isAllowedMsg();
        }

        /**
         * Copies the same fields from a user profile, but the message flag comes from the string
         * property msg_blocked rather than a boolean getter.
         */
        public KakaoProfile(UserProfile userProfile) {
            Log.v(TAG, "userProfile = " + userProfile);
            this.userProfile = userProfile;
            kakaoID = String.valueOf(userProfile.getServiceUserId());
            kakaoGameID = String.valueOf(userProfile.getId());
            nickname = userProfile.getNickname();
            profileImageURL = userProfile.getThumbnailImagePath();
            hashedUserKey = userProfile.getUUID();

            String messageBlocked = userProfile.getProperty("msg_blocked");
            // Only a non-empty value that Boolean.parseBoolean reads as true, ignoring case, marks
            // the user blocked: "TRUE" gives true, while "yes", "1", an empty string or null give
            // false.
            if (!TextUtils.isEmpty(messageBlocked) && Boolean.parseBoolean(messageBlocked)) {
                this.messageBlocked = true;
            } else {
                this.messageBlocked = false;
            }
        }

        public FriendInfo getFriendInfo() {
            return friendInfo;
        }

        public String getHashedUserKey() {
            return hashedUserKey;
        }

        public String getKakaoGameID() {
            return kakaoGameID;
        }

        public void setFriendInfo(FriendInfo friendInfo) {
            this.friendInfo = friendInfo;
        }

        public UserProfile getUserProfile() {
            return userProfile;
        }

        public String getKakaoID() {
            return kakaoID;
        }

        /**
         * Overrides the id copied by a constructor; kakaoGameID and the stored source objects are
         * left unchanged.
         */
        public void setKakaoID(String kakaoID) {
            this.kakaoID = kakaoID;
        }


        public String getNickname() {
            return nickname;
        }


        public String getProfileImageURL() {
            return profileImageURL;
        }


        public String getPlayerID() {
            return this.playerID;
        }


        public void setPlayerID(String _playerID) {
            this.playerID = _playerID;
        }

        public boolean getMessageBlocked() {
            return messageBlocked;
        }

        // A null profile clears the image URL and nickname but keeps the previously stored talk profile.
        public void setKakaoTalkProfile(KakaoTalkProfile profile) {
            if (profile != null) {
                this.kakaoTalkProfile = profile;
                this.profileImageURL = profile.getProfileImageUrl();
                this.nickname = profile.getNickName();
            } else {
                this.profileImageURL = null;
                this.nickname = null;
            }
        }

        public KakaoTalkProfile getKakaoTalkProfile() {
            return kakaoTalkProfile;
        }

        /**
         * Lists every field except friendInfo, userProfile and kakaoTalkProfile; null strings
         * print as "null" and messageBlocked as true or false.
         */
        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("KakaoProfile{playerID=").append(playerID).append(",kakaoID=").append(kakaoID).append(",kakaoGameID=").append(kakaoGameID).append(",nickname=").append(nickname).append(",profileImageUrl=").append(profileImageURL).append(",hashedUserKey=").append(hashedUserKey).append(",messageBlocked=").append(messageBlocked ? "true" : "false").append("}");
            return buf.toString();
        }
    }

    /**
     * Empty marker type extended by the post, unregister and send listeners; the friend and
     * profile listeners do not extend it.
     */
    public interface ResponseListener {
    }

    /**
     * Both lists arrive exactly as the implementation supplied them; this class neither splits nor
     * filters them.
     */
    public interface RequestFriendsListener {
        void onReceived(Result result, List<KakaoProfile> appBuddyList, List<KakaoProfile> buddyList);
    }

    public interface RequestMyProfileListener {
        void onReceived(Result result, KakaoProfile profile);
    }

    public interface RequestTalkProfileListener {
        void onReceived(Result result, KakaoProfile profile);
    }

    public interface PostStoryListener extends ResponseListener {
        void onPost(Result result);
    }

    public interface UnregisterListener extends ResponseListener {
        void onUnregister(Result result);
    }

    public interface SendMessageListener extends ResponseListener {
        void onSend(Result result);
    }

    /**
     * Hands templateID and content to the implementation untouched; a null listener is allowed, in
     * which case the outcome is only logged.
     */
    public static void postStory(String templateID, String content, PostStoryListener listener) {
        String fromAPI = "Parameters\ntemplateID : " + templateID + "\ncontent : " + content + "\nlistener: " + listener;

        Log.APICalled("void Kakao.postStory()", fromAPI);
        Log.d(TAG, fromAPI);

        // The wrapper logs on whatever thread the implementation calls it from, then posts the
        // caller's onPost to the main Looper, so the caller is always answered asynchronously,
        // even when the wrapper already runs on the main thread.
        final Kakao.PostStoryListener postStoryListener = new Kakao.PostStoryListener() {
            @Override
            public void onPost(final Result result) {
                String fromCallback = result.toString();
                Log.d(TAG, "postStory_callback " + fromCallback);
                Log.APICallback("void Kakao.postStory()", fromCallback);
                if (listener != null) {
                    // A fresh Handler is created for each reply; binding it to the main Looper
                    // rather than the current thread is what moves delivery onto the UI thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPost(result);
                        }
                    });
                }
            }
        };

        KakaoImplVer2.getInstance().postStory(templateID, content, postStoryListener);
    }

    /**
     * Follows the same wrap, log and post steps as postStory, with both lists forwarded to the
     * caller as received.
     */
    public static void requestFriends(final RequestFriendsListener listener) {
        String fromAPI = "Parameters\nlistener : " + listener;

        Log.APICalled("void Kakao.requestFriends()", fromAPI);
        Log.d(TAG, fromAPI);

        RequestFriendsListener friendsListener = new RequestFriendsListener() {
            @Override
            public void onReceived(final Result result, final List<KakaoProfile> appBuddyList, final List<KakaoProfile> buddyList) {
                // String concatenation here prints null values as "null" instead of calling
                // methods on them.
                String fromCallback = result + "\nappBuddyList : " + appBuddyList + "\nbuddyList : " + buddyList;
                Log.d(TAG, "requestFriends_callback " + fromCallback);
                Log.APICallback("void Kakao.requestFriends()", fromCallback);
                if (listener != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, appBuddyList, buddyList);
                        }
                    });
                }
            }
        };

        KakaoImplVer2.getInstance().requestFriends(friendsListener);
    }

    /**
     * Follows the same pattern; the very KakaoProfile reference given to the wrapper is what the
     * caller receives on the main thread.
     */
    public static void requestMyProfile(final RequestMyProfileListener listener) {
        String fromAPI = "Parameters\nlistener : " + listener;

        Log.APICalled("void Kakao.requestMyProfile()", fromAPI);
        Log.d(TAG, fromAPI);

        RequestMyProfileListener accountListener = new RequestMyProfileListener() {
            @Override
            public void onReceived(final Result result, final KakaoProfile profile) {
                String fromCallback = result + "\nprofile : " + profile;
                Log.d(TAG, "requestMyProfile_callback " + fromCallback);
                Log.APICallback("void Kakao.requestMyProfile()", fromCallback);
                if (listener != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, profile);
                        }
                    });
                }
            }
        };

        KakaoImplVer2.getInstance().requestMyProfile(accountListener);
    }

    /**
     * Mirrors requestMyProfile with its own listener type, so a change to the forwarding logic has
     * to be repeated in each wrapper by hand.
     */
    public static void requestTalkProfile(final RequestTalkProfileListener listener) {
        String fromAPI = "Parameters\nlistener : " + listener;

        Log.APICalled("void Kakao.requestTalkProfile()", fromAPI);
        Log.d(TAG, fromAPI);

        RequestTalkProfileListener accountListener = new RequestTalkProfileListener() {
            @Override
            public void onReceived(final Result result, final KakaoProfile profile) {
                String fromCallback = result + "\nprofile : " + profile;
                Log.d(TAG, "requestTalkProfile_callback " + fromCallback);
                Log.APICallback("void Kakao.requestTalkProfile()", fromCallback);
                if (listener != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, profile);
                        }
                    });
                }
            }
        };

        KakaoImplVer2.getInstance().requestTalkProfile(accountListener);
    }

    /**
     * Passes receiver, template, image and tag map straight to the implementation; the receiver is
     * logged through KakaoProfile.toString, so its fields appear in the debug output.
     */
    public static void sendMessage(final KakaoProfile receiver, String templateID, Bitmap image, Map<String, String> tags, final SendMessageListener listener) {
        String fromAPI = "Parameters\nreceiver : " + receiver + "\ntemplateID : " + templateID + "\nimage : " + image + "\ntags : " + tags + "\nlistener: " + listener;

        Log.APICalled("void Kakao.sendMessage()", fromAPI);
        Log.d(TAG, fromAPI);

        final SendMessageListener sendMessageListener = new SendMessageListener() {
            @Override
            public void onSend(final Result result) {
                String fromCallback = result.toString();
                Log.d(TAG, "sendMessage_callback " + fromCallback);
                Log.APICallback("void Kakao.sendMessage()", fromCallback);
                if (listener != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSend(result);
                        }
                    });
                }
            }
        };

        KakaoImplVer2.getInstance().sendMessage(receiver, templateID, image, tags, sendMessageListener);
    }

    /**
     * Identical to the overload above except that it passes null as the image to the same
     * implementation method, so how a missing image is handled is decided there.
     */
    public static void sendMessage(final KakaoProfile receiver, String templateID, Map<String, String> tags, final SendMessageListener listener) {
        String fromAPI = "Parameters\nreceiver : " + receiver + "\ntemplateID : " + templateID + "\ntags : " + tags + "\nlistener: " + listener;

        Log.APICalled("void Kakao.sendMessage()", fromAPI);
        Log.d(TAG, fromAPI);

        final SendMessageListener sendMessageListener = new SendMessageListener() {
            @Override
            public void onSend(final Result result) {
                String fromCallback = result.toString();
                Log.d(TAG, "sendMessage_callback " + fromCallback);
                Log.APICallback("void Kakao.sendMessage()", fromCallback);
                if (listener != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSend(result);
                        }
                    });
                }
            }
        };

        KakaoImplVer2.getInstance().sendMessage(receiver, templateID, null, tags, sendMessageListener);
    }


    /**
     * Unlike the other calls this needs the current activity from ActivityManager: its application
     * context goes to the implementation and its UI thread is where the caller is answered.
     */
    public static void unregister(final UnregisterListener listener) {
        String fromAPI = "Parameters\nlistener : " + listener;

        Log.APICalled("void Kakao.unregister()", fromAPI);
        Log.d(TAG, fromAPI);

        Activity activity = ActivityManager.getInstance().getActivity();
        // With no activity the call ends at once: a Result with code 196610 is logged and given to
        // the listener synchronously on the calling thread, and the implementation is never
        // called.
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");

            Result result = new Result(196610, "Activity is null");
            String _fromCallback = result.toString();
            Log.d(TAG, "unregister_callback " + _fromCallback);
            Log.APICallback("void Kakao.unregister()", _fromCallback);

            if (listener != null) {
                listener.onUnregister(result);
            }
            return;
        }

        final UnregisterListener unregisterListener = new UnregisterListener() {
            @Override
            public void onUnregister(final Result result) {
                String fromCallback = result.toString();
                Log.d(TAG, "unregister_callback " + fromCallback);
                Log.APICallback("void Kakao.unregister()", fromCallback);

                if (listener != null) {
                    // runOnUiThread runs the callback immediately when already on the UI thread
                    // and posts it otherwise, so delivery timing can differ from the Handler-based
                    // wrappers.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUnregister(result);
                        }
                    });
                }
            }
        };

        KakaoImplVer2.getInstance().unregister(activity.getApplicationContext(), unregisterListener);
    }

    /**
     * Returns the implementation's value directly, with no logging or thread switch, on the
     * caller's thread.
     */
    public static String getAccessToken() {
        return KakaoImplVer2.getInstance().getAccessToken();
    }
}
