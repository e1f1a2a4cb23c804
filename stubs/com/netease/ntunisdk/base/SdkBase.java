/*
 * Stand-in for the UniSDK framework's channel base class (the framework cannot be had). Props live in the
 * one store of SdkMgr.getInst(); each *Done / *Finished / extendFuncCall result reaches the host listener set
 * on SdkMgr, with a log line.
 */
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class SdkBase {
    private static final String[] USER_PROPS = {"UIN", "SESSION", "USER_ID", "USR_NAME", "UEMAIL"};
    protected Context myCtx;
    protected Map<String, SdkBase> sdkInstMap = new LinkedHashMap<>();

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    public abstract void init(OnFinishInitListener listener);

    public abstract void login();

    public abstract void logout();

    public abstract void openManager();

    public abstract void upLoadUserInfo();

    public abstract void checkOrder(OrderInfo orderInfo);

    public abstract void extendFunc(String param);

    public abstract String getLoginSession();

    public abstract String getLoginUid();

    public abstract String getChannel();

    public abstract String getSDKVersion();

    protected abstract String getUniSDKVersion();

    public void exit() {
        SdkMgr.getInst().report("exit", getChannel());
    }

    public void share(ShareInfo shareInfo) {
    }

    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void updateRank(String id, double score) {
    }

    public void displayLeaderboard(String id) {
    }

    public void updateAchievement(String id, int step) {
    }

    public void displayAchievement() {
    }

    public void updateEvent(String id, int step) {
    }

    public void displayQuests(int[] types) {
    }

    public void sdkOnPause() {
    }

    public void sdkOnResume() {
    }

    public void queryMyAccount() {
    }

    public void queryFriendListInGame() {
    }

    public void queryFriendList() {
    }

    public void queryAvailablesInvitees() {
    }

    public String getPropStr(String key) {
        return SdkMgr.getInst().getPropStr(key);
    }

    public void setPropInt(String key, int value) {
        SdkMgr.getInst().setPropInt(key, value);
    }

    /** Features land in the same store as 1 or 0, so setFeature and setPropInt read back alike. */
    public void setFeature(String key, boolean on) {
        setPropInt(key, on ? 1 : 0);
    }

    public boolean hasLogin() {
        return SdkMgr.getInst().getPropInt("LOGIN_STAT", 0) == 1;
    }

    public void setLoginStat(int stat) {
        setPropInt("LOGIN_STAT", stat);
    }

    public void resetCommonProp() {
        SdkMgr.getInst().removeProps(USER_PROPS);
        setLoginStat(0);
    }

    public String getDeviceId() {
        return Settings.Secure.getString(myCtx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    protected void loginDone(int code) {
        SdkMgr.getInst().report("loginDone", code);
    }

    protected void logoutDone(int code) {
        SdkMgr.getInst().report("logoutDone", code);
    }

    protected void checkOrderDone(OrderInfo orderInfo) {
        SdkMgr.getInst().report("checkOrderDone", orderInfo);
    }

    protected void updateRankFinished(boolean success) {
        SdkMgr.getInst().report("updateRankFinished", success);
    }

    protected void updateAchievementFinished(boolean success) {
        SdkMgr.getInst().report("updateAchievementFinished", success);
    }

    protected void onQuestCompleted(String result) {
        SdkMgr.getInst().report("onQuestCompleted", result);
    }

    protected void extendFuncCall(String result) {
        SdkMgr.getInst().report("extendFuncCall", result);
    }

    protected void queryMyAccountFinished(AccountInfo accountInfo) {
        SdkMgr.getInst().report("queryMyAccountFinished", accountInfo);
    }

    protected void queryFriendListInGameFinished(List<AccountInfo> friends) {
        SdkMgr.getInst().report("queryFriendListInGameFinished", friends);
    }

    protected void queryFriendListFinished(List<AccountInfo> friends) {
        SdkMgr.getInst().report("queryFriendListFinished", friends);
    }

    protected void shareFinished(boolean success) {
        SdkMgr.getInst().report("shareFinished", success);
    }
}
