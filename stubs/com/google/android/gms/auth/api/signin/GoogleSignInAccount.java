/* Stand-in for a Google Play services signed-in account (the services library cannot be had). Only the host
 * (example or test) makes one, and hands it back from the sign-in screen under EXTRA. */
package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

/**
 * Serializable here, where Play services' account is Parcelable and has no public constructor.
 */
public class GoogleSignInAccount implements Serializable {
    /** The result-intent extra under which the sign-in screen hands back the account the user chose. */
    public static final String EXTRA = "googleSignInAccount";

    private final String id;
    private final String displayName;
    private final String email;
    private final String serverAuthCode;

    public GoogleSignInAccount(String id, String displayName, String email, String serverAuthCode) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
        this.serverAuthCode = serverAuthCode;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{id=" + id + "}";
    }
}
