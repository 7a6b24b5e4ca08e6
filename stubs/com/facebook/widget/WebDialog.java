// Stand-in for the Facebook SDK 3.x WebDialog (com.facebook.widget): the feed and requests dialogs. No
// web page is shown: show() completes the dialog as the user sending it would, on the main thread. The
// feed dialog posts its fields to the user's feed and answers the post_id. The requests dialog sends one
// request to the friends a test handed to GraphStandIn.setFriends and answers the request id and the
// recipients (to[0], to[1], ...); with no friends there is nobody to pick, so it closes with no values,
// as a dialog closed unsent does. A session that is not open gets a service error 190.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.GraphStandIn;
import com.facebook.Session;

/**
 * Not a Dialog here, where the SDK's WebDialog extends android.app.Dialog.
 */
public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final Session session;
    private final Bundle parameters;
    private final boolean isFeed;
    private final OnCompleteListener listener;

    private WebDialog(Session session, Bundle parameters, boolean isFeed, OnCompleteListener listener) {
        this.session = session;
        this.parameters = parameters;
        this.isFeed = isFeed;
        this.listener = listener;
    }

    public void show() {
        Bundle values = null;
        FacebookException error = null;
        try {
            values = isFeed ? GraphStandIn.feedDialog(session, parameters) : GraphStandIn.requestsDialog(session);
        } catch (FacebookException e) {
            error = e;
        }
        final Bundle completedValues = values;
        final FacebookException completedError = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(completedValues, completedError);
                }
            }
        });
    }

    public static class FeedDialogBuilder {
        private final Session session;
        private final Bundle parameters;
        private OnCompleteListener listener;

        /**
         * The context is ignored; the SDK shows its dialog in it.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            this.session = session;
            this.parameters = parameters;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(session, parameters, true, listener);
        }
    }

    public static class RequestsDialogBuilder {
        private final Session session;
        private OnCompleteListener listener;

        /**
         * The context and the parameters are ignored; the SDK builds the requests dialog from
         * both.
         */
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            this.session = session;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(session, null, false, listener);
        }
    }
}
