/*
 * These tests run download jobs through DownloadManager.process, the same call the game makes,
 * against a local file server, and check the files written, the callback sequence and the server's
 * hits. Each job is a JSON string built by job() and file(). A Rec collects that job's callbacks
 * until its latch opens on an ending callback. Shared static state lives for the whole JVM and is
 * set up once by start(): a file server over a temp directory, a daemon thread that keeps
 * Robolectric's clock moving, the activity passed to init, and a counter that keeps every
 * downloadid distinct.
 */
package com.dev.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.stub.FileServer;
import com.dev.downloader.utils.ContextRef;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Download jobs through DownloadManager.process, as the game calls it, against the loopback file server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * Built on the first start() and reused by every later test. Only its hits list is reset
     * between tests.
     */
    static FileServer server;
    /**
     * The temp directory the server reads from. serve() writes the fixture files here.
     */
    static File served;
    /**
     * Pre-incremented wherever an id is made, so ids run t1, t2, … and never repeat in one JVM.
     * The manager refuses a repeated downloadid, so this matters.
     */
    static int ids;
    /**
     * Started once. The null check in start() keeps it from being started twice.
     */
    static Thread clock;
    /**
     * Kept so the resilience tests can dispatch lifecycle events for the same activity that init
     * saw.
     */
    static Activity game;

    /** Every callback object of one call, in order ("P" progress, "F" finish). */
    static class Rec implements DownloadJobCallback {
        /**
         * Every onFinish payload in arrival order. Callbacks arrive on the worker thread, so reads
         * go through the monitor.
         */
        final List<JSONObject> finish = new ArrayList<>();
        /**
         * One entry per onProgress. optDouble gives NaN when the payload has no "progress" key.
         */
        final List<Double> progress = new ArrayList<>();
        /**
         * Several Recs may share one list so the interleaving of different jobs can be checked.
         * Null turns this recording off.
         */
        final List<String> order;
        /**
         * Decides which finish callback counts as the job's end. Ending callbacks differ per
         * request, such as END only, QUEUE_CLEAR, or code 1002.
         */
        final Predicate<JSONObject> end;
        /**
         * The count of one opens the latch on the first matching callback. Later matches change
         * nothing.
         */
        final CountDownLatch latch = new CountDownLatch(1);

        Rec(List<String> order, Predicate<JSONObject> end) {
            this.order = order;
            this.end = end;
        }

        @Override
        public synchronized void onProgress(JSONObject json) {
            progress.add(json.optDouble("progress"));
        }

        @Override
        public synchronized void onFinish(JSONObject json) {
            finish.add(json);
            // Each entry is the downloadid followed by the filename, e.g. "t3__DOWNLOAD_END__".
            // The priority test's regex depends on that shape.
            if (order != null) {
                order.add(json.optString("downloadid") + json.optString("filename"));
            }
            // The payload is added before the latch opens, so await() always sees the ending
            // callback in finish.
            if (end.test(json)) {
                latch.countDown();
            }
        }

        Rec await() throws InterruptedException {
            // The 20 second bound makes a stuck job fail the test instead of hanging the suite.
            // The assertion message then shows what did arrive.
            boolean ended = latch.await(20, TimeUnit.SECONDS);
            synchronized (this) { // finish may still grow
                assertTrue("job did not end: " + finish, ended);
            }
            return this;
        }

        /**
         * Keeps payloads whose "type" equals the argument. For "job" it also requires a
         * downloadid, so job-type payloads without one are left out, e.g. a job-type callback
         * carrying no downloadid never appears in of("job").
         */
        synchronized List<JSONObject> of(String type) {
            List<JSONObject> r = new ArrayList<>();
            for (JSONObject o : finish) {
                if (type.equals(o.optString("type")) && (!"job".equals(type) || o.has("downloadid"))) {
                    r.add(o);
                }
            }
            return r;
        }

        /**
         * Not synchronized and throws when nothing arrived. Callers use it only after await() has
         * proven at least one callback.
         */
        JSONObject last() {
            return finish.get(finish.size() - 1);
        }
    }

    static boolean jobEnd(JSONObject o) {
        // String.matches anchors the whole filename, so only these three states end a job. CANCEL
        // or RETRY callbacks do not.
        return "job".equals(o.optString("type")) && o.optString("filename").matches("__DOWNLOAD_(END|PARAMS_ERROR|MEMORY_LIMIT)__");
    }

    @Before
    public void setUp() throws Exception {
        start();
    }

    /** The worker frees a job's slot (-202) after its end callback, and Robolectric empties the worker's queue
     *  after each test: a refused job (two hops there) ends after that. */
    @After
    public void tearDown() throws Exception {
        // job() has neither downfile nor downlist, so the manager refuses it. run() then waits
        // until that refusal's end callback arrives.
        run(job());
    }

    /**
     * Polls every 20 ms up to 500 times, about ten seconds. It checks once more after the loop so
     * the assertion uses the latest state.
     */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Idempotent for the clock, activity and server. init runs before every test, even when the
     * same activity is reused.
     */
    static void start() throws Exception {
        if (clock == null) {
            // Android's clock (Robolectric's) runs with real time, so the worker's delayed messages come due.
            clock = new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // Advances by the same 20 ms just slept, so Android time keeps pace with wall
                    // time.
                    ShadowSystemClock.advanceBy(Duration.ofMillis(20));
                }
            });
            // A daemon, so the endless loop never keeps the JVM alive once the tests finish.
            clock.setDaemon(true);
            clock.start();
        }
        if (game == null) {
            // the game calls init from its running activity
            game = Robolectric.buildActivity(Activity.class).setup().get();
        }
        DownloadManager.init(game);
        if (server == null) {
            served = Files.createTempDirectory("served").toFile();
            server = new FileServer(served).start();
        }
        // Each test's hit counts and ranges cover only its own requests.
        server.hits.clear();
    }

    static byte[] serve(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // The size seeds the generator, so a given size always yields the same bytes.
        new Random(size).nextBytes(data);
        Files.write(new File(served, name).toPath(), data);
        return data;
    }

    /**
     * Lower-case hex with two digits per byte. %02x pads, e.g. byte 0x0a becomes "0a".
     */
    static String hash(String alg, byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance(alg).digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String url(String name) {
        return "http://127.0.0.1:" + server.port() + "/" + name;
    }

    static File local(String path) {
        // Resolves a job's filepath the same way the files are expected to land: under the app's
        // external files directory.
        return new File(ContextRef.get().getExternalFilesDir(null), path);
    }

    /**
     * kv alternates key and value, so it must have even length. An odd last key reads past the
     * array.
     */
    static JSONObject file(String name, String path, Object... kv) throws Exception {
        JSONObject o = new JSONObject().put("targeturl", url(name)).put("filepath", path);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Defaults to download method, type other and callback_interval 0. kv entries are put
     * afterwards and replace a default, e.g. job("type", "") sends an empty type.
     */
    static JSONObject job(Object... kv) throws Exception {
        JSONObject o = new JSONObject().put("methodId", "download").put("projectid", "g97")
                .put("downloadid", "t" + ++ids).put("type", "other").put("callback_interval", 0);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Sends the job and blocks until a jobEnd state arrives or 20 seconds pass.
     */
    static Rec run(JSONObject job) throws Exception {
        Rec rec = new Rec(null, DownloadManagerTest::jobEnd);
        DownloadManager.process(job.toString(), rec);
        return rec.await();
    }

    @Test
    public void jobOfFilesLandsCheckedWithItemJobAndProgressCallbacks() throws Exception {
        // 300_000 plus 5_000 gives the 305_000 that the end callback must report as size and
        // bytes.
        byte[] a = serve("a.bin", 300_000);
        byte[] b = serve("b.bin", 5_000);
        // The first item declares size and hash. The second declares only a hash, so its size
        // comes from the response.
        Rec rec = run(job("downfile", new JSONArray()
                .put(file("a.bin", "d2/a.bin", "size", a.length, "hash", hash("MD5", a)))
                .put(file("b.bin", "d2/sub/b.bin", "hash", hash("MD5", b)))));

        assertArrayEquals(a, Files.readAllBytes(local("d2/a.bin").toPath()));
        assertArrayEquals(b, Files.readAllBytes(local("d2/sub/b.bin").toPath()));
        // No leftover .tmp means the staging file was moved onto the target once it checked out.
        assertFalse(local("d2/a.bin.tmp").exists());
        List<String> states = new ArrayList<>();
        for (JSONObject o : rec.of("job")) {
            states.add(o.getString("filename"));
        }
        assertEquals("[__DOWNLOAD_START__, __DOWNLOAD_LOCAL_CHECK__, __DOWNLOAD_REQUEST_START__, __DOWNLOAD_END__]",
                states.toString());
        List<JSONObject> items = rec.of("task");
        assertEquals(2, items.size());
        for (JSONObject item : items) {
            assertEquals(0, item.getInt("code"));
            assertTrue(item.getBoolean("finished"));
            // Per-item callbacks carry count -1. Only the end callback carries the number of items
            // (2 here).
            assertEquals(-1, item.getInt("count"));
            assertTrue(item.getString("filename").endsWith(item.getString("filepath")));
        }
        JSONObject end = rec.last();
        assertEquals(0, end.getInt("code"));
        assertTrue(end.getBoolean("finished"));
        assertEquals(2, end.getInt("count"));
        assertEquals(305_000, end.getLong("size"));
        assertEquals(305_000, end.getLong("bytes"));
        // Progress never goes backwards and never exceeds 1, and the last value is exactly 1.0.
        for (int i = 1; i < rec.progress.size(); i++) {
            assertTrue(rec.progress.get(i) >= rec.progress.get(i - 1) && rec.progress.get(i) <= 1.0);
        }
        assertEquals(1.0, rec.progress.get(rec.progress.size() - 1), 0);
    }

    @Test
    public void wrongHashOrSizeFailsTheItemAndTheJob() throws Exception {
        byte[] c = serve("c.bin", 4_000);
        // chf sha1 makes every hash compare as SHA-1. The item with an MD5 hash fails with code 3,
        // and the one declaring 4_001 bytes for a 4_000 byte body fails with code 2.
        Rec rec = run(job("chf", "sha1", "downfile", new JSONArray()
                .put(file("c.bin", "d2/c.bin", "hash", hash("SHA-1", c)))
                .put(file("c.bin", "d2/c-md5.bin", "hash", hash("MD5", c)))
                .put(file("c.bin", "d2/c-size.bin", "size", 4_001))));

        List<JSONObject> items = rec.of("task");
        assertEquals(3, items.size());
        int hashErrors = 0;
        int sizeErrors = 0;
        for (JSONObject item : items) {
            hashErrors += item.getInt("code") == 3 && "hash error".equals(item.getString("error")) ? 1 : 0;
            sizeErrors += item.getInt("code") == 2 ? 1 : 0;
        }
        assertEquals(1, hashErrors);
        assertEquals(1, sizeErrors);
        assertTrue(local("d2/c.bin").isFile());
        // A failed hash leaves neither the target nor its .tmp.
        assertFalse(local("d2/c-md5.bin").exists());
        assertFalse(local("d2/c-md5.bin.tmp").exists());
        // One failed item is enough to give the job code 1.
        assertEquals(1, rec.last().getInt("code"));
        assertEquals("finished with failure", rec.last().getString("error"));

        serve("h.bin", 57);
        // The declared sizes add up to 57 + 43 = 100. missing.bin is never served, so only 57
        // bytes arrive and the final progress is 57/100.
        Rec part = run(job("downfile", new JSONArray().put(file("h.bin", "d2/h.bin", "size", 57))
                .put(file("missing.bin", "d2/m.bin", "size", 43))));
        // the share of a job that ended half done, floored to 4 decimals
        assertEquals(0.57, part.progress.get(part.progress.size() - 1), 0);
    }

    @Test
    public void invalidParamsAndRepeatedDownloadidAreRefusedWithTheCheckMessage() throws Exception {
        serve("p.bin", 10);
        JSONArray files = new JSONArray().put(file("p.bin", "d2/p.bin"));
        // Each case overrides one field of an otherwise valid job. The third column is the exact
        // error the PARAMS_ERROR end must carry.
        String[][] cases = {
                {"projectid", "", "invalid param [projectid], [projectid] is required"},
                {"downloadid", "", "invalid param [downloadid], [downloadid] is required"},
                {"type", "", "invalid param [type], [type] is required and [type] must be one of patch/list/other"},
                {"priority", "0", "invalid param [priority]: 0, which should be [1,9]"},
                {"priority", "10", "invalid param [priority]: 10, which should be [1,9]"},
        };
        for (String[] c : cases) {
            JSONObject end = run(job("downfile", files, c[0], c[1])).last();
            assertEquals("__DOWNLOAD_PARAMS_ERROR__", end.getString("filename"));
            assertEquals(c[2], end.getString("error"));
        }
        // With no downfile or downlist the job is refused with this message.
        assertEquals("invalid downfile or downlist", run(job()).last().getString("error"));

        JSONObject first = job("downfile", files);
        Rec one = new Rec(null, DownloadManagerTest::jobEnd);
        Rec two = new Rec(null, DownloadManagerTest::jobEnd);
        // The socket is bound but never accepts, so a request to it gets no response and its job
        // stays running.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // queued behind a running job, the first keeps its id
            hang(silent, null);
            DownloadManager.process(first.toString(), one);
            // The same JSON again, so the same downloadid. It is refused while the first copy
            // waits in the queue.
            DownloadManager.process(first.toString(), two);
            assertEquals("duplicate downloadid: " + first.get("downloadid"), two.await().last().getString("error"));
            // A null callback is accepted here. Cancelling the hang job frees the slot, so the
            // queued first job runs and ends with code 0.
            DownloadManager.process("{\"methodId\":\"downloadcancel\"}", null);
            assertEquals(0, one.await().last().getInt("code"));
        }
    }

    /** Starts a job whose server never answers, and waits until it runs. */
    static Rec hang(ServerSocket silent, List<String> order) throws Exception {
        // Ends only on __DOWNLOAD_END__, which the cancelled hang job still reaches after its
        // CANCEL callback.
        Rec running = new Rec(order, o -> o.optString("filename").equals("__DOWNLOAD_END__"));
        DownloadManager.process(job("downloadid", "hang-" + ++ids, "downfile", new JSONArray().put(new JSONObject().put("filepath", "d7/x")
                .put("targeturl", "http://127.0.0.1:" + silent.getLocalPort() + "/x"))).toString(), running);
        // The first job-type callback carrying its downloadid shows the job has taken the running
        // slot.
        waitFor("hang job did not start", () -> !running.of("job").isEmpty());
        return running;
    }

    @Test
    public void higherPriorityStartsFirstAndOnlyOneJobRuns() throws Exception {
        serve("q.bin", 50_000);
        List<String> order = new ArrayList<>();
        List<Rec> recs = new ArrayList<>();
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            recs.add(hang(silent, order));
            // Submitted in the order 1, 9, 5 while the hang job holds the slot, so the later run
            // order can only come from priority.
            for (int priority : new int[]{1, 9, 5}) {
                Rec rec = new Rec(order, DownloadManagerTest::jobEnd);
                recs.add(rec);
                DownloadManager.process(job("priority", priority, "downloadid", "prio" + priority + "-" + ++ids,
                        "downfile", new JSONArray().put(file("q.bin", "d2/q" + priority + ".bin"))).toString(), rec);
            }
            // Gives all three submissions time to reach the queue before the slot is freed.
            Thread.sleep(300);
            // downloadcancel stops only the running job, so the three queued jobs then run one
            // after another.
            DownloadManager.process("{\"methodId\":\"downloadcancel\"}", null);
            for (Rec rec : recs) {
                rec.await();
            }
        }
        List<String> marks = new ArrayList<>();
        for (String s : order) {
            if (s.endsWith("__DOWNLOAD_START__") || s.endsWith("__DOWNLOAD_END__")) {
                // For example "prio9-7__DOWNLOAD_START__" becomes "prio9 START", and
                // "hang-4__DOWNLOAD_END__" becomes "hang END".
                marks.add(s.replaceAll("-\\d+__DOWNLOAD_", " ").replace("__", ""));
            }
        }
        // Each END comes before the next START, which shows one job at a time. The order 9, 5, 1
        // shows the highest priority goes first.
        assertEquals("[hang START, hang END, prio9 START, prio9 END, prio5 START, prio5 END,"
                + " prio1 START, prio1 END]", marks.toString());
    }

    @Test
    public void ramModeHandsBackTheBytesAndRefusesFilesAboveRamlimit() throws Exception {
        byte[] r = serve("r.bin", 20_000);
        // In rammode the body comes back as a byte[] under "filebytes" and nothing is written to
        // disk.
        JSONObject item = run(job("rammode", true, "downfile", new JSONArray()
                .put(file("r.bin", "d3/r.bin", "hash", hash("MD5", r))))).of("task").get(0);
        assertArrayEquals(r, (byte[]) item.get("filebytes"));
        assertFalse(local("d3/r.bin").exists());
        // a body shorter than the given size is a size error, not bytes padded with zeros
        JSONObject shorter = run(job("rammode", true, "downfile", new JSONArray()
                .put(file("r.bin", "d3/r.bin", "size", r.length + 5_000)))).of("task").get(0);
        assertEquals(2, shorter.getInt("code"));

        // The declared 20_000 bytes exceed the 10_000 ramlimit, so the job is refused up front
        // with MEMORY_LIMIT.
        JSONObject refused = run(job("rammode", true, "ramlimit", 10_000, "downfile", new JSONArray()
                .put(file("r.bin", "d3/r.bin", "size", r.length)))).last();
        assertEquals("__DOWNLOAD_MEMORY_LIMIT__", refused.getString("filename"));
        assertEquals("ram limit [10000] exceed", refused.getString("error"));

        // With no declared size the limit can only be hit during the download. So the item fails,
        // rather than the whole job being refused, and the job ends with code 1.
        Rec unknownSize = run(job("rammode", true, "ramlimit", 10_000, "downfile", new JSONArray()
                .put(file("r.bin", "d3/r.bin"))));
        assertEquals("file too large for memory", unknownSize.of("task").get(0).getString("error"));
        assertEquals(1, unknownSize.last().getInt("code"));
    }

    @Test
    public void downlistTakesCountAndOffsetFromItsFile() throws Exception {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            serve("l" + i + ".bin", 100 + i);
            // Each line of the list file is one item's JSON, in the same form downfile takes.
            lines.append(file("l" + i + ".bin", "d4/l" + i + ".bin")).append('\n');
        }
        File list = local("d4/list.txt");
        list.getParentFile().mkdirs();
        Files.write(list.toPath(), lines.toString().getBytes());
        // Offset 1 skips l0, and with count 3 the job takes only l1 and l2. So the end reports
        // count 2, and l3 is never fetched.
        JSONObject end = run(job("downlist", new JSONObject().put("filelist", list.getPath())
                .put("count", 3).put("offset", 1))).last();
        assertEquals(0, end.getInt("code"));
        assertEquals(2, end.getInt("count"));
        assertFalse(local("d4/l0.bin").exists());
        // Files are served at 100 + i bytes, so l2 is 102.
        assertEquals(102, local("d4/l2.bin").length());
        assertFalse(local("d4/l3.bin").exists());
    }

    @Test
    public void resumesFromTmpFileAndTakes416AsComplete() throws Exception {
        byte[] s = serve("s.bin", 40_000);
        File tmp = local("d5/s.bin.tmp");
        tmp.getParentFile().mkdirs();
        // The .tmp already holds the first 15_000 bytes, so the resume must ask for bytes=15000-.
        Files.write(tmp.toPath(), java.util.Arrays.copyOf(s, 15_000));
        File done = local("d5/t.bin.tmp");
        // The .tmp already holds the whole 40_000 bytes. The request bytes=40000- lies past the
        // end, and the job still ends with code 0.
        Files.write(done.toPath(), s);
        JSONObject end = run(job("downfile", new JSONArray()
                .put(file("s.bin", "d5/s.bin", "size", s.length, "hash", hash("MD5", s)))
                .put(file("s.bin", "d5/t.bin", "size", s.length, "hash", hash("MD5", s))))).last();

        assertEquals(0, end.getInt("code"));
        assertArrayEquals(s, Files.readAllBytes(local("d5/s.bin").toPath()));
        assertArrayEquals(s, Files.readAllBytes(local("d5/t.bin").toPath()));
        List<String> ranges = new ArrayList<>();
        for (FileServer.Hit hit : server.hits) {
            ranges.add(hit.range);
        }
        assertTrue(ranges.toString(), ranges.contains("bytes=15000-") && ranges.contains("bytes=40000-"));
    }

    @Test
    public void fileAlreadyPresentAndCorrectIsNotFetchedAgain() throws Exception {
        byte[] u = serve("u.bin", 3_000);
        File present = local("d6/u.bin");
        present.getParentFile().mkdirs();
        Files.write(present.toPath(), u);
        // Same length but all zeros, so the MD5 check fails and only this file is fetched. u.bin
        // matches and makes no request, giving one hit in total.
        Files.write(local("d6/v.bin").toPath(), new byte[3_000]);
        Rec rec = run(job("downfile", new JSONArray()
                .put(file("u.bin", "d6/u.bin", "hash", hash("MD5", u)))
                .put(file("u.bin", "d6/v.bin", "hash", hash("MD5", u)))));
        assertEquals(0, rec.last().getInt("code"));
        assertEquals(2, rec.of("task").size());
        assertEquals(1, server.hits.size());
        assertArrayEquals(u, Files.readAllBytes(local("d6/v.bin").toPath()));
    }

    @Test
    public void cancelRunningClearQueueCancelAllAndNothingToCancel() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            Rec running = hang(silent, null);
            // One Rec serves both the queued job and the queueclear request. It sees the job's
            // CANCEL and then the clear confirmation, and opens on the latter.
            Rec queued = new Rec(null, o -> o.optString("filename").equals("__DOWNLOAD_QUEUE_CLEAR__"));
            DownloadManager.process(job("downfile", new JSONArray().put(file("x", "d7/y"))).toString(), queued);
            DownloadManager.process("{\"methodId\":\"downloadqueueclear\"}", queued);
            queued.await();
            assertEquals("[__DOWNLOAD_CANCEL__, __DOWNLOAD_QUEUE_CLEAR__]", names(queued));
            // The queue is already empty, so the clear is answered with code 1002.
            Rec noWaiting = cancel("downloadqueueclear", o -> true);
            assertEquals(1002, noWaiting.last().getInt("code"));

            // cancelall's reply is taken as ended on code 1002. It must be its only callback, even
            // though it stops the running job.
            Rec all = cancel("downloadcancelall", o -> o.optInt("code") == 1002);
            running.await();
            // The cancelled job ends with code 12, and its next-to-last callback is CANCEL.
            assertEquals(12, running.last().getInt("code"));
            assertEquals("__DOWNLOAD_CANCEL__", running.finish.get(running.finish.size() - 2).getString("filename"));
            assertEquals(1, all.finish.size());
            // An empty session id shows no job holds the slot any more.
            assertEquals("", DownloadManager.getCurrentSessionId());
            Rec noRunning = cancel("downloadcancel", o -> true);
            // With nothing running, downloadcancel answers with code 1001.
            assertEquals(1001, noRunning.last().getInt("code"));
            assertEquals("no downloading jobs", noRunning.last().getString("error"));
        }
    }

    static Rec cancel(String method, Predicate<JSONObject> end) throws Exception {
        Rec rec = new Rec(null, end);
        // A request made of the methodId only. This is enough for the version, queueclear and
        // cancel methods.
        DownloadManager.process("{\"methodId\":\"" + method + "\"}", rec);
        return rec.await();
    }

    static String names(Rec rec) {
        // Not synchronized. It is only called after await().
        List<String> r = new ArrayList<>();
        for (JSONObject o : rec.finish) {
            r.add(o.optString("filename"));
        }
        return r.toString();
    }

    @Test
    public void versionAndSessionIdOfTheRunningJob() throws Exception {
        Rec version = cancel("downloadversion", o -> true);
        // The version request puts the same string under "version" and "filepath", and getVersion
        // returns it too.
        assertEquals("3.2.4", version.last().getString("version"));
        assertEquals("3.2.4", version.last().getString("filepath"));
        assertEquals("3.2.4", DownloadManager.getVersion());

        serve("w.bin", 100);
        List<String> seen = new ArrayList<>();
        Rec rec = new Rec(null, DownloadManagerTest::jobEnd) {
            @Override
            public synchronized void onFinish(JSONObject json) {
                // Read on the callback thread at each finish, to see what session id callers
                // observe during a run.
                seen.add(DownloadManager.getCurrentSessionId());
                super.onFinish(json);
            }
        };
        DownloadManager.process(job("downfile", new JSONArray().put(file("w.bin", "d8/w.bin"))).toString(), rec);
        rec.await();
        // The session is cleared only after the end callback, so this waits for that before the
        // next assertions.
        waitFor("slot not freed", () -> DownloadManager.getCurrentSessionId().isEmpty());
        String session = seen.get(seen.size() - 1);
        // The orbitid is the session id followed by a hyphen and a suffix.
        assertTrue(rec.last().getString("orbitid").startsWith(session + "-"));
        // Accepts every callback seeing the session, or some seeing the empty id. No other value
        // may appear.
        assertTrue(new java.util.HashSet<>(seen).equals(java.util.Set.of("", session))
                || new java.util.HashSet<>(seen).equals(java.util.Set.of(session)));
        assertEquals("", DownloadManager.getCurrentSessionId());
    }

    @Test
    public void groupedFinishCallbacksAndFinishFilter() throws Exception {
        JSONArray files = new JSONArray();
        for (int i = 0; i < 3; i++) {
            serve("g" + i + ".bin", 1_000 + i);
            files.put(file("g" + i + ".bin", "d9/g" + i + ".bin"));
        }
        // Three items grouped by two give a group of 2 tasks and then a group of 1. Each group's
        // count is its size.
        Rec grouped = run(job("callback_finish_count", 2, "downfile", files));
        List<JSONObject> groups = grouped.of("task");
        assertEquals(2, groups.size());
        assertEquals(2, groups.get(0).getJSONArray("tasks").length());
        assertEquals(2, groups.get(0).getInt("count"));
        assertEquals(1, groups.get(1).getJSONArray("tasks").length());
        assertEquals(0, grouped.last().getInt("code"));

        files.put(file("missing.bin", "d9/m.bin"));
        // With the filter on, only the failing fourth item (missing.bin, link error) is reported
        // per item, and the job ends with code 1.
        Rec filtered = run(job("callback_finish_filter", true, "downfile", files));
        List<JSONObject> items = filtered.of("task");
        assertEquals(1, items.size());
        assertEquals("link error", items.get(0).getString("error"));
        assertEquals(1, filtered.last().getInt("code"));
    }
}
