/*
 * Static entry points for Facebook actions. Each method logs its arguments, then looks up the
 * current Activity from the SessionImpl singleton. Without one, it answers the listener at once
 * with a failure Result. Otherwise it hands the request to the FacebookImpl singleton, wrapping
 * the caller's listener in a matching callback object that logs the outcome and re-posts the
 * listener call to that activity's UI thread. FacebookProfile is the value carried back by the
 * friend, inviter and own-profile requests. A session holding an activity must exist before any
 * request can reach FacebookImpl; until then every request is answered with code 196610.
 */
package net.zalvovan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.impl.FacebookImpl;
import net.zalvovan.impl.SessionImpl;

public class Facebook {
    /**
     * Holder for one Facebook user: player id, Facebook id and display name, plus two picture URLs
     * built from the Facebook id when first asked for.
     */
    public static class FacebookProfile {
    	/**
    	 * Template with two placeholders, filled first with the Facebook id and then with one of
    	 * the size words LARGE or SMALL.
    	 */
    	private final String facebookPictureUrl = "https://graph.facebook.com/%s/picture?type=%s";
    	private final String LARGE = "large";
    	private final String SMALL = "small";
    	
        private String playerID;
        private String facebookID;
        private String name;
        /**
         * Cache for the large picture URL; null until getProfileImageURL first runs, then kept.
         */
        private String profileImageURL;
        private String profileThumbnailImageURL;
        
        /**
         * The no-argument form starts the ids and the name as empty strings rather than null, so a
         * placeholder profile can be logged without null text; both URL caches stay null until
         * requested.
         */
        public FacebookProfile() {
        	playerID = new String();
        	facebookID = new String();
        	name = new String();
        }
        
        /**
         * Stores the values as given, null included; a null facebookID later appears as the text
         * "null" inside the cached picture URLs.
         */
        public FacebookProfile(String playerID, String facebookID, String name) {
        	this.playerID = playerID;
        	this.facebookID = facebookID;
        	this.name = name;
        }
        
        public String getFacebookID() {
            return facebookID;
        }

        public String getName() {
            return name;
        }

        public String getPlayerID() {
            return playerID;
        }

        /** Large 사이즈의 Facebook 이미지 URL */
        public String getProfileImageURL() {
        	// Built once on the first call and then reused, so a later setFacebookID does not
        	// change it. With facebookID "42" the template is filled with 42 and large; an empty
        	// id still yields a URL, with an empty path segment where the id belongs.
        	if (profileImageURL == null) {
        		profileImageURL = String.format(facebookPictureUrl, facebookID, LARGE);
        	}

            return profileImageURL;
        }

        /**
         * Unlike the two caching getters, this formats a fresh URL on every call and returns null
         * when facebookID is null or empty, so callers must check the result.
         */
        public String getProfileImageURL(boolean isSmallSize) {
            String url = null;
            if (!TextUtils.isEmpty(facebookID)) {
            	if (isSmallSize) {
            		url = String.format(facebookPictureUrl, facebookID, SMALL); 
				} else {
					url = String.format(facebookPictureUrl, facebookID, LARGE);
				}
            } 
            
            return url;
        }

        /** Small 사이즈의 Facebook 이미지 URL */
        public String getProfileThumbnailImageURL() {
        	// Same build-once caching as the large URL, using SMALL; once set it is not refreshed
        	// by setFacebookID.
        	if (profileThumbnailImageURL == null) {
        		profileThumbnailImageURL = String.format(facebookPictureUrl, facebookID, SMALL);
        	}
            
        	return profileThumbnailImageURL;
        }

        public void setFacebookID(String facebookID) {
            this.facebookID = facebookID;
        }

        public void setName(String name) {
            this.name = name;
        }
        
        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        /**
         * Goes through the URL getters rather than the fields, so printing a profile fills both
         * URL caches as a side effect.
         */
        @Override
        public String toString() {
            return new StringBuffer()
                    .append("FacebookProfile{")
                    .append("playerID=").append(playerID).append(",")
                    .append("facebookID=").append(facebookID).append(",")
                    .append("name=").append(name).append(",")
                    .append("profileImageURL=").append(getProfileImageURL()).append(",")
                    .append("profileThumbnailImageURL=").append(getProfileThumbnailImageURL())
                    .append("}").toString();
        }
    }

