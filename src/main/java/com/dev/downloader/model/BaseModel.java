/*
 * Parses a job's JSON into public fields with defaults and classifies its type. For types that
 * need one, fetchConfig obtains the project's ConfigModel2 and stores it on the model, where
 * interceptors reach it through DownFile.base. newInstance must run first; fetchConfig is the only
 * step that can block on the network, and print only logs.
 */
package com.dev.downloader.model;

import android.text.TextUtils;

import com.dev.downloader.constant.DownloadType;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.LogUtil;

import org.json.JSONObject;

/**
 * Parameters of one job (the top level of a "download" object), shared by every DownFile of the job.
 */
public class BaseModel {
    private static final String TAG = "BaseModel";

    public String projectid;
    public String downloadid;
    /**
     * Default 5; the JSON int is narrowed to short.
     */
    public short priority = 5;
    /**
     * Private so only newInstance sets it; the is*Type methods compare it to DownloadType values.
     */
    private String type;
    /**
     * Set when DownloadTypeUtil.isValidBaseType rejects the type string; the string is still
     * stored as given.
     */
    public boolean invalidInitType;

    public boolean rammode;
    /**
     * Default 50 MiB, 52,428,800 bytes.
     */
    public long ramlimit = 50L * 1024 * 1024;
    public boolean callbackFinishFilter;
    public int callbackFinishCount;
    public int callbackFinishInterval;
    public int callbackInterval = 500;

    public boolean logopen;
    public boolean wifionly;
    public int threadnum = 3;

    public boolean mergemode;
    public int mergemax = 1024 * 1024;
    public int mergespace = 64 * 1024;

    public String chf = "md5";
    public long dnsTimeout = 5000;
    public long connectTimeout = 10000;
    public long readTimeout = 15000;
    public long networkTimeout = 30000;
    public int overseas;
    public String configurl;

    /**
     * Filled from the optional "downlist" object; dltValid is not set by newInstance.
     */
    public String dltFilelist;
    public int dltCount;
    public int dltOffset;
    public boolean dltValid;

    /**
     * Null until fetchConfig runs, and null afterwards too when no config could be obtained.
     */
    public ConfigModel2 config;

    public static BaseModel newInstance(JSONObject json) {
        BaseModel m = new BaseModel();
        m.projectid = json.optString("projectid");
        m.downloadid = json.optString("downloadid");
        // Each opt call with a fallback keeps the field's default when the key is absent; the
        // calls without one give false, 0 or an empty string.
        m.priority = (short) json.optInt("priority", m.priority);
        m.type = json.optString("type");
        m.invalidInitType = !DownloadTypeUtil.isValidBaseType(m.type);
        m.rammode = json.optBoolean("rammode");
        m.ramlimit = json.optLong("ramlimit", m.ramlimit);
        m.callbackFinishFilter = json.optBoolean("callback_finish_filter");
        m.callbackFinishCount = json.optInt("callback_finish_count");
        m.callbackFinishInterval = json.optInt("callback_finish_interval");
        m.callbackInterval = json.optInt("callback_interval", m.callbackInterval);
        m.logopen = json.optBoolean("logopen");
        m.wifionly = json.optBoolean("wifionly");
        m.threadnum = json.optInt("threadnum", m.threadnum);
        m.mergemode = json.optBoolean("mergemode");
        m.mergemax = json.optInt("mergemax", m.mergemax);
        m.mergespace = json.optInt("mergespace", m.mergespace);
        m.chf = json.optString("chf", m.chf);
        m.dnsTimeout = json.optLong("dns_timeout", m.dnsTimeout);
        m.connectTimeout = json.optLong("connect_timeout", m.connectTimeout);
        m.readTimeout = json.optLong("read_timeout", m.readTimeout);
        m.networkTimeout = json.optLong("network_timeout", m.networkTimeout);
        m.overseas = json.optInt("overseas");
        // The null fallback leaves configurl null when absent, and TextUtils.isEmpty in
        // fetchConfig treats null and empty the same.
        m.configurl = json.optString("configurl", null);
        JSONObject dl = json.optJSONObject("downlist");
        if (dl != null) {
            m.dltFilelist = dl.optString("filelist", null);
            m.dltCount = dl.optInt("count");
            m.dltOffset = dl.optInt("offset");
        }
        return m;
    }

    public String getType() {
        return type;
    }

    public boolean isPatchType() {
        // The constant comes first, so equals cannot throw even if type were null.
        return DownloadType.Patch.value.equals(type);
    }

    public boolean isListType() {
        // Both "list" and "update" count as list jobs.
        return DownloadType.List.value.equals(type) || DownloadType.Update.value.equals(type);
    }

    public boolean isOtherType() {
        return DownloadType.Other.value.equals(type);
    }

    public boolean isOversea() {
        return overseas > 0;
    }

    public boolean useGroupCallback() {
        // Grouping is on when either the count or the interval is positive; both default to 0, so
        // a job that sets neither gets false.
        return callbackFinishCount > 0 || callbackFinishInterval > 0;
    }

    /**
     * Other jobs need no config. Patch and list jobs take the project's config from downloadinit,
     * or fetch it now from this job's configurl (blocking, on the worker thread).
     */
    public ConfigModel2 fetchConfig() {
        // When shouldDoConfig is false, null is returned and the config field is left as it was.
        if (!DownloadTypeUtil.shouldDoConfig(this)) {
            return null;
        }
        config = ConfigModel2.get(projectid);
        // A kept config is refetched only when it holds defaults and this job names a configurl; a
        // parsed kept config is reused even if this job's configurl differs. Example: get returns
        // a useDefault config and configurl is set, so createAndFetch runs and replaces the cached
        // entry.
        if (config == null || (config.useDefault && !TextUtils.isEmpty(configurl))) {
            JSONObject req = new JSONObject();
            try {
                // A JSONException from put is only logged; createAndFetch then sees whichever keys
                // were already put.
                req.put("projectid", projectid).put("configurl", configurl).put("overseas", overseas);
            } catch (Exception e) {
                LogUtil.e(TAG, "" + e);
            }
            // Null when projectid is empty, and config stays null.
            config = ConfigModel2.createAndFetch(req);
        }
        return config;
    }

    public void print() {
        LogUtil.i(TAG, "projectid=" + projectid + " downloadid=" + downloadid + " type=" + type
                + " priority=" + priority + " rammode=" + rammode + " ramlimit=" + ramlimit
                + " mergemode=" + mergemode + " mergemax=" + mergemax + " mergespace=" + mergespace
                + " threadnum=" + threadnum + " wifionly=" + wifionly + " chf=" + chf
                + " callback_interval=" + callbackInterval + " configurl=" + configurl);
    }
}
