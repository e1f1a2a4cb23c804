/* Stand-in for a Google Play services sign-in result (the services library cannot be had): success is an account. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    /**
     * Real getStatus returns a Status object, not this string.
     */
    public String getStatus() {
        return isSuccess() ? "SUCCESS" : "SIGN_IN_REQUIRED";
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
