/*
 * Stand-in for the crash-hunter kit (com.netease.androidcrashhandler), an outside SDK whose upload server cannot
 * be had. It keeps the params, branch, extension info, conditions and files it is given, and writes each report
 * as a JSON file into the app's files folder instead of uploading it. No network.
 */
package com.netease.androidcrashhandler;

import android.content.Context;
import android.util.Log;

import com.netease.androidcrashhandler.javacrash.JavaCrashCallBack;
import com.netease.androidcrashhandler.other.NTAssociatedFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NTCrashHunterKit {
    private static final NTCrashHunterKit KIT = new NTCrashHunterKit();

    public final Map<String, String> params = new LinkedHashMap<>();
    public final JSONObject extensionInfo = new JSONObject();
    public final Map<String, String> conditions = new LinkedHashMap<>();
    public final List<NTAssociatedFile> files = new ArrayList<>();
    public String branch;
    private Context context;
    private JavaCrashCallBack javaCrashCallBack;
    private boolean hunting;
    private int reportCount;

    public static NTCrashHunterKit sharedKit() {
        return KIT;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void setParam(String key, String value) {
        params.put(key, value);
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setJavaCrashCallBack(JavaCrashCallBack callBack) {
        javaCrashCallBack = callBack;
    }

    public void addExtensionInfo(JSONObject info) throws JSONException {
        for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
            String key = keys.next();
            extensionInfo.put(key, info.get(key));
        }
    }

    public void safelyBindCondition(String key, String value) {
        conditions.put(key, value);
    }

    public void safelyUnbindCondition(String key, String value) {
        conditions.remove(key, value);
    }

    public NTAssociatedFile initWithFile(String name, String content, String path) {
        return new NTAssociatedFile(name, content, path);
    }

    /** Files added while a Java crash is handled; they are kept and reported with that crash's type. */
    public void addFiles(List<NTAssociatedFile> added) {
        files.addAll(added);
        writeReport("ANDROID_JAVA_EXCEPTION", files);
    }

    public void postFile(NTAssociatedFile primary, List<NTAssociatedFile> assist, String errorType) {
        List<NTAssociatedFile> report = new ArrayList<>();
        report.add(primary);
        report.addAll(assist);
        writeReport(errorType, report);
    }

    /** The Java crash callback runs first; the handler that was in place before then gets the crash. */
    public void startHuntingCrash() {
        if (hunting) return;
        hunting = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                if (javaCrashCallBack != null) javaCrashCallBack.crashCallBack(throwable);
            } finally {
                if (previous != null) previous.uncaughtException(thread, throwable);
            }
        });
    }

    private void writeReport(String errorType, List<NTAssociatedFile> reportFiles) {
        try {
            JSONArray fileArray = new JSONArray();
            for (NTAssociatedFile file : reportFiles) {
                JSONObject entry = new JSONObject().put("name", file.name);
                if (file.content != null) entry.put("content", file.content);
                else entry.put("path", file.path);
                fileArray.put(entry);
            }
            JSONObject report = new JSONObject()
                    .put("params", new JSONObject(params))
                    .put("branch", branch)
                    .put("extension_info", extensionInfo)
                    .put("conditions", new JSONObject(conditions))
                    .put("error_type", errorType)
                    .put("files", fileArray);
            File out = new File(context.getFilesDir(),
                    "crashhunter-" + System.currentTimeMillis() + "-" + (++reportCount) + ".json");
            try (OutputStream stream = new FileOutputStream(out)) {
                stream.write(report.toString(2).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.e("NTCrashHunterKit", "report not written: " + e);
        }
    }
}
