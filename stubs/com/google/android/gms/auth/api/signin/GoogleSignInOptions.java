/* Stand-in for Google Play services' sign-in options (the services library cannot be had): the scopes and the
 * server client ids asked for, which the sign-in screen's intent carries as extras. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new Builder().requestScopes(new Scope("games")).build();

    private final Set<Scope> scopes;
    private final String idTokenClientId;
    private final String serverAuthCodeClientId;

    private GoogleSignInOptions(Builder builder) {
        scopes = builder.scopes;
        idTokenClientId = builder.idTokenClientId;
        serverAuthCodeClientId = builder.serverAuthCodeClientId;
    }

    public Scope[] getScopeArray() {
        return scopes.toArray(new Scope[0]);
    }

    Intent signInIntent() {
        return new Intent("com.google.android.gms.auth.SIGN_IN")
                .putExtra("scopes", scopes.toString())
                .putExtra("idTokenClientId", idTokenClientId)
                .putExtra("serverAuthCodeClientId", serverAuthCodeClientId);
    }

    public static final class Builder {
        private final Set<Scope> scopes = new LinkedHashSet<>();
        private String idTokenClientId;
        private String serverAuthCodeClientId;

        /**
         * Private here, while Play services lets apps call new GoogleSignInOptions.Builder()
         * directly.
         */
        private Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
            idTokenClientId = options.idTokenClientId;
            serverAuthCodeClientId = options.serverAuthCodeClientId;
        }

        public Builder requestEmail() {
            return requestScopes(new Scope("email"));
        }

        public Builder requestProfile() {
            return requestScopes(new Scope("profile"));
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope);
            scopes.addAll(Arrays.asList(more));
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            serverAuthCodeClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(this);
        }
    }
}
