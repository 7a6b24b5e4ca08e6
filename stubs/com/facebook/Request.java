// Stand-in for the Facebook SDK 3.x Request (com.facebook): a Graph API call. It is answered by
// GraphStandIn, which stands in for the Graph API server, when a RequestBatch runs it.
package com.facebook;

import android.os.Bundle;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        // The bundle is kept as passed, with no copy; the SDK's Request copies it.
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    Response execute() {
        return GraphStandIn.answer(session, graphPath, httpMethod, parameters);
    }
}
