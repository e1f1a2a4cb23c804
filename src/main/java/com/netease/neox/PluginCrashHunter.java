/*
 * Connects an Activity-hosted plugin to the NTCrashHunterKit crash reporter. onCreate initializes
 * the shared kit, fills its report parameters from string resources or fixed defaults, registers a
 * Java crash callback that attaches files listed by the native NativeOnCrash, and then starts
 * hunting. After that, setParam lets callers overwrite parameters by string key or trigger uploads
 * and condition bindings. postCrashHunterError posts an error whose numeric type is mapped by
 * convertToErrorType. Every kit call goes through NTCrashHunterKit.sharedKit(), and the remaining
 * lifecycle callbacks do nothing.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.androidcrashhandler.javacrash.JavaCrashCallBack;
import com.netease.androidcrashhandler.other.NTAssociatedFile;

import java.util.ArrayList;

import org.json.JSONObject;

public class PluginCrashHunter implements IPlugin {

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onRestart(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // The kit is initialized with the Activity before any parameter is set, and
        // startHuntingCrash comes last, after the callback is in place.
        NTCrashHunterKit.sharedKit().init(activity);

        // getIdentifier returns 0 when no string resource of that name exists, so each lookup
        // falls back to its default ("unknown", or "invalid" for the app key) instead of calling
        // getString with a missing id.
        int projectId = activity.getResources().getIdentifier("nxcrashhunter_project", "string", activity.getPackageName());
        String project = "unknown";
        if (projectId != 0) project = activity.getString(projectId);
        NTCrashHunterKit.sharedKit().setParam("project", project);

        int appKeyId = activity.getResources().getIdentifier("nxcrashhunter_appkey", "string", activity.getPackageName());
        String appKey = "invalid";
        if (appKeyId != 0) appKey = activity.getString(appKeyId);
        NTCrashHunterKit.sharedKit().setParam("appkey", appKey);

        int engineVersionId = activity.getResources().getIdentifier("CrashHunterEngineVersion", "string", activity.getPackageName());
        String engineVersion = "unknown";
        if (engineVersionId != 0) engineVersion = activity.getString(engineVersionId);
        NTCrashHunterKit.sharedKit().setParam("engine_version", engineVersion);

        // These four have no resource source and stay "unknown" until setParam supplies values.
        NTCrashHunterKit.sharedKit().setParam("res_version", "unknown");
        NTCrashHunterKit.sharedKit().setParam("username",    "unknown");
        NTCrashHunterKit.sharedKit().setParam("uid",         "unknown");
        NTCrashHunterKit.sharedKit().setParam("server_name", "unknown");

        Log.e("Start CrashHunter", "Game " + project + ",  Key: " + appKey + "Engine: " + engineVersion);

        NTCrashHunterKit.sharedKit().setJavaCrashCallBack(new JavaCrashCallBack() {
            @Override
            public void crashCallBack(Throwable throwable) {
                // A null or empty array attaches nothing. Each path becomes an associated file
                // named after its last path segment plus ".other", e.g. "/sdcard/logs/native.dmp"
                // gives "native.dmp.other".
                String[] nativeFiles = NativeOnCrash();
                if (nativeFiles != null && nativeFiles.length > 0) {
                    ArrayList<NTAssociatedFile> files = new ArrayList<>();
                    for (String filePath : nativeFiles) {
                        String filename = getPathName(filePath) + ".other";
                        files.add(NTCrashHunterKit.sharedKit().initWithFile(filename, null, filePath));
                    }
                    NTCrashHunterKit.sharedKit().addFiles(files);
                }
            }
        });
        NTCrashHunterKit.sharedKit().startHuntingCrash();
    }

    /**
     * Maps caller keys to kit parameters: camelCase keys become the kit's names (e.g. "userName"
     * to "username", "appKey" to "appkey"), "branch" goes to setBranch and "extraInfo" to "info".
     * Keys that match no branch are silently ignored, and a null key throws NullPointerException.
     * subKey is only read by the upload, extension-info and condition branches.
     */
    public void setParam(String key, String value, String subKey) {
        if (key.equals("project")) {
            NTCrashHunterKit.sharedKit().setParam("project", value);
        } else if (key.equals("appKey")) {
            NTCrashHunterKit.sharedKit().setParam("appkey", value);
        } else if (key.equals("client_v")) {
            NTCrashHunterKit.sharedKit().setParam("client_v", value);
        } else if (key.equals("userName")) {
            NTCrashHunterKit.sharedKit().setParam("username",    value);
        } else if (key.equals("uid")) {
            NTCrashHunterKit.sharedKit().setParam("uid", value);
        } else if (key.equals("serverName")) {
            NTCrashHunterKit.sharedKit().setParam("server_name", value);
        } else if (key.equals("engineVersion")) {
            NTCrashHunterKit.sharedKit().setParam("engine_version", value);
        } else if (key.equals("resVersion")) {
            NTCrashHunterKit.sharedKit().setParam("res_version", value);
        } else if (key.equals("branch")) {
            NTCrashHunterKit.sharedKit().setBranch(value);
        } else if (key.equals("extraInfo")) {
            NTCrashHunterKit.sharedKit().setParam("info", value);
        } else if (key.equals("postPrimaryFile")) {
            // value is the primary file path and subKey an optional comma-separated list of assist
            // paths, split without trimming, so "a/x.log, b/y.log" keeps the leading space in the
            // second path. Each upload from here is tagged SCRIPT_ERROR.
            NTAssociatedFile primary = NTCrashHunterKit.sharedKit().initWithFile(getPathName(value), null, value);
            ArrayList<NTAssociatedFile> assist = new ArrayList<>();
            if (subKey != null && subKey.length() > 0) {
                String[] filePaths = subKey.split(",");
                for (String filePath : filePaths) {
                    assist.add(NTCrashHunterKit.sharedKit().initWithFile(getPathName(filePath), null, filePath));
                }
            }

            NTCrashHunterKit.sharedKit().postFile(primary, assist, "SCRIPT_ERROR");
        } else if (key.equals("addExtensionInfo")) {
            try {
                // Builds a one-entry object keyed by value with subKey as its content; any
                // exception, such as a JSONException from a null key, is logged rather than
                // thrown.
                JSONObject jObj = new JSONObject();
                jObj.put(value, subKey);

                NTCrashHunterKit.sharedKit().addExtensionInfo(jObj);
            } catch (Exception e) {
                Log.e("CrashHunter", "addExtensionInfo failed." + e.getMessage());
            }
        } else if (key.equals("safelyBindCondition")) {
            NTCrashHunterKit.sharedKit().safelyBindCondition(value, subKey);
        } else if (key.equals("safelyUnbindCondition")) {
            NTCrashHunterKit.sharedKit().safelyUnbindCondition(value, subKey);
        }
    }

    /**
     * Returns the text after the last '/', e.g. "a/b/c.txt" gives "c.txt", and a string with no
     * '/' comes back unchanged. Because split drops trailing empty strings, "a/b/" gives "b". A
     * null value throws.
     */
    public String getPathName(String value) {
        String split[] = value.split("/");
        if (split.length > 0) {
            value = split[split.length - 1];
        }
        return value;
    }

    public void postCrashHunterError(String primary, String primaryType, int errType) {
        // The primary string goes into the second argument slot under the fixed name
        // "master.script", while setParam passes paths in the third slot. primaryType, when
        // non-empty, is attached the same way as "associated.other".
        NTAssociatedFile primaryFile = NTCrashHunterKit.sharedKit().initWithFile("master.script", primary, null);
        ArrayList<NTAssociatedFile> assistFiles = new ArrayList<NTAssociatedFile>();

        if (primaryType != null && primaryType.length() > 0) {
            NTAssociatedFile assistFile = NTCrashHunterKit.sharedKit().initWithFile("associated.other", primaryType, null);
            assistFiles.add(assistFile);
        }

        String errTypeStr = convertToErrorType(errType);
        NTCrashHunterKit.sharedKit().postFile(primaryFile, assistFiles, errTypeStr);
    }

    /**
     * Only 1, 6, 7, 8 and 9 get specific names; 0, 4 and every other value, e.g. 5 or -1, fall
     * through to "OTHER".
     */
    public String convertToErrorType(int errType) {
        if (errType == 0) {
            return "OTHER";
        } else if (errType == 1) {
            return "SCRIPT_ERROR";
        } else if (errType == 4) {
            return "OTHER";
        } else if (errType == 6) {
            return "ANDROID_JAVA_EXCEPTION";
        } else if (errType == 7) {
            return "ANDROID_NATIVE_ERROR";
        } else if (errType == 8) {
            return "ANDROID_ANR";
        } else if (errType == 9) {
            return "U3D_ERROR";
        } else {
            return "OTHER";
        }
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public String getName() {
        return "crashhunter";
    }

    @Override
    public void onBackPressed(Activity activity) {

    }

    /**
     * Implemented in native code; its returned paths are what the crash callback attaches.
     */
    public static native String[] NativeOnCrash();
}