    public static interface DeleteInvitersListener {
        public void onDelete(Result result);
    }

    public static interface InviteFriendsListener {
        public void onInvite(Result result, List<String> facebookIDList);
    }

    public static interface PostPhotoListener {
        public void onPost(Result result);
    }

    public static interface PostStatusUpdateListener {
        public void onPost(Result result);
    }

    /**
     * On the missing-activity path requestFriends hands this listener an empty list, never null.
     */
    public static interface RequestFriendsListener {
        public void onReceived(Result result, List<FacebookProfile> facebookProfileList);
    }

    public static interface RequestInvitersListener {
        public void onReceived(Result result, List<FacebookProfile> facebookProfileList);
    }

    public static interface RequestProfilesListener {
        public void onReceived(Result result, Map<String, String> playerIDMap);
    }

    public static interface RequestMyProfileListener {
        public void onReceived(Result result, FacebookProfile profile);
    }

    private static final String TAG = "Facebook";

    /**
     * Shared, mutable and public; addPermissions sets it as a whole, and nothing in this class
     * reads it.
     */
    public static List<String> facebookPermissions = null;
    
    /**
     * Replaces any earlier list instead of appending to it, and keeps the caller's list object
     * itself, so later changes the caller makes to that list show through facebookPermissions.
     */
    public static void addPermissions(List<String> permissions) {
        facebookPermissions = permissions;
    }

    /**
     * Passes playerIDList unchanged to FacebookImpl.deleteInviters. The listener, which may be
     * null, hears back either at once with the activity failure or later through
     * FacebookDeleteInvitersCallback.
     */
    public static void deleteInviters(List<String> playerIDList, DeleteInvitersListener listener) {
        {
            // This first block only logs, and it runs before the activity check, so every call is
            // recorded, including calls that fail.
            String log = new StringBuffer().append("Parameters").append('\n')
                    .append("playerIDList : ").append(playerIDList).append('\n')
                    .append("listener : ").append(listener).toString();
            Log.APICalled("void Facebook.deleteInviters()", log);
            Log.d(TAG, log);
        }

        {
            // SessionImpl must already hold an activity. It is both the precondition for the
            // request and the object whose UI thread the callback later posts to.
            Activity activity = SessionImpl.getInstance().getActivity();
            if (activity == null) {
                Log.e(TAG, "Session.createSession(Activity activity) not called");
                // This failure is delivered synchronously on the calling thread, not posted to the
                // UI thread as the success path is, so a listener may be called from either.
                Result result = new Result(196610, "Activity is null");
                
                String log = result.toString();
                Log.d(TAG, "deleteInvitersListener_callback " + log);
                Log.APICallback("void Facebook.deleteInviters()", log);
                
                if (listener != null) {
                    listener.onDelete(result);
                }
            } else {
                // The wrapper keeps the listener and the activity; FacebookImpl answers through
                // it, and it forwards the answer to the listener on the UI thread.
                FacebookDeleteInvitersCallback facebookDeleteInvitersCallback = new FacebookDeleteInvitersCallback(listener, activity);
                FacebookImpl facebook = FacebookImpl.getInstance();
                facebook.deleteInviters(playerIDList, facebookDeleteInvitersCallback);
            }
        }
    }

