/*
 * Loads and holds per-project download configs. createAndFetch downloads a JSON body or reads back
 * a stored one, parses mirror lists, the multi-range flag, split settings and a host map, and
 * caches the result in a static map. A body that came from the network is also stored under "cfg_"
 * plus projectid. get reads the map and rebuilds from the stored body on a miss. mirrorItem and
 * changeIndex choose mirrors by URL, and lookupHost searches every cached host map for the
 * resolvers.
 */
package com.dev.downloader.model;

import android.text.TextUtils;

import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.SpUtil;
import com.dev.downloader.utils.Untitles;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A project's download config: mirror lists with scores, server multi-range switch, file split
 * threshold and a host map. Fetched from "configurl", kept per projectid (in memory and in
 * SharedPreferences); a failed fetch gives the built-in defaults with useDefault set.
 */
public class ConfigModel2 {
    private static final String TAG = "ConfigModel2";
    /**
     * Static and shared by every job; a ConcurrentHashMap, so lookupHost can iterate it while
     * another thread puts a config.
     */
    private static final Map<String, ConfigModel2> CACHE = new ConcurrentHashMap<>();
    /**
     * Built on the first fetch and reused; it is only touched inside the synchronized fetch, which
     * also runs config downloads one at a time.
     */
    private static OkHttpClient client;

    public String projectid;
    /**
     * Set when the body was missing or unparsable and built-in defaults are used;
     * BaseModel.fetchConfig refetches such a config when a job has a configurl.
     */
    public boolean useDefault;
    public boolean didStateCallback;
    /**
     * Null when the body has no "mirror" object, and then group returns null for every URL.
     */
    public Mirror mirror;
    public MultiRange multiRange = new MultiRange();
    public FileSplit fileSplit = new FileSplit();
    /**
     * Host name to address strings, filled only by parse before the config is put into CACHE.
     */
    public final Map<String, List<String>> hosts = new HashMap<>();

    public static class Mirror {
        public Item[] gdl;
        public Item[] gph;
        public Item[] gsf;
        public Item[] update;

        public static class Item {
            public String host;
            public int score;
        }
    }

    public static class MultiRange {
        public boolean enable;
    }

    public static class FileSplit {
        /**
         * Default Long.MAX_VALUE unless the config's "filesplit" object sets a threshold.
         */
        public long threshold = Long.MAX_VALUE;
        /**
         * Default 2; parse never lets it fall below 2.
         */
        public int count = 2;
    }

    /**
     * Fetches the config of the object's projectid from its configurl (overseas rewrites the URL).
     * Without a configurl the stored body of an earlier fetch is used. Null without a projectid.
     */
    public static ConfigModel2 createAndFetch(JSONObject json) {
        String projectid = json.optString("projectid");
        if (TextUtils.isEmpty(projectid)) {
            return null;
        }
        String url = json.optString("configurl", null);
        String body = null;
        // With a configurl the body is downloaded, the URL first going through Untitles.getUrl
        // with the overseas value. Without one the stored body is used, which is how get rebuilds
        // a config missing from CACHE.
        if (!TextUtils.isEmpty(url)) {
            body = fetch(Untitles.getUrl(json.optInt("overseas"), url));
        } else {
            body = SpUtil.getString("cfg_" + projectid);
        }
        ConfigModel2 config = new ConfigModel2();
        config.projectid = projectid;
        try {
            // A null body, from a failed download or nothing stored, makes the JSONObject
            // constructor throw and lands in the catch like a parse error.
            config.parse(new JSONObject(body));
            if (!TextUtils.isEmpty(url)) {
                // Only a body that parsed is stored, so a bad download never overwrites a good
                // stored copy.
                SpUtil.putString("cfg_" + projectid, body);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "config of [" + projectid + "] unusable, defaults used: " + e);
            // The partly parsed object is dropped for a fresh one, so no half-filled mirror or
            // host data survives.
            config = new ConfigModel2();
            config.projectid = projectid;
            config.useDefault = true;
        }
        // Every call, defaults or not, replaces the cached entry for this projectid.
        CACHE.put(projectid, config);
        return config;
    }

    /**
     * The kept config of a project, or null when none was fetched or stored.
     */
    public static ConfigModel2 get(String projectid) {
        if (TextUtils.isEmpty(projectid)) {
            return null;
        }
        ConfigModel2 config = CACHE.get(projectid);
        // On a miss the stored body is parsed again by createAndFetch without a configurl, so no
        // network call happens here; with nothing stored, null is returned and nothing is cached.
        if (config == null && !TextUtils.isEmpty(SpUtil.getString("cfg_" + projectid))) {
            config = createAndFetch(new JSONObject(Collections.singletonMap("projectid", projectid)));
        }
        return config;
    }

