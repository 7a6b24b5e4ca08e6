/*
 * Provides static profile calls that set a character id, assign tags and fetch tag lists. Each
 * call logs its arguments through Log.APICalled and, for most calls, Log.d, then forwards to the
 * ProfileImpl singleton. The asynchronous tag calls first read the current Activity from
 * ActivityManager. With no activity they build an error Result and call the caller's listener
 * right away on the calling thread; otherwise they pass ProfileImpl a wrapper listener that logs
 * the result and reposts it onto that activity's UI thread. The deprecated listener and execute
 * calls are synchronous pass-throughs that log and return whatever ProfileImpl returns.
 */
package com.zalvovan;

import android.app.Activity;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.profile.ProfileImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Profile {
    /**
     * The fully qualified class name, used as the log tag for every Log.d and Log.e call in this
     * class.
     */
    private static final String TAG = Profile.class.getName();
    public static final String VERSION = "4.10.0.1.1";

    /**
     * Its constants hold the same values as the like-named constants in Action, for example
     * SET_TAG is 3 and GET_EXTRA is 8 in both.
     */
    @Deprecated
    public interface ProfileListener
    {
        @Deprecated
        public static final int SET_TAG = 3;
        @Deprecated
        public static final int GET_TAG = 4;
        @Deprecated
        public static final int GET_GUILD = 6;
        @Deprecated
        public static final int GET_GUILD_MEMBERS = 7;
        @Deprecated
        public static final int GET_CHARACTER = 5;
        @Deprecated
        public static final int GET_EXTRA = 8;

        /**
         * Receives events for profile.
         * @param action Profile event type
         * @param map    Event result
         */
        @Deprecated
        public void onReceived(int action, final Map<String,Object> map);
    }

    /**
     * Implemented both by callers and by the wrapper each setTag overload builds before handing it
     * to ProfileImpl.
     */
    public interface SetTagListener
    {
        /**
         * Receives the tag result.
         *
         * @param result Tag Result.
         * @see Result
         */
        public void onReceived(Result result);
    }

    /**
     * Like SetTagListener, implemented both by callers and by the logging wrapper each
     * requestMyTag overload passes to ProfileImpl.
     */
    public interface RequestMyTagListener
    {
        /**
         * Receives list of tags
         *
         * @param result Tag Result
         * @param tagList List of tags
         * @see Result
         */
        public void onReceived(Result result, List<String> tagList);
    }

    /**
     * Sets the Primary character id.
     *
     * @param characterID Primary character id to be used from now on.
     * @see #setTag(String, Profile.SetTagListener)
     * @see #setTag(String, String, Profile.SetTagListener)
     * @see #requestMyTag(Profile.RequestMyTagListener)
     */
    public static void setCharacterID(String characterID)
    {
        // The same text is sent to both APICalled and Log.d, so the two logs show identical
        // parameters.
        final String arguments = "Parameters\n" +
                "characterID: " + characterID;
        Log.APICalled("void Profile.setCharacterID()", arguments);
        Log.d(TAG, arguments);

        // Forwarded with no check and no activity lookup, so a null or empty id reaches
        // ProfileImpl as is.
        ProfileImpl.getInstance().setCharacterID(characterID);
    }

    /**
     * Assign a tag to the Primary character id.
     * The listener is called on the UI thread; without an activity it is called at once with an error result.
     *
     * @param tag The tag.
     * @param listener Result callback or {@code null} see #SetTagListener
     * @see #setCharacterID(String)
     */
    public static void setTag(final String tag, final SetTagListener listener)
    {
        final String arguments = "Parameters\n" +
                "tag: " + tag + "," +
                "listener : " + listener;
        Log.APICalled("void Profile.setTag()", arguments);
        Log.d(TAG, arguments);

        ActivityManager activityManager = ActivityManager.getInstance();
        // A null activity means ActivityManager holds none, and the error message names
        // Session.createSession(Activity) as the call expected to supply it.
        final Activity activity = activityManager.getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            // On this path ProfileImpl is never called, and the listener gets the 196610 result
            // synchronously on the caller's thread, not posted to the UI thread.
            Result result = new Result(196610, "Activity is null");
            final String callbackArgumentsString = result.toString();
            Log.d(TAG, "setTag_callback " + callbackArgumentsString);
            Log.APICallback("void Profile.setTag()", callbackArgumentsString);
            // A null listener is allowed, and then the failure is only logged.
            if (listener != null) {
                listener.onReceived(result);
            }
            return;
        }

        // The wrapper logs before checking the caller's listener, so results from ProfileImpl are
        // logged even when no listener was given.
        SetTagListener setTagListener = new SetTagListener() {
            @Override
            public void onReceived(Result result) {
                // A null Result from ProfileImpl would throw NullPointerException here, before the
                // listener is reached.
                final String callbackArgumentsString = result.toString();
                Log.d(TAG, "setTag_callback " + callbackArgumentsString);
                Log.APICallback("void Profile.setTag()", callbackArgumentsString);
                if (listener != null) {
                    // Uses the activity captured when setTag was called, even if ActivityManager
                    // holds a different one by the time the result arrives; runOnUiThread runs at
                    // once if already on the UI thread and posts otherwise.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result);
                        }
                    });
                }
            }
        };
        // ProfileImpl only ever sees the wrapper, so the UI-thread delivery and callback logging
        // depend on it.
        ProfileImpl.getInstance().setTag(tag, setTagListener);
    }

    /**
     * Assign a tag to the character id.
     * The listener is called on the UI thread; without an activity it is called at once with an error result.
     *
     * @param tag The tag.
     * @param characterID the character id
     * @param listener Result callback or {@code null} see #SetTagListener
     * @see #setCharacterID(String)
     */
    public static void setTag(final String tag, String characterID, final SetTagListener listener)
    {
        // Same flow as the one-argument overload, except that characterID is logged and handed to
        // ProfileImpl instead of relying on the id from setCharacterID.
        final String arguments = "Parameters\n" +
                "tag : " + tag + ", " +
                "characterID: " + characterID + "," +
                "listener : " + listener;
        Log.APICalled("void Profile.setTag()", arguments);
        Log.d(TAG, arguments);

        ActivityManager activityManager = ActivityManager.getInstance();
        final Activity activity = activityManager.getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            // Same code and message as the other activity-less paths, so callers cannot tell from
            // the result which call failed.
            Result result = new Result(196610, "Activity is null");
            final String callbackArgumentsString = result.toString();
            Log.d(TAG, "setTag_callback " + callbackArgumentsString);
            Log.APICallback("void Profile.setTag()", callbackArgumentsString);
            if (listener != null) {
                listener.onReceived(result);
            }
            return;
        }

        SetTagListener setTagListener = new SetTagListener() {
            @Override
            public void onReceived(Result result) {
                final String callbackArgumentsString = result.toString();
                Log.d(TAG, "setTag_callback " + callbackArgumentsString);
                Log.APICallback("void Profile.setTag()", callbackArgumentsString);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result);
                        }
                    });
                }
            }
        };
        // characterID goes to ProfileImpl unchecked, and the activity lookup above does not depend
        // on it.
        ProfileImpl.getInstance().setTag(tag, characterID, setTagListener);
    }

    /**
     * Receives the tag of Primary character id.
     * @param listener Tag callback
     * @see #setCharacterID(String)
     * @see #setTag(String, Profile.SetTagListener)
     * @see #setTag(String, String, Profile.SetTagListener)
     */
    public static void requestMyTag(final RequestMyTagListener listener)
    {
        final String arguments = "Parameters\n" +
                "listener : " + listener;
        // The log label names requestMyProfile while the listener tag in Log.d says requestMyTag;
        // searches of the logs need both strings.
        Log.APICalled("void Profile.requestMyProfile()", arguments);
        Log.d(TAG, arguments);

        ActivityManager activityManager = ActivityManager.getInstance();
        final Activity activity = activityManager.getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, "Activity is null");
            final String callbackArgumentsString = result.toString();
            Log.d(TAG, "requestMyTag_callback " + callbackArgumentsString);
            Log.APICallback("void Profile.requestMyProfile()", callbackArgumentsString);
            if (listener != null) {
                // An empty new list is passed rather than null, so a listener on the error path
                // can iterate tagList without a null check.
                listener.onReceived(result, new ArrayList<>());
            }
            return;
        }

        RequestMyTagListener requestMyTagListener = new RequestMyTagListener() {
            @Override
            public void onReceived(Result result, List<String> tagList) {
                // String concatenation prints a null tagList as "null" rather than throwing, so
                // only a null result can break logging here.
                final String callbackArgumentsString = result + "\n" +
                                                        "tagList : " + tagList;
                Log.d(TAG, "requestMyTag_callback " + callbackArgumentsString);
                Log.APICallback("void Profile.requestMyProfile()", callbackArgumentsString);
                if (listener != null) {
                    // Both result and tagList are captured as they arrived, and the listener
                    // receives them on the UI thread of the activity found at call time.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, tagList);
                        }
                    });
                }
            }
        };
        ProfileImpl.getInstance().requestMyTag(requestMyTagListener);
    }

    /**
     * Receives the tag of character id.
     *
     * @param characterID the character id
     * @param listener Tag callback
     * @see #setTag(String, Profile.SetTagListener)
     * @see #setTag(String, String, Profile.SetTagListener)
     */
    public static void requestMyTag(String characterID, final RequestMyTagListener listener)
    {
        final String arguments = "Parameters\n" +
                                    "characterID : " + characterID + "," +
                                    "listener  : " + listener;
        Log.APICalled("void Profile.requestMyProfile()", arguments);
        Log.d(TAG, arguments);

        ActivityManager activityManager = ActivityManager.getInstance();
        final Activity activity = activityManager.getActivity();
        // Unlike the ProfileImpl path, the error path ignores characterID entirely and answers
        // with the fixed error result and an empty list.
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, "Activity is null");
            final String callbackArgumentsString = result.toString();
            Log.d(TAG, "requestMyTag_callback " + callbackArgumentsString);
            Log.APICallback("void Profile.requestMyProfile()", callbackArgumentsString);
            if (listener != null) {
                listener.onReceived(result, new ArrayList<>());
            }
            return;
        }

        RequestMyTagListener requestMyTagListener = new RequestMyTagListener() {
            @Override
            public void onReceived(Result result, List<String> tagList) {
                final String callbackArgumentsString = result + "\n" +
                                                        "tagList : " + tagList;
                Log.d(TAG, "requestMyTag_callback " + callbackArgumentsString);
                Log.APICallback("void Profile.requestMyProfile()", callbackArgumentsString);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, tagList);
                        }
                    });
                }
            }
        };
        // Hands ProfileImpl the wrapper; the caller's listener is reached only through it.
        ProfileImpl.getInstance().requestMyTag(characterID, requestMyTagListener);
    }

    /**
     * Sets listener to receive and handle the profile event.
     * @param listener The ProfileListener.
     * @return the result reported by the profile implementation
     * @see ProfileListener
     * @see #removeProfileListener()
     */
    @Deprecated
    public static boolean setProfileListener(final ProfileListener listener)
    {
        final String arguments = "Parameters\n" +
                                    "listener : " + listener;
        Log.APICalled("boolean Profile.setProfileListener()", arguments);

        // No activity check and no wrapping here, so this class does not move ProfileListener
        // callbacks onto the UI thread; ProfileImpl receives the caller's listener directly.
        boolean result = ProfileImpl.getInstance().setProfileListener(listener);

        final String callbackArgumentsString = "result : " + result;
        Log.d(TAG, callbackArgumentsString);
        Log.APIReturn("boolean Profile.setProfileListener()", callbackArgumentsString);
        return result;
    }

    /**
     * Removes the ProfileListener set in {@link Profile} class.
     * @return the result reported by the profile implementation
     */
    @Deprecated
    public static boolean removeProfileListener()
    {
        // null is passed as the argument text because this call takes no parameters.
        Log.APICalled("boolean Profile.removeProfileListener()", null);

        // The boolean comes straight from ProfileImpl and is returned unchanged after logging.
        boolean result = ProfileImpl.getInstance().removeProfileListener();

        final String callbackArgumentsString = "result : " + result;
        Log.d(TAG, callbackArgumentsString);
        Log.APIReturn("boolean Profile.removeProfileListener()", callbackArgumentsString);

        return result;
    }

    /**
     * Synchronous pass-through: action is meant to be one of the Action codes, and map is handed
     * on without checks, so a null map or an unknown action is left to ProfileImpl.
     */
    @Deprecated
    public static int execute(final int action, Map<String,Object> map)
    {
        final String arguments = "Parameters\n" +
                "action : " + action + ", " +
                "map : " + map;
        Log.APICalled("int Profile.execute", arguments);
        Log.d(TAG, arguments);

        // Unlike the tag calls, execute does not consult ActivityManager, so it runs whether or
        // not an activity has been set.
        int result = ProfileImpl.getInstance().execute(action, map);

        final String callbackArgumentsString = "result : " + result;
        Log.d(TAG, callbackArgumentsString);
        Log.APIReturn("int Profile.execute", callbackArgumentsString);

        return result;
    }

    /**
     * Numeric action codes for execute; codes 3 to 8 match the event types in ProfileListener, and
     * SET_CHARACTER_ID and REMOVE_CHARACTER_ID have no ProfileListener counterpart.
     */
    @Deprecated
    public interface Action
    {
        @Deprecated
        public static final int SET_CHARACTER_ID = 1;
        @Deprecated
        public static final int REMOVE_CHARACTER_ID = 2;

        @Deprecated
        public static final int SET_TAG = 3;
        @Deprecated
        public static final int GET_TAG = 4;

        @Deprecated
        public static final int GET_CHARACTER = 5;
        @Deprecated
        public static final int GET_GUILD = 6;
        @Deprecated
        public static final int GET_GUILD_MEMBERS = 7;
        @Deprecated
        public static final int GET_EXTRA = 8;
    }
}
