/*
 * Tests SdkGoogleX against Google sign-in and games clients whose static fields steer and record
 * behaviour: connectFailure makes connections fail, and SCORES, STEPS and UNLOCKED capture what
 * updates send. The SDK's answers reach the host listener as "method value" strings in a blocking
 * queue, since some come from the channel's worker thread, and next waits for them. Screens
 * started for a result are found with started and answered by calling sdkOnActivityResult with the
 * same request code.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.LeaderboardsClient;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SdkGoogleXTest {
    private static final String EMAIL = "{\"methodId\":\"requestEmailFromGoogleAccount\"}";
    /**
     * Answers from the host listener in arrival order, filled from whichever thread the SDK
     * answers on.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private final GoogleSignInAccount ann = new GoogleSignInAccount("g-1", "Ann", "ann@example.com", "code-1");
    private Activity activity;
    private SdkGoogleX sdk;
    /**
     * Stays -1 until init calls back, so a missing callback shows.
     */
    private int initCode = -1;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Static, so it is cleared every test to keep one test's failure out of the next.
        GoogleApiClient.connectFailure = null;
        // Signs out any account an earlier test left signed in, so each test starts logged out.
        GoogleSignIn.getClient(activity, null).signOut();
        SdkMgr.getInst().setPropStr("CHANNEL", "google");
        SdkMgr.getInst().setHostListener((method, value) -> answers.add(method + " " + value));
        sdk = new SdkGoogleX(activity);
        sdk.resetCommonProp();
        sdk.init(code -> initCode = code);
    }

    private String next() throws InterruptedException {
        // Waits up to 5 seconds and returns null on timeout, so a missing answer fails the
        // assertion instead of hanging.
        return answers.poll(5, TimeUnit.SECONDS);
    }

    /** The next screen started for a result (updates start theirs on the channel's worker, so it may come late). */
    private ShadowActivity.IntentForResult started(int requestCode) throws InterruptedException {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Polls up to 100 times at 50 ms, about 5 seconds; if nothing appears, reading requestCode
        // throws NullPointerException.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** Plays the sign-in screen: signs the chosen account in and hands back the result with it. */
    private void signIn(int requestCode, GoogleSignInAccount account) throws InterruptedException {
        started(requestCode);
        // The account becomes the last signed-in one before the result arrives, so later silent
        // sign-ins find it.
        GoogleSignIn.setLastSignedInAccount(account);
        sdk.sdkOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra(GoogleSignInAccount.EXTRA, account));
    }

    private void login() throws InterruptedException {
        sdk.login();
        signIn(9001, ann);
        assertEquals("loginDone 0", next());
    }

    @Test
    public void loginThroughTheSignInScreenSetsTheUserAndSilentSignInReusesIt() throws Exception {
        assertEquals(0, initCode);
        // init still reports 0 although it shows this toast about google_app_id.
        assertEquals("ERROR: google_app_id must be a long integer", ShadowToast.getTextOfLatestToast());
        assertEquals("1", SdkMgr.getInst().getPropStr("FEATURE_HAS_ACHIEVEMENT"));
        assertEquals("", sdk.getLoginUid());
        assertEquals("not_login", sdk.getLoginSession());

        login();
        SdkMgr mgr = SdkMgr.getInst();
        assertEquals("g-1", mgr.getPropStr("USER_ID"));
        assertEquals("Ann", mgr.getPropStr("USR_NAME"));
        assertEquals("ann@example.com", mgr.getPropStr("UEMAIL"));
        assertEquals("g-1", sdk.getLoginUid());
        // The session is the account's fourth constructor value, "code-1".
        assertEquals("code-1", sdk.getLoginSession());

        // Already signed in, so login succeeds silently and starts no screen.
        sdk.login();
        assertEquals("loginDone 0", next());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        sdk.logout();
        assertEquals("logoutDone 0", next());
        assertEquals("", sdk.getLoginUid());
        // Logout clears UIN to null rather than to an empty string.
        assertNull(mgr.getPropStr("UIN"));
    }

    @Test
    public void loginFailsWith10OnAFailedConnectionAnd6WithoutAClient() throws Exception {
        // A failed connection with no resolution intent ends login with 10; below, a fresh
        // SdkGoogleX that never ran init ends it with 6.
        GoogleApiClient.connectFailure = new ConnectionResult(7, null);
        sdk.login();
        assertEquals("loginDone 10", next());

        new SdkGoogleX(activity).login();
        assertEquals("loginDone 6", next());
    }

    @Test
    public void updatesReachTheGamesServiceAndReportFinished() throws Exception {
        login();
        sdk.updateRank("board", 12.7);
        assertEquals("updateRankFinished true", next());
        // The score is truncated to a whole number: 12.7 is stored as 12.
        assertEquals(Long.valueOf(12), LeaderboardsClient.SCORES.get("board"));

        sdk.updateAchievement("steps", 3);
        assertEquals("updateAchievementFinished true", next());
        // A step count of 0 unlocks the achievement instead of adding steps, so unlock never
        // appears in STEPS.
        sdk.updateAchievement("unlock", 0);
        assertEquals("updateAchievementFinished true", next());
        assertEquals(Integer.valueOf(3), AchievementsClient.STEPS.get("steps"));
        assertTrue(AchievementsClient.UNLOCKED.contains("unlock"));
        assertFalse(AchievementsClient.STEPS.containsKey("unlock"));
    }

    @Test
    public void anUpdateWhileSignedOutSignsInThroughTheScreenFirst() throws Exception {
        login();
        // Signs out through extendFunc; the reply echoes methodId with the task's completion
        // flags.
        sdk.extendFunc("{\"methodId\":\"signOutGoogleAccount\"}");
        assertEquals("extendFuncCall {\"methodId\":\"signOutGoogleAccount\",\"complete\":true,"
                + "\"successful\":true,\"canceled\":false}", next());

        sdk.updateRank("weekly", 40.5);
        // The update brings up the sign-in screen under 9003 and finishes only after it succeeds;
        // 40.5 is stored as 40.
        signIn(9003, ann);
        assertEquals("updateRankFinished true", next());
        assertEquals(Long.valueOf(40), LeaderboardsClient.SCORES.get("weekly"));
    }

    @Test
    public void aCancelledResolutionForAnUpdateReportsFailure() throws Exception {
        // A failure carrying a PendingIntent is resolved by starting it as an intent sender under
        // 9003, from a worker, hence the poll below.
        GoogleApiClient.connectFailure = new ConnectionResult(4,
                PendingIntent.getActivity(activity, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE));
        sdk.updateRank("board", 5);
        for (int i = 0; i < 100 && shadowOf(activity).getLastIntentSenderRequest() == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(9003, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // Cancelling the resolution ends the pending update with false.
        sdk.sdkOnActivityResult(9003, Activity.RESULT_CANCELED, null);
        assertEquals("updateRankFinished false", next());
    }

    @Test
    public void reconnectRequiredWithinTheWindowShowsTheBoardAgain() throws Exception {
        login();
        sdk.displayLeaderboard("board");
        assertEquals("board", started(9002).intent.getStringExtra("leaderboardId"));

        // A reconnect-required result from the leaderboard screen starts the same board again
        // under 9002.
        sdk.sdkOnActivityResult(9002, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertEquals("board", started(9002).intent.getStringExtra("leaderboardId"));
    }

    @Test
    public void displayAchievementShowsTheScreenAndWhileSignedOutTheSignInScreenFirst() throws Exception {
        login();
        sdk.displayAchievement();
        started(9005);

        sdk.extendFunc("{\"methodId\":\"signOutGoogleAccount\"}");
        assertEquals("extendFuncCall {\"methodId\":\"signOutGoogleAccount\",\"complete\":true,"
                + "\"successful\":true,\"canceled\":false}", next());
        sdk.displayAchievement();
        // While signed out, the achievements screen waits for sign-in under 9007 and opens under
        // 9005 afterwards.
        signIn(9007, ann);
        started(9005);
    }

    @Test
    public void emailRequestAnswersTheAccountsEmailOrAnError() throws Exception {
        sdk.extendFunc(EMAIL);
        // With no account the email request starts a screen under 9008; cancelling it answers an
        // error in place of an email.
        sdk.sdkOnActivityResult(started(9008).requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("extendFuncCall {\"methodId\":\"requestEmailFromGoogleAccount\","
                + "\"error\":\"invalid sign-in account\"}", next());

        login();
        // The methodId value is matched regardless of case, and the reply names it in its
        // canonical form.
        sdk.extendFunc(EMAIL.toUpperCase().replace("METHODID", "methodId"));
        assertEquals("extendFuncCall {\"methodId\":\"requestEmailFromGoogleAccount\","
                + "\"email\":\"ann@example.com\"}", next());
    }

    @Test
    public void checkOrderFailsWithStatus3WithoutSdksAndOtherwiseGoesToTheFirst() throws Exception {
        OrderInfo order = new OrderInfo();
        sdk.checkOrder(order);
        // With sdkInstMap empty the order is failed with status 3 and handed back through
        // checkOrderDone.
        assertEquals("checkOrderDone " + order, next());
        assertEquals(3, order.getOrderStatus());
        assertEquals("sdkInstMap为空或size()小于1", order.getOrderErrReason());

        List<OrderInfo> received = new ArrayList<>();
        SdkGoogleX first = new SdkGoogleX(activity) {
            @Override
            public void checkOrder(OrderInfo orderInfo) {
                received.add(orderInfo);
            }
        };
        // The instance initialiser fills the proxy's sdkInstMap with two SDKs; only the one put
        // first receives the order, once.
        SdkGoogleX proxy = new SdkGoogleX(activity) {
            {
                sdkInstMap.put("first", first);
                sdkInstMap.put("second", sdk);
            }
        };
        proxy.checkOrder(order);
        assertEquals(List.of(order), received);
    }

    @Test
    public void displayQuestsAnswersAnEmptyCompletion() throws Exception {
        sdk.displayQuests(new int[]{1});
        // Quests answer at once with onQuestCompleted and an empty value.
        assertEquals("onQuestCompleted ", next());
    }
}
