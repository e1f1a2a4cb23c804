/*
 * Tests how PluginCrashHunter configures NTCrashHunterKit: onCreate fills kit params from optional
 * string resources, setParam maps engine keys onto kit fields, and the two post methods each write
 * one JSON report file into the activity's files directory. NamedActivity supplies the optional
 * strings by answering made-up resource ids, and onlyReport reads and removes each report so the
 * next call starts from an empty directory.
 */
package com.netease.neox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.res.Resources;

import com.netease.androidcrashhandler.NTCrashHunterKit;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginCrashHunterTest {
    private static final List<String> NAMES = Arrays.asList("nxcrashhunter_project", "nxcrashhunter_appkey", "CrashHunterEngineVersion");
    private static final String[] VALUES = {"g97", "key-handed-in", "2.4"};
    private static final int ID = 0x7f7f0000;

    /** An engine activity whose resources hold the three optional strings. */
    public static class NamedActivity extends Activity {
        /**
         * Built on the first getResources call and reused, so every lookup goes through the same
         * overriding instance.
         */
        private Resources named;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // Wraps the base assets, metrics and configuration and changes only the two lookups
            // below; every other name and id falls through to the real resources.
            if (named == null) named = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public int getIdentifier(String name, String type, String pkg) {
                    // Each listed name gets ID plus its list index: "nxcrashhunter_appkey" is
                    // index 1, so ID + 1.
                    return NAMES.contains(name) ? ID + NAMES.indexOf(name) : super.getIdentifier(name, type, pkg);
                }

                @Override
                public String getString(int id) {
                    // Maps an id in [ID, ID + 3) back to VALUES by offset, so ID + 1 reads
                    // "key-handed-in", pairing with the name lookup above.
                    return id >= ID && id < ID + VALUES.length ? VALUES[id - ID] : super.getString(id);
                }
            };
            return named;
        }
    }

    /**
     * Read after each plugin call to see what the plugin set on it.
     */
    private final NTCrashHunterKit kit = NTCrashHunterKit.sharedKit();
    private final PluginCrashHunter plugin = new PluginCrashHunter();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).get();
        // A plain activity has none of the optional strings, so this call leaves every param at
        // its default.
        plugin.onCreate(activity, null);
    }

    /**
     * Precondition: the files directory holds only the one report; deleting it after parsing keeps
     * that true for the next call in the same test.
     */
    private JSONObject onlyReport() throws Exception {
        File[] reports = activity.getFilesDir().listFiles();
        assertEquals(1, reports.length);
        JSONObject report = new JSONObject(new String(Files.readAllBytes(reports[0].toPath()), "UTF-8"));
        reports[0].delete();
        return report;
    }

    @Test
    public void onCreateTakesParamsFromResourcesOrKeepsDefaults() {
        assertEquals("unknown", kit.params.get("project"));
        assertEquals("invalid", kit.params.get("appkey"));
        assertEquals("unknown", kit.params.get("engine_version"));
        // Params with no source at creation are still present, set to "unknown".
        for (String placeholder : new String[] {"res_version", "username", "uid", "server_name"}) {
            assertEquals("unknown", kit.params.get(placeholder));
        }

        // A second onCreate overwrites the three resource-backed params.
        plugin.onCreate(Robolectric.buildActivity(NamedActivity.class).get(), null);
        assertEquals("g97", kit.params.get("project"));
        assertEquals("key-handed-in", kit.params.get("appkey"));
        assertEquals("2.4", kit.params.get("engine_version"));
    }

    @Test
    public void setParamKeysReachTheirKitNames() throws Exception {
        // Each pair is a setParam key and the kit params key it must land in; most differ only in
        // case or underscores, while extraInfo lands in info.
        String[][] keys = {{"project", "project"}, {"appKey", "appkey"}, {"client_v", "client_v"},
                {"userName", "username"}, {"uid", "uid"}, {"serverName", "server_name"},
                {"engineVersion", "engine_version"}, {"resVersion", "res_version"}, {"extraInfo", "info"}};
        for (String[] key : keys) {
            plugin.setParam(key[0], "v-" + key[0], null);
            assertEquals("v-" + key[0], kit.params.get(key[1]));
        }
        plugin.setParam("branch", "release", null);
        assertEquals("release", kit.branch);
        // For these keys the second argument is the entry name and the third its value.
        plugin.setParam("addExtensionInfo", "scene", "battle");
        assertEquals("battle", kit.extensionInfo.getString("scene"));
        plugin.setParam("safelyBindCondition", "map", "12");
        assertEquals("12", kit.conditions.get("map"));
        // Unbinding removes the key entirely rather than leaving an empty value.
        plugin.setParam("safelyUnbindCondition", "map", "12");
        assertFalse(kit.conditions.containsKey("map"));
    }

    @Test
    public void postPrimaryFileReportsTheFilesByNameAndPath() throws Exception {
        // The second argument is the primary file and the third a comma-separated list of more
        // files; each entry gets its last path segment as name plus the full path, primary first.
        plugin.setParam("postPrimaryFile", "/data/log/script.log", "/data/log/a.txt,/data/b.dmp");
        JSONObject report = onlyReport();
        assertEquals("SCRIPT_ERROR", report.getString("error_type"));
        // The report carries the kit params, still at their defaults in this test.
        assertEquals("unknown", report.getJSONObject("params").getString("project"));
        JSONArray files = report.getJSONArray("files");
        assertEquals(3, files.length());
        assertEquals("script.log", files.getJSONObject(0).getString("name"));
        assertEquals("/data/log/script.log", files.getJSONObject(0).getString("path"));
        assertEquals("a.txt", files.getJSONObject(1).getString("name"));
        assertEquals("/data/b.dmp", files.getJSONObject(2).getString("path"));

        // An empty list adds no entries, leaving just the primary file.
        plugin.setParam("postPrimaryFile", "/data/log/only.log", "");
        assertEquals(1, onlyReport().getJSONArray("files").length());
    }

    @Test
    public void postCrashHunterErrorSendsTheTextsWithTheMappedType() throws Exception {
        // The first text becomes master.script and the second associated.other; the int picks the
        // error type, 6 here.
        plugin.postCrashHunterError("traceback", "lua", 6);
        JSONObject report = onlyReport();
        assertEquals("ANDROID_JAVA_EXCEPTION", report.getString("error_type"));
        JSONArray files = report.getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals("master.script", files.getJSONObject(0).getString("name"));
        assertEquals("traceback", files.getJSONObject(0).getString("content"));
        assertEquals("associated.other", files.getJSONObject(1).getString("name"));
        assertEquals("lua", files.getJSONObject(1).getString("content"));

        // A null or empty second text drops associated.other, leaving one file.
        plugin.postCrashHunterError("traceback", null, 9);
        report = onlyReport();
        assertEquals("U3D_ERROR", report.getString("error_type"));
        assertEquals(1, report.getJSONArray("files").length());
        plugin.postCrashHunterError("traceback", "", 1);
        assertEquals(1, onlyReport().getJSONArray("files").length());

        // The index is the code: only 1 and 6 to 9 have their own types, while 0, 2 to 5 and 10
        // map to OTHER.
        String[] types = {"OTHER", "SCRIPT_ERROR", "OTHER", "OTHER", "OTHER", "OTHER",
                "ANDROID_JAVA_EXCEPTION", "ANDROID_NATIVE_ERROR", "ANDROID_ANR", "U3D_ERROR", "OTHER"};
        for (int code = 0; code < types.length; code++) {
            assertEquals(types[code], plugin.convertToErrorType(code));
        }
    }

    @Test
    public void getPathNameKeepsTheLastSegment() {
        // A trailing slash is skipped, a path with no slash comes back whole, and "/" alone is
        // returned as is.
        assertEquals("c.log", plugin.getPathName("a/b/c.log"));
        assertEquals("b", plugin.getPathName("a/b/"));
        assertEquals("plain", plugin.getPathName("plain"));
        assertEquals("/", plugin.getPathName("/"));
    }
}
