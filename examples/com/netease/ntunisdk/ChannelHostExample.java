/*
 * Acts as the UniSDK framework for three channel plug-ins: hostActivity sets the active channel on
 * the SdkMgr singleton, installs a host listener that records each answer, and builds an activity
 * for the channel to run in. Tests then call channel methods and drive their screens through the
 * shadow activity: every sign-in, leaderboard or achievements screen a channel starts is taken
 * back out and answered with sdkOnActivityResult. awaitAnswer pairs each call that answers
 * asynchronously with one recorded answer. The line test also prepares the Trident app, the
 * signed-in user, the profile and the friend lists before building the channel.
 */
package com.netease.ntunisdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.linecorp.trident.android.binding.AuthManager;
import com.linecorp.trident.android.binding.Phase;
import com.linecorp.trident.android.binding.ProviderId;
import com.linecorp.trident.android.binding.ServiceManager;
import com.linecorp.trident.android.binding.ServiceType;
import com.linecorp.trident.android.binding.TridentSDK;
import com.linecorp.trident.android.graph.binding.GraphService;
import com.linecorp.trident.android.graph.binding.UserProfile;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.openchat.OpenChatClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Plays the UniSDK framework's part for the channel plug-ins: builds each channel, calls it, prints its answers. */
@RunWith(RobolectricTestRunner.class)
public class ChannelHostExample {
    /**
     * Method names from the host listener, taken one at a time by awaitAnswer; JUnit builds a new
     * instance for each test, so each test starts with an empty queue.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    /** The framework's side for a channel: its name as the active channel, and a host listener that prints each
     *  answer the channel gives and keeps it for awaitAnswer. Returns the game activity the channel works in. */
    private Activity hostActivity(String channel) {
        SdkMgr.getInst().setPropStr("CHANNEL", channel);
        SdkMgr.getInst().setHostListener((method, value) -> {
            System.out.println("  channel answered " + method + ": " + value);
            answers.add(method);
        });
        // setup runs the activity up to resumed, so the channel gets a live activity to start
        // screens from.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Takes exactly one answer, waiting up to 5 s; a missing answer is only printed, not a
     * failure, and an unexpected extra answer stays queued and is consumed by the next call.
     */
    private void awaitAnswer() throws InterruptedException {
        if (answers.poll(5, TimeUnit.SECONDS) == null) {
            System.out.println("  (no answer within 5 s)");
        }
    }

    /** Plays Google's sign-in screen: the user signs in there with the chosen account, which the screen hands back. */
    static void signInOnScreen(SdkGoogleX sdk, ShadowActivity.IntentForResult screen, GoogleSignInAccount chosen) {
        // The account is set as last signed in before the result is delivered, so anything the
        // channel asks GoogleSignIn afterwards agrees with the account in the result.
        GoogleSignIn.setLastSignedInAccount(chosen);
        // RESULT_OK with the request code the channel used when it started the screen, so the
        // result reaches the handler waiting for that screen.
        sdk.sdkOnActivityResult(screen.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInAccount.EXTRA, chosen));
    }

    @Test
    public void googleChannel() throws Exception {
        Activity activity = hostActivity("google");
        SdkGoogleX sdk = new SdkGoogleX(activity);
        System.out.println("google: init");
        sdk.init(code -> System.out.println("  finishInit " + code));
        // Prints the latest toast, if init showed one.
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());