    /**
     * Returns null for a non-2xx status or any exception and never throws; createAndFetch treats
     * null like an unparsable body.
     */
    private static synchronized String fetch(String url) {
        if (client == null) {
            // A separate client with caching off and no interceptors, so config requests skip the
            // download interceptors.
            client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS).cache(null).build();
        }
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                LogUtil.e(TAG, "config [" + url + "] http " + response.code());
                return null;
            }
            return response.body().string();
        } catch (Exception e) {
            LogUtil.e(TAG, "config [" + url + "] " + e);
            return null;
        }
    }

    private void parse(JSONObject o) {
        JSONObject m = o.optJSONObject("mirror");
        if (m != null) {
            mirror = new Mirror();
            mirror.gdl = items(m.optJSONArray("gdl"));
            mirror.gph = items(m.optJSONArray("gph"));
            mirror.gsf = items(m.optJSONArray("gsf"));
            mirror.update = items(m.optJSONArray("update"));
        }
        JSONObject mr = o.optJSONObject("multirange");
        // On only when the object exists and its enable is true; a missing object leaves it false.
        multiRange.enable = mr != null && mr.optBoolean("enable");
        JSONObject fs = o.optJSONObject("filesplit");
        if (fs != null) {
            fileSplit.threshold = fs.optLong("threshold", fileSplit.threshold);
            // A count below 2 is raised: "count": 1 or 0 gives 2.
            fileSplit.count = Math.max(2, fs.optInt("count", fileSplit.count));
        }
        JSONObject h = o.optJSONObject("hosts");
        if (h != null) {
            for (Iterator<String> it = h.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONArray ips = h.optJSONArray(name);
                List<String> list = new ArrayList<>();
                // A name whose value is not an array gets an empty list, which lookupHost skips.
                for (int i = 0; ips != null && i < ips.length(); i++) {
                    list.add(ips.optString(i));
                }
                hosts.put(name, list);
            }
        }
    }

    private static Mirror.Item[] items(JSONArray a) {
        if (a == null) {
            return null;
        }
        // One Item per array slot, even for non-object entries, which get a null host and score 0,
        // so indexes follow the JSON order.
        Mirror.Item[] items = new Mirror.Item[a.length()];
        for (int i = 0; i < items.length; i++) {
            JSONObject o = a.optJSONObject(i);
            items[i] = new Mirror.Item();
            items[i].host = o == null ? null : o.optString("host", null);
            items[i].score = o == null ? 0 : o.optInt("score");
        }
        return items;
    }

    /**
     * The mirror list a URL belongs to (its marker and this projectid), or null.
     */
    private Mirror.Item[] group(String url) {
        // A URL without this projectid gets no mirror list, so another project's URLs keep their
        // host.
        if (mirror == null || url == null || !url.contains(projectid)) {
            return null;
        }
        // Markers are tested in this order, so a URL containing both ".gdl." and ".gph." uses the
        // gdl list.
        if (url.contains(".gdl.")) {
            return mirror.gdl;
        } else if (url.contains(".gph.")) {
            return mirror.gph;
        } else if (url.contains(".gsf.")) {
            return mirror.gsf;
        } else if (url.contains(".update.")) {
            return mirror.update;
        }
        return null;
    }

    public Mirror.Item mirrorItem(String url, short index) {
        Mirror.Item[] group = group(url);
        // Index -1 or past the end gives null, which HostTakePlaceInterceptor reads as keep the
        // URL's own host.
        return group == null || index < 0 || index >= group.length ? null : group[index];
    }

    /**
     * The next mirror after index (wrapping) whose bit is not yet set in mirrorBit; -1 (the URL's
     * own host) when every mirror was tried.
     */
    public short changeIndex(String url, short index, int mirrorBit) {
        Mirror.Item[] group = group(url);
        if (group == null) {
            return -1;
        }
        // Walks at most one lap starting after index, and -1 starts at slot 0; an empty list
        // returns -1. Example with three mirrors, index 1 and mirrorBit 0b101: step 1 gives slot
        // 2, which is set; step 2 gives slot 0, which is set; step 3 gives slot 1, which is clear,
        // so 1 is returned.
        for (int step = 1; step <= group.length; step++) {
            int j = ((index < 0 ? -1 : index) + step) % group.length;
            if ((mirrorBit & (1 << j)) == 0) {
                LogUtil.i(TAG, "mirror " + index + " -> " + j + " for " + url);
                return (short) j;
            }
        }
        return -1;
    }

    /**
     * Addresses the kept configs give for a host name, or null.
     */
    public static List<InetAddress> lookupHost(String host) {
        // The first cached config with a usable address for the name wins; order across projects
        // follows ConcurrentHashMap iteration, which is not defined.
        for (ConfigModel2 config : CACHE.values()) {
            List<String> ips = config.hosts.get(host);
            if (ips != null && !ips.isEmpty()) {
                List<InetAddress> result = new ArrayList<>();
                for (String ip : ips) {
                    try {
                        // A bad entry is logged and skipped; if none of a config's entries
                        // resolve, the search moves on to the next config.
                        result.add(InetAddress.getByName(ip));
                    } catch (Exception e) {
                        LogUtil.w(TAG, "host map " + host + " -> " + ip + ": " + e);
                    }
                }
                if (!result.isEmpty()) {
                    return result;
                }
            }
        }
        return null;
    }
}
