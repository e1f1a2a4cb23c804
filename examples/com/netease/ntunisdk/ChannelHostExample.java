package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Intent;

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
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/** Plays the UniSDK framework's part: builds each channel, fills the props, calls it and prints what came back. */
@RunWith(RobolectricTestRunner.class)
public class ChannelHostExample {
    private static Activity hostActivity() {
        SdkMgr.getInst().setHostListener((method, value) -> System.out.println("  <- " + method + ": " + value));
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void lineChannel() {
        Activity activity = hostActivity();
        SdkMgr mgr = SdkMgr.getInst();
        mgr.setPropStr("CHANNEL", "linegame");
        mgr.setPropStr("APP_CHANNEL", "linegame");
        mgr.setPropStr("APPID", "g97line");
        mgr.setPropStr("DOMAIN", "localhost");
        mgr.setPropStr("LANGUAGE_CODE", "zh_TW");
        // what the Trident console and the sign-in SDK would know: the app, the signed-in user, the friends
        String host = "localhost";
        TridentSDK.registerApp("G97LINE", EnumSet.of(Phase.ReleasePhase), EnumSet.of(ServiceType.ServiceGraph),
                host, "http://" + host + ":8080", "https://" + host + ":8443", "http://" + host + ":8081");
        long now = System.currentTimeMillis();
        AuthManager.getInstance().signIn("u-me", ProviderId.Line, "token-A", now - 7200_000, now - 3600_000);
        AuthManager.getInstance().queueRefreshedToken("token-B");
        AuthManager.getInstance().queueRefreshedToken("token-C");
        OpenChatClient.getInstance().expireToken("token-B");
        GraphService graph = (GraphService) ServiceManager.getInstance().getService(ServiceType.ServiceGraph);
        graph.setProfile(new UserProfile("u-me", "Aki", "https://img.example.test/me.png", ProviderId.Line, "p-me"));
        graph.setFriends(profiles("u-g1", "u-g2", "u-g3"), profiles("u-n1", "u-n2"));

        System.out.println("init on the Trident path (channel linegame):");
        SdkLinegameTrident channel = new SdkLinegameTrident(activity);
        channel.init(code -> System.out.println("  finishInit " + code + ", Trident app "
                + TridentSDK.getInstance().getAppId() + " in " + TridentSDK.getInstance().getPhase()));
        channel.sdkOnPause();
        channel.sdkOnResume();

        System.out.println("queryMyAccount:");
        channel.queryMyAccount();
        System.out.println("  NT_LINE_PROFILE_MESSAGE=" + mgr.getPropStr("NT_LINE_PROFILE_MESSAGE"));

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
                mgr.setPropInt(kind + "_START_INDEX", mgr.getPropInt(kind + "_START_INDEX", 0) + 2);
            }
        }

        System.out.println("share to u-g1 and u-n1 with a template and a title:");
        ShareInfo share = new ShareInfo();
        share.setToUserList(Arrays.asList("u-g1", "u-n1"));
        share.setTemplateId("invite_v1");
        share.setTitle("Join my guild");
        share.setTextMsg(Collections.singletonMap("guild", "Moonlight"));
        channel.share(share);
        System.out.println("  message sent: " + graph.getSentMessages());

        System.out.println("extendFunc setLanguage (LANGUAGE_CODE zh_TW), getLanguage, getInformation:");
        channel.extendFunc("{\"methodId\":\"setLanguage\"}");
        channel.extendFunc("{\"methodId\":\"getLanguage\"}");
        channel.extendFunc("{\"methodId\":\"getInformation\"}");

        System.out.println("init on the netease_global path (the sign-in SDK has Trident up):");
        mgr.setPropStr("CHANNEL", "netease_global");
        SdkLinegameTrident global = new SdkLinegameTrident(activity);
        global.init(code -> System.out.println("  finishInit " + code));

        System.out.println("extendFunc openChatTos; token-A has run out and open chat refuses token-B:");
        ShadowLog.stream = System.out;
        global.extendFunc("{\"methodId\":\"openChatTos\"}");
        ShadowLog.stream = null;
        System.out.println("  token now: " + AuthManager.getInstance().getAccessToken());
        System.out.println("extendFunc createOpenChatRoom (token still valid) and joinOpenChatRoom of an unknown room:");
        global.extendFunc("{\"methodId\":\"createOpenChatRoom\",\"roomId\":\"guild-7\",\"name\":\"Moonlight\"}");
        global.extendFunc("{\"methodId\":\"joinOpenChatRoom\",\"roomId\":\"guild-8\"}");

        System.out.println("open-chat screen result (request code 103):");
        global.sdkOnActivityResult(103, Activity.RESULT_OK, new Intent()
                .putExtra("ext", "{\"methodId\":\"openChatTos\"}").putExtra("msg", "agreed"));
    }

    private static List<UserProfile> profiles(String... keys) {
        UserProfile[] list = new UserProfile[keys.length];
        for (int i = 0; i < keys.length; i++) {
            list[i] = new UserProfile(keys[i], "Friend " + keys[i].substring(2), null, ProviderId.Line, "p-" + keys[i]);
        }
        return Arrays.asList(list);
    }
}
