// Stand-in for the Facebook SDK's Request (not rebuilt here): the "me" request answers, on the main
// thread, with the user of the session's sign-in (null when the session is not open). No network.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /** Answers each request when the main looper next runs. */
    public static void executeBatchAsync(Request... requests) {
        Handler handler = new Handler(Looper.getMainLooper());
        for (final Request request : requests) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    GraphUser user = request.session.isOpened() ? request.session.getUser() : null;
                    if (request.callback != null) {
                        request.callback.onCompleted(user, new Response());
                    }
                }
            });
        }
    }
}
