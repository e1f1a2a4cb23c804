/*
 * Stand-in for Google Play services' API client (the services library cannot be had). connect() answers at once:
 * onConnected, with every added API connected (Play Games' only while an account is signed in), or onConnectionFailed
 * with the result the host (example or test) put in connectFailure.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import java.util.HashMap;
import java.util.Map;

public abstract class GoogleApiClient {
    public static final int SIGN_IN_MODE_OPTIONAL = 2;
    /** The host's choice for the next connects: null connects, a result makes them fail with it. */
    public static volatile ConnectionResult connectFailure;

    private final Map<Api<?>, Object> apis;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private volatile boolean connecting;
    private volatile boolean connected;

    GoogleApiClient(Builder builder) {
        apis = builder.apis;
        callbacks = builder.callbacks;
        failedListener = builder.failedListener;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean hasConnectedApi(Api<?> api) {
        return connected && apis.containsKey(api)
                && (api != Games.API || GoogleSignIn.getLastSignedInAccount(null) != null);
    }

    /** The options the client was built with for this API (the sign-in API's options shape its sign-in screen). */
    @SuppressWarnings("unchecked")
    public <O> O getApiOptions(Api<O> api) {
        return (O) apis.get(api);
    }

    /**
     * Calls back before returning and ignores signInMode, so isConnecting never reads true
     * afterwards; the real client connects asynchronously and calls back later on the main thread.
     */
    public void connect(int signInMode) {
        connecting = true;
        ConnectionResult failure = connectFailure;
        connected = failure == null;
        connecting = false;
        if (connected) {
            callbacks.onConnected(null);
        } else {
            failedListener.onConnectionFailed(failure);
        }
    }

    public void disconnect() {
        connected = false;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Map<Api<?>, Object> apis = new HashMap<>();
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks = listener;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListener = listener;
            return this;
        }

        public Builder addApi(Api<?> api) {
            apis.put(api, null);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this) {
            };
        }
    }
}
