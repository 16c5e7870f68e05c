// Stand-in for the Facebook SDK's Session (not rebuilt here): a sign-in stand-in with no Facebook app or
// network. The Facebook account "signed in on the device" is what a test or the start sets with
// Session.setSignIn(token, user); a sign-in with the login screen yields it, or fails
// (CLOSED_LOGIN_FAILED) when none is set. The login screen's answer comes back, as with the real login
// screen, through the activity's onActivityResult (request code DEFAULT_AUTHORIZE_ACTIVITY_CODE), which
// the app forwards to Session.onActivityResult. A session opened and not cleared leaves its token
// cached, so a later new Session starts as CREATED_TOKEN_LOADED; closeAndClearTokenInformation clears it.
// State callbacks run on the main thread, posted.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Session {

    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static final String SAVED_STATE = "com.facebook.Session.state";
    private static final String SAVED_TOKEN = "com.facebook.Session.token";
    private static final String SAVED_USER = "com.facebook.Session.user";

    private static Session activeSession;

    /** The account a sign-in with the login screen yields (null: sign-in fails). */
    private static String signInToken;
    private static GraphUser signInUser;

    /** Token cache: the last session opened and not cleared. */
    private static String cachedToken;
    private static GraphUser cachedUser;

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SessionState state;
    private String accessToken;
    private GraphUser user;
    /** The login screen is showing and its answer has not been passed to onActivityResult yet. */
    private boolean loginPending;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private final Activity activity;
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        /** The permissions asked for; this stand-in grants whatever is asked. */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    /**
     * For tests and the start: the Facebook account signed in on the device, which every later sign-in
     * through the login screen yields. A null token means no account: sign-ins fail.
     */
    public static void setSignIn(String token, GraphUser user) {
        signInToken = token;
        signInUser = token != null ? user : null;
    }

    public Session(Context context) {
        if (cachedToken != null) {
            state = SessionState.CREATED_TOKEN_LOADED;
            accessToken = cachedToken;
            user = cachedUser;
        } else {
            state = SessionState.CREATED;
        }
    }

    private Session(SessionState state, String accessToken, GraphUser user) {
        this.state = state;
        this.accessToken = accessToken;
        this.user = user;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Opens a new session and makes it the active one: at once with a cached token, otherwise through the
     * login screen if allowLoginUI. Returns null (and changes nothing) when neither applies.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        if (session.state == SessionState.CREATED_TOKEN_LOADED || allowLoginUI) {
            setActiveSession(session);
            session.openForRead(new OpenRequest(activity).setCallback(callback));
            return session;
        }
        return null;
    }

    /** Keeps the session's state in outState (nothing when session is null). */
    public static void saveSession(Session session, Bundle outState) {
        if (session != null) {
            outState.putString(SAVED_STATE, session.state.name());
            outState.putString(SAVED_TOKEN, session.accessToken);
            outState.putSerializable(SAVED_USER, session.user);
        }
    }

    /** The session kept by saveSession in savedState, or null if none was kept. */
    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback,
            Bundle savedState) {
        if (savedState == null || !savedState.containsKey(SAVED_STATE)) {
            return null;
        }
        Session session = new Session(SessionState.valueOf(savedState.getString(SAVED_STATE)),
                savedState.getString(SAVED_TOKEN), (GraphUser) savedState.getSerializable(SAVED_USER));
        session.addCallback(callback);
        return session;
    }

    /** Opens the session with the given token, without the login screen. */
    public void open(AccessToken token, StatusCallback callback) {
        addCallback(callback);
        String t = token.getToken();
        GraphUser u = null;
        if (t != null && t.equals(cachedToken)) {
            u = cachedUser;
        } else if (t != null && t.equals(signInToken)) {
            u = signInUser;
        }
        finishOpen(t, u);
    }

    /**
     * Opens the session: at once with a cached token (CREATED_TOKEN_LOADED); otherwise goes OPENING and
     * shows the login screen, whose answer reaches the request's activity's onActivityResult when the
     * main looper next runs.
     */
    public void openForRead(OpenRequest request) {
        addCallback(request.callback);
        if (state == SessionState.CREATED_TOKEN_LOADED) {
            finishOpen(accessToken, user);
            return;
        }
        setState(SessionState.OPENING, null);
        loginPending = true;
        final Activity activity = request.activity;
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliverLoginResult(activity, signInToken != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            }
        });
    }

    /**
     * Takes the login screen's answer: with RESULT_OK and an account set, the session opens with it;
     * otherwise it closes as CLOSED_LOGIN_FAILED. Returns false for other request codes or when no
     * login was pending.
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || !loginPending) {
            return false;
        }
        loginPending = false;
        if (resultCode == Activity.RESULT_OK && signInToken != null) {
            finishOpen(signInToken, signInUser);
        } else {
            accessToken = null;
            user = null;
            setState(SessionState.CLOSED_LOGIN_FAILED, new Exception(
                    resultCode == Activity.RESULT_OK ? "Log in failed: no Facebook account" : "Log in attempt aborted."));
        }
        return true;
    }

    /** Closes the session and forgets its token, also from the cache. */
    public void closeAndClearTokenInformation() {
        cachedToken = null;
        cachedUser = null;
        accessToken = null;
        user = null;
        loginPending = false;
        if (!state.isClosed()) {
            setState(SessionState.CLOSED, null);
        }
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    /** The token of the session (null when it has none). */
    public String getAccessToken() {
        return accessToken;
    }

    /** The signed-in user, answered by Request.newMeRequest. */
    GraphUser getUser() {
        return user;
    }

    private void finishOpen(String token, GraphUser u) {
        accessToken = token;
        user = u;
        cachedToken = token;
        cachedUser = u;
        setState(SessionState.OPENED, null);
    }

    private void setState(final SessionState newState, final Exception exception) {
        state = newState;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, newState, exception);
                }
            });
        }
    }

    /**
     * Hands the login screen's answer to the activity as the framework would: its onActivityResult
     * (protected in Activity, so called by reflection) with DEFAULT_AUTHORIZE_ACTIVITY_CODE.
     */
    private static void deliverLoginResult(Activity activity, int resultCode) {
        if (activity.isDestroyed()) {
            return;
        }
        try {
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(activity, DEFAULT_AUTHORIZE_ACTIVITY_CODE, resultCode, null);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
