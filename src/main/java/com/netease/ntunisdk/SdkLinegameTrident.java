/*
 * Adapts the framework's SdkBase contract to the Trident SDK, and results go back through
 * framework callbacks (initFinish, queryMyAccountFinished, queryFriendList*Finished,
 * shareFinished, extendFuncCall) and through SdkMgr properties. init either hands setup to
 * MpayOverseaApi by reflection, when the app channel is netease_global, or initializes Trident
 * itself. Profile, friend-list and share calls go through Trident's GraphService and finish in
 * asynchronous callbacks. extendFunc dispatches requests by "methodId" to language, information or
 * open chat handlers. Open chat calls need uniLineGameApiWrapper, which init sets only on the
 * netease_global path. They share the hasRetry flag, which allows one retry after an expired
 * token.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.TextUtils;

import com.linecorp.trident.android.TridentNative;
import com.linecorp.trident.android.binding.AuthManager;
import com.linecorp.trident.android.binding.Phase;
import com.linecorp.trident.android.binding.ServiceManager;
import com.linecorp.trident.android.binding.ServiceType;
import com.linecorp.trident.android.binding.TridentConfiguration;
import com.linecorp.trident.android.binding.TridentSDK;
import com.linecorp.trident.android.graph.binding.GraphService;
import com.linecorp.trident.android.graph.binding.UserProfile;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.openchat.OpenChatCallback;
import com.netease.ntunisdk.openchat.OpenChatClient;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkLinegameTrident extends SdkBase {
    private static final String TAG = "SdkLinegameTrident";

    private static final String CHANNEL = "linegame";

    /**
     * Returned by both getSDKVersion and getUniSDKVersion, so the two versions always match.
     */
    private static final String VER = "3.3.0";

    /**
     * Manifest application meta-data key that readPhaseFromMetaData looks up to choose the Trident
     * phase before initialization.
     */
    private static final String META_DATA_KEY_TRIDENT_SDK_PHASE = "com.linecorp.trident.sdk.Phase";

    /**
     * One flag shared by every open chat request in flight. It is set just before the single retry
     * after an auth-expired failure, and cleared on success or on a final failure. Overlapping
     * requests therefore share one retry budget.
     */
    private boolean hasRetry = false;

    /**
     * Flags this channel as a second-channel, no-payment integration at construction time, before
     * init runs.
     */
    public SdkLinegameTrident (Context ctx) {
        super(ctx);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
    }

    /**
     * Calls the static initLineGame(Activity) on MpayOverseaApi by reflection. Any Throwable gives
     * false: the class or method is absent, the call throws, or it returns null so unboxing fails.
     * A false result makes init fall through to the standalone Trident path.
     */
    private static boolean initLinegame(Activity activity) {
        try{
            Class<?> clazz = Class.forName("com.netease.mpay.oversea.MpayOverseaApi");
            Method method = clazz.getDeclaredMethod("initLineGame", Activity.class);
            return (Boolean) method.invoke(null, activity);
        }catch (Throwable e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only when the whole string parses as a JSON object: "{\"name\":\"Bob\"}" gives true,
     * while "Hello" and "[1,2]" give false, because the JSONObject constructor rejects arrays.
     */
    private static boolean isJsonObj(String str) {
        boolean flag = false;

        try {
            new JSONObject(str);
            flag = true;
        } catch (JSONException e) {
        }

        return flag;
    }

    /**
     * Maps framework language codes to Trident's: "ZH_CN" or "zh_hans" gives "zh-Hans",
     * "zh_TW"/"ZH_HK"/"ZH_HANT" give "zh-Hant". Any other code is just lowercased, so "EN" gives
     * "en" and "ja_JP" gives "ja_jp". Matching is case-insensitive because the switch uses the
     * upper-cased input.
     */
    private static String getTridentLanguageCode(String orig) {
        String languageCode = orig.toLowerCase();
        switch (orig.toUpperCase()) {
            case "ZH_HANS":
            case "ZH_CN":
                languageCode = "zh-Hans";
                break;
            case "ZH_HANT":
            case "ZH_HK":
            case "ZH_TW":
                languageCode = "zh-Hant";
                break;
        }

        return languageCode;
    }

    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "init");

        // Used only on the early-return paths, where success (0) is always reported. The
        // asynchronous path computes its own code in the callback.
        int errCode = 0;

        //SDK支持好友功能
        setFeature("FEATURE_HAS_FRIEND", true);

        //SDK支持分享功能
        setFeature("FEATURE_HAS_SHARE", true);

        String appid = getPropStr("APPID");

        UniSdkUtils.i(TAG, "appid=" + appid);

        // initLinegame runs only when the channel is netease_global. If it succeeds, Trident
        // initialization is left to that module, and only the open chat wrapper is set up here. If
        // it returns false, control goes to the else branch and the standalone path.
        if ("netease_global".equalsIgnoreCase(SdkMgr.getInst().getChannel()) &&
                initLinegame((Activity) myCtx)) {
            UniSdkUtils.i(TAG, "use netease_global init");
            initOpenChat();
            initFinish(listener, errCode);
            return;
        } else {
            // Prevents a second initialize call. Success is reported at once even while an earlier
            // initialization is still running, so the listener may fire before Trident is ready.
            if ((null != TridentSDK.getInstance()) &&
                    (TridentSDK.getInstance().isInitialized() || TridentSDK.getInstance().isInitializing())) {
                //sdk已经初始化，返回
                UniSdkUtils.i(TAG, "sdk inited or doing init");
                initFinish(listener, errCode);
                return;
            }
        }

        //设置当前activity
        TridentSDK.setActivity((Activity) myCtx);

        // A failed native load is only logged: initialization still goes ahead, and the result is
        // left to the initialize callback.
        try {
            //加载NativeModule
            if (!TridentNative.loadNativeModules()) {
                //Error
                UniSdkUtils.e(TAG, "Failed to load native lib and modules!!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The app id is upper-cased before Trident sees it, so a lowercase APPID property works.
        TridentConfiguration tridentConfiguration = new TridentConfiguration(appid.toUpperCase());
        // Must run before initialize, because the phase is part of the configuration passed in
        // below.
        Phase phase = readPhaseFromMetaData();
        tridentConfiguration.setApplicationPhase(phase);
        // Trident takes a collection of configurations, and here it always holds exactly one.
        Vector<TridentConfiguration> tridentConfigurations = new Vector<TridentConfiguration>();
        tridentConfigurations.add(tridentConfiguration);

        // The callback may arrive on a background thread. Success maps to 0 and failure to 1, and
        // initFinish moves delivery to the UI thread when needed.
        TridentSDK.getInstance().initialize(tridentConfigurations, (isSuccess, error) -> {
            UniSdkUtils.i(TAG, "initialize-onCallback: " + isSuccess + "/" + error);

            int resultCode = 0;
            if (!isSuccess) {
                //初始化失败
                resultCode = 1;
            }

            initFinish(listener, resultCode);
        });
    }

    /**
     * A null listener means the result is dropped silently. Otherwise finishInit runs on the main
     * thread, directly or posted through the Activity.
     */
    private void initFinish(OnFinishInitListener listener, int errCode) {
        if (null == listener) {
            return;
        }

        //有些SDK的初始化是异步进行的，如果想让init(listener)的listener能保证在cp层看来finishInit是在主线程触发，
        //框架可以将初始化的结果调用切回主线程
        if (isMainThread()) {
            listener.finishInit(errCode);
        } else {
            ((Activity) myCtx).runOnUiThread(() -> {
                listener.finishInit(errCode);
            });
        }
    }

    private boolean isMainThread() {
        // Compares thread ids to detect whether the caller is on the main looper's thread.
        return (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId());
    }

    /**
     * 从meta-data读取Trident SDK的Phase（需要在SDK初始化之前调用）
     */
    private Phase readPhaseFromMetaData() {
        // ReleasePhase stays the result when the package lookup throws NameNotFoundException.
        // Otherwise the manifest string decides the phase through Util.convertToPhase.
        Phase phase = Phase.ReleasePhase;

        try {
            ApplicationInfo applicationInfo;
            PackageManager packageManager = myCtx.getApplicationContext().getPackageManager();
            String packageName= myCtx.getPackageName();
            applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            String phaseString = applicationInfo.metaData.getString(META_DATA_KEY_TRIDENT_SDK_PHASE);
            phase = Util.convertToPhase(phaseString);
        } catch (PackageManager.NameNotFoundException e) {
            UniSdkUtils.e(TAG, "e.getMessage() = " + e.getMessage());
        }

        return phase;
    }

    @Override
    public void login() {
        // Login is not done by this class: the log points to the netease_global module, and no
        // login callback is ever fired here.
        UniSdkUtils.i(TAG, "login function not implemented, it's included in netease_global by Mpay.");
    }

    @Override
    public void logout() {
    }

    @Override
    public void openManager() {
    }

    @Override
    protected String getUniSDKVersion() {
        // Reports the same VER constant as getSDKVersion.
        return getSDKVersion();
    }

    @Override
    public void sdkOnPause() {
        UniSdkUtils.i(TAG, "onPause");
        // Trident receives the host Activity's pause and resume events through these two static
        // forwards.
        TridentSDK.onPause();
    }

    @Override
    public void sdkOnResume() {
        UniSdkUtils.i(TAG, "onResume");
        TridentSDK.onResume();
    }

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.i(TAG, "onActivityResult: " + requestCode + "/" + resultCode + "/" + data);

        // Request code 103 carries the open chat result and is never passed on to Trident. data
        // must hold an "ext" extra that parses as a JSON object. The reply adds "result" (true
        // only for RESULT_OK) and "msg". A parse failure, or no data (the screen was left), is
        // only logged, and no reply is sent.
        if (103 == requestCode) {
            //openChat
            String extTag = null == data ? null : data.getStringExtra("ext");
            JSONObject result = null;
            try {
                result = new JSONObject(extTag);
                result.putOpt("result", Activity.RESULT_OK == resultCode);
                result.putOpt("msg", data.getStringExtra("msg"));
                extendFuncCall(result.toString());
                UniSdkUtils.i(TAG, "openChat");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Every request code except 103 belongs to Trident, which handles its own Activity
            // results.
            TridentSDK.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fetches the signed-in profile asynchronously. On success it builds an AccountInfo from user
     * key, display name and picture URL, stores its JSON in NT_LINE_PROFILE_MESSAGE and fires
     * queryMyAccountFinished. On failure only a log line is written, so callers get no callback.
     */
    @Override
    public void queryMyAccount() {
        UniSdkUtils.i(TAG, "queryMyAccount");
        if (null == ServiceManager.getInstance()) {
            UniSdkUtils.e(TAG, "null service manager");
            return;
        }

        GraphService graphService = (GraphService)ServiceManager.getInstance().getService(ServiceType.ServiceGraph);

        graphService.getProfile((isSuccess, userProfile, error) -> {
            UniSdkUtils.i(TAG, "getProfile:" + isSuccess + "/" + userProfile + "/" + error);

            // Error details go into properties even when the call succeeds, so callers can read
            // NT_LINE_ERROR_CODE and NT_LINE_ERROR_MESSAGE afterwards.
            if (null != error) {
                SdkMgr.getInst().setPropInt("NT_LINE_ERROR_CODE", error.getCode());
                SdkMgr.getInst().setPropStr("NT_LINE_ERROR_MESSAGE", error.getMessage());
            }

            if (isSuccess && null != userProfile) {
                AccountInfo accountInfo = new AccountInfo();
                accountInfo.setAccountId(userProfile.getUserKey());
                accountInfo.setNickname(userProfile.getDisplayName());
                accountInfo.setIcon(userProfile.getPictureUrl());

                // An error can come with a successful profile, and its message is then kept as the
                // account's status message.
                if (null != error) {
                    accountInfo.setStatusMessage(error.getMessage());
                }

                SdkMgr.getInst().setPropStr("NT_LINE_PROFILE_MESSAGE", AccountInfo.json2Str(accountInfo));
                queryMyAccountFinished(accountInfo);
            } else {
                //error handle
                UniSdkUtils.e(TAG, "no valid profile");
            }
        });
    }

    /**
     * Pages through friends who play the game, using the NT_QUERY_FRIENDS_IN_GAME_START_INDEX and
     * _COUNT properties (defaults 0 and 100). Total is reset to 0 first, so it reads 0 after a
     * failed call. On success the three properties are overwritten with the response's total,
     * offset and limit. Example: start 0 and count 100 with a response of total 250, offset 0,
     * limit 100 leave start at 0; the caller must set start to 100 to get the next page.
     */
    @Override
    public void queryFriendListInGame() {
        UniSdkUtils.i(TAG, "queryFriendListInGame");
        if (null == ServiceManager.getInstance()) {
            UniSdkUtils.e(TAG, "null service manager");
            return;
        }

        GraphService graphService = (GraphService)ServiceManager.getInstance().getService(ServiceType.ServiceGraph);
        SdkMgr.getInst().setPropInt("NT_QUERY_FRIENDS_IN_GAME_TOTAL", 0);

        //获取玩游戏的好友列表
        graphService.getGameFriends(
                SdkMgr.getInst().getPropInt("NT_QUERY_FRIENDS_IN_GAME_START_INDEX", 0),
                SdkMgr.getInst().getPropInt("NT_QUERY_FRIENDS_IN_GAME_COUNT", 100),
                (isSuccess, response, error) -> {
                    UniSdkUtils.i(TAG, "getGameFriends: " + isSuccess + "/" + response + "/" + error);

                    if (null != error) {
                        SdkMgr.getInst().setPropInt("NT_LINE_ERROR_CODE", error.getCode());
                        SdkMgr.getInst().setPropStr("NT_LINE_ERROR_MESSAGE", error.getMessage());
                    }

                    // Without success and a response, queryFriendListInGameFinished is never
                    // called, so callers must not wait on it after a failure.
                    if (isSuccess && null != response) {
                        LinkedList<AccountInfo> list = new LinkedList<AccountInfo>();
                        SdkMgr.getInst().setPropInt("NT_QUERY_FRIENDS_IN_GAME_TOTAL", response.m_total);
                        SdkMgr.getInst().setPropInt("NT_QUERY_FRIENDS_IN_GAME_START_INDEX", response.m_offset);
                        SdkMgr.getInst().setPropInt("NT_QUERY_FRIENDS_IN_GAME_COUNT", response.m_limit);

                        for (UserProfile profile : response.m_userProfiles) {
                            AccountInfo item = new AccountInfo();
                            item.setAccountId(profile.getUserKey());
                            item.setNickname(profile.getDisplayName());
                            item.setIcon(profile.getPictureUrl());
                            // Every entry here is a game friend, while queryFriendList marks its
                            // entries false.
                            item.setInGame(true);
                            item.setRank(profile.getProviderId().getValue()); //使用rank来存放id类型
                            item.setRemark(profile.getProviderKey()); //使用备注来存放id
                            UniSdkUtils.i(TAG, "item: " + item);
                            list.add(item);
                        }

                        UniSdkUtils.i(TAG, "list: " + list);
                        queryFriendListInGameFinished(list);
                    } else {
                        //error handle
                        UniSdkUtils.e(TAG, "no valid response");
                    }
                });
    }

    /**
     * Mirrors queryFriendListInGame for friends who do not play. It uses the separate
     * NT_QUERY_FRIENDS_* properties, so the two lists page independently.
     */
    @Override
    public void queryFriendList() {
        UniSdkUtils.i(TAG, "queryFriendList");
        if (null == ServiceManager.getInstance()) {
            UniSdkUtils.e(TAG, "null service manager");
            return;
        }

        GraphService graphService = (GraphService)ServiceManager.getInstance().getService(ServiceType.ServiceGraph);
        SdkMgr.getInst().setPropInt("NT_QUERY_FRIENDS_TOTAL", 0);

        //获取没有玩游戏（非游戏好友）的好友列表
        graphService.getNonGameFriends(
                SdkMgr.getInst().getPropInt("NT_QUERY_FRIENDS_START_INDEX", 0),
                SdkMgr.getInst().getPropInt("NT_QUERY_FRIENDS_COUNT", 100),
                (isSuccess, response, error) -> {
                    UniSdkUtils.i(TAG, "getNonGameFriends: " + isSuccess + "/" + response + "/" + error);

                    if (null != error) {
                        SdkMgr.getInst().setPropInt("NT_LINE_ERROR_CODE", error.getCode());
                        SdkMgr.getInst().setPropStr("NT_LINE_ERROR_MESSAGE", error.getMessage());
                    }

                    if (isSuccess && null != response) {
                        LinkedList<AccountInfo> list = new LinkedList<AccountInfo>();
                        SdkMgr.getInst().setPropInt("NT_QUERY_FRIENDS_TOTAL", response.m_total);
                        SdkMgr.getInst().setPropInt("NT_QUERY_FRIENDS_START_INDEX", response.m_offset);
                        SdkMgr.getInst().setPropInt("NT_QUERY_FRIENDS_COUNT", response.m_limit);

                        for (UserProfile profile : response.m_userProfiles) {
                            AccountInfo item = new AccountInfo();
                            item.setAccountId(profile.getUserKey());
                            item.setNickname(profile.getDisplayName());
                            item.setIcon(profile.getPictureUrl());
                            item.setInGame(false);
                            item.setRank(profile.getProviderId().getValue()); //使用rank来存放id类型
                            item.setRemark(profile.getProviderKey()); //使用备注来存放id
                            UniSdkUtils.i(TAG, "item: " + item);
                            list.add(item);
                        }

                        UniSdkUtils.i(TAG, "list: " + list);
                        queryFriendListFinished(list);
                    } else {
                        //error handle
                        UniSdkUtils.e(TAG, "no valid response");
                    }
                });
    }

    @Override
    public void queryAvailablesInvitees() {
        // Only logs, and never fires a completion callback.
        UniSdkUtils.i(TAG, "queryAvailablesInvitees");
    }

    /**
     * Checks preconditions in order: the service manager exists, at least one receiver, a
     * non-empty template id. Each failure reports shareFinished(false) and returns before any
     * message is built. The rest builds a JSON payload and sends it to the receivers through
     * GraphService.sendMessage.
     */
    @Override
    public void share(ShareInfo shareInfo) {
        UniSdkUtils.i(TAG, "share: " + shareInfo);
        if (null == ServiceManager.getInstance()) {
            UniSdkUtils.e(TAG, "null service manager");
            shareFinished(false);
            return;
        }

        List<String> list = shareInfo.getToUserList();
        if (null == list || list.isEmpty()) {
            UniSdkUtils.e(TAG, "no receivers");
            shareFinished(false);
            return;
        }

        String templateId = shareInfo.getTemplateId();
        if (TextUtils.isEmpty(templateId)) {
            UniSdkUtils.e(TAG, "templateId not set.");
            shareFinished(false);
            return;
        }

        JSONObject jobj = new JSONObject();
        // The receivers are copied into a Vector because that is the collection type sendMessage
        // takes.
        Vector<String> usersToRecv = new Vector<String>(list);

        // An exception while building the payload is only logged. The message is still sent with
        // whatever fields were added before the failure.
        try {
            jobj.putOpt("templateId", templateId);

            String previewImage = shareInfo.getImage();
            if (!TextUtils.isEmpty(previewImage)) {
                jobj.putOpt("previewUrl", previewImage);
            }

            String title = shareInfo.getTitle();
            if (!TextUtils.isEmpty(title)) {
                // A title that is itself a JSON object becomes titleParams as is. Plain text is
                // wrapped instead: "Win!" becomes {"paramTitle":"Win!"}.
                if (isJsonObj(title)) {
                    JSONObject titleParams = new JSONObject(title);
                    jobj.putOpt("titleParams", titleParams);
                } else {
                    JSONObject titleParams = new JSONObject();
                    titleParams.putOpt("paramTitle", title);
                    jobj.putOpt("titleParams", titleParams);
                }
            }

            // A null map leaves textParams out. putOpt also skips any entry whose key or value is
            // null, so such pairs vanish from the nested object.
            Map<String, String> textParams = shareInfo.getTextMsg();
            if (null != textParams) {
                JSONObject jsonObject = new JSONObject();
                for (Map.Entry<String, String> m : textParams.entrySet()) {
                    jsonObject.putOpt(m.getKey(), m.getValue());
                }
                jobj.putOpt("textParams", jsonObject);
            }

            Map<String, String> subTextParams = shareInfo.getSubTextMsg();
            if (null != subTextParams) {
                JSONObject jsonObject = new JSONObject();
                for (Map.Entry<String, String> m : subTextParams.entrySet()) {
                    jsonObject.putOpt(m.getKey(), m.getValue());
                }
                jobj.putOpt("subTextParams", jsonObject);
            }

            Map<String, String> altTextParams = shareInfo.getAltTextMsg();
            if (null != altTextParams) {
                JSONObject jsonObject = new JSONObject();
                for (Map.Entry<String, String> m : altTextParams.entrySet()) {
                    jsonObject.putOpt(m.getKey(), m.getValue());
                }
                jobj.putOpt("altTextParams", jsonObject);
            }

            Map<String, String> linkTextParams = shareInfo.getLinkTextMsg();
            if (null != linkTextParams) {
                JSONObject jsonObject = new JSONObject();
                for (Map.Entry<String, String> m : linkTextParams.entrySet()) {
                    jsonObject.putOpt(m.getKey(), m.getValue());
                }
                jobj.putOpt("linkTextParams", jsonObject);
            }

            // Android and iOS link parameters are merged into one linkUriParams object. On a
            // shared key the iLink value wins because it is written last, and linkUriParams is
            // always present, possibly as {}.
            JSONObject jsonObject = new JSONObject();
            Map<String, String> aLinkUris = shareInfo.getALinkParams();
            if (null != aLinkUris) {
                for (Map.Entry<String, String> m : aLinkUris.entrySet()) {
                    jsonObject.putOpt(m.getKey(), m.getValue());
                }
            }

            Map<String, String> iLinkUris = shareInfo.getILinkParams();
            if (null != iLinkUris) {
                for (Map.Entry<String, String> m : iLinkUris.entrySet()) {
                    jsonObject.putOpt(m.getKey(), m.getValue());
                }
            }

            jobj.putOpt("linkUriParams", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        GraphService graphService = (GraphService)ServiceManager.getInstance().getService(ServiceType.ServiceGraph);

        UniSdkUtils.i(TAG, "usersToRecv: " + usersToRecv);
        UniSdkUtils.i(TAG, "jsonToSend: " + jobj);

        //发送消息
        graphService.sendMessage(usersToRecv, jobj.toString(), (isSuccess, error) -> {
            UniSdkUtils.i(TAG, "sendMessage: " + isSuccess + "/" + error);

            if (null != error) {
                SdkMgr.getInst().setPropInt("NT_LINE_ERROR_CODE", error.getCode());
                SdkMgr.getInst().setPropStr("NT_LINE_ERROR_MESSAGE", error.getMessage());
            }
            shareFinished(isSuccess);
        });
    }

    /**
     * Gathers SDK, app and auth state, including the access token, into the request JSON and
     * returns it through extendFuncCall. An exception from any getter propagates to extendFunc's
     * catch, so the caller gets no reply at all.
     */
    private void getInformation(JSONObject jobj) throws Exception {
        TridentSDK ts = TridentSDK.getInstance();
        AuthManager authManager = AuthManager.getInstance();

        jobj.putOpt("sdkVersion", TridentSDK.sdkVersion());
        jobj.putOpt("appId", ts.getAppId());
        jobj.putOpt("phase", ts.getPhase().toString());

        //得到Allowed Services
        Set<ServiceType> services = ts.getAllowedServices();
        JSONArray arr = new JSONArray();

        // Each service is stored as its toString text, so the reply holds plain names rather than
        // enum objects.
        for (ServiceType service : services) {
            arr.put(service.toString());
        }
        jobj.putOpt("allowedServices", arr);

        //得到Allowed Phases
        Set<Phase> phases = ts.getAllowedPhases();
        JSONArray arrPh = new JSONArray();

        for (Phase phase : phases) {
            arrPh.put(phase);
        }
        jobj.putOpt("allowedPhases", arrPh);

        jobj.putOpt("uuid", ts.getUUID());
        jobj.putOpt("language", ts.getUILanguage().toString());
        jobj.putOpt("signedIn", authManager.isAuthorized());
        jobj.putOpt("accessToken", authManager.getAccessToken());
        jobj.putOpt("userKey", authManager.getUserKey());

        jobj.putOpt("providerType", authManager.getProviderId().toString());
        jobj.putOpt("accessTokenCreatedTime", authManager.getAccessTokenCreatedTime());
        jobj.putOpt("accessTokenExpireTime", authManager.getAccessTokenExpireTime());

        jobj.putOpt("proxyServer", ts.getPreferedProxyServerHost());
        jobj.putOpt("gameServer", ts.getGameServerUrl());
        jobj.putOpt("secureGameServer", ts.getSecureGameServerUrl());
        jobj.putOpt("cdnServer", ts.getCdnServerUrl());

        extendFuncCall(jobj.toString());
    }

    /**
     * Answers JSON requests keyed by "methodId". When TridentSDK is missing or not yet
     * initialized, the request is dropped with no reply. An unknown methodId or a parse exception
     * also gives no reply.
     */
    @Override
    public void extendFunc(String paramsJson) {
        UniSdkUtils.i(TAG, "extendFunc: " + paramsJson);
        TridentSDK ts = TridentSDK.getInstance();
        if (null == ts || !ts.isInitialized()) {
            UniSdkUtils.i(TAG, "sdk not init at this time");
            return;
        }

        try {
            JSONObject jobj = new JSONObject(paramsJson);
            String methodId = jobj.optString("methodId");
            switch (methodId) {
                case "setLanguage":
                    // setLanguage takes the language from the LANGUAGE_CODE property rather than
                    // the request, and sends no reply.
                    String skyLanguage = SdkMgr.getInst().getPropStr("LANGUAGE_CODE");
                    ts.setUILanguage(getTridentLanguageCode(skyLanguage));
                break;
                case "getLanguage":
                    // The reply is the original request with "result" added, so callers can match
                    // it by its methodId.
                    jobj.putOpt("result", ts.getUILanguageByCode());
                    extendFuncCall(jobj.toString());
                break;
                case "getInformation":
                    getInformation(jobj);
                break;
                // All nine open chat methods share one path. The methodId and the full request go
                // on to OpenChatClient, which tells the operations apart.
                case "openChatTos":
                case "checkStatusOfTermsOfUser":
                case "checkOpenChatRoomHasCreated":
                case "createOpenChatRoom":
                case "joinOpenChatRoom":
                case "checkOpenChatRoomHasJoined":
                case "updateOpenChatRoomProfile":
                case "sendMessagesToOpenChatRoom":
                case "getOpenChatRooms":
                    openChatApi(methodId, jobj);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
    }

    @Override
    public String getSDKVersion() {
        return VER;
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public void upLoadUserInfo() {
    }

    /**
     * Adds a numeric code 0 and the message as responseBody to the request, then replies. Each put
     * is guarded on its own, and putOpt skips a null msg, so responseBody is simply left out.
     */
    private void dealSuccess(JSONObject jobj, String msg) {

        try {
            jobj.putOpt("code", 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jobj.putOpt("responseBody", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        extendFuncCall(jobj.toString());

    }

    private void dealFailed(JSONObject jobj, int errorCode, String msg, String responseBody) {
        try {
            // The code is stored as a string: 401 becomes "401", while dealSuccess stores the
            // number 0. Readers of the reply must accept both types.
            jobj.putOpt("code", errorCode + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jobj.putOpt("error_msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jobj.putOpt("responseBody", responseBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        extendFuncCall(jobj.toString());


    }

    /**
     * Set by initOpenChat. openChatApi uses it to fetch credentials and hands it to
     * OpenChatClient.init.
     */
    private UniLineGameApiWrapper uniLineGameApiWrapper;

    /**
     * Fetches credentials first, and the wrapper gives one of three outcomes. onSuccess brings a
     * fresh token and allows one retry on an auth-expired failure. onFailed reports a token
     * failure. onSkip uses AuthManager's current token, with no retry. Every outcome ends in
     * dealSuccess or dealFailed, so each request gets one reply unless a retry replaces it.
     */
    public void openChatApi(String methodId, final JSONObject jobj) throws Exception {
        UniSdkUtils.i(TAG, "openChatApi#" + methodId + " start");

        uniLineGameApiWrapper.fetchCredentials(new UniLineGameApiWrapper.OnFetchCredentialCallback() {
            @Override
            public void onSuccess(final String accessToken) {
                try {
                    OpenChatClient.getInstance().init(jobj, getPropStr("APPID"), uniLineGameApiWrapper);

                    OpenChatClient.getInstance().openChatApi((Activity) myCtx, methodId, accessToken, jobj, new OpenChatCallback() {
                        @Override
                        public void onSuccess(String msg) {
                            UniSdkUtils.i(TAG, "openChatApi#" + methodId + " onSuccess:" + (msg != null ? msg : ""));

                            hasRetry = false;
                            dealSuccess(jobj, msg);

                        }

                        @Override
                        public synchronized void onFailed(int errorCode, String msg) {
                            UniSdkUtils.i(TAG, "openChatApi#" + methodId + " onFailed:" + (msg != null ? msg : ""));
                            try {
                                // Expects a body like
                                // {"statusCode":401,"error":{"code":"COMMONAUTH_401_0001"}}. A
                                // non-JSON msg, or one without an "error" object, throws, and the
                                // catch lets it fall through to a plain failure.
                                JSONObject json = new JSONObject(msg);
                                String errorCodeStr = json.getJSONObject("error").optString("code");
                                int statusCode = json.optInt("statusCode");
                                // token过期时对应的错误码
                                if ("COMMONAUTH_401_0001".equalsIgnoreCase(errorCodeStr) ||
                                        "COMMONAUTH_401_0002".equalsIgnoreCase(errorCodeStr) ||
                                        "COMMONAUTH_401_0004".equalsIgnoreCase(errorCodeStr) ||
                                        statusCode == 401) {
                                    //重试一次，只执行一遍重试
                                    if (!hasRetry) {
                                        // The flag is set before re-entering openChatApi, which
                                        // fetches credentials again. A second auth failure then
                                        // finds hasRetry true and is reported. Trace: 401, retry,
                                        // 401, then dealFailed with hasRetry reset to false.
                                        hasRetry = true;
                                        openChatApi(methodId, jobj);
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                                // json 解析失败  非json 对应的处理
                                // 按错误处理
                            }
                            // Cleared so the next independent request gets its own retry.
                            hasRetry = false;
                            // responseBody is the request's JSON text as it stands at this call,
                            // taken before dealFailed adds "code" and "error_msg".
                            dealFailed(jobj, errorCode, msg, jobj.toString());
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while setting up or calling the client is reported with code 3
                    // and a fixed message.
                    dealFailed(jobj, 3, "open chat api error", "");
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                //trident的token失败
                if (TextUtils.isEmpty(msg)) msg = "invalid token";
                dealFailed(jobj, errorCode, msg, "");
            }

            @Override
            public void onSkip() {
                //trident的是最新的token 直接请求
                try {
                    // Here the wrapper judged the stored token current, so AuthManager's token is
                    // used directly. Failures on this path are never retried and never touch
                    // hasRetry.
                    final String accessToken = AuthManager.getInstance().getAccessToken();

                    OpenChatClient.getInstance().init(jobj, getPropStr("APPID"), uniLineGameApiWrapper);

                    OpenChatClient.getInstance().openChatApi((Activity) myCtx, methodId, accessToken, jobj, new OpenChatCallback() {
                        @Override
                        public void onSuccess(String msg) {
                            dealSuccess(jobj, msg);
                        }

                        @Override
                        public void onFailed(int errorCode, String msg) {

                            dealFailed(jobj, errorCode, msg, jobj.toString());
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    dealFailed(jobj, 3, "open chat api error", "");
                }
            }
        });


    }

    /**
     * Builds a new wrapper from the sub channel, device id and the APPID, DOMAIN and LANGUAGE_CODE
     * properties, replacing any earlier one. Open chat requests made afterwards use this new
     * wrapper.
     */
    public void initOpenChat() {
        UniSdkUtils.i(TAG, "initOpenChat");
        String subChannel = SdkMgr.getInst().getAppChannel();
        String deviceId = super.getDeviceId();
        String appId = SdkMgr.getInst().getPropStr("APPID");
        String domain = SdkMgr.getInst().getPropStr("DOMAIN");
        String languageCode = SdkMgr.getInst().getPropStr("LANGUAGE_CODE");
        uniLineGameApiWrapper = new UniLineGameApiWrapper();
        uniLineGameApiWrapper.init((Activity) myCtx, deviceId, appId, domain, subChannel, languageCode, true);
    }
}
