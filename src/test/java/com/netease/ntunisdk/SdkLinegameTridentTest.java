/*
 * Robolectric tests drive a SdkLinegameTrident channel through its host-facing calls and check
 * what it reports back. setUp gives SdkMgr a listener that records every callback name and value
 * in two parallel lists, sets the linegame props, registers Trident app AB12 in release phase with
 * the graph service and signs user u0 in. channel() then builds and inits a channel whose init
 * codes land in inits. Assertions read the newest value per callback through last() and reply(),
 * while graph, AuthManager and OpenChatClient supply profiles, friends, tokens and failures.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkLinegameTridentTest {
    private final SdkMgr mgr = SdkMgr.getInst();
    /**
     * Kept index-aligned with values: the listener appends to both in one call, and last() reads
     * values at an index found in this list.
     */
    private final List<String> methods = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    /**
     * Init result codes in call order; JUnit makes a new test instance per test, so this and the
     * two lists above start empty in every test.
     */
    private final List<Integer> inits = new ArrayList<>();
    /**
     * Tests feed it profiles and friends and read the messages it sent; those messages can remain
     * from earlier tests, so the share test counts from a baseline.
     */
    private final GraphService graph =
            (GraphService) ServiceManager.getInstance().getService(ServiceType.ServiceGraph);
    private Activity activity;

    @Before
    public void setUp() {
        mgr.setHostListener((method, value) -> {
            methods.add(method);
            values.add(value);
        });
        mgr.setPropStr("CHANNEL", "linegame");
        mgr.setPropStr("APPID", "ab12");
        // The app id is registered in upper case while the APPID prop is lower case; the init test
        // expects Trident to keep AB12.
        TridentSDK.registerApp("AB12", EnumSet.of(Phase.ReleasePhase), EnumSet.of(ServiceType.ServiceGraph),
                null, null, null, null);
        signIn("t-valid", 60_000);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Issue time is set one second back and expiry at issue plus lifetime: with now = 10000 and
     * lifetime 1, issue is 9000 and expiry 9001, already past, which forces a refresh.
     */
    private static void signIn(String token, long lifetime) {
        long now = System.currentTimeMillis();
        AuthManager.getInstance().signIn("u0", ProviderId.Line, token, now - 1000, now - 1000 + lifetime);
    }

    private SdkLinegameTrident channel() {
        SdkLinegameTrident channel = new SdkLinegameTrident(activity);
        channel.init(inits::add);
        return channel;
    }

    /**
     * A linegame channel is inited first so Trident is up, then CHANNEL switches to netease_global
     * and a second channel is inited under it; both init codes go to inits.
     */
    private SdkLinegameTrident globalChannel() {
        channel();
        mgr.setPropStr("CHANNEL", "netease_global");
        return channel();
    }

    /**
     * Newest value recorded for method, or null if it never called back: with methods [a, b, a]
     * and values [1, 2, 3], last("a") is 3.
     */
    private Object last(String method) {
        int i = methods.lastIndexOf(method);
        return i < 0 ? null : values.get(i);
    }

    /**
     * Parses the newest extendFuncCall payload, so tests call it only once a reply is expected.
     */
    private JSONObject reply() throws Exception {
        return new JSONObject((String) last("extendFuncCall"));
    }

    @Test
    public void initAnswersOkFailedAndAlreadyInitialized() {
        mgr.setPropStr("APPID", "zz9");
        channel();
        mgr.setPropStr("APPID", "ab12");
        channel();
        mgr.setPropStr("APPID", "zz9");
        channel();
        // APPID zz9 before Trident is up fails with 1, ab12 inits with 0, and zz9 again still
        // answers 0 while the registered id stays AB12.
        assertEquals(Arrays.asList(1, 0, 0), inits);
        assertEquals("AB12", TridentSDK.getInstance().getAppId());
        assertEquals(Phase.ReleasePhase, TridentSDK.getInstance().getPhase());
        assertEquals("1", mgr.getPropStr("FEATURE_HAS_FRIEND"));
        assertEquals("1", mgr.getPropStr("FEATURE_HAS_SHARE"));
    }

    @Test
    public void neteaseGlobalInitBuildsOpenChatWhenTheSignInSdkHasTridentUp() throws Exception {
        SdkLinegameTrident trident = channel();
        trident.extendFunc("{\"methodId\":\"checkStatusOfTermsOfUser\"}");
        // The linegame channel gives no reply to the terms check; only the netease_global one
        // answers, with code 0.
        assertNull(last("extendFuncCall"));
        globalChannel().extendFunc("{\"methodId\":\"checkStatusOfTermsOfUser\"}");
        assertEquals(Arrays.asList(0, 0, 0), inits);
        assertEquals(0, reply().get("code"));
    }

    @Test
    public void profileBecomesAccountInfoAndProfileProp() throws Exception {
        graph.setProfile(new UserProfile("u0", "Aki", "pic0", ProviderId.Line, "p0"));
        SdkLinegameTrident channel = channel();
        channel.queryMyAccount();
        // The profile is published both as this prop and as the queryMyAccountFinished payload,
        // with the same JSON.
        JSONObject profile = new JSONObject(mgr.getPropStr("NT_LINE_PROFILE_MESSAGE"));
        assertEquals("u0", profile.getString("accountId"));
        assertEquals("Aki", profile.getString("nickname"));
        assertEquals("pic0", profile.getString("icon"));
        assertEquals(profile.toString(), new JSONObject(last("queryMyAccountFinished").toString()).toString());

        // No token and zero expiry; clearing methods afterwards lets the next assertions show a
        // 401 error prop and no callback at all.
        AuthManager.getInstance().signIn("u0", ProviderId.Line, null, 0, 0);
        methods.clear();
        channel.queryMyAccount();
        assertEquals("401", mgr.getPropStr("NT_LINE_ERROR_CODE"));
        assertTrue(methods.isEmpty());
    }

    @Test
    public void friendsArePagedThroughTheQueryProps() throws Exception {
        graph.setFriends(Arrays.asList(friend("g1"), friend("g2"), friend("g3")), Arrays.asList(friend("n1")));
        SdkLinegameTrident channel = channel();
        mgr.setPropInt("NT_QUERY_FRIENDS_IN_GAME_START_INDEX", 0);
        mgr.setPropInt("NT_QUERY_FRIENDS_IN_GAME_COUNT", 2);
        // Start 0 and count 2 give g1 and g2 of the three in-game friends, and the total 3 is
        // written to a prop.
        channel.queryFriendListInGame();
        JSONArray page = new JSONArray(last("queryFriendListInGameFinished").toString());
        assertEquals(2, page.length());
        assertEquals("g1", page.getJSONObject(0).getString("accountId"));
        assertTrue(page.getJSONObject(0).getBoolean("inGame"));
        // rank carries the provider's value and remark the profile's fifth argument.
        assertEquals(ProviderId.Line.getValue(), page.getJSONObject(0).getInt("rank"));
        assertEquals("p-g1", page.getJSONObject(0).getString("remark"));
        assertEquals("3", mgr.getPropStr("NT_QUERY_FRIENDS_IN_GAME_TOTAL"));

        mgr.setPropInt("NT_QUERY_FRIENDS_IN_GAME_START_INDEX", 2);
        // Start 2 with count 2 leaves only g3, index 2 of 3, and the start and count props keep
        // their set values.
        channel.queryFriendListInGame();
        page = new JSONArray(last("queryFriendListInGameFinished").toString());
        assertEquals("g3", page.getJSONObject(0).getString("accountId"));
        assertEquals(1, page.length());
        assertEquals("2", mgr.getPropStr("NT_QUERY_FRIENDS_IN_GAME_START_INDEX"));
        assertEquals("2", mgr.getPropStr("NT_QUERY_FRIENDS_IN_GAME_COUNT"));

        mgr.setPropStr("NT_QUERY_FRIENDS_START_INDEX", null);
        mgr.setPropStr("NT_QUERY_FRIENDS_COUNT", null);
        // With both props cleared the query falls back to start 0 and count 100, writes those
        // back, and reports a total of 1 for the single outside friend.
        channel.queryFriendList();
        page = new JSONArray(last("queryFriendListFinished").toString());
        assertFalse(page.getJSONObject(0).getBoolean("inGame"));
        assertEquals("1", mgr.getPropStr("NT_QUERY_FRIENDS_TOTAL"));
        assertEquals("0", mgr.getPropStr("NT_QUERY_FRIENDS_START_INDEX"));
        assertEquals("100", mgr.getPropStr("NT_QUERY_FRIENDS_COUNT"));
    }

    private static UserProfile friend(String key) {
        return new UserProfile(key, "F" + key, null, ProviderId.Line, "p-" + key);
    }

    @Test
    public void shareRefusesWithoutReceiversOrTemplateAndSendsTheTitleAsJsonOrText() throws Exception {
        graph.setFriends(Collections.singletonList(friend("g1")), Collections.emptyList());
        SdkLinegameTrident channel = channel();
        int sent = graph.getSentMessages().size();
        ShareInfo share = new ShareInfo();
        share.setTemplateId("tpl");
        share.setToUserList(Collections.emptyList());
        // An empty receiver list is refused with false.
        channel.share(share);
        assertEquals(false, last("shareFinished"));
        share.setToUserList(Collections.singletonList("g1"));
        share.setTemplateId("");
        // An empty template id is refused too, and neither refusal sends a message.
        channel.share(share);
        assertEquals(false, last("shareFinished"));
        assertEquals(sent, graph.getSentMessages().size());

        share.setTemplateId("tpl");
        share.setImage("img");
        share.setTitle("{\"who\":\"Aki\"}");
        // A title that parses as a JSON object becomes titleParams itself; the plain title next is
        // wrapped as {"paramTitle": "Hi"}.
        channel.share(share);
        share.setTitle("Hi");
        channel.share(share);
        assertEquals(true, last("shareFinished"));
        List<String> messages = graph.getSentMessages();
        JSONObject json = new JSONObject(messages.get(sent));
        assertEquals("tpl", json.getString("templateId"));
        assertEquals("img", json.getString("previewUrl"));
        assertEquals("Aki", json.getJSONObject("titleParams").getString("who"));
        json = new JSONObject(messages.get(sent + 1));
        assertEquals("Hi", json.getJSONObject("titleParams").getString("paramTitle"));
    }

    @Test
    public void extendFuncIsDroppedBeforeInit() throws Exception {
        SdkLinegameTrident channel = new SdkLinegameTrident(activity);
        // Before init the call is dropped without a reply.
        channel.extendFunc("{\"methodId\":\"getLanguage\"}");
        assertNull(last("extendFuncCall"));
        channel.init(inits::add);
        channel.extendFunc("{\"methodId\":\"getLanguage\"}");
        assertEquals("getLanguage", reply().getString("methodId"));
    }

    @Test
    public void openChatAnswersSuccessAndFailureWithCodeAsText() throws Exception {
        SdkLinegameTrident channel = globalChannel();
        channel.extendFunc("{\"methodId\":\"checkOpenChatRoomHasCreated\",\"roomId\":\"none\"}");
        // Success carries code as the number 0 and the body as a JSON string.
        assertEquals(0, reply().get("code"));
        assertEquals("{\"created\":false}", reply().getString("responseBody"));
        channel.extendFunc("{\"methodId\":\"joinOpenChatRoom\",\"roomId\":\"none\"}");
        // Failure carries code as the text "404" and an error_msg naming the room.
        assertEquals("404", reply().get("code"));
        assertTrue(reply().getString("error_msg").contains("no room none"));
    }

    @Test
    public void expiredTokenIsRetriedOnceThenFails() throws Exception {
        // Lifetime 1 makes r0 already expired; refreshes hand out r1, r2, r3 in turn, and OpenChat
        // rejects r1 and r2.
        signIn("r0", 1);
        for (String token : new String[]{"r1", "r2", "r3"}) {
            AuthManager.getInstance().queueRefreshedToken(token);
        }
        OpenChatClient.getInstance().expireToken("r1");
        OpenChatClient.getInstance().expireToken("r2");
        SdkLinegameTrident channel = globalChannel();
        channel.extendFunc("{\"methodId\":\"openChatTos\"}");
        // Expected trace: r0 is refreshed to r1, r1 is rejected, one retry refreshes to r2, r2 is
        // rejected too, and the 401 is answered once; r3 is never taken.
        assertEquals("401", reply().get("code"));
        assertTrue(reply().getString("error_msg").contains("COMMONAUTH_401_0001"));
        assertEquals("r2", AuthManager.getInstance().getAccessToken());
        assertEquals(1, Collections.frequency(methods, "extendFuncCall"));

        signIn("r4", 1);
        channel.extendFunc("{\"methodId\":\"openChatTos\"}");
        assertEquals("403", reply().get("code"));
        assertEquals("token refresh refused", reply().getString("error_msg"));
    }

    @Test
    public void openChatScreenResultComesBackOnRequestCode103() throws Exception {
        SdkLinegameTrident channel = globalChannel();
        Intent data = new Intent().putExtra("ext", "{\"methodId\":\"openChatTos\"}").putExtra("msg", "m");
        // The ext extra names the original call and msg is echoed back; RESULT_OK maps to result
        // true.
        channel.sdkOnActivityResult(103, Activity.RESULT_OK, data);
        assertEquals("openChatTos", reply().getString("methodId"));
        assertTrue(reply().getBoolean("result"));
        assertEquals("m", reply().getString("msg"));
        channel.sdkOnActivityResult(103, Activity.RESULT_CANCELED, data);
        assertFalse(reply().getBoolean("result"));
        // the screen left with no result intent: nothing to answer, and no crash
        channel.sdkOnActivityResult(103, Activity.RESULT_CANCELED, null);
        // Still the reply from the cancelled call above, as no new one was sent.
        assertFalse(reply().getBoolean("result"));
    }

    @Test
    public void convertToPhaseNamesAPhaseAndFallsBackToRelease() {
        // Both the short lower-case name and the enum name select sandbox; anything else,
        // including null, falls back to release.
        assertEquals(Phase.SandboxPhase, Util.convertToPhase("sandbox"));
        assertEquals(Phase.SandboxPhase, Util.convertToPhase("SandboxPhase"));
        assertEquals(Phase.ReleasePhase, Util.convertToPhase("Release"));
        assertEquals(Phase.ReleasePhase, Util.convertToPhase("nightly"));
        assertEquals(Phase.ReleasePhase, Util.convertToPhase(null));
    }
}
