/*
 * Drives Google sign-in for one activity as a small state machine (INIT, CONNECTING, CONNECTED)
 * and reports the outcome to a GoogleAuthListener. signIn first tries a silent sign-in; on
 * SIGN_IN_REQUIRED it launches the interactive sign-in activity, whose result the host must pass
 * to onActivityResult. A successful account is then resolved to a games player before onConnected
 * receives the player id, server auth code and account id. A signIn call made while another is
 * CONNECTING is queued, and the paths that end an operation set or reset state and then run one
 * queued call.
 */
package com.zalvovan.googleplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import net.zalvovan.util.Utils;

import java.util.LinkedList;
import java.util.Queue;

public class GoogleAuth {

    /**
     * In both callbacks resultCode carries back the requestCode given to signIn, not a success
     * flag; errorCode is the API status code, or 65538 when the failure is not an ApiException.
     */
    public interface GoogleAuthListener {
        void onConnected(int resultCode, String gamerId, String serverAuthcode, String googleUserId);
        void onConnectionFailed(int resultCode, int errorCode, String errorMessage);
    }

    public interface SignOutListener {
        void onComplete();
    }

    static final String TAG = GoogleAuth.class.getSimpleName();

    /**
     * Key passed to Utils.getMetaDataString in getClientID; the value found there is the server
     * client id for which the constructor requests a server auth code.
     */
    static final String GOOGLE_CLIENT_ID = "google.client.id";
    /**
     * Request code of the interactive sign-in activity; onActivityResult ignores results with any
     * other request code.
     */
    static final int RC_SIGN_IN = 9001;

    GoogleSignInClient signInClient;

    static final int INIT = 0;
    static final int CONNECTING = 1;
    static final int CONNECTED = 2;

    /**
     * INIT when idle or after a failure or sign-out, CONNECTING from signIn until the attempt
     * ends, CONNECTED once the player lookup succeeds. Only CONNECTING makes signIn queue; from
     * CONNECTED a new signIn simply signs in again.
     */
    volatile int state = INIT;

    GoogleAuthListener googleAuthListener;
    /**
     * Holds deferred signIn calls made while CONNECTING; runQueue removes and runs at most one
     * each time an operation ends.
     */
    volatile Queue<Runnable> queue;
    /**
     * Cleared to empty strings by the constructor, signIn and every signOut path, and filled by
     * onSignedIn.
     */
    String authCode = "";
    String googleUserId = "";
    String gamerId = "";
    Activity activity;
    /**
     * Caller's code from the latest signIn that was not queued, echoed back as the first argument
     * of every listener callback.
     */
    int requestCode;

    /**
     * Builds the sign-in client from the default games sign-in options plus a server auth code
     * request for the client id from getClientID; when addPlusScope is true, requestId is added as
     * well.
     */
    public GoogleAuth(Activity activity, boolean addPlusScope) {
        this.activity = activity;
        this.state = INIT;
        authCode = "";
        googleUserId = "";
        gamerId = "";
        queue = new LinkedList<>();

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(getClientID(activity));
        Log.i("Zalvovan-Google", "addPlusScope " + addPlusScope);
        if (addPlusScope) {
            builder.requestId();
        }

        signInClient = GoogleSignIn.getClient(activity, builder.build());
    }

    /**
     * When a sign-in is CONNECTING, this call is parked with its own requestCode and listener and
     * replayed after the current one ends; otherwise it becomes the active request and replaces
     * the stored listener and code.
     */
    public void signIn(final int requestCode, GoogleAuthListener googleAuthListener) {
        com.zalvovan.Log.d(TAG, "current google auth state : " + state);
        if (CONNECTING == state) {
            // A sign-in is already in progress; retry once it finishes.
            queue.add(new Runnable() {
                @Override
                public void run() {
                    signIn(requestCode, googleAuthListener);
                }
            });
            return;
        }

        this.requestCode = requestCode;
        this.googleAuthListener = googleAuthListener;
        // State and cached ids are reset before the silent sign-in starts, so values from a
        // previous sign-in are never reported.
        this.state = CONNECTING;
        authCode = "";
        googleUserId = "";
        gamerId = "";
        signInSilently();
    }

