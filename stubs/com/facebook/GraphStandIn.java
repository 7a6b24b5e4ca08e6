// Part of the Facebook SDK 3.x stand-in (com.facebook): what stands in for the Graph API server. No
// Graph server is called: Request, RequestBatch and WebDialog are answered here for the signed-in
// session, from what this run was given. The user's friends and the app requests sent to the user are
// what a test hands in (setFriends, addAppRequest); posts, photos and requests are numbered per run, and
// the user's posts and photos are kept with the fields they were made with (getPosts). A
// session that is not open gets error 190, a post without publish_actions error 200, an unknown path
// error 2500, as the Graph API answers them. A request with parameters (the 4.x GraphRequest) gets
// what the Graph API gives for them: only the fields asked for, with the id, and a picture named after
// the id when it is asked for; at most "limit" entries of a list.
package com.facebook;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GraphStandIn {
    private static JSONArray friends = new JSONArray();
    /** App requests sent to the user: request id to the id of the friend who sent it. */
    private static final Map<String, String> appRequests = new LinkedHashMap<>();
    /** The user's posts and photos, by id: the fields each was made with. */
    private static final Map<String, Bundle> posts = new LinkedHashMap<>();
    private static int count;

    private GraphStandIn() {
    }

    /** The user's friends, each {"id": .., "name": ..}. */
    public static synchronized void setFriends(JSONArray friendList) {
        friends = friendList;
    }

    /** An app request sent to the user by the friend with this id. */
    public static synchronized void addAppRequest(String fromId) {
        appRequests.put(fromId + "_" + (++count), fromId);
    }

    /** The user's posts and photos so far, oldest first, by id. */
    public static synchronized Map<String, Bundle> getPosts() {
        return new LinkedHashMap<>(posts);
    }

    static synchronized Response answer(Session session, String graphPath, HttpMethod httpMethod, Bundle parameters) {
        Response response = answer(session, graphPath, httpMethod);
        if (response.getGraphObject() == null || parameters == null) {
            return response;
        }
        if (httpMethod == HttpMethod.POST) {
            posts.put(response.getGraphObject().getInnerJSONObject().optString("id"), new Bundle(parameters));
            return response;
        }
        try {
            JSONObject body = response.getGraphObject().getInnerJSONObject();
            JSONArray data = body.optJSONArray("data");
            if (data == null) {
                return new Response(fields(body, parameters.getString("fields")), null);
            }
            JSONArray list = new JSONArray();
            int limit = Integer.parseInt(parameters.getString("limit", Integer.toString(data.length())));
            for (int i = 0; i < data.length() && i < limit; i++) {
                list.put(fields(data.getJSONObject(i), parameters.getString("fields")));
            }
            return new Response(new JSONObject().put("data", list), null);
        } catch (JSONException e) {
            return error(1, e.getMessage());
        }
    }

    static synchronized Response answer(Session session, String graphPath, HttpMethod httpMethod) {
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        if (session == null || !session.isOpened()) {
            return error(190, "Error validating access token: the session is not open.");
        }
        try {
            JSONObject body = new JSONObject();
            if (httpMethod == HttpMethod.GET && path.equals("me")) {
                // A made-up name, and an email built from the id, where the Graph API gives the
                // user's own.
                body.put("id", session.userId()).put("name", "Facebook user " + session.userId());
                if (session.getPermissions().contains("email")) {
                    body.put("email", session.userId() + "@example.com");
                }
            } else if (httpMethod == HttpMethod.GET && path.equals("me/ids_for_business")) {
                JSONObject app = new JSONObject().put("id", session.getApplicationId());
                body.put("data", new JSONArray().put(new JSONObject().put("id", session.userId()).put("app", app)));
            } else if (httpMethod == HttpMethod.GET && path.equals("me/friends")) {
                // Every friend handed in, without the paging and summary fields the Graph API adds
                // to this list.
                body.put("data", new JSONArray(friends.toString()));
            } else if (httpMethod == HttpMethod.GET && path.equals("me/apprequests")) {
                JSONArray data = new JSONArray();
                for (Map.Entry<String, String> request : appRequests.entrySet()) {
                    JSONObject from = new JSONObject().put("id", request.getValue())
                            .put("name", friendName(request.getValue()));
                    // Only the id and the sender, where the Graph API also gives the message,
                    // created_time, application and recipient.
                    data.put(new JSONObject().put("id", request.getKey()).put("from", from));
                }
                body.put("data", data);
            } else if (httpMethod == HttpMethod.POST && (path.equals("me/feed") || path.equals("me/photos"))) {
                if (!session.getPermissions().contains("publish_actions")) {
                    return error(200, "(#200) The user hasn't authorized the application to perform this action");
                }
                body.put("id", session.userId() + "_" + (++count));
            } else if (httpMethod == HttpMethod.DELETE && appRequests.containsKey(path)) {
                appRequests.remove(path);
                body.put("success", true);
            } else {
                return error(2500, "Unknown path components: /" + path);
            }
            return new Response(body, null);
        } catch (JSONException e) {
            return error(1, e.getMessage());
        }
    }

    /** The feed dialog, sent: the id of the new post. */
    public static synchronized Bundle feedDialog(Session session, Bundle parameters) {
        checkOpened(session);
        Bundle values = new Bundle();
        values.putString("post_id", session.userId() + "_" + (++count));
        posts.put(values.getString("post_id"), new Bundle(parameters));
        return values;
    }

    /** The requests dialog, sent to every friend: the request id and the recipients. */
    public static synchronized Bundle requestsDialog(Session session) {
        checkOpened(session);
        Bundle values = new Bundle();
        if (friends.length() > 0) {
            values.putString("request", Integer.toString(++count));
            for (int i = 0; i < friends.length(); i++) {
                values.putString("to[" + i + "]", friends.optJSONObject(i).optString("id"));
            }
        }
        return values;
    }

    private static void checkOpened(Session session) {
        if (session == null || !session.isOpened()) {
            FacebookRequestError error =
                    new FacebookRequestError(190, "Error validating access token: the session is not open.");
            throw new FacebookServiceException(error, error.toString());
        }
    }

    private static JSONObject fields(JSONObject object, String fields) throws JSONException {
        if (fields == null) {
            return object;
        }
        JSONObject shaped = new JSONObject().put("id", object.optString("id"));
        for (String field : fields.split(",")) {
            if (field.trim().equals("picture")) {
                String url = "https://graph.facebook.com/" + object.optString("id") + "/picture";
                // Only the url, where the Graph API's picture data also has width, height and
                // is_silhouette.
                shaped.put("picture", new JSONObject().put("data", new JSONObject().put("url", url)));
            } else if (object.has(field.trim())) {
                shaped.put(field.trim(), object.get(field.trim()));
            }
        }
        return shaped;
    }

    private static String friendName(String id) {
        for (int i = 0; i < friends.length(); i++) {
            JSONObject friend = friends.optJSONObject(i);
            if (friend != null && id.equals(friend.optString("id"))) {
                return friend.optString("name");
            }
        }
        return null;
    }

    private static Response error(int code, String message) {
        return new Response(null, new FacebookRequestError(code, message));
    }
}
