/*
 * Connects a game's SDK layer to Google sign-in and the Google Games API for login, logout,
 * leaderboards and achievements, plus extension calls that fetch the account email or sign the
 * account out. Each rank or achievement action is wrapped in a GameTaskConnectCallback and routed
 * through checkStatus. checkStatus runs the task at once when the Games API is connected, checks
 * the account first when only the client is connected, and otherwise queues the task and connects
 * so that onConnected can drain the queue. When silent sign-in fails, update tasks are parked per
 * request code and a sign-in screen opens; sdkOnActivityResult then runs the parked tasks or
 * issues the display again. Update calls reach checkStatus on a worker thread and display calls on
 * the caller's thread, and both share mRc, mShouldRetry, mForceReconnect and the pending task
 * list. init builds the API client; before it runs, login reports failure and checkStatus drops
 * tasks.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * Sdk composite for google
 * 1. login through Google sign-in
 * 2. rank support
 * 3. achievement support
 * </pre>
 */
public class SdkGoogleX extends SdkBase implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "SdkGoogleX";
    /**
     * Returned by getChannel and compared with the manager's channel in init to decide whether
     * tokens are requested.
     */
    private static final String CHANNEL_ID = "google";
    /**
     * Reported by both getSDKVersion and getUniSDKVersion.
     */
    private static final String SDK_VERSION = "1.1";

    // Client used to interact with Google APIs.
    private GoogleApiClient mGoogleApiClient;

    /**
     * Request codes given to startActivityForResult or to connection resolution, and dispatched on
     * in sdkOnActivityResult. The _UPDATE and _DISPLAY codes are the ones checkStatus stores in
     * mRc, so a sign-in screen opened for a task reports back under that task's code.
     * RC_LEADERBOARD and RC_ACHIEVEMENT belong to the Games screens themselves.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_LEADERBOARD = 9002;
    private static final int RC_LEADERBOARD_UPDATE = 9003;
    private static final int RC_LEADERBOARD_DISPLAY = 9004;
    private static final int RC_ACHIEVEMENT = 9005;
    private static final int RC_ACHIEVEMENT_UPDATE = 9006;
    private static final int RC_ACHIEVEMENT_DISPLAY = 9007;
    private static final int RC_SIGN_IN_FROM_REQ_EMAIL = 9008;

    /**
     * Request code of the most recent checkStatus call, and 0 until one runs. The sign-in screen
     * opened from checkAccount and the resolution started in onConnectionFailed both reuse it, so
     * the task that called checkStatus last decides which branch of sdkOnActivityResult handles
     * the reply.
     */
    private int mRc = 0;

    // whether a failed operation may be retried once
    private boolean mShouldRetry = true;

    // This flag is used to force reconnect
    private boolean mForceReconnect = false;

    // time of the last display request, used to decide whether a reconnect-required result is retried
    private long preExeTime = 0;

    // 是否处于intent期间，以免重复创建intent操作
    private boolean mInIntent = false;

    /**
     * connectState becomes CONNECT_STATE_GET_EMAIL only when requestEmailFromGoogleAccount starts
     * a connection itself. onConnected then finishes the email request and sets it back to
     * CONNECT_STATE_NONE.
     */
    private static final int CONNECT_STATE_NONE = 0;
    private static final int CONNECT_STATE_GET_EMAIL = 1;
    private int connectState = CONNECT_STATE_NONE;

    // intent task管理
    private SparseArray<LinkedList<GameTaskConnectCallback>> mIntentTaskMap = new SparseArray<>();

    // pending login request, handled once the client is connected
    private AtomicBoolean mHasLoginReq = new AtomicBoolean(false);
    /**
     * Holds tasks that wait for the client to connect. checkStatus fills it, possibly on the
     * worker thread, and doGameTask drains it from onConnected, so each access is synchronized on
     * the list itself.
     */
    private List<GameTaskConnectCallback> mCallbackList = new LinkedList<>();

    // worker handler
    private static final class WorkerHandler extends Handler {
        /**
         * A weak reference keeps a pending message from holding the SDK object alive; if the
         * object has been collected, the message is dropped.
         */
        private WeakReference<SdkGoogleX> mRef;

        WorkerHandler(Looper looper, SdkGoogleX sdk) {
            super(looper);
            mRef = new WeakReference<>(sdk);
        }

        @Override
        public void handleMessage(Message msg) {
            // what carries the request code and obj the task, as posted by updateRank and
            // updateAchievement; both go straight to checkStatus on this thread.
            int what = msg.what;
            GameTaskConnectCallback callback = (GameTaskConnectCallback) msg.obj;
            SdkGoogleX sdk = mRef.get();
            if (sdk != null) {
                sdk.checkStatus(callback, what);
            }
        }
    }
    /**
     * Handler on a dedicated HandlerThread. Update requests are posted here so they are checked
     * one after another, away from the caller's thread.
     */
    private Handler mWorker;

    /**
     * cachedCode is the request code a parked task waits for; checkAccount reads it to choose the
     * list in mIntentTaskMap.
     */
    abstract static class GameTaskConnectCallback implements GameTaskConnectCallbackInterface {
        String cachedId;
        int cachedStep;
        double cachedScore;
        int cachedCode;
    }

    interface GameTaskConnectCallbackInterface {
        void onDone();
    }

    /**
     * Starts the worker thread whose looper drives mWorker, so update messages are handled in the
     * order they are posted.
     */
    public SdkGoogleX(Context ctx) {
        super(ctx);

        UniSdkUtils.i(TAG, "SdkGoogleX constructed");

        HandlerThread worker = new HandlerThread(TAG);
        worker.start();
        mWorker = new WorkerHandler(worker.getLooper(), this);
    }

    /**
     * Looks up a string resource by name in the app's own package, so client and app ids come from
     * resources rather than from code.
     */
    private String getString(String name) {
        int resId = myCtx.getResources().getIdentifier(name, "string", myCtx.getPackageName());
        return myCtx.getString(resId);
    }

    // The SignInOptions is cached instance, used when requesting the email
    private GoogleSignInOptions mSignInOptions;
    /**
     * Built once on first use and then reused. It asks for games sign-in plus email, and its
     * scopes are the ones requestEmailFromGoogleAccount checks permissions against.
     */
    private GoogleSignInOptions getSignInOptionsInstance() {
        if (mSignInOptions == null) {
            mSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestEmail()
                    .build();
        }
        return mSignInOptions;
    }

    // The GoogleSignInClient is cached instance.
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Built once from getSignInOptionsInstance and reused. The email request and
     * signOutGoogleAccount therefore act on the same sign-in client, which is separate from
     * mGoogleApiClient.
     */
    private GoogleSignInClient getGoogleSignInClientInstance() {
        if (mGoogleSignInClient == null) {
            mGoogleSignInClient = GoogleSignIn.getClient(myCtx, getSignInOptionsInstance());
        }
        return mGoogleSignInClient;
    }

    /**
     * The order below matters: a pending login is resolved first, then queued tasks are handed to
     * checkAccount, and last a pending email request is finished.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        UniSdkUtils.d(TAG, "onConnected");
        UniSdkUtils.d(TAG, "connectionHint=" + connectionHint);

        // login sets this flag before it connects, and doGameSilentLogin clears it, so a later
        // reconnect made for a rank task does not repeat the login.
        if (mHasLoginReq.get()) {
            // game silent login
            doGameSilentLogin(true);
        }

        // Runs even when a login was pending, so tasks queued by checkStatus begin their account
        // check alongside the silent login.
        doGameTask();
        
        // Passes false so the email request does not try to connect again while the client is
        // already connected.
        if (CONNECT_STATE_GET_EMAIL == connectState) {
            requestEmailFromGoogleAccount(false);
        }
        
        // Reset on every connection, so the email flag lasts for one connection only.
        connectState = CONNECT_STATE_NONE;
    }

    // 初始化google api client
    @Override
    public void init(OnFinishInitListener listener) {
        // Builds the sign-in options and the API client and checks the app id. It reports code 0
        // to the listener even when the app id check fails.
        UniSdkUtils.i(TAG, "init");

        setFeature("FEATURE_HAS_LOGOUT", true);
        setFeature("FEATURE_HAS_GOOGLEGAMESERVICE", true);

        setFeature("FEATURE_HAS_RANK", true);
        setFeature("FEATURE_HAS_ACHIEVEMENT", true);

        // get serverClientId
        String serverClientId = getString("google_web_app_client_id");
        UniSdkUtils.d(TAG, "google_web_app_client_id=" + serverClientId);

        // request id token and server auth code only when this sdk is the current channel
        String cloneChannel = SdkMgr.getInst().getChannel();
        // Compares the manager's channel with this SDK's channel; only when they match does the
        // block below ask for an ID token and a server auth code.
        boolean deployToG34 = cloneChannel.equals(getChannel());

        // Configure games sign-in to request the user's profile and email address.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestProfile()
                .requestEmail()
                .requestScopes(Games.SCOPE_GAMES, new Scope("profile"));

        // Example: a client id of "0" skips the token request, so the account returned at login
        // carries no server auth code to store as SESSION.
        if (!TextUtils.isEmpty(serverClientId) && !"0".equals(serverClientId) && deployToG34) {
            builder.requestIdToken(serverClientId).requestServerAuthCode(serverClientId);
        }
        GoogleSignInOptions gso = builder.build();

        // Connection and failure callbacks go to this object, so onConnected and
        // onConnectionFailed drive each pending login and task.
        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(myCtx);

        // Add the APIs and scopes we need
        apiClientBuilder.addConnectionCallbacks(this);
        apiClientBuilder.addOnConnectionFailedListener(this);

        // The Games API and the sign-in API share one client. checkStatus tests
        // hasConnectedApi(Games.API) on its own because the client may be connected without it.
        apiClientBuilder.addApi(Games.API);
        apiClientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);

        mGoogleApiClient = apiClientBuilder.build();

        // check app id
        String appId = getString("google_sc_app_id");
        UniSdkUtils.i(TAG, "google_sc_app_id=" + appId);

        // A parse failure leaves check at 0. For example, "123456" passes, while "abc" or "0" both
        // end at 0 and show the error toast.
        long check = 0;
        try {
            check = Long.parseLong(appId);
        } catch (Exception ignored) {
        }

        if (0 == check) {
            UniSdkUtils.e(TAG, "google_app_id must be a long integer, please do modify Unipack settings");
            Toast.makeText(myCtx, "ERROR: google_app_id must be a long integer", Toast.LENGTH_LONG).show();
        }

        // Also reached after the toast, so a bad app id shows up only in the log and the toast.
        listener.finishInit(0);
    }

    /**
     * Reports code 6 at once when there is no client. Otherwise it marks a pending login, which
     * doGameSilentLogin completes now, or later from onConnected or onConnectionFailed.
     */
    @Override
    public void login() {
        UniSdkUtils.i(TAG, "login");

        if (mGoogleApiClient != null) {

            // game login
            mHasLoginReq.set(true);

            // When a connection is already in progress, nothing is started here; the pending flag
            // lets onConnected or onConnectionFailed finish the login.
            if (mGoogleApiClient.isConnected()) {
                doGameSilentLogin(true);
            } else if (!mGoogleApiClient.isConnecting()) {
                // connect may throw; the login then fails at once through
                // doGameSilentLogin(false).
                try {
                    mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
                } catch (Exception e) {
                    e.printStackTrace();
                    doGameSilentLogin(false);
                }
            }
        } else {
            loginDone(6);
        }
    }
    
    /**
     * With ok true it tries silent sign-in and falls back to the interactive screen. With ok false
     * it clears the login properties and fails the login with code 10. In both cases the
     * pending-login flag is cleared first.
     */
    private void doGameSilentLogin(boolean ok) {
        UniSdkUtils.d(TAG, "doGameSilentLogin: " + ok);
        mHasLoginReq.set(false);
        if (ok) {
            Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient).setResultCallback(
                    new ResultCallback<GoogleSignInResult>() {
                        @Override
                        public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                            UniSdkUtils.d(TAG, "onResult: " + googleSignInResult);
                            UniSdkUtils.d(TAG, "isSuccess:" + googleSignInResult.isSuccess());
                            UniSdkUtils.d(TAG, "Status:" + googleSignInResult.getStatus());
                            UniSdkUtils.d(TAG, "SignInAccount:" + googleSignInResult.getSignInAccount());

                            GoogleSignInAccount alreadyAuthedAccount = googleSignInResult.getSignInAccount();
                            // A success that carries no account counts as a failure and opens the
                            // sign-in screen, whose result comes back under RC_SIGN_IN.
                            if (googleSignInResult.isSuccess() && alreadyAuthedAccount != null) {
                                handleSignInResult(googleSignInResult);
                            } else {
                                doIntentLogin();
                            }
                        }
                    }
            );
        } else {
            resetCommonProp();
            loginDone(10);
        }
    }

    private void doIntentLogin() {
        doIntentLogin(RC_SIGN_IN);
    }

    /**
     * mInIntent stops checkAccount from opening a second sign-in screen while this one is up, and
     * sdkOnActivityResult clears it on any result. myCtx must be an Activity here.
     */
    private void doIntentLogin(int rc) {
        mInIntent = true;
        Intent intent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        ((Activity) myCtx).startActivityForResult(intent, rc);
    }

    /**
     * Shared by silent login and the RC_SIGN_IN result. On success it stores the account id as
     * both UIN and USER_ID, the server auth code as SESSION, and the name and email. It then marks
     * the user as logged in before reporting code 0.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        UniSdkUtils.d(TAG, "onResult: " + result);
        UniSdkUtils.d(TAG, "isSuccess:" + result.isSuccess());
        UniSdkUtils.d(TAG, "Status:" + result.getStatus());
        UniSdkUtils.d(TAG, "SignInAccount:" + result.getSignInAccount());

        GoogleSignInAccount signInAccount = result.getSignInAccount();
        if (result.isSuccess() && signInAccount != null) {
            SdkMgr.getInst().setPropStr("UIN", signInAccount.getId());
            SdkMgr.getInst().setPropStr("SESSION", signInAccount.getServerAuthCode());
            SdkMgr.getInst().setPropStr("USER_ID", signInAccount.getId());
            SdkMgr.getInst().setPropStr("USR_NAME", signInAccount.getDisplayName());
            SdkMgr.getInst().setPropStr("UEMAIL", signInAccount.getEmail());

            setLoginStat(1);
            loginDone(0);
        } else {
            // Login failed
            resetCommonProp();
            loginDone(10);
        }
    }

    /**
     * Only logs. Tasks that were waiting on the suspended connection stay in mCallbackList until
     * the next onConnected.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        UniSdkUtils.w(TAG, "onConnectionSuspended, i=" + cause);

        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            UniSdkUtils.d(TAG, "onConnectionSuspended");
        }
    }

    /**
     * While a login is pending, any failure ends it with code 10. Otherwise a resolvable failure
     * opens the resolution screen under mRc, but only while mShouldRetry still allows a retry for
     * the current operation.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        UniSdkUtils.e(TAG, "onConnectionFailed: " + connectionResult);
        if (mHasLoginReq.get()) {
            doGameSilentLogin(false);
        } else {
            if (connectionResult.hasResolution()) {
                // try to resolve the failure, the result comes back with the pending request code
                if (mShouldRetry) {
                    try {
                        connectionResult.startResolutionForResult((Activity) myCtx, mRc);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Lets an SDK taken from sdkInstMap verify the order. When the map is empty, the order gets
     * status 3 with the reason text and checkOrderDone is called directly.
     */
    @Override
    public void checkOrder(OrderInfo orderInfo) {
        UniSdkUtils.i(TAG, "checkOrder");
        if (null == sdkInstMap || sdkInstMap.size() < 1) {
            String err = "sdkInstMap为空或size()小于1";
            UniSdkUtils.e(TAG, err);
            orderInfo.setOrderStatus(3);
            orderInfo.setOrderErrReason(err);

            checkOrderDone(orderInfo);
        } else {
            // Only the first key returned by the map's iterator is used, even when several SDKs
            // are registered.
            String proxySdk = sdkInstMap.keySet().iterator().next();
            sdkInstMap.get(proxySdk).checkOrder(orderInfo);
        }
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void openManager() {
    }

    /**
     * Signs out of both Games and Google sign-in on the shared client, then clears the properties
     * and reports 0 without waiting for either sign-out. Before init it does nothing, and
     * logoutDone is not called.
     */
    @Override
    public void logout() {
        UniSdkUtils.i(TAG, "logout");
        if (mGoogleApiClient != null) {
            Games.signOut(mGoogleApiClient);
            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            resetCommonProp();
            logoutDone(0);
        }
    }

    @Override
    public void exit() {
        super.exit();
    }

    /**
     * Both getters check hasLogin, which depends on setLoginStat(1) in handleSignInResult; before
     * that the uid is empty and the session is "not_login".
     */
    @Override
    public String getLoginUid() {
        return hasLogin() ? getPropStr("UIN") : "";
    }

    @Override
    public String getLoginSession() {
        return hasLogin() ? getPropStr("SESSION") : "not_login";
    }

    @Override
    public void share(ShareInfo shareInfo) {
    }

    @Override
    public String getChannel() {
        return CHANNEL_ID;
    }

    @Override
    public String getUniSDKVersion() {
        return getSDKVersion();
    }

    /**
     * mInIntent is cleared before dispatch, so a new sign-in screen may open afterwards even when
     * this result is a failure.
     */
    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent intent) {
        UniSdkUtils.i(TAG, "sdkOnActivityResult");
        UniSdkUtils.d(TAG, "requestCode=" + requestCode);
        UniSdkUtils.d(TAG, "resultCode=" + resultCode);
        mInIntent = false;
        switch (requestCode) {
            case RC_SIGN_IN:
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
                handleSignInResult(result);
                break;
            // Result of the leaderboard screen. A reconnect-required result is retried with a
            // forced reconnect only when it arrives within 1200 ms of the public
            // displayLeaderboard call. For example, a request at 10000 ms and a result at 10800 ms
            // give 800 < 1200, so the retry runs; a result at 11500 ms gives 1500 and is ignored.
            case RC_LEADERBOARD:
                if (GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED == resultCode) {
                    if (1200L > System.currentTimeMillis() - preExeTime) {
                        mForceReconnect = true;
                        displayLeaderboard(mCachedId, true);
                    }
                }
                break;
            // Uses the same 1200 ms window for the achievement screen, measured from the public
            // displayAchievement call.
            case RC_ACHIEVEMENT:
                if (GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED == resultCode) {
                    if (1200L > System.currentTimeMillis() - preExeTime) {
                        mForceReconnect = true;
                        displayAchievement(true);
                    }
                }
                break;
            // Result of a sign-in or resolution screen opened while mRc held this code. Unless the
            // user cancelled, the display is issued again with retries off.
            case RC_ACHIEVEMENT_DISPLAY:
                if (resultCode != Activity.RESULT_CANCELED) {
                    displayAchievement(false);
                }
                break;
            // Sign-in or resolution screens opened for update tasks return here, and the tasks
            // parked under this code run now.
            case RC_LEADERBOARD_UPDATE:
            case RC_ACHIEVEMENT_UPDATE:
                executeAndClearTaskList(requestCode, resultCode);
                break;
            // Issues the display again with the id saved in mCachedId, which is the last
            // leaderboard requested.
            case RC_LEADERBOARD_DISPLAY:
                if (resultCode != Activity.RESULT_CANCELED) {
                    displayLeaderboard(mCachedId, false);
                }
                break;
            // Result of the interactive sign-in started by requestEmailFromGoogleAccount; when the
            // result carries no account, the callback reports an error.
            case RC_SIGN_IN_FROM_REQ_EMAIL:
                GoogleSignInResult emailSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
                requestEmailFromGoogleAccountCallback(emailSignInResult.getSignInAccount());
                break;
            default:
                break;
        }
    }

    /**
     * Runs each parked task for the code in insertion order and then empties the list, whatever
     * the result code; each task acts only if the Games API is connected at that moment. A failure
     * is reported directly only when nothing was parked and the screen was cancelled.
     */
    private void executeAndClearTaskList(int rc, int resultCode) {
        List<GameTaskConnectCallback> taskList = mIntentTaskMap.get(rc);
        if (taskList != null && !taskList.isEmpty()) {
            for (GameTaskConnectCallback task : taskList) {
                task.onDone();
            }
            taskList.clear();
        } else {
            // Example: a cancelled sign-in for a rank update with an empty list reports
            // updateRankFinished(false). A result that was not cancelled, with an empty list,
            // reports nothing.
            if (resultCode == Activity.RESULT_CANCELED) {
                switch (rc) {
                    case RC_LEADERBOARD_UPDATE:
                        updateRankFinished(false);
                        break;
                    case RC_ACHIEVEMENT_UPDATE:
                        updateAchievementFinished(false);
                        break;
                }
            }
        }
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * Public entry point: the first attempt allows a retry, and the work is posted to the worker
     * thread instead of running here.
     */
    @Override
    public void updateRank(String ranklistId, double score) {
        updateRank(ranklistId, score, true);
    }

    /**
     * Sets the shared mShouldRetry, which onConnectionFailed reads when it decides whether to open
     * a resolution screen.
     */
    private void updateRank(final String ranklistId, final double score, boolean shouldRetry) {
        UniSdkUtils.i(TAG, "updateRank");
        UniSdkUtils.d(TAG, "id=" + ranklistId);
        UniSdkUtils.d(TAG, "score=" + score);

        mShouldRetry = shouldRetry;

        GameTaskConnectCallback task = new GameTaskConnectCallback() {
            @Override
            public void onDone() {
                // The task does nothing when the Games API is not connected at the moment it runs.
                if (mGoogleApiClient.hasConnectedApi(Games.API)) {
                    try {
                        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(myCtx);
                        if (account == null) {
                            UniSdkUtils.e(TAG, "null account");
                            updateRankFinished(false);
                        } else {
                            // The score is cast to long, which truncates toward zero: 12.9 submits
                            // 12 and -3.7 submits -3. Success is reported right after the submit
                            // call, without waiting for the server.
                            Games.getLeaderboardsClient(myCtx, account)
                                    .submitScore(ranklistId, (long) score);
                            updateRankFinished(true);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        UniSdkUtils.e(TAG, "error happened");
                        updateRankFinished(false);
                    }
                }
            }
        };
        // cachedCode lets checkAccount park this task under RC_LEADERBOARD_UPDATE when a sign-in
        // screen is needed.
        task.cachedId = ranklistId;
        task.cachedScore = score;
        task.cachedCode = RC_LEADERBOARD_UPDATE;

        // what doubles as the rc that checkStatus receives on the worker thread.
        Message.obtain(mWorker, RC_LEADERBOARD_UPDATE, task).sendToTarget();
    }

    /**
     * Records the time used by the RC_LEADERBOARD reconnect window, then makes the first attempt
     * with a retry allowed.
     */
    @Override
    public void displayLeaderboard(final String ranklistId) {
        preExeTime = System.currentTimeMillis();

        displayLeaderboard(ranklistId, true);
    }

    /**
     * Last leaderboard id requested; the RC_LEADERBOARD and RC_LEADERBOARD_DISPLAY results use it
     * to issue the display again.
     */
    private String mCachedId;
    /**
     * Unlike the updates, this calls checkStatus on the caller's thread with
     * RC_LEADERBOARD_DISPLAY and leaves cachedCode at 0.
     */
    private void displayLeaderboard(final String ranklistId, boolean shouldRetry) {
        UniSdkUtils.i(TAG, "displayLeaderboard, leaderboardId:" + ranklistId);

        mCachedId = ranklistId;
        mShouldRetry = shouldRetry;

        GameTaskConnectCallback task = new GameTaskConnectCallback() {
            @Override
            public void onDone() {
                if (mGoogleApiClient.hasConnectedApi(Games.API)) {
                    try {
                        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(myCtx);
                        // When there is no signed-in account, nothing is shown and nothing is
                        // retried.
                        if (account != null) {
                            // The intent arrives asynchronously. On success the screen opens under
                            // RC_LEADERBOARD, so its result can trigger the reconnect retry; a
                            // failure is only logged.
                            Games.getLeaderboardsClient(myCtx, account)
                                    .getLeaderboardIntent(ranklistId)
                                    .addOnFailureListener(
                                            new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    UniSdkUtils.e(TAG, "" + e.getMessage());
                                                }
                                            })
                                    .addOnSuccessListener(
                                            new OnSuccessListener<Intent>() {
                                                @Override
                                                public void onSuccess(Intent intent) {
                                                    ((Activity) myCtx).startActivityForResult(intent, RC_LEADERBOARD);
                                                }
                                            });

                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        UniSdkUtils.w(TAG, "sth error happened");
                        // A thrown error allows one retry. It forces checkStatus to disconnect and
                        // reconnect, and passes false so that a second error stops there.
                        if (mShouldRetry) {
                            mForceReconnect = true;
                            displayLeaderboard(ranklistId, false);
                        }
                    }
                }
            }
        };

        checkStatus(task, RC_LEADERBOARD_DISPLAY);
    }

    /**
     * Same first-attempt rule as updateRank: a retry is allowed and the work is posted to the
     * worker thread.
     */
    @Override
    public void updateAchievement(String achievementId, int step) {
        updateAchievement(achievementId, step, true);
    }

    private void updateAchievement(final String achievenmentId, final int step, boolean shouldRetry) {
        UniSdkUtils.i(TAG, "updateAchievement");
        UniSdkUtils.d(TAG, "achievenmentId=" + achievenmentId);
        UniSdkUtils.d(TAG, "step=" + step);

        mShouldRetry = shouldRetry;

        GameTaskConnectCallback task = new GameTaskConnectCallback() {
            @Override
            public void onDone() {
                if (mGoogleApiClient.hasConnectedApi(Games.API)) {
                    try {
                        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(myCtx);
                        if (account == null) {
                            UniSdkUtils.e(TAG, "null account");
                            updateAchievementFinished(false);
                        } else {
                            // A positive step increments the achievement by that many steps, while
                            // zero or a negative step unlocks it. For example, step 3 increments
                            // by 3 and step 0 unlocks. Success is reported as soon as the call is
                            // issued.
                            if (step > 0) {
                                Games.getAchievementsClient(myCtx, account)
                                        .increment(achievenmentId, step);
                                updateAchievementFinished(true);
                            } else {
                                Games.getAchievementsClient(myCtx, account)
                                        .unlock(achievenmentId);
                                updateAchievementFinished(true);
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        UniSdkUtils.e(TAG, "error happened");
                        updateAchievementFinished(false);
                    }
                }
            }
        };
        // Parked under RC_ACHIEVEMENT_UPDATE when checkAccount needs a sign-in screen.
        task.cachedId = achievenmentId;
        task.cachedStep = step;
        task.cachedCode = RC_ACHIEVEMENT_UPDATE;

        Message.obtain(mWorker, RC_ACHIEVEMENT_UPDATE, task).sendToTarget();
    }

    /**
     * Records the time for the RC_ACHIEVEMENT reconnect window before the first attempt.
     */
    @Override
    public void displayAchievement() {
        preExeTime = System.currentTimeMillis();

        displayAchievement(true);
    }

    private void displayAchievement(boolean shouldRetry) {
        UniSdkUtils.i(TAG, "displayAchievement");
        mShouldRetry = shouldRetry;

        // Opens the screen under RC_ACHIEVEMENT on success. A missing account and a thrown error
        // each allow one retry with false, but only the thrown error forces a reconnect.
        GameTaskConnectCallback task = new GameTaskConnectCallback() {
            @Override
            public void onDone() {
                if (mGoogleApiClient.hasConnectedApi(Games.API)) {
                    try {
                        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(myCtx);
                        if (account != null) {
                            Games.getAchievementsClient(myCtx, account)
                                    .getAchievementsIntent()
                                    .addOnFailureListener(
                                            new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    UniSdkUtils.e(TAG, "" + e.getMessage());
                                                }
                                            })
                                    .addOnSuccessListener(
                                            new OnSuccessListener<Intent>() {
                                                @Override
                                                public void onSuccess(Intent intent) {
                                                    ((Activity) myCtx).startActivityForResult(intent, RC_ACHIEVEMENT);
                                                }
                                            });

                        } else {
                            UniSdkUtils.e(TAG, "null account");
                            if (mShouldRetry) displayAchievement(false);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        UniSdkUtils.w(TAG, "sth error happened");
                        if (mShouldRetry) {
                            mForceReconnect = true;
                            displayAchievement(false);
                        }
                    }
                }
            }
        };

        // Runs on the caller's thread with RC_ACHIEVEMENT_DISPLAY, so a sign-in screen opened for
        // it returns under that code.
        checkStatus(task, RC_ACHIEVEMENT_DISPLAY);
    }

    @Override
    public void updateEvent(String eventId, int incrementAmount) {
        UniSdkUtils.i(TAG, "updateEvent");
        UniSdkUtils.d(TAG, "eventId=" + eventId);
        UniSdkUtils.d(TAG, "incrementAmount=" + incrementAmount);

        // Logs and returns; no finished callback is sent for events.
        UniSdkUtils.e(TAG, "updateEvent not support any more");
    }

    @Override
    public void displayQuests(int[] questSelectors) {
        UniSdkUtils.i(TAG, "displayQuests");

        UniSdkUtils.i(TAG, "questSelectors=" + Arrays.toString(questSelectors));

        UniSdkUtils.e(TAG, "displayQuests not support any more");

        // Logs the selectors, then calls onQuestCompleted at once without showing anything.
        onQuestCompleted("");
    }

    /**
     * methodId values that extendFunc accepts and that are echoed back in the reply JSON passed to
     * extendFuncCall.
     */
    private static final String EXT_METHODID_REQ_EMAIL = "requestEmailFromGoogleAccount";
    private static final String EXT_METHODID_SIGN_OUT = "signOutGoogleAccount";

    // 提供接口供cp主动调用: 请求google账号email, 登出google账号
    @Override
    public void extendFunc(String jsonStr) {
        // Example input: {"methodId":"signOutGoogleAccount"}. Matching ignores case, an unknown id
        // does nothing, and malformed JSON is only logged; in those cases no reply is sent.
        UniSdkUtils.i(TAG, "extendFunc: " + jsonStr);
        final String METHOD_ID_KEY = "methodId";
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String methodId = jsonObject.optString(METHOD_ID_KEY);
            // Passes true so the email request may connect the client itself when it is idle.
            if (EXT_METHODID_REQ_EMAIL.equalsIgnoreCase(methodId)) {
                requestEmailFromGoogleAccount(true);
            } else if (EXT_METHODID_SIGN_OUT.equalsIgnoreCase(methodId)) {
                signOutGoogleAccount();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Silent sign-in decides the branch. With a signed-in account and Games connected, each task
     * runs at once; otherwise the tasks are parked and a sign-in screen opens under mRc. It
     * receives the task array from doGameTask or a single task from checkStatus.
     */
    private void checkAccount(final GameTaskConnectCallback... callback) {
        try {
            Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient).setResultCallback(
                    new ResultCallback<GoogleSignInResult>() {
                        @Override
                        public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                            UniSdkUtils.d(TAG, "checkAccount-onResult: " + googleSignInResult);
                            UniSdkUtils.d(TAG, "checkAccount-isSuccess:" + googleSignInResult.isSuccess());
                            UniSdkUtils.d(TAG, "checkAccount-Status:" + googleSignInResult.getStatus());
                            UniSdkUtils.d(TAG, "checkAccount-SignInAccount:" + googleSignInResult.getSignInAccount());

                            // An empty array, which doGameTask passes when nothing was queued,
                            // still performs the silent sign-in but stops here.
                            if (null == callback || callback.length <= 0) {
                                return;
                            }

                            GoogleSignInAccount alreadyAuthedAccount = googleSignInResult.getSignInAccount();
                            if (googleSignInResult.isSuccess() && alreadyAuthedAccount != null && mGoogleApiClient.hasConnectedApi(Games.API)) {
                                for (GameTaskConnectCallback task : callback) {
                                    task.onDone();
                                }
                            } else {
                                // 保存任务, 待登录intent返回后执行
                                for (GameTaskConnectCallback task : callback) {
                                    // Only update tasks set cachedCode. For them the map key
                                    // equals the request code whose result later drains the list
                                    // in executeAndClearTaskList. A display task (code 0) is
                                    // issued again by its own screen's result instead.
                                    if (0 == task.cachedCode) {
                                        continue;
                                    }
                                    LinkedList<GameTaskConnectCallback> taskList = mIntentTaskMap.get(task.cachedCode);
                                    if (taskList == null) {
                                        taskList = new LinkedList<GameTaskConnectCallback>();
                                        mIntentTaskMap.put(task.cachedCode, taskList);
                                    }
                                    taskList.add(task);
                                }

                                // whether is in intent
                                if (!mInIntent) {
                                    // Opens at most one sign-in screen at a time; tasks that
                                    // arrive meanwhile only join the parked lists. mRc tells
                                    // sdkOnActivityResult which list or display to resume.
                                    doIntentLogin(mRc);
                                }
                            }
                        }
                    }
            );
        } catch (Throwable t) {
            // An error thrown while silent sign-in starts is only logged; the tasks passed in are
            // then neither run nor parked.
            t.printStackTrace();
        }
    }

    /**
     * Central routing for each rank and achievement task. It stores rc as mRc first, even when the
     * client is missing, because resolution and sign-in screens opened later reuse it.
     */
    private void checkStatus(GameTaskConnectCallback task, int rc) {
        UniSdkUtils.d(TAG, "checkStatus");
        mRc = rc;
        // Before init the task is dropped, and no finished callback is sent.
        if (mGoogleApiClient == null) {
            UniSdkUtils.e(TAG, "null mGoogleApiClient");
            return;
        }
        // mForceReconnect skips both fast paths, so a retry after an error goes through disconnect
        // and connect.
        if (mGoogleApiClient.hasConnectedApi(Games.API) && !mForceReconnect) {
            UniSdkUtils.i(TAG, "hasConnected Games.API in checkStatus");
            // do real work
            task.onDone();
        } else if (mGoogleApiClient.isConnected() && !mForceReconnect) {
            // connected but Games.API not available, verify the account first
            UniSdkUtils.i(TAG, "to checkAccount in checkStatus");
            checkAccount(task);
        } else {
            UniSdkUtils.d(TAG, "to connect in checkStatus");
            // connect to login, the task runs in onConnected
            synchronized (mCallbackList) {
                mCallbackList.add(task);
            }
            // Joins a connection already in progress rather than starting a second one.
            if (!mGoogleApiClient.isConnecting()) {
                // Disconnecting before connect makes a forced retry start a fresh connection
                // instead of reusing the current one.
                if (mForceReconnect) {
                    mGoogleApiClient.disconnect();
                }
                mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
            }
        }
        // Cleared on every path, so a forced reconnect applies to this one call only.
        mForceReconnect = false;
    }

    private void doGameTask() {
        // Copy the tasks to an array before clearing the list, in one step against the worker
        // thread adding to it. checkAccount uses them later from its async callback.
        final GameTaskConnectCallback[] tasks;
        synchronized (mCallbackList) {
            tasks = mCallbackList.toArray(new GameTaskConnectCallback[0]);
            mCallbackList.clear();
        }
        checkAccount(tasks);
    }

    /**
     * There are three ways to get the email. It reuses the last account if that account already
     * has the email scopes, or it connects the idle client and finishes in onConnected. Otherwise
     * it tries silent sign-in on the cached sign-in client and falls back to the interactive
     * screen under RC_SIGN_IN_FROM_REQ_EMAIL.
     */
    private void requestEmailFromGoogleAccount(boolean shouldConnect) {
        UniSdkUtils.i(TAG, "requestEmailFromGoogleAccount");

        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(myCtx);
        if (GoogleSignIn.hasPermissions(signInAccount, getSignInOptionsInstance().getScopeArray())) {
            requestEmailFromGoogleAccountCallback(signInAccount);
        } else if (shouldConnect && mGoogleApiClient != null && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            try {
                // Set before connect so that onConnected resumes this request with shouldConnect
                // false.
                connectState = CONNECT_STATE_GET_EMAIL;
                mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
            } catch (Exception e) {
                e.printStackTrace();
                // If connect throws, the same request goes on to silent sign-in, because false
                // skips the connect branch.
                requestEmailFromGoogleAccount(false);
            }
        } else {
            getGoogleSignInClientInstance().silentSignIn()
                    .addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(@NonNull final Task<GoogleSignInAccount> task) {
                            // Only a failed silent sign-in opens the interactive screen, and its
                            // result reaches sdkOnActivityResult.
                            if (task.isSuccessful()) {
                                GoogleSignInAccount account = task.getResult();
                                requestEmailFromGoogleAccountCallback(account);
                            } else {
                                // silent sign-in failed, fall back to interactive sign-in
                                Intent signInIntent = getGoogleSignInClientInstance().getSignInIntent();
                                ((Activity) myCtx).startActivityForResult(signInIntent, RC_SIGN_IN_FROM_REQ_EMAIL);
                            }
                        }
                    });
        }
    }

    /**
     * Replies through extendFuncCall with the methodId and either the account's email or an error
     * text; a JSON error is only logged, and then no reply goes out.
     */
    private void requestEmailFromGoogleAccountCallback(GoogleSignInAccount account) {
        UniSdkUtils.i(TAG, "requestEmailFromGoogleAccountCallback, " + account);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("methodId", EXT_METHODID_REQ_EMAIL);
            if (account != null) {
                jsonObject.putOpt("email", account.getEmail());
            } else {
                jsonObject.putOpt("error", "invalid sign-in account");
            }
            extendFuncCall(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Signs out only the cached sign-in client, not mGoogleApiClient, and neither clears login
     * properties nor calls logoutDone. It reports the task's complete, successful and canceled
     * flags through extendFuncCall.
     */
    private void signOutGoogleAccount() {
        getGoogleSignInClientInstance().signOut().addOnCompleteListener(
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        UniSdkUtils.i(TAG, "signOut-onComplete");
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("methodId", EXT_METHODID_SIGN_OUT);
                            jsonObject.putOpt("complete", task.isComplete());
                            jsonObject.putOpt("successful", task.isSuccessful());
                            jsonObject.putOpt("canceled", task.isCanceled());
                            extendFuncCall(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

}
