/*
 * Implements the "download" channel on SdkBase with no real account or payment flow. init reports
 * completion at once; login, logout, manager, user-info and order calls do nothing; session and
 * uid come from properties only when hasLogin() is true.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

public class SdkDownload extends SdkBase {
    private final static String TAG = "SdkDownload";
    private final static String CHANNEL = "download";
    private final static String VER = "2.8.1";
    private Context mContext = null;

    @Override
    public String getSDKVersion(){
        return VER;
    }

    /**
     * Both version getters return the same VER constant.
     */
    @Override
    public String getUniSDKVersion(){
        return VER;
    }

    @Override
    public void init(OnFinishInitListener done)
    {
        UniSdkUtils.d(TAG, "init");
        // The listener is called synchronously inside init, with no setup before it.
        done.finishInit(2);
    }

    @Override
    public void login(){

    }

    @Override
    public void logout(){
    }

    @Override
    public void openManager()
    {

    }

    @Override
    public void upLoadUserInfo()
    {

    }

    @Override
    public void checkOrder(OrderInfo orderInfo)
    {

    }

    @Override
    public String getLoginSession()
    {
        // Without a login this returns the literal "not_login", while getLoginUid returns an empty
        // string in the same case.
        if (hasLogin()) {
            return getPropStr("SESSION");
        }
        else {
            return "not_login";
        }
    }

    @Override
    public String getChannel()
    {
        return CHANNEL;
    }

    @Override
    public String getLoginUid()
    {
        if (!hasLogin()) {
            return "";
        } else {
            return getPropStr("UIN");
        }
    }

    @Override
    public void extendFunc(String param){

    }

    public SdkDownload(Context ctx) {
        super(ctx);
        //此处可以设置渠道的一些配置，具体看setPropInt的实现
        setPropInt("INNER_MODE_NO_PAY", 1);
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
    }

    /**
     * True only when the inherited myCtx is non-null and is an Activity.
     */
    private boolean checkCtx() {
        if (myCtx == null || !(myCtx instanceof Activity)) {
            return false;
        }
        return true;
    }

}
