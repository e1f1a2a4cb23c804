/* Stand-in for Google Play services' sign-in helper (the services library cannot be had): it remembers the account
 * last signed in, which the host (example or test) playing the sign-in screen records and a sign-out forgets. An
 * account signed in here holds every scope it is asked about. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import com.google.android.gms.common.api.Scope;

public final class GoogleSignIn {
    private static volatile GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        // Scopes are ignored here; Play services checks that the account was granted each one.
        return account != null;
    }

    /** The sign-in screen's part, played by the host: records the account the user signed in with there. */
    public static void setLastSignedInAccount(GoogleSignInAccount account) {
        lastSignedIn = account;
    }
}
