// Stand-in for the Facebook SDK 3.x RequestBatch (com.facebook). executeAsync answers each request as
// the stand-in Request does and calls each callback on the main thread, in order, as the SDK does.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class RequestBatch {
    private final List<Request> requests = new ArrayList<>();

    /** No request goes over a network, so the timeout never runs out; it is only checked. */
    public void setTimeout(int timeoutInMilliseconds) {
        if (timeoutInMilliseconds < 0) {
            throw new IllegalArgumentException("Argument timeoutInMilliseconds must be >= 0.");
        }
    }

    public boolean add(Request request) {
        return requests.add(request);
    }

    /**
     * Answers each request at once on the calling thread and returns nothing; the SDK runs the
     * batch in the background and returns a RequestAsyncTask.
     */
    public void executeAsync() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        for (final Request request : requests) {
            final Response response = request.execute();
            if (request.callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        request.callback.onCompleted(response);
                    }
                });
            }
        }
    }
}
