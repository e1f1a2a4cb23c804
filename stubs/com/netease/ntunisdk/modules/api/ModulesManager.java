/*
 * Stand-in for the UniSDK framework's modules manager (the framework cannot be had). Only the "deviceInfo"
 * module is served; each answer is computed from the device, and a failure answers "" instead of throwing.
 */
package com.netease.ntunisdk.modules.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class ModulesManager {
    private static final ModulesManager INST = new ModulesManager();
    private Context context;

    public static ModulesManager getInst() {
        return INST;
    }

    public void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public String extendFunc(String caller, String module, String json) {
        try {
            if (!"deviceInfo".equals(module)) {
                return "";
            }
            switch (new JSONObject(json).optString("methodId")) {
                case "getTransId":
                    return UUID.randomUUID().toString();
                case "getUDID":
                    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                case "getNetworkType":
                    NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                            .getActiveNetworkInfo();
                    return info == null || !info.isConnected() ? "none" : info.getTypeName().toLowerCase(Locale.ROOT);
                case "getTimeZone":
                    TimeZone zone = TimeZone.getDefault();
                    return zone.getDisplayName(zone.inDaylightTime(new java.util.Date()), TimeZone.SHORT, Locale.ROOT);
                case "getAreaZone":
                    return TimeZone.getDefault().getID();
                default:
                    return "";
            }
        } catch (Throwable e) {
            return "";
        }
    }
}
