// Stand-in for the Facebook SDK 4.x GraphResponse (com.facebook): the answer to a GraphRequest, either
// a JSON object or an error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final Response response;

    GraphResponse(Response response) {
        this.response = response;
    }

    public JSONObject getJSONObject() {
        return response.getGraphObject() == null ? null : response.getGraphObject().getInnerJSONObject();
    }

    public FacebookRequestError getError() {
        return response.getError();
    }

    @Override
    public String toString() {
        return "{GraphResponse: " + getJSONObject() + ", error: " + getError() + "}";
    }
}
