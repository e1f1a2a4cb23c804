/* Stand-in for Google Play Games' achievements client (the services library cannot be had): it keeps the steps
 * and unlocks sent for the host to read, and hands back the achievements screen's intent. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AchievementsClient {
    /** Achievement id to the steps added so far. */
    public static final Map<String, Integer> STEPS = new ConcurrentHashMap<>();
    /** Ids of the achievements unlocked. */
    public static final Set<String> UNLOCKED = ConcurrentHashMap.newKeySet();

    AchievementsClient() {
    }

    public void increment(String achievementId, int steps) {
        // Sums without a ceiling; Play Games stops steps at the achievement's total.
        STEPS.merge(achievementId, steps, Integer::sum);
    }

    public void unlock(String achievementId) {
        UNLOCKED.add(achievementId);
    }

    public Task<Intent> getAchievementsIntent() {
        return new Task<Intent>(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"), null) {
        };
    }
}
