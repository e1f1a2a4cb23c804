/* Stand-in for Google Play services' sign-in client (the services library cannot be had): silent sign-in gives
 * the account signed in before or fails; sign-out forgets it. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
        // A plain Exception here; Play services fails with an ApiException holding a status.
        return new Task<GoogleSignInAccount>(account, account == null ? new Exception("sign-in required") : null) {
        };
    }

    public Intent getSignInIntent() {
        return options.signInIntent();
    }

    public Task<Void> signOut() {
        GoogleSignIn.setLastSignedInAccount(null);
        return new Task<Void>(null, null) {
        };
    }
}