    /**
     * Sends message and title to FacebookImpl.inviteFriends; the answer carries the list of
     * Facebook ids, delivered through FacebookInviteFriendsCallback.
     */
    public static void inviteFriends(
            String message,
            String title,
            InviteFriendsListener listener) {
        {
            String log = new StringBuffer().append("Parameters").append('\n')
                    .append("message : ").append(message).append('\n')
                    .append("title : ").append(title).append('\n')
                    .append("listener : ").append(listener).toString();
            Log.APICalled("void Facebook.inviteFriends()", log);
            Log.d(TAG, log);
        }

        {
            Activity activity = SessionImpl.getInstance().getActivity();
            if (activity == null) {
                Log.e(TAG, "Session.createSession(Activity activity) not called");
                Result result = new Result(196610, "Activity is null");
                // The list written to the log and the one handed to the listener are two separate
                // empty lists; either way the listener gets a non-null, empty list.
                List<String> facebookIDList = new ArrayList<String>();
                
                String log = result + "\nfacebookIDList : " + facebookIDList;
                Log.d(TAG, "inviteFriends_callback " + log);
                Log.APICallback("void Facebook.inviteFriends()", log);
                
                if (listener != null) {
                    listener.onInvite(result, new ArrayList<String>());
                }
            } else {
                FacebookInviteFriendsCallback facebookInviteFriendsCallback = new FacebookInviteFriendsCallback(listener, activity);
                FacebookImpl facebook = FacebookImpl.getInstance();
                facebook.inviteFriends(message, title, facebookInviteFriendsCallback);
            }
        }
    }
    
    //비트맵 이미지로 facebook 포스팅
    public static void postPhoto(
            String message,
            Bitmap image,
            PostPhotoListener listener) {
        {
            String log = new StringBuffer().append("Parameters").append('\n')
                    .append("message : ").append(message).append('\n')
                    .append("image : ").append(image).append('\n')
                    .append("listener : ").append(listener).toString();
            Log.APICalled("void Facebook.postPhoto()", log);
            Log.d(TAG, log);
        }

        {
            // Same activity check as the other entry points; on failure only the Result reaches
            // the listener and the bitmap is not passed on.
            Activity activity = SessionImpl.getInstance().getActivity();
            if (activity == null) {
                Log.e(TAG, "Session.createSession(Activity activity) not called");
                
                Result result = new Result(196610, "Activity is null");
                
                String log = result.toString();
                Log.d(TAG, "postPhoto_callback " + log);
                Log.APICallback("void Facebook.postPhoto()", log);
                
                if (listener != null) {
                    listener.onPost(result);
                }
            } else {
                FacebookPostPhotoCallback facebookPostPhotoCallback = new FacebookPostPhotoCallback(listener, activity);
                FacebookImpl facebook = FacebookImpl.getInstance();
                facebook.postPhoto(message, image, facebookPostPhotoCallback);
            }
        }
    }

    /**
     * The log labels do not match the arguments. The description value is logged as "picture" and
     * imageUrl as "description". FacebookImpl gets imageUrl as the picture, description as the description.
     */
    public static void postStatusUpdate(
            String message,
            String name,
            String description,
            String linkUrl,
            String caption,
            String imageUrl,
            PostStatusUpdateListener listener) {
        {
            String log = new StringBuffer().append("Parameters").append('\n')
                    .append("message : ").append(message).append('\n')
                    .append("name : ").append(name).append('\n')
                    .append("picture : ").append(description).append('\n')
                    .append("link : ").append(linkUrl).append('\n')
                    .append("caption : ").append(caption).append('\n')
                    .append("description : ").append(imageUrl).append('\n')
                    .append("listener : ").append(listener).toString();
            Log.APICalled("void Facebook.postStatusUpdate()", log);
            Log.d(TAG, log);
        }

        {
            Activity activity = SessionImpl.getInstance().getActivity();
            if (activity == null) {
                Log.e(TAG, "Session.createSession(Activity activity) not called");
                
                Result result = new Result(196610, "Activity is null");
                
                String log = result.toString();
                Log.d(TAG, "postStatusUpdate_callback " + log);
                Log.APICallback("void Facebook.postStatusUpdate()", log);
                
                if (listener != null) {
                    listener.onPost(result);
                }
            } else {
                FacebookPostStatusUpdateCallback facebookPostStatusUpdateCallback = new FacebookPostStatusUpdateCallback(listener, activity);
                FacebookImpl facebook = FacebookImpl.getInstance();
                facebook.postStatusUpdate(message, name, imageUrl, linkUrl, caption, description, facebookPostStatusUpdateCallback);
            }
        }
    }

