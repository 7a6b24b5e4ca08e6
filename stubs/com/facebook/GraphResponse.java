// Stand-in for the Facebook SDK 4.x GraphResponse (com.facebook): the answer to a GraphRequest, read as
// its JSON object.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final Response response;

    GraphResponse(Response response) {
        this.response = response;
    }

    /**
     * The SDK's GraphResponse also has getError; here an error answer shows only as a null object.
     */
    public JSONObject getJSONObject() {
        return response.getGraphObject() == null ? null : response.getGraphObject().getInnerJSONObject();
    }
}
