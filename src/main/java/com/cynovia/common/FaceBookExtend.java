/*
 * Fetches the signed-in user's Facebook profile with a Graph API "/me" request and hands it to a
 * listener. requestMyProfile checks that the shared SessionImpl singleton has an activity. It then
 * wraps the caller's listener so each result is logged and redelivered on that activity's UI
 * thread. requestMyProfileInternal runs guards for the activity, the game token, Facebook SDK
 * presence and an open Facebook session. Each failing guard reports an error Result with a null
 * profile. If all pass, it posts a one-request batch to the UI thread, and the batch callback
 * builds the profile from the JSON reply plus the singleton's player ID.
 */
package com.cynovia.common;

import android.app.Activity;
import android.text.TextUtils;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.Facebook;
import net.zalvovan.Result;
import net.zalvovan.impl.ZalvovanLog;
import net.zalvovan.impl.SessionImpl;
import net.zalvovan.util.Utils;

import org.json.JSONObject;

public class FaceBookExtend {
    public static String TAG = "FB";

    /**
     * If there is no activity, the listener is called synchronously on the caller's thread with an
     * empty FacebookProfile rather than null. Every other outcome arrives through the wrapper
     * below, posted with the activity captured here.
     */
    public static void requestMyProfile(Facebook.RequestMyProfileListener listener)
    {
        String log = "Parameters\n";
        log += "listener : " + listener;
        android.util.Log.d(TAG, log);
        final Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null)
        {
            android.util.Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(
                    196610,
                    "Activity is null");
            Facebook.FacebookProfile profile = new Facebook.FacebookProfile();
            String resultString = result + "\nprofile : " + profile;
            android.util.Log.d(TAG, "requestMyProfile_callback " + resultString);
            if (listener != null)
            {
                listener.onReceived(result, new Facebook.FacebookProfile());
            }
            return;
        }

        // The wrapper always receives a non-null listener. On internal failures the profile it
        // forwards is null, unlike the early-exit branch above.
        requestMyProfileInternal(new Facebook.RequestMyProfileListener() {
            public void onReceived(Result result, Facebook.FacebookProfile profile) {
                String resultString = result + "\nprofile : " + profile;
                android.util.Log.d(TAG, "requestMyProfile_callback " + resultString);
                if (listener != null)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            listener.onReceived(result, profile);
                        }
                    });
                }
            }
        });
    }
    /**
     * Each guard returns right after reporting, so the Graph request is only issued once all four
     * checks pass.
     */
    private static void requestMyProfileInternal(final Facebook.RequestMyProfileListener requestMyProfileListener)
    {
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();
        if ( activity == null )
        {
            String strLastError = "Session is not created. call API\nboolean session.createSession(Activity activity)";
            android.util.Log.e(TAG, strLastError);
            // There is no activity to post to, so this guard calls back directly. The later guards
            // deliver through runOnUiThread instead.
            requestMyProfileListener.onReceived(new Result(196609, strLastError), null);
            return;
        }
        if ( TextUtils.isEmpty(sessionImpl.getGameToken()) )
        {
            final String strLastError = "GameToken is null. call API\nvoid session.SignIn(SignInListener listener);";
            android.util.Log.e(TAG, strLastError);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Result result = new Result(196609, strLastError);
                    requestMyProfileListener.onReceived(result, null);
                }
            });
            return;
        }
        if ( !Utils.checkSDK(Channel.Facebook) )
        {
            final String strLastError = "Facebook SDK not found";
            android.util.Log.e(TAG, strLastError);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Result result = new Result(196611, strLastError);
                    requestMyProfileListener.onReceived(result, null);
                }
            });
            return;
        }

        final Session session = Session.getActiveSession();
        if ( session == null || !session.isOpened() )
        {
            final String strLastError = "Facebook session is null or not opened";
            android.util.Log.w(TAG, strLastError);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Result result = new Result(196609, strLastError);
                    requestMyProfileListener.onReceived(result, null);
                }
            });
            return;
        }

        // The callback runs when the batch completes. It hops back to the UI thread before
        // touching the listener, so the listener always runs there.
        final Request.Callback callback = new Request.Callback() {
            public void onCompleted(Response response) {
                android.util.Log.d(TAG, "facebook /me callback" + response);

                // A response without a graph object is treated as failure, and the whole response
                // text is appended to the message.
                if ( response.getGraphObject() == null )
                {
                    final String strLastError = "facebook error" + response;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Result result = new Result(65538, strLastError);
                            requestMyProfileListener.onReceived(result, null);
                        }
                    });
                }
                else
                {
                    JSONObject jsonObject = response.getGraphObject().getInnerJSONObject();
                    // optString returns an empty string for an absent key, so a reply without
                    // "email" gives "" rather than null.
                    final String id = jsonObject.optString("id");
                    final String email = jsonObject.optString("email");
                    final String name = jsonObject.optString("name");
                    // The player ID is read from the singleton when the reply arrives, not when
                    // the request was made.
                    final String playerID = sessionImpl.getPlayerID();
                    final FacebookProfileExtend facebookProfile = new FacebookProfileExtend(
                            playerID, id, name, email);

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // This logging call runs only on the success path, just before the
                            // listener gets result code 0.
                            ZalvovanLog.getMyProfile(Channel.Facebook);

                            Result resultSuccess = new Result(0, "Success");
                            requestMyProfileListener.onReceived(resultSuccess, facebookProfile);
                        }
                    });
                }
            }
        };

        // The batch is built and executed on the UI thread. The configured timeout is in seconds
        // and is converted to milliseconds, so 30 becomes 30000.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                RequestBatch requestBatch = new RequestBatch();
                requestBatch.setTimeout(Configuration.getHttpTimeOutSec() * 1000);
                requestBatch.add(new Request(session, "/me", null, HttpMethod.GET, callback));
                requestBatch.executeAsync();
            }
        });
    }
}