    /**
     * Variant without a message that also forwards dicParams to FacebookImpl and reports through
     * FacebookPostStatusUpdateWithExtrasCallback. Its log entries carry the same method name as
     * the other overload, so the two cannot be told apart by that name alone.
     */
    public static void postStatusUpdate(
            String name,
            String description,
            String linkUrl,
            String caption,
            String imageUrl,
            Map<String, String> dicParams,
            PostStatusUpdateListener listener) {
        {
            // Labels pair as in the other overload: "picture" shows description and "description"
            // shows imageUrl; only the "extras" line is new.
            String log = new StringBuffer().append("Parameters").append('\n')
                    .append("name : ").append(name).append('\n')
                    .append("picture : ").append(description).append('\n')
                    .append("link : ").append(linkUrl).append('\n')
                    .append("caption : ").append(caption).append('\n')
                    .append("description : ").append(imageUrl).append('\n')
                    .append("extras : ").append(dicParams).append('\n')
                    .append("listener : ").append(listener).toString();
            Log.APICalled("void Facebook.postStatusUpdate()", log);
            Log.d(TAG, log);
        }

        {
            Activity activity = SessionImpl.getInstance().getActivity();
            if (activity == null) {
                Log.e(TAG, "Session.createSession(Activity activity) not called");
                
                Result result = new Result(196610, "Activity is null");
                
                String log = result.toString();
                Log.d(TAG, "postStatusUpdate_callback " + log);
                Log.APICallback("void Facebook.postStatusUpdate()", log);
                
                if (listener != null) {
                    listener.onPost(result);
                }
            } else {
                FacebookPostStatusUpdateWithExtrasCallback facebookPostStatusUpdateWithExtrasCallback = new FacebookPostStatusUpdateWithExtrasCallback(listener, activity);
                FacebookImpl facebook = FacebookImpl.getInstance();
                // imageUrl fills the second argument and description the fifth, so FacebookImpl
                // gets the image right after name and the description just before dicParams.
                facebook.postStatusUpdate(name, imageUrl, linkUrl, caption, description, dicParams, facebookPostStatusUpdateWithExtrasCallback);
            }
        }
    }

    /**
     * Fetches the friend list through FacebookImpl.requestFBFriends; results come back as
     * FacebookProfile objects through FacebookRequestFriendsCallback.
     */
    public static void requestFriends(RequestFriendsListener listener) {
        {
            String log = new StringBuffer().append("Parameters").append('\n')
                    .append("listener : ").append(listener).toString();
            Log.APICalled("void Facebook.requestFriends()", log);
            Log.d(TAG, log);
        }

        {
            Activity activity = SessionImpl.getInstance().getActivity();
            if (activity == null) {
                Log.e(TAG, "Session.createSession(Activity activity) not called");
                Result result = new Result(196610, "Activity is null");
                // On failure the listener receives a new empty list, not the one shown in the log,
                // and never null.
                List<FacebookProfile> facebookProfileList = new ArrayList<FacebookProfile>();
                
                String log = result + "\nfacebookProfileList : " + facebookProfileList;
                Log.d(TAG, "requestFriends_callback " + log);
                Log.APICallback("void Facebook.requestFriends()", log);
                
                if (listener != null) {
                    listener.onReceived(result, new ArrayList<FacebookProfile>());
                }
            } else {
                FacebookRequestFriendsCallback facebookRequestFriendsCallback = new FacebookRequestFriendsCallback(listener, activity);
                FacebookImpl facebook = FacebookImpl.getInstance();
                facebook.requestFBFriends(facebookRequestFriendsCallback);
            }
        }
    }
    
