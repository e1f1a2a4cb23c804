/*
 * Stand-in for the Trident SDK's sign-in state (the SDK cannot be had; in the game the sign-in SDK signs in).
 * It holds only the user and tokens the host hands in: signIn sets the current token, and each refresh takes the
 * next token the host queued, as the auth server would issue it, with the signed-in token's lifetime.
 */
package com.linecorp.trident.android.binding;

import java.util.ArrayDeque;
import java.util.Deque;

public class AuthManager {
    private static final AuthManager INST = new AuthManager();
    private final Deque<String> queuedTokens = new ArrayDeque<>();
    private String userKey;
    private ProviderId providerId;
    private String accessToken;
    private long createdTime;
    private long expireTime;

    public static AuthManager getInstance() {
        return INST;
    }

    /** Host: the signed-in user and the token the sign-in gave (times in ms); drops tokens queued before. */
    public synchronized void signIn(String userKey, ProviderId providerId, String accessToken, long createdTime,
                                    long expireTime) {
        this.userKey = userKey;
        this.providerId = providerId;
        this.accessToken = accessToken;
        this.createdTime = createdTime;
        this.expireTime = expireTime;
        queuedTokens.clear();
    }

    /** Host: a token that the next refresh receives. */
    public synchronized void queueRefreshedToken(String token) {
        queuedTokens.add(token);
    }

    public synchronized boolean isAuthorized() {
        return accessToken != null;
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    public synchronized String getUserKey() {
        return userKey;
    }

    public synchronized ProviderId getProviderId() {
        return providerId;
    }

    public synchronized long getAccessTokenCreatedTime() {
        return createdTime;
    }

    public synchronized long getAccessTokenExpireTime() {
        return expireTime;
    }

    /** Replaces the token by the next queued one; fails when nobody is signed in or no token is queued. */
    public void refreshAccessToken(ResultCallback callback) {
        TridentError error = null;
        synchronized (this) {
            if (!isAuthorized()) {
                error = new TridentError(401, "not signed in");
            } else if (queuedTokens.isEmpty()) {
                error = new TridentError(403, "token refresh refused");
            } else {
                long lifetime = expireTime - createdTime;
                accessToken = queuedTokens.poll();
                createdTime = System.currentTimeMillis();
                expireTime = createdTime + lifetime;
            }
        }
        callback.onResult(error == null, error);
    }
}
