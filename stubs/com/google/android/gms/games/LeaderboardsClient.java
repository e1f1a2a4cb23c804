/* Stand-in for Google Play Games' leaderboards client (the services library cannot be had): it keeps the scores
 * sent for the host to read, and hands back the leaderboard screen's intent. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LeaderboardsClient {
    /** Leaderboard id to the last score submitted. */
    public static final Map<String, Long> SCORES = new ConcurrentHashMap<>();

    LeaderboardsClient() {
    }

    /**
     * Keeps the last score even when lower; Play Games keeps each player's best.
     */
    public void submitScore(String leaderboardId, long score) {
        SCORES.put(leaderboardId, score);
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return new Task<Intent>(new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
                .putExtra("leaderboardId", leaderboardId), null) {
        };
    }
}
