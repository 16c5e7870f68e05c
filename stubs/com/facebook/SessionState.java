// Stand-in for the Facebook SDK's SessionState (not rebuilt here): the states the Session stand-in goes
// through.
package com.facebook;

public enum SessionState {
    /** New session, no token. */
    CREATED(false, false),
    /** New session that found a token left by an earlier sign-in not yet cleared. */
    CREATED_TOKEN_LOADED(false, false),
    /** Sign-in under way. */
    OPENING(false, false),
    OPENED(true, false),
    CLOSED_LOGIN_FAILED(false, true),
    CLOSED(false, true);

    private final boolean opened;
    private final boolean closed;

    SessionState(boolean opened, boolean closed) {
        this.opened = opened;
        this.closed = closed;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isClosed() {
        return closed;
    }
}
