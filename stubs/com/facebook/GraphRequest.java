// Stand-in for the Facebook SDK 4.x GraphRequest (com.facebook): a Graph API call with an access token,
// answered by GraphStandIn, which stands in for the Graph API server, for the open session whose token
// it is (a token of no open session gets error 190). The callback is called on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final GraphJSONObjectCallback objectCallback;
    private final GraphJSONArrayCallback arrayCallback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, GraphJSONObjectCallback objectCallback,
                         GraphJSONArrayCallback arrayCallback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.objectCallback = objectCallback;
        this.arrayCallback = arrayCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing, unlike the SDK's executeAsync, which returns the GraphRequestAsyncTask it
     * started.
     */
    public void executeAsync() {
        Session session = Session.getActiveSession();
        if (accessToken == null || session == null || !accessToken.getToken().equals(session.getAccessToken())) {
            session = null;
        }
        // The answer is made here on the calling thread and only the callback is posted; the SDK
        // runs the request itself on a background task.
        final GraphResponse response =
                new GraphResponse(GraphStandIn.answer(session, graphPath, HttpMethod.GET, parameters));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject body = response.getJSONObject();
                if (objectCallback != null) {
                    objectCallback.onCompleted(body, response);
                } else if (arrayCallback != null) {
                    arrayCallback.onCompleted(body == null ? null : body.optJSONArray("data"), response);
                }
            }
        });
    }
}
