/*
 * Runs one e-mail sign-in request through the own-ID account's signIn and turns the Result into a
 * Response for the caller's callback. It needs the session's activity. Action 22 first clears the
 * stored token, so signIn cannot reuse it and shows the login page. The channel ID linked for the
 * own-ID account is saved before sign-in and written back afterwards.
 */
package com.zalvovan;

import android.app.Activity;
import android.content.Context;

import com.zalvovan.emailauth.Request;
import com.zalvovan.emailauth.Response;

import net.zalvovan.Channel;
import net.zalvovan.Result;
import net.zalvovan.impl.EveryZalvovanImpl;
import net.zalvovan.impl.SessionDataManager;
import net.zalvovan.impl.SessionImpl;

/**
 * The e-mail login. Its account is the SDK's own-ID account: signing in opens the own-ID login
 * page (LoginActivity), or signs in at once with the token of an earlier login. The login only
 * signs the device in to the account; linking it to the player is Session.connectToChannel
 * ("EmailAuth"), which then signs in with that token.
 */
public class EmailAuth {

    private static final String TAG = EmailAuth.class.getName();
    private static final int ACTION_SETTING = 22;

    /**
     * 21 signs in; 22 opens the settings, which is the login page again, where another account
     * can be signed in. The callback is called on the UI thread.
     */
    public static void execute(final Request request) {
        Log.APICalled("void EmailAuth.execute()", "Parameters\naction : " + request.action + "\ncallback : " + request.callback);
        final Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            // Without an activity, the callback is answered at once with code 196610 on the
            // calling thread, not through runOnUiThread.
            respond(request, new Result(196610, "Activity is null"));
            return;
        }

        final Context context = activity.getApplicationContext();
        // Any action other than 22, including 21, goes straight to signIn with whatever token is
        // stored.
        if (request.action == ACTION_SETTING) {
            SessionDataManager.setPersistentToken(context, null);
        }

        final String linkedChannelID = SessionDataManager.getChannelID(context, Channel.EveryZalvovan);
        EveryZalvovanImpl.getInstance().signIn(activity, new EveryZalvovanImpl.SignInCallback() {
            @Override
            public void onSignIn(final Result result, String userKey, String accessToken) {
                // Restored whatever the result, so a sign-in, successful or not, leaves the linked
                // channel ID as it was before the call.
                SessionDataManager.setChannelID(context, Channel.EveryZalvovan, linkedChannelID);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        respond(request, result);
                    }
                });
            }
        });
    }

    private static void respond(Request request, Result result) {
        Log.APICallback("void EmailAuth.execute()", result.toString());
        // A null callback still gets the result logged but receives nothing.
        if (request.callback != null) {
            Response response = new Response();
            response.resultCode = result.getCode();
            response.resultMessage = result.getMessage();
            request.callback.onReceived(response);
        }
    }
}
