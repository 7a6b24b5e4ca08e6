/*
 * Static entry points for Google Plus, backed by the GooglePlusImpl singleton. Two getters pass
 * the connection hint and the GoogleApiClient through with logging. Two requests follow the
 * Facebook pattern: a request needs the activity held by SessionImpl, and without it the listener
 * is answered at once with code 196610 and empty values. Otherwise a callback wrapper carries the
 * answer back to that activity's UI thread. GooglePlusProfile is the value type returned by both
 * requests.
 */
package net.zalvovan;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.impl.GooglePlusImpl;
import net.zalvovan.impl.SessionImpl;

/**
 * Declared abstract yet holds only static members and nested types, so it is used without creating
 * instances.
 */
public abstract class GooglePlus {
	/**
	 * Profile for one Google Plus user; the player id is filled separately, through setPlayerID,
	 * from the Google Plus fields.
	 */
	public static class GooglePlusProfile {
        private String playerID;
        private String googlePlusID;
        private String nickname;
        private String profileImageURL;
        /**
         * Starts as OTHER and no member here assigns it, so getGender returns OTHER; toString
         * leaves it out.
         */
        private Profile.Gender gender = Profile.Gender.OTHER; 
        
        /**
         * Leaves every field null except gender, so the placeholder profiles logged on failure
         * print "null" for each value.
         */
        public GooglePlusProfile() {
        }
        
        /**
         * Copies the id, display name and icon URL from a games Player; playerID stays null until
         * setPlayerID is called.
         */
        public GooglePlusProfile(Player player) {
        	googlePlusID = player.getPlayerId();
        	nickname = player.getDisplayName();
			profileImageURL = player.getIconImageUrl();
		}

		public Profile.Gender getGender() {
            return gender;
        }
        
        public String getGooglePlusID() {
            return googlePlusID;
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
        
        public void setGooglePlusID(String googlePlusID) {
			this.googlePlusID = googlePlusID;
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
        
        @Override
        public String toString() {
        	return new StringBuffer()
        			.append("GooglePlusProfile{")
        			.append("playerID=").append(playerID).append(",")
        			.append("googlePlusID=").append(googlePlusID).append(",")
        			.append("nickname=").append(nickname).append(",")
        			.append("profileImageURL=").append(profileImageURL).append("}")
        			.toString();
        }
    }
    
    public static interface RequestFriendsListener {
        public void onReceived(Result result, List<GooglePlusProfile> appBuddyList, List<GooglePlusProfile> buddyList);
    }

    public static interface RequestMyProfileListener {
        public void onReceived(Result result, GooglePlusProfile googlePlusProfile);
    }

    private static final String TAG = "GooglePlus";
    
    public static boolean IS_INCLUDE_DRIVE_API = false;

    /**
     * Takes no arguments, so the call is logged with null text; the hint is whatever
     * GooglePlusImpl holds, possibly null, and is logged again before being returned.
     */
    public static Bundle getConnectionHint() {
    	{
    		String log = null;
    		Log.APICalled("Bundle GooglePlus.getConnectionHint()", log);
    	}
    	
    	Bundle connectionHint = null;
    	{
    		GooglePlusImpl googlePlus = GooglePlusImpl.getInstance();
			connectionHint = googlePlus.getConnectionHint();
		}
    	
    	{
    		String log = "connectionHint : " + connectionHint;
			Log.d(TAG, log);
			Log.APIReturn("Bundle GooglePlus.getConnectionHint()", log);
    	}
    	
    	return connectionHint;
    }
    
    /**
     * Hands back the client that GooglePlusImpl holds, possibly null, with call and return logged
     * around the lookup.
     */
    public static GoogleApiClient getGoogleAPIClient() {
        {
            String log = null;
            Log.APICalled("GoogleApiClient GooglePlus.getGoogleAPIClient()", log);
        }

        GoogleApiClient googleApiClient = null;
        {
            GooglePlusImpl googlePlus = GooglePlusImpl.getInstance();
            googleApiClient = googlePlus.getGooglePlusClient();
            
            // Connection state is logged only when a client exists, since calling isConnected on
            // null would throw.
            if (googleApiClient != null)
            	Log.v(TAG, "googleApiClient.isConnected() : " + googleApiClient.isConnected());
        }

        {
            String log = "googleApiClient : " + googleApiClient;
            Log.d(TAG, log);
            Log.APIReturn("GoogleApiClient GooglePlus.getGoogleAPIClient()", log);
        }

        return googleApiClient;
    }
    
    /**
     * Only the application context goes to GooglePlusImpl; the activity itself is kept in the
     * callback for UI-thread delivery.
     */
    public static void requestFriends(RequestFriendsListener listener) {
        {
            String log = new StringBuffer().append("Parameters").append('\n')
                    .append("listener : ").append(listener).toString();
            Log.APICalled("void GooglePlus.requestFriends()", log);
            Log.d(TAG, log);
        }

        {
            Activity activity = SessionImpl.getInstance().getActivity();
            if (activity == null) {
                Log.e(TAG, "Session.createSession(Activity activity) not called");
                Result result = new Result(196610, "Activity is null");
                // On failure these two empty lists are both logged and handed to the listener, so
                // it receives two non-null, empty lists.
                List<GooglePlusProfile> appBuddyList = new ArrayList<GooglePlusProfile>();
                List<GooglePlusProfile> buddyList = new ArrayList<GooglePlusProfile>();
                
                String log = result + "\nappBuddyList : " + appBuddyList + "\nbuddyList : " + buddyList;
                Log.d(TAG, "requestFriends_callback " + log);
                Log.APICallback("void GooglePlus.requestFriends()", log);
                
                if (listener != null) {
                    listener.onReceived(result, appBuddyList, buddyList);
                }
            } else {
                GooglePlusRequestFriendsCallback googlePlusRequestFriendsCallback = new GooglePlusRequestFriendsCallback(listener, activity);
                GooglePlusImpl googlePlus = GooglePlusImpl.getInstance();
                googlePlus.requestFriends(activity.getApplicationContext(), googlePlusRequestFriendsCallback);
            }
        }
    }
    
    /**
     * Same flow as requestFriends, through GooglePlusImpl.requestMyProfile and
     * GooglePlusRequestMyProfileCallback, again passing the application context.
     */
    public static void requestMyProfile(RequestMyProfileListener listener) {
        {
            String log = new StringBuffer().append("Parameters").append('\n')
                    .append("listener : ").append(listener).toString();
            Log.APICalled("void GooglePlus.requestMyProfile()", log);
            Log.d(TAG, log);
        }

        {
            Activity activity = SessionImpl.getInstance().getActivity();
            if (activity == null) {
                Log.e(TAG, "Session.createSession(Activity activity) not called");
                
                Result result = new Result(196610, "Activity is null");
                // Logged placeholder with null fields; the listener receives a separate new empty
                // profile, not this one.
                GooglePlusProfile profile = new GooglePlusProfile();
                
                String log = result + "\nprofile : " + profile;
                Log.d(TAG, "requestMyProfile_callback " + log);
                Log.APICallback("void GooglePlus.requestMyProfile()", log);
                
                if (listener != null) {
                    listener.onReceived(result, new GooglePlusProfile());
                }
            } else {
                GooglePlusRequestMyProfileCallback googlePlusRequestMyProfileCallback = new GooglePlusRequestMyProfileCallback(listener, activity);
                GooglePlusImpl googlePlus = GooglePlusImpl.getInstance();
                googlePlus.requestMyProfile(activity.getApplicationContext(), googlePlusRequestMyProfileCallback);
            }
        }
    }
}
