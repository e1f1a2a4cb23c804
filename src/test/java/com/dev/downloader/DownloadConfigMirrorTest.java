package com.dev.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dev.downloader.DownloadManagerTest.Rec;
import com.dev.downloader.stub.FileServer;
import com.dev.downloader.utils.ContextRef;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import okio.ByteString;

/**
 * Config (downloadinit), list and patch types, range merging, mirrors and file split, through
 * DownloadManager.process. Two loopback file servers play two CDN mirrors; the served config points
 * the CDN names at them.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadConfigMirrorTest {
    static FileServer a, b;
    static File served;
    static int ids;

    /** A Rec that ends on the job callback named endName. */
    static Rec rec(String endName) {
        return new Rec(null, o -> "job".equals(o.optString("type")) && endName.equals(o.optString("filename")));
    }

    /** The filenames (path dropped, grouped count appended) of the rec's callbacks of one type. */
    static List<String> names(Rec rec, String type) {
        List<String> r = new ArrayList<>();
        for (JSONObject o : rec.of(type)) {
            r.add(o.optString("filename").replaceAll(".*/", "") + (o.has("tasks") ? o.optJSONArray("tasks").length() : ""));
        }
        return r;
    }

    @Before
    public void setUp() throws Exception {
        DownloadManagerTest.start();
        if (a == null) {
            served = Files.createTempDirectory("cdn").toFile();
            a = new FileServer(served).start();
            b = new FileServer(served).start();
        }
        a.hits.clear();
        b.hits.clear();
    }

    @After
    public void tearDown() throws Exception {
        DownloadManagerTest.run(DownloadManagerTest.job());
    }

    static byte[] serve(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File f = new File(served, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return data;
    }

    /** Config of a project: its gdl mirrors (port, score...), the CDN name on loopback, plus extra keys. */
    static String config(String pid, int[] gdl, String extra) throws Exception {
        JSONArray mirrors = new JSONArray();
        for (int i = 0; i < gdl.length; i += 2) {
            mirrors.put(new JSONObject().put("host", "127.0.0.1:" + gdl[i]).put("score", gdl[i + 1]));
        }
        JSONObject cfg = new JSONObject("{" + extra + "}").put("projectid", pid)
                .put("mirror", new JSONObject().put("gdl", mirrors))
                .put("hosts", new JSONObject().put("g97.gdl.vendor-cdn.test", new JSONArray().put("127.0.0.1")));
        Files.write(new File(served, "cfg-" + pid + ".json").toPath(), cfg.toString().getBytes());
        return "http://127.0.0.1:" + a.port() + "/cfg-" + pid + ".json";
    }

    /** A file on the CDN name; the name's own port is mirror b's. */
    static JSONObject file(String pid, String name, String path, long first, long last) throws Exception {
        return new JSONObject().put("targeturl", "http://g97.gdl.vendor-cdn.test:" + b.port() + "/" + pid + "/" + name)
                .put("filepath", path).put("first", first).put("last", last);
    }

    static Rec run(JSONObject job) throws Exception {
        Rec rec = rec("__DOWNLOAD_END__");
        DownloadManager.process(job.put("methodId", "download").put("downloadid", "m" + ++ids).toString(), rec);
        return rec.await();
    }

    static JSONObject job(String pid, String type, JSONArray files) throws Exception {
        return new JSONObject().put("projectid", pid).put("type", type).put("downfile", files);
    }

    static byte[] local(String path) throws Exception {
        return Files.readAllBytes(new File(ContextRef.get().getExternalFilesDir(null), path).toPath());
    }

    static List<String> ranges(FileServer s) {
        List<String> r = new ArrayList<>();
        for (FileServer.Hit h : s.hits) {
            r.add(h.path.replaceAll(".*/", "") + (h.range == null ? "" : " " + h.range));
        }
        return r;
    }

    @Test
    public void downloadinitConfigSharesFilesAmongMirrorsByScoreAndAFailureTakesTheNext() throws Exception {
        String url = config("pa", new int[]{b.port(), 3, a.port(), 1}, "");
        Rec init = rec("");
        DownloadManager.process(new JSONObject().put("methodId", "downloadinit").put("projectid", "pa")
                .put("configurl", url).toString(), init);
        JSONArray files = new JSONArray();
        byte[][] data = new byte[4][];
        for (int i = 0; i < 4; i++) {
            data[i] = serve("pa/f" + i, 1000 + 100 * i);
            files.put(file("pa", "f" + i, "pa/f" + i, 0, data[i].length));
        }
        b.failNext("/pa/f3", 503);
        Rec rec = run(job("pa", "patch", files));

        assertEquals(0, rec.last().getInt("code"));
        assertEquals(Arrays.asList("__DOWNLOAD_START__", "__DOWNLOAD_LOCAL_CHECK__", "__DOWNLOAD_REQUEST_START__",
                "__DOWNLOAD_RETRY__", "__DOWNLOAD_END__"), names(rec, "job"));
        assertTrue(init.finish.isEmpty());
        // scores 3:1 over 4 files: the three largest on the first mirror, the smallest on the second
        assertEquals(Arrays.asList("f1 bytes=0-1099", "f2 bytes=0-1199", "f3 bytes=0-1299"), sorted(ranges(b)));
        // f3 failed on the first mirror and moved to the next one (not to its own host, which is b)
        assertEquals(Arrays.asList("cfg-pa.json", "f0 bytes=0-999", "f3 bytes=0-1299"), sorted(ranges(a)));
        for (int i = 0; i < 4; i++) {
            assertArrayEquals(data[i], local("pa/f" + i));
        }
    }

    @Test
    public void failedConfigAnswersOnceAndTheJobGoesOnWithDefaults() throws Exception {
        Rec init = rec("__DOWNLOAD_CONFIG_ERROR__");
        DownloadManager.process(new JSONObject().put("methodId", "downloadinit").put("projectid", "pf")
                .put("configurl", "http://127.0.0.1:" + a.port() + "/cfg-missing.json").toString(), init);
        init.await();
        assertEquals("__DOWNLOAD_CONFIG_ERROR__", init.finish.get(0).getString("filename"));

        byte[] data = serve("pf/x", 700);
        JSONObject x = new JSONObject().put("targeturl", "http://127.0.0.1:" + b.port() + "/pf/x").put("size", 700);
        Rec first = run(job("pf", "patch", new JSONArray().put(new JSONObject(x.toString()).put("filepath", "pf/x"))));
        Rec second = run(job("pf", "patch", new JSONArray().put(x.put("filepath", "pf/x2"))));

        assertEquals(Arrays.asList("__DOWNLOAD_START__", "__DOWNLOAD_LOCAL_CHECK__", "__DOWNLOAD_CONFIG_ERROR__",
                "__DOWNLOAD_REQUEST_START__", "__DOWNLOAD_END__"), names(first, "job"));
        assertEquals(4, names(second, "job").size());
        assertEquals(0, first.last().getInt("code"));
        assertEquals(0, second.last().getInt("code"));
        // defaults: no mirror, the files come from their own host
        assertEquals(Arrays.asList("cfg-missing.json"), ranges(a));
        assertEquals(Arrays.asList("x", "x"), ranges(b));
        assertArrayEquals(data, local("pf/x2"));
    }

    @Test
    public void listTypeFetchesWholeFilesAndPatchAsksFirstToLastRange() throws Exception {
        String url = config("pl", new int[]{a.port(), 1}, "");
        byte[] data = serve("pl/l", 1500);
        File tmp = new File(ContextRef.get().getExternalFilesDir(null), "pl/l.tmp");
        tmp.getParentFile().mkdirs();
        Files.write(tmp.toPath(), new byte[500]);
        Rec list = run(job("pl", "list", new JSONArray().put(file("pl", "l", "pl/l", -1, -1)))
                .put("configurl", url));
        Rec patch = run(job("pl", "patch", new JSONArray().put(file("pl", "l", "pl/piece", 100, 1100))));

        assertEquals(0, list.last().getInt("code"));
        assertEquals(0, patch.last().getInt("code"));
        assertEquals(Arrays.asList("cfg-pl.json", "l bytes=100-1099"), ranges(a));
        assertEquals(Arrays.asList("l"), ranges(b));
        assertArrayEquals(data, local("pl/l"));
        assertArrayEquals(Arrays.copyOfRange(data, 100, 1100), local("pl/piece"));
    }

    static JSONArray pieces(String pid, long... bounds) throws Exception {
        JSONArray files = new JSONArray();
        for (int i = 0; i < bounds.length; i += 2) {
            files.put(file(pid, "p", pid + "/p" + i / 2, bounds[i], bounds[i + 1]));
        }
        return files;
    }

    @Test
    public void mergeModeJoinsNearSmallPiecesWithinMergemaxAndMergespace() throws Exception {
        String url = config("pm", new int[]{a.port(), 1}, "");
        byte[] data = serve("pm/p", 3000);
        // mergemax 1000 (budget per merged request, and pieces of 1000+ stay alone), mergespace 50
        long[] cuts = {0, 400, 400, 800, 800, 1100, 1100, 1300, 1400, 1500, 1500, 2600};
        Rec rec = run(job("pm", "patch", pieces("pm", cuts))
                .put("configurl", url).put("mergemode", true).put("mergemax", 1000).put("mergespace", 50));

        assertEquals(0, rec.last().getInt("code"));
        assertEquals(Arrays.asList("cfg-pm.json", "p bytes=0-799", "p bytes=1400-1499", "p bytes=1500-2599",
                "p bytes=800-1299"), sorted(ranges(a)));
        // two grouped results of two pieces each, two single results
        assertEquals(Arrays.asList("2", "2", "p4", "p5"), sorted(names(rec, "task")));
        for (int i = 0; i < 6; i++) {
            assertArrayEquals(Arrays.copyOfRange(data, (int) cuts[2 * i], (int) cuts[2 * i + 1]), local("pm/p" + i));
        }
    }

    @Test
    public void failedMergedRequestIsUnmergedAndEachPieceTakesTheNextMirror() throws Exception {
        String url = config("pu", new int[]{a.port(), 1}, "");
        byte[] data = serve("pu/p", 1000);
        a.failNext("/pu/p", 500);
        Rec rec = run(job("pu", "patch", pieces("pu", 0, 300, 300, 600, 600, 900))
                .put("configurl", url).put("mergemode", true));

        assertEquals(0, rec.last().getInt("code"));
        assertEquals(Arrays.asList("cfg-pu.json", "p bytes=0-899"), ranges(a));
        assertEquals(Arrays.asList("p bytes=0-299", "p bytes=300-599", "p bytes=600-899"), sorted(ranges(b)));
        assertEquals(Arrays.asList("p0", "p1", "p2"), sorted(names(rec, "task")));
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(Arrays.copyOfRange(data, i * 300, i * 300 + 300), local("pu/p" + i));
        }
    }

    static List<String> sorted(List<String> l) {
        l.sort(null);
        return l;
    }

    @Test
    public void patchFileAboveSplitThresholdIsFetchedInPartsAndReportedOnce() throws Exception {
        String url = config("ps", new int[]{a.port(), 1}, "\"filesplit\":{\"threshold\":1000,\"count\":3}");
        byte[] data = serve("ps/s", 3000);
        Rec rec = run(job("ps", "patch", new JSONArray().put(new JSONObject()
                .put("targeturl", "http://g97.gdl.vendor-cdn.test:" + b.port() + "/ps/s").put("filepath", "ps/s")
                .put("size", 3000).put("hash", ByteString.of(data).md5().hex()))).put("configurl", url).put("logopen", true));

        assertEquals(0, rec.last().getInt("code"));
        assertEquals(Arrays.asList("s"), names(rec, "task"));
        assertEquals(Arrays.asList("cfg-ps.json", "s bytes=0-999", "s bytes=1000-1999", "s bytes=2000-2999"),
                sorted(ranges(a)));
        assertArrayEquals(data, local("ps/s"));
        assertEquals("{\"206\":1}", DownloadResilienceTest.endReport(rec.last().getString("downloadid"))
                .getJSONObject("httpcode_num").toString());
    }
}