    /**
     * Same flow as requestFriends, but through FacebookImpl.requestInviters and
     * FacebookRequestInvitersCallback.
     */
    public static void requestInviters(RequestInvitersListener listener) {
        {
            String log = new StringBuffer().append("Parameters").append('\n')
                    .append("listener : ").append(listener).toString();
            Log.APICalled("void Facebook.requestInviters()", log);
            Log.d(TAG, log);
        }

        {
            Activity activity = SessionImpl.getInstance().getActivity();
            if (activity == null) {
                Log.e(TAG, "Session.createSession(Activity activity) not called");
                Result result = new Result(196610, "Activity is null");
                List<FacebookProfile> inviterFacebookProfileList = new ArrayList<FacebookProfile>();
                
                String log = result + "\ninviterFacebookProfileList : " + inviterFacebookProfileList;
                Log.d(TAG, "requestInviters_callback " + log);
                Log.APICallback("void Facebook.requestInviters()", log);
                
                if (listener != null) {
                    listener.onReceived(result, new ArrayList<FacebookProfile>());
                }
            } else {
                FacebookRequestInvitersCallback facebookRequestInvitersCallback = new FacebookRequestInvitersCallback(listener, activity);
                FacebookImpl facebook = FacebookImpl.getInstance();
                facebook.requestInviters(facebookRequestInvitersCallback);
            }
        }
    }

    /**
     * Asks FacebookImpl for the signed-in user's profile; the answer reaches the listener through
     * FacebookRequestMyProfileCallback.
     */
    public static void requestMyProfile(RequestMyProfileListener listener) {
        {
            String log = new StringBuffer().append("Parameters").append('\n')
                    .append("listener : ").append(listener).toString();
            Log.APICalled("void Facebook.requestMyProfile()", log);
            Log.d(TAG, log);
        }

        {
            Activity activity = SessionImpl.getInstance().getActivity();
            if (activity == null) {
                Log.e(TAG, "Session.createSession(Activity activity) not called");
                
                Result result = new Result(196610, "Activity is null");
                // The placeholder has empty ids and name. Logging it calls toString, which builds
                // and caches both picture URLs from the empty Facebook id.
                FacebookProfile profile = new FacebookProfile();
                
                String log = result + "\nprofile : " + profile;
                Log.d(TAG, "requestMyProfile_callback " + log);
                Log.APICallback("void Facebook.requestMyProfile()", log);
                
                if (listener != null) {
                    // The listener gets a second, separate empty profile whose URL caches are
                    // still unset.
                    listener.onReceived(result, new FacebookProfile());
                }
                
            } else {
                FacebookRequestMyProfileCallback facebookRequestMyProfileCallback = new FacebookRequestMyProfileCallback(listener, activity);
                FacebookImpl facebook = FacebookImpl.getInstance();
                facebook.requestMyProfile(facebookRequestMyProfileCallback);
            }
        }
    }

    /**
     * The players of the given Facebook ids: the listener receives a map of facebook id to player
     * id, on the UI thread; on failure the map is empty.
     */
    public static void requestProfiles(List<String> facebookIDList, final RequestProfilesListener listener) {
        {
            String log = new StringBuffer().append("Parameters").append('\n')
                    .append("facebookIDList : ").append(facebookIDList).append('\n')
                    .append("listener : ").append(listener).toString();
            Log.APICalled("void Facebook.requestProfiles()", log);
            Log.d(TAG, log);
        }

        {
            // Declared final so the anonymous listener below can capture it and post to its UI
            // thread.
            final Activity activity = SessionImpl.getInstance().getActivity();
            if (activity == null) {
                Log.e(TAG, "Session.createSession(Activity activity) not called");
                Result result = new Result(196610, "Activity is null");
                // Unlike the other entry points, this failure path writes only the API callback
                // log, with no debug line.
                Log.APICallback("void Facebook.requestProfiles()", result.toString());
                if (listener != null) {
                    listener.onReceived(result, new HashMap<String, String>());
                }
            } else {
                // An anonymous listener replaces the separate callback classes used by the other
                // requests, doing the same work: log the answer, then post the listener call to
                // the activity's UI thread.
                FacebookImpl.getInstance().requestProfiles(facebookIDList, new RequestProfilesListener() {
                    @Override
                    public void onReceived(final Result result, final Map<String, String> playerIDMap) {
                        String log = result + "\nplayerIDMap : " + playerIDMap;
                        Log.d(TAG, "requestProfiles_callback " + log);
                        Log.APICallback("void Facebook.requestProfiles()", log);
                        // The listener is checked only when the answer arrives, so a null listener
                        // still lets the request run and be logged.
                        if (listener != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onReceived(result, playerIDMap);
                                }
                            });
                        }
                    }
                });
            }
        }
    }
}
