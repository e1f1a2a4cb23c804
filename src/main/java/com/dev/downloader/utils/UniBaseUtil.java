/*
 * Fills a ReportInfo with device, OS, network and SDK details, mostly by calling
 * ModulesManager.extendFunc with a JSON method id. Also reads the SDK debug flag.
 */
package com.dev.downloader.utils;

import android.os.Build;

import com.dev.downloader.constant.Version;
import com.dev.downloader.model.ReportInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.api.ModulesManager;

public class UniBaseUtil {
    private static final String TAG = UniBaseUtil.class.getSimpleName();

    public static String getTransId() {
        return ModulesManager.getInst().extendFunc("orbit3.2.4", "deviceInfo", "{\"methodId\":\"getTransId\"}");
    }

    public static void setOnStart(ReportInfo info) {
        if (info == null) {
            return;
        }

        info.os_name = "android";
        info.mobile_type = Build.MODEL;
        info.os_ver = Build.VERSION.RELEASE;
        // Exceptions here are swallowed; if getTransId throws, udid and network_isp stay unset.
        try {
            info.transid = getTransId();
            info.udid = ModulesManager.getInst().extendFunc("orbit3.2.4", "deviceInfo", "{\"methodId\":\"getUDID\"}");
            info.network_isp = "LawNotPermitted";
        } catch (Exception e) {
        }
        // These calls are outside any try, so an exception from them reaches the caller and the
        // SDK version fields stay unset.
        info.network = ModulesManager.getInst().extendFunc("orbit3.2.4", "deviceInfo", "{\"methodId\":\"getNetworkType\"}");
        info.timezone = ModulesManager.getInst().extendFunc("orbit3.2.4", "deviceInfo", "{\"methodId\":\"getTimeZone\"}");
        info.areazone = ModulesManager.getInst().extendFunc("orbit3.2.4", "deviceInfo", "{\"methodId\":\"getAreaZone\"}");
        info.udt_ver = Version.value;
        try {
            info.unisdk_ver = SdkMgr.getBaseVersion();
            info.app_channel = SdkMgr.getInst().getAppChannel();
        } catch (Throwable e) {
            LogUtil.w(TAG, "" + e);
        }
    }

    /**
     * Returns false when reading the flag fails.
     */
    public static boolean isUniSdkDebugOn() {
        boolean isDebug = false;
        try {
            isDebug = UniSdkUtils.isDebug;
        } catch (Throwable e) {
            LogUtil.w(TAG, "" + e);
        }
        return isDebug;
    }

}
