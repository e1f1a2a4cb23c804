/*
 * Stand-in for Google Play services' sign-in API on a client (the services library cannot be had). Silent sign-in
 * succeeds only with the account signed in before; the sign-in screen's result carries an account only if the host
 * (example or test) put one in the result intent under GoogleSignInAccount.EXTRA. Reading it signs nobody in: the
 * host playing the screen records the account it signs in (GoogleSignIn.setLastSignedInAccount).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class GoogleSignInApi {
    public PendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new PendingResult<>(new GoogleSignInResult(GoogleSignIn.getLastSignedInAccount(null)));
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return client.getApiOptions(Auth.GOOGLE_SIGN_IN_API).signInIntent();
    }

    /**
     * Returns nothing, where Play services gives a PendingResult of Status.
     */
    public void signOut(GoogleApiClient client) {
        GoogleSignIn.setLastSignedInAccount(null);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(data == null ? null
                : data.getSerializableExtra(GoogleSignInAccount.EXTRA, GoogleSignInAccount.class));
    }
}
