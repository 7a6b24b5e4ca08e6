// Stand-in for the Facebook SDK 3.x Response (com.facebook): the answer to a Graph request, either a
// graph object or an error.
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

/**
 * Only the body and the error are kept; the SDK's Response also carries its request and
 * connection.
 */
public class Response {
    private final JSONObject body;
    private final FacebookRequestError error;

    Response(JSONObject body, FacebookRequestError error) {
        this.body = body;
        this.error = error;
    }

    public GraphObject getGraphObject() {
        if (body == null) {
            return null;
        }
        return new GraphObject() {
            @Override
            public JSONObject getInnerJSONObject() {
                return body;
            }
        };
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + body + ", error: " + error + "}";
    }
}
