/* Stand-in for Google Play Games' entry points (the services library cannot be had). Signing out of Games drops
 * the client's connection. */
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Games {
    public static final Scope SCOPE_GAMES = new Scope("games");
    public static final Api<Void> API = new Api<>("Games.API");

    private Games() {
    }

    public static void signOut(GoogleApiClient client) {
        client.disconnect();
    }

    /**
     * Context and account are ignored; the real call needs a signed-in account.
     */
    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient();
    }

    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
        return new AchievementsClient();
    }
}