    /**
     * When a last signed-in account exists, a silent sign-in runs first and signOut is issued only
     * if it succeeds; a failed silent sign-in is treated as already signed out. Every path resets
     * state to INIT, clears the cached ids, notifies the optional listener and then runs one
     * queued call, and the sign-out completion does so whether or not that task succeeded.
     */
    public void signOut(final SignOutListener signOutListener) {

        if (null != GoogleSignIn.getLastSignedInAccount(activity)) {
            signInClient.silentSignIn().addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    if (task.isSuccessful()) {
                        signInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                state = INIT;

                                authCode = "";
                                googleUserId = "";
                                gamerId = "";

                                if (null != signOutListener)
                                    signOutListener.onComplete();
                                runQueue();
                            }
                        });
                    } else {
                        com.zalvovan.Log.d(TAG, "already signOut");
                        state = INIT;

                        authCode = "";
                        googleUserId = "";
                        gamerId = "";

                        if (null != signOutListener)
                            signOutListener.onComplete();
                        runQueue();
                    }
                }
            });
        } else {
            com.zalvovan.Log.d(TAG, "signOut: not authenticated");
            state = INIT;

            authCode = "";
            googleUserId = "";
            gamerId = "";

            if (null != signOutListener)
                signOutListener.onComplete();

            runQueue();
        }
    }

    /**
     * Success goes to onSignedIn. SIGN_IN_REQUIRED is not reported as a failure: it falls back to
     * the interactive intent and state stays CONNECTING until onActivityResult. Any other
     * ApiException fails with its status; any other exception, or none, fails with 65538 and the
     * exception message or an empty string. The listener is bound to the activity, so Play
     * services calls it on the main thread and drops it when the activity stops.
     */
    private void signInSilently() {
        signInClient.silentSignIn().addOnCompleteListener(activity,
            new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    if (task.isSuccessful()) {
                        GoogleSignInAccount signedInAccount = task.getResult();
                        onSignedIn(signedInAccount);
                    } else {
                        Exception e = task.getException();

                        if (e instanceof ApiException) {
                            ApiException apiException = (ApiException) e;
                            final int statusCode = apiException.getStatusCode();
                            if (statusCode == GoogleSignInStatusCodes.SIGN_IN_REQUIRED) {
                                startSignInIntent();
                            } else {
                                state = INIT;
                                if (null != googleAuthListener)
                                    googleAuthListener.onConnectionFailed(requestCode, statusCode, apiException.getMessage());
                                runQueue();
                            }
                        } else {
                            String message = "";
                            if (e != null) {
                                message = e.getMessage();
                            }
                            state = INIT;
                            if (null != googleAuthListener)
                                googleAuthListener.onConnectionFailed(requestCode, 65538, message);
                            runQueue();
                        }
                    }
                }
            });
    }

    /**
     * The outcome arrives in the host activity's onActivityResult, which must forward it to this
     * class's onActivityResult.
     */
    private void startSignInIntent() {
        activity.startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * The requestCode parameter hides the field, so failures report this.requestCode, the code
     * saved by signIn. Success continues in onSignedIn; a failure resets state to INIT, reports
     * the API status or 65538, and runs one queued call. responseCode is only logged.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == RC_SIGN_IN) {
            com.zalvovan.Log.d(TAG, "onActivityResult, requestCode = " + requestCode + ", responseCode = " + responseCode + ", intent="  + intent);

            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(intent);
            if (task.isSuccessful()) {
                onSignedIn(task.getResult());
            } else {
                Exception e = task.getException();

                if (e instanceof ApiException) {
                    ApiException apiException = (ApiException) e;
                    final int statusCode = apiException.getStatusCode();
                    state = INIT;
                    if (null != googleAuthListener)
                        googleAuthListener.onConnectionFailed(this.requestCode, statusCode, apiException.getMessage());
                    runQueue();
                } else {
                    String message = "";
                    if (e != null) {
                        message = e.getMessage();
                    }
                    state = INIT;
                    if (null != googleAuthListener)
                        googleAuthListener.onConnectionFailed(this.requestCode, 65538, message);
                    runQueue();
                }
            }
        }
    }

    /**
     * The auth code and account id are stored first, but state becomes CONNECTED and onConnected
     * fires only after the current-player lookup succeeds; if that lookup throws ApiException the
     * sign-in still ends in onConnectionFailed with its status.
     */
    private void onSignedIn(GoogleSignInAccount googleSignInAccount) {
        com.zalvovan.Log.d(TAG, "onConnected() called. Sign in successful!");

        authCode = googleSignInAccount.getServerAuthCode();
        googleUserId = googleSignInAccount.getId();
        Games.getPlayersClient(activity, googleSignInAccount)
                .getCurrentPlayer()
                .addOnCompleteListener(new OnCompleteListener<Player>() {
                    @Override
                    public void onComplete(Task<Player> task) {
                        try {
                            // getResult(ApiException.class) rethrows a failure of that type as a
                            // checked exception, which routes it to the catch below.
                            Player player = task.getResult(ApiException.class);
                            gamerId = player.getPlayerId();
                            state = CONNECTED;

                            if (null != googleAuthListener) {
                                com.zalvovan.Log.i(TAG, "google gamerId: " + gamerId);
                                com.zalvovan.Log.i(TAG, "google googleUserId: " + googleUserId);
                                googleAuthListener.onConnected(requestCode, gamerId, authCode, googleUserId);
                            }
                            runQueue();
                        } catch (ApiException e) {
                            int statusCode = e.getStatusCode();
                            state = INIT;
                            if (null != googleAuthListener)
                                googleAuthListener.onConnectionFailed(requestCode, statusCode, e.getMessage());
                            runQueue();
                        }
                    }
                });
    }

    /**
     * Runs the deferred call on the current thread after the state change that ended the previous
     * operation; a replayed signIn starts a new sign-in, and the remaining entries wait until that
     * one ends.
     */
    private void runQueue() {
        if (queue.peek() != null) {
            Runnable r = queue.poll();
            if(r != null) {
                r.run();
            }
        }
    }

    /**
     * Returns an empty string instead of null when the context is null or the key is absent, so
     * the options builder always gets a string.
     */
    String getClientID(Context context) {
        if (context == null) {
            com.zalvovan.Log.e(TAG, "context is null");
            return "";
        }

        String clientID = Utils.getMetaDataString(context, GOOGLE_CLIENT_ID);
        if (clientID == null) {
            clientID = "";
        }
        return clientID;
    }

}
