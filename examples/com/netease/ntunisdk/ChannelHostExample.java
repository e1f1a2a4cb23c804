package com.netease.ntunisdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.netease.ntunisdk.base.SdkMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Plays the UniSDK framework's part for the channel plug-ins: builds each channel, calls it, prints its answers. */
@RunWith(RobolectricTestRunner.class)
public class ChannelHostExample {
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    /** The framework's side for a channel: its name as the active channel, and a host listener that prints each
     *  answer the channel gives and keeps it for awaitAnswer. Returns the game activity the channel works in. */
    private Activity hostActivity(String channel) {
        SdkMgr.getInst().setPropStr("CHANNEL", channel);
        SdkMgr.getInst().setHostListener((method, value) -> {
            System.out.println("  channel answered " + method + ": " + value);
            answers.add(method);
        });
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void awaitAnswer() throws InterruptedException {
        if (answers.poll(5, TimeUnit.SECONDS) == null) {
            System.out.println("  (no answer within 5 s)");
        }
    }

    @Test
    public void googleChannel() throws Exception {
        Activity activity = hostActivity("google");
        SdkGoogleX sdk = new SdkGoogleX(activity);
        System.out.println("google: init");
        sdk.init(code -> System.out.println("  finishInit " + code));
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());

        System.out.println("google: login");
        sdk.login();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("  sign-in screen started, request code " + screen.requestCode + ", " + screen.intent
                + " scopes=" + screen.intent.getStringExtra("scopes")
                + " serverAuthCodeClientId=" + screen.intent.getStringExtra("serverAuthCodeClientId"));
        String authCode = screen.intent.getStringExtra("serverAuthCodeClientId") == null ? null : "auth-code-from-screen";
        GoogleSignInAccount chosen = new GoogleSignInAccount("player-7", "Player Seven", "player7@example.com", authCode);
        sdk.sdkOnActivityResult(screen.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInAccount.EXTRA, chosen));
        awaitAnswer();
        System.out.println("  getLoginUid=" + sdk.getLoginUid() + " getLoginSession=" + sdk.getLoginSession()
                + " USR_NAME=" + SdkMgr.getInst().getPropStr("USR_NAME")
                + " UEMAIL=" + SdkMgr.getInst().getPropStr("UEMAIL"));

        System.out.println("google: updateRank(leaderboard_top, 1234.9)");
        sdk.updateRank("leaderboard_top", 1234.9);
        awaitAnswer();
        System.out.println("  games service holds scores " + LeaderboardsClient.SCORES);
        System.out.println("google: updateAchievement(achievement_steps, 2) and (achievement_first_win, 0)");
        sdk.updateAchievement("achievement_steps", 2);
        awaitAnswer();
        sdk.updateAchievement("achievement_first_win", 0);
        awaitAnswer();
        System.out.println("  games service holds steps " + AchievementsClient.STEPS
                + ", unlocked " + AchievementsClient.UNLOCKED);

        System.out.println("google: displayLeaderboard(leaderboard_top)");
        sdk.displayLeaderboard("leaderboard_top");
        screen = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("  leaderboard screen started, request code " + screen.requestCode + ", " + screen.intent
                + " leaderboardId=" + screen.intent.getStringExtra("leaderboardId"));
        sdk.sdkOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        System.out.println("google: displayAchievement()");
        sdk.displayAchievement();
        screen = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("  achievements screen started, request code " + screen.requestCode + ", " + screen.intent);
        sdk.sdkOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);

        System.out.println("google: extendFunc requestEmailFromGoogleAccount");
        sdk.extendFunc("{\"methodId\":\"requestEmailFromGoogleAccount\"}");
        awaitAnswer();
        System.out.println("google: extendFunc signOutGoogleAccount");
        sdk.extendFunc("{\"methodId\":\"signOutGoogleAccount\"}");
        awaitAnswer();

        System.out.println("google: logout");
        sdk.logout();
        awaitAnswer();
        System.out.println("  getLoginUid=\"" + sdk.getLoginUid() + "\" getLoginSession=" + sdk.getLoginSession());
    }
}