        System.out.println("google: login");
        sdk.login();
        // login is expected to start the sign-in screen for a result; the request code, scopes and
        // serverAuthCodeClientId printed here come from that Intent.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("  sign-in screen started, request code " + screen.requestCode + ", " + screen.intent
                + " scopes=" + screen.intent.getStringExtra("scopes")
                + " serverAuthCodeClientId=" + screen.intent.getStringExtra("serverAuthCodeClientId"));
        // A server auth code is handed back only when the screen was asked for one through
        // serverAuthCodeClientId; otherwise the account carries null.
        String authCode = screen.intent.getStringExtra("serverAuthCodeClientId") == null ? null : "auth-code-from-screen";
        GoogleSignInAccount chosen = new GoogleSignInAccount("player-7", "Player Seven", "player7@example.com", authCode);
        signInOnScreen(sdk, screen, chosen);
        awaitAnswer();
        System.out.println("  getLoginUid=" + sdk.getLoginUid() + " getLoginSession=" + sdk.getLoginSession()
                + " USR_NAME=" + SdkMgr.getInst().getPropStr("USR_NAME")
                + " UEMAIL=" + SdkMgr.getInst().getPropStr("UEMAIL"));

        System.out.println("google: updateRank(leaderboard_top, 1234.9)");
        // The score is passed as a double; LeaderboardsClient.SCORES then shows the value the
        // games client stored for the leaderboard.
        sdk.updateRank("leaderboard_top", 1234.9);
        awaitAnswer();
        System.out.println("  games service holds scores " + LeaderboardsClient.SCORES);
        System.out.println("google: updateAchievement(achievement_steps, 2) and (achievement_first_win, 0)");
        // Two achievements, one called with 2 and one with 0; STEPS and UNLOCKED printed below
        // show how each call was applied.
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
        // RESULT_CANCELED with no data, as when the user closes the screen.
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

        System.out.println("google: updateRank(leaderboard_top, 2048) while signed out");
        // Signed out, the rank update is expected to open the sign-in screen first; it may appear
        // after updateRank returns, so it is polled every 50 ms for up to about 5 s.
        sdk.updateRank("leaderboard_top", 2048);
        screen = shadowOf(activity).getNextStartedActivityForResult();
        for (int i = 0; i < 100 && screen == null; i++) {
            Thread.sleep(50);
            screen = shadowOf(activity).getNextStartedActivityForResult();
        }
        System.out.println("  sign-in screen started, request code " + screen.requestCode + ", " + screen.intent);
        // Signing in here is expected to let the pending score go through; awaitAnswer takes its
        // answer and SCORES shows the new value.
        signInOnScreen(sdk, screen, chosen);
        awaitAnswer();
        System.out.println("  games service holds scores " + LeaderboardsClient.SCORES);

        System.out.println("google: logout");
        sdk.logout();
        awaitAnswer();
        // The uid is printed in quotes so an empty value stays visible after logout.
        System.out.println("  getLoginUid=\"" + sdk.getLoginUid() + "\" getLoginSession=" + sdk.getLoginSession());

        System.out.println("google: displayLeaderboard(leaderboard_top) while signed out");
        // While signed out, two screens come in turn: first the sign-in screen, then, after its
        // result, the leaderboard screen.
        sdk.displayLeaderboard("leaderboard_top");
        screen = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("  sign-in screen started, request code " + screen.requestCode + ", " + screen.intent);
        signInOnScreen(sdk, screen, chosen);
        screen = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("  leaderboard screen started, request code " + screen.requestCode + ", " + screen.intent
                + " leaderboardId=" + screen.intent.getStringExtra("leaderboardId"));
        sdk.sdkOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void downloadChannel() {
        Activity activity = hostActivity("download");
        SdkMgr mgr = SdkMgr.getInst();
        // APP_CHANNEL and BASE_VERSION are set before the channel is built, so init and the
        // getters printed below can read them.
        mgr.setPropStr("APP_CHANNEL", "example_store");
        mgr.setPropStr("BASE_VERSION", "2.8.1");
        SdkDownload sdk = new SdkDownload(activity);
        System.out.println("download: init");
        sdk.init(code -> System.out.println("  finishInit " + code));
        System.out.println("  channel " + sdk.getChannel() + ", sdk version " + sdk.getSDKVersion()
                + ", unisdk version " + sdk.getUniSDKVersion() + ", app channel " + mgr.getAppChannel()
                + ", base version " + SdkMgr.getBaseVersion());
        // getPropInt returns 0 when a property was never set.
        System.out.println("  INNER_MODE_NO_PAY=" + mgr.getPropInt("INNER_MODE_NO_PAY", 0)
                + " INNER_MODE_SECOND_CHANNEL=" + mgr.getPropInt("INNER_MODE_SECOND_CHANNEL", 0));
        System.out.println("  before login: session=" + sdk.getLoginSession() + " uid='" + sdk.getLoginUid() + "'");
        // Session and UIN are set as a login would leave them, then setLoginStat(1) is called; the
        // second printout shows what the channel reports afterwards.
        mgr.setPropStr("SESSION", "session-from-login");
        mgr.setPropStr("UIN", "player-42");
        sdk.setLoginStat(1);
        System.out.println("  after login: session=" + sdk.getLoginSession() + " uid=" + sdk.getLoginUid());
    }

    @Test
    public void lineChannel() {
        Activity activity = hostActivity("linegame");
        SdkMgr mgr = SdkMgr.getInst();
        mgr.setPropStr("CHANNEL", "linegame");
        mgr.setPropStr("APP_CHANNEL", "linegame");
        mgr.setPropStr("APPID", "g97line");
        mgr.setPropStr("DOMAIN", "localhost");
        mgr.setPropStr("LANGUAGE_CODE", "zh_TW");
        // what the Trident console and the sign-in SDK would know: the app, the signed-in user, the friends
        String host = "localhost";
        // Registers the app with one phase and the graph service, and gives the host with three
        // urls on ports 8080, 8443 and 8081, all on localhost.
        TridentSDK.registerApp("G97LINE", EnumSet.of(Phase.ReleasePhase), EnumSet.of(ServiceType.ServiceGraph),
                host, "http://" + host + ":8080", "https://" + host + ":8443", "http://" + host + ":8081");
        long now = System.currentTimeMillis();
        // Both times passed with token-A lie in the past, 7,200,000 ms and 3,600,000 ms before
        // now.
        AuthManager.getInstance().signIn("u-me", ProviderId.Line, "token-A", now - 7200_000, now - 3600_000);
        // Two refreshed tokens are queued in order, B then C, and open chat is told token-B has
        // expired; the token printed after openChatTos shows which one ended up in use.
        AuthManager.getInstance().queueRefreshedToken("token-B");
        AuthManager.getInstance().queueRefreshedToken("token-C");
        OpenChatClient.getInstance().expireToken("token-B");
        GraphService graph = (GraphService) ServiceManager.getInstance().getService(ServiceType.ServiceGraph);
        graph.setProfile(new UserProfile("u-me", "Aki", "https://img.example.test/me.png", ProviderId.Line, "p-me"));
        // Three profiles go in the first list and two in the second, each built by profiles.
        graph.setFriends(profiles("u-g1", "u-g2", "u-g3"), profiles("u-n1", "u-n2"));

        System.out.println("init on the Trident path (channel linegame):");
        SdkLinegameTrident channel = new SdkLinegameTrident(activity);
        channel.init(code -> System.out.println("  finishInit " + code + ", Trident app "
                + TridentSDK.getInstance().getAppId() + " in " + TridentSDK.getInstance().getPhase()));
        // Pause and resume are called once on the new channel, before any query.
        channel.sdkOnPause();
        channel.sdkOnResume();

        System.out.println("queryMyAccount:");
        channel.queryMyAccount();
        System.out.println("  NT_LINE_PROFILE_MESSAGE=" + mgr.getPropStr("NT_LINE_PROFILE_MESSAGE"));

        // Each list is read in two pages of COUNT 2, starting at index 0; with three profiles in
        // the first list, page 1 should cover indices 0 and 1 and page 2 index 2, and the TOTAL,
        // START_INDEX and COUNT printed after each call show what the channel wrote.
        for (String kind : new String[]{"NT_QUERY_FRIENDS_IN_GAME", "NT_QUERY_FRIENDS"}) {
            mgr.setPropInt(kind + "_START_INDEX", 0);
            mgr.setPropInt(kind + "_COUNT", 2);
            for (int page = 1; page <= 2; page++) {
                System.out.println((kind.endsWith("IN_GAME") ? "queryFriendListInGame" : "queryFriendList")
                        + " page " + page + ":");
                if (kind.endsWith("IN_GAME")) {
                    channel.queryFriendListInGame();
                } else {
                    channel.queryFriendList();
                }
                System.out.println("  TOTAL=" + mgr.getPropStr(kind + "_TOTAL") + " START_INDEX="
                        + mgr.getPropStr(kind + "_START_INDEX") + " COUNT=" + mgr.getPropStr(kind + "_COUNT"));
                // The next start is read back from the property and moved on by 2, so if the
                // channel rewrote START_INDEX, page 2 starts from the value it left.
                mgr.setPropInt(kind + "_START_INDEX", mgr.getPropInt(kind + "_START_INDEX", 0) + 2);
            }
        }

        System.out.println("share to u-g1 and u-n1 with a template and a title:");
        ShareInfo share = new ShareInfo();
        // One recipient is taken from each of the two friend lists, with a template id, a title
        // and one text value; getSentMessages shows what the graph service was sent.
        share.setToUserList(Arrays.asList("u-g1", "u-n1"));
        share.setTemplateId("invite_v1");
        share.setTitle("Join my guild");
        share.setTextMsg(Collections.singletonMap("guild", "Moonlight"));
        channel.share(share);
        System.out.println("  message sent: " + graph.getSentMessages());

        System.out.println("extendFunc setLanguage (LANGUAGE_CODE zh_TW), getLanguage, getInformation:");
        // setLanguage is called after LANGUAGE_CODE was set to zh_TW above; getLanguage then
        // reports the result.
        channel.extendFunc("{\"methodId\":\"setLanguage\"}");
        channel.extendFunc("{\"methodId\":\"getLanguage\"}");
        channel.extendFunc("{\"methodId\":\"getInformation\"}");

        System.out.println("init on the netease_global path (the sign-in SDK has Trident up):");
        // A second channel object is built after CHANNEL changes, so init takes the netease_global
        // path.
        mgr.setPropStr("CHANNEL", "netease_global");
        SdkLinegameTrident global = new SdkLinegameTrident(activity);
        global.init(code -> System.out.println("  finishInit " + code));

        System.out.println("extendFunc openChatTos; token-A has run out and open chat refuses token-B:");
        // Routes log output to standard out only while openChatTos runs, then turns it off again.
        ShadowLog.stream = System.out;
        global.extendFunc("{\"methodId\":\"openChatTos\"}");
        ShadowLog.stream = null;
        System.out.println("  token now: " + AuthManager.getInstance().getAccessToken());
        System.out.println("extendFunc createOpenChatRoom (token still valid) and joinOpenChatRoom of an unknown room:");
        global.extendFunc("{\"methodId\":\"createOpenChatRoom\",\"roomId\":\"guild-7\",\"name\":\"Moonlight\"}");
        global.extendFunc("{\"methodId\":\"joinOpenChatRoom\",\"roomId\":\"guild-8\"}");

        System.out.println("open-chat screen result (request code 103):");
        // Delivers request code 103 with the same methodId in ext and a msg, as a screen started
        // for openChatTos would hand back.
        global.sdkOnActivityResult(103, Activity.RESULT_OK, new Intent()
                .putExtra("ext", "{\"methodId\":\"openChatTos\"}").putExtra("msg", "agreed"));
    }

    /**
     * For example u-g1 gives the name Friend g1, no picture url and the id p-u-g1; the list from
     * Arrays.asList is fixed in size.
     */
    private static List<UserProfile> profiles(String... keys) {
        UserProfile[] list = new UserProfile[keys.length];
        for (int i = 0; i < keys.length; i++) {
            list[i] = new UserProfile(keys[i], "Friend " + keys[i].substring(2), null, ProviderId.Line, "p-" + keys[i]);
        }
        return Arrays.asList(list);
    }
}
