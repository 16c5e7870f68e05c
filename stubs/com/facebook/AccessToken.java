// Stand-in for the Facebook SDK's AccessToken (not rebuilt here): carries the token string the app
// stored, to open a Session with it.
package com.facebook;

import java.util.Date;
import java.util.List;

public final class AccessToken {

    private final String token;

    private AccessToken(String token) {
        this.token = token;
    }

    /** Only the token string is kept; the other arguments (expiry, refresh time, source, permissions) are not used here. */
    public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
            Date lastRefreshTime, Object accessTokenSource, List<String> permissions) {
        return new AccessToken(accessToken);
    }

    String getToken() {
        return token;
    }
}
