/*
 * These tests cover retries after a cut body, network loss and wifi-only, out-of-space and DNS
 * timeouts, energy-mode switches, the end report, log capping and the progress notification. Like
 * DownloadManagerTest, they go through DownloadManager.process. They reuse that class's static
 * server, clock, activity and helpers through the static import, and call its start() before each
 * test. Network state is simulated with Robolectric's ConnectivityManager shadow. The resolver's
 * executor and LogUtil's folder are reached by reflection, and each test puts back any state it
 * replaces.
 */
package com.dev.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static com.dev.downloader.DownloadManagerTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dev.downloader.DownloadManagerTest.Rec;
import com.dev.downloader.interceptor.OrbitClientDns;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.thread.DlHandlerThread;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Retries, network loss, storage, DNS timeout, energy mode, reports and notification, through DownloadManager.process. */
@RunWith(RobolectricTestRunner.class)
public class DownloadResilienceTest {

    @Before
    public void setUp() throws Exception {
        DownloadManagerTest.start();
    }

    @After
    public void tearDown() throws Exception {
        // The same refused empty job as in DownloadManagerTest, awaited so the previous job's slot
        // is released before the next test.
        run(job());
    }

    static ConnectivityManager cm() {
        return (ConnectivityManager) ContextRef.get().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * A single-item job that declares both size and MD5, so a truncated or corrupted body cannot
     * pass.
     */
    static JSONObject one(String name, String path, byte[] data) throws Exception {
        return job("downfile", new JSONArray().put(file(name, path, "size", data.length, "hash", hash("MD5", data))));
    }

    /**
     * The Range header of each request since start() cleared hits, in request order.
     */
    static List<String> ranges() {
        List<String> r = new ArrayList<>();
        for (com.dev.downloader.stub.FileServer.Hit hit : server.hits) {
            r.add(hit.range);
        }
        return r;
    }

    @Test
    public void bodyCutShortIsRetriedAndResumesFromWhatWasWritten() throws Exception {
        byte[] w = serve("w.bin", 200_000);
        // Only the next response for /w.bin is cut at 100_000 bytes. The retry gets the remaining
        // body.
        server.cutNext("/w.bin", 100_000);
        Rec rec = run(one("w.bin", "r11/w.bin", w));
        assertEquals(0, rec.last().getInt("code"));
        assertEquals("[__DOWNLOAD_START__, __DOWNLOAD_LOCAL_CHECK__, __DOWNLOAD_REQUEST_START__, __DOWNLOAD_RETRY__, "
                + "r11/w.bin, __DOWNLOAD_END__]", names(rec).replaceAll("/[^,\\]]*/r11", "r11"));
        assertArrayEquals(w, Files.readAllBytes(local("r11/w.bin").toPath()));
        String resume = ranges().get(1);
        // The second request is the resume. Its start must be above 0 and no more than the 100_000
        // bytes sent before the cut.
        long from = Long.parseLong(resume.replaceAll("bytes=(\\d+)-", "$1"));
        assertTrue(resume, from > 0 && from <= 100_000);
    }

    @Test
    public void writeRetriesCountConsecutiveFailuresAndATotal() {
        // Each round keeps asking until refused or 20 tries. reset() clears the consecutive count
        // but not the total, so five rounds together allow exactly MAX_TOTAL.
        ItemTask.Retry retry = new ItemTask.Retry();
        int allowed = 0;
        for (int round = 0; round < 5; round++) {
            for (int n = 0; n < 20 && retry.writeRetry(); n++) {
                allowed++;
            }
            retry.reset();
        }
        assertEquals(ItemTask.Retry.MAX_TOTAL, allowed);
        ItemTask.Retry fresh = new ItemTask.Retry();
        // A fresh Retry allows three consecutive write retries and refuses the fourth.
        assertTrue(fresh.writeRetry() && fresh.writeRetry() && fresh.writeRetry());
        assertFalse(fresh.writeRetry());
    }

    @Test
    public void modeRetriesGoThroughBackupClientsAndReportRetryOnce() throws Exception {
        // gone.bin is never served. A patch job makes one request plus MAX_MODE_RETRY more, yet
        // reports RETRY only once.
        Rec rec = run(job("type", "patch", "projectid", "r11", "downfile", new JSONArray().put(file("gone.bin", "r11/g"))));
        assertEquals(1 + ItemTask.MAX_MODE_RETRY, server.hits.size());
        // Splitting with limit -1 keeps trailing pieces, so pieces minus one is the number of
        // occurrences.
        assertEquals(1, names(rec).split("__DOWNLOAD_RETRY__", -1).length - 1);
        assertEquals("link error", rec.of("task").get(0).getString("error"));
        assertEquals(1, rec.last().getInt("code"));
    }

    /** Cuts a body, drops the network once the retry is reported, and gives it back (restore) when it is reported lost. */
    static Rec cutAndDrop(String name, byte[] data, long timeout, boolean restore) throws Exception {
        // The body is cut at 50_000 of the 120_000 bytes, so a retry is needed.
        server.cutNext("/" + name, 50_000);
        CountDownLatch retry = new CountDownLatch(1);
        CountDownLatch lost = new CountDownLatch(1);
        Rec rec = new Rec(null, DownloadManagerTest::jobEnd) {
            @Override
            public synchronized void onFinish(JSONObject json) {
                super.onFinish(json);
                if (json.optString("filename").equals("__DOWNLOAD_RETRY__")) {
                    retry.countDown();
                } else if (json.optString("filename").equals("__DOWNLOAD_NETWORK_LOST__")) {
                    lost.countDown();
                }
            }
        };
        // Without a registered callback the manager would never hear the network come back.
        if (shadowOf(cm()).getNetworkCallbacks().isEmpty()) {
            // Robolectric empties the connectivity registry between tests: listen again as init did.
            ConnectivityUtil.init(ContextRef.get());
        }
        NetworkInfo network = cm().getActiveNetworkInfo();
        // The timeout is part of the filepath, e.g. r11/20000n.bin, so the two calls in one test
        // write different files.
        DownloadManager.process(one(name, "r11/" + timeout + name, data).put("network_timeout", timeout).toString(), rec);
        assertTrue(retry.await(10, TimeUnit.SECONDS));
        // The network drops only after RETRY is seen, so the loss hits the resumed transfer.
        shadowOf(cm()).setActiveNetworkInfo(null);
        try {
            if (restore) {
                assertTrue(lost.await(10, TimeUnit.SECONDS));
                shadowOf(cm()).setActiveNetworkInfo(network);
                for (ConnectivityManager.NetworkCallback cb : shadowOf(cm()).getNetworkCallbacks()) {
                    // Reports the network back to every registered callback, as the platform would
                    // when a network becomes available.
                    cb.onAvailable(ShadowNetwork.newInstance(1));
                }
            }
            return rec.await();
        } finally {
            // Runs even when an await fails, so later tests start with the network present.
            shadowOf(cm()).setActiveNetworkInfo(network);
        }
    }

    @Test
    public void networkLossWaitsForTheNetworkOrEndsTheJobAfterNetworkTimeoutAndWifiOnlyNeedsWifi() throws Exception {
        byte[] n = serve("n.bin", 120_000);
        // With a 20 second network_timeout and the network given back, the job resumes from a
        // non-zero offset and completes.
        Rec back = cutAndDrop("n.bin", n, 20_000, true);
        assertEquals(0, back.last().getInt("code"));
        assertArrayEquals(n, Files.readAllBytes(local("r11/20000n.bin").toPath()));
        assertTrue(ranges().get(1).matches("bytes=[1-9]\\d*-"));

        // A 1 second timeout with no restore ends the job with code 15.
        Rec gone = cutAndDrop("n.bin", n, 1_000, false);
        assertEquals(15, gone.last().getInt("code"));
        assertEquals("failure for network exception", gone.last().getString("error"));

        // The active network is not wifi, so a wifionly job ends with code 15 before it completes.
        assertEquals(15, run(one("n.bin", "r11/f.bin", n).put("wifionly", true)).last().getInt("code"));
        NetworkInfo mobile = cm().getActiveNetworkInfo();
        shadowOf(cm()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        try {
            assertEquals(0, run(one("n.bin", "r11/f.bin", n).put("wifionly", true)).last().getInt("code"));
        } finally {
            shadowOf(cm()).setActiveNetworkInfo(mobile);
        }
    }

    @Test
    public void noSpaceEndsTheJobWithOneStorageCallbackAndSlowDnsGivesDnsTimeout() throws Exception {
        // 1L << 55 is 36,028,797,018,963,968 bytes per file. The job ends with code 5 before any
        // request is made, and a single STORAGE_ERROR is reported for both items.
        JSONArray files = new JSONArray().put(file("x", "r11/big1", "size", 1L << 55)).put(file("x", "r11/big2", "size", 1L << 55));
        Rec rec = run(job("downfile", files));
        assertEquals(1, names(rec).split("__DOWNLOAD_STORAGE_ERROR__", -1).length - 1);
        assertEquals(5, rec.last().getInt("code"));
        assertEquals(0, server.hits.size());

        serve("f.bin", 1_000);
        // a resolver slower than dns_timeout: the lookup waits behind a task that holds the resolver's only thread
        java.lang.reflect.Field executor = OrbitClientDns.class.getDeclaredField("executor");
        executor.setAccessible(true);
        // Kept so the finally block can put the real executor back.
        Object system = executor.get(OrbitClientDns.instance);
        ExecutorService slow = Executors.newSingleThreadExecutor();
        CountDownLatch hold = new CountDownLatch(1);
        slow.submit(() -> {
            hold.await();
            return null;
        });
        executor.set(OrbitClientDns.instance, slow);
        try {
            // "localhost" makes the manager resolve a name, and a dns_timeout of 50 ms is far
            // shorter than the blocked lookup.
            Rec dns = run(job("dns_timeout", 50, "downfile", new JSONArray().put(new JSONObject()
                    .put("targeturl", "http://localhost:" + server.port() + "/f.bin").put("filepath", "r11/d.bin"))));
            assertEquals("dns timeout", dns.of("task").get(0).getString("error"));
            assertEquals(1, dns.last().getInt("code"));
        } finally {
            executor.set(OrbitClientDns.instance, system);
            // Restores the executor first and then releases the held task, so no later lookup
            // lands on the blocked executor.
            hold.countDown();
            slow.shutdown();
        }
    }

    @Test
    public void energyModeSwitchRebuildsWorkerAndClientAndKeepsThreadnum() throws Exception {
        byte[] e = serve("e.bin", 2_000);
        Worker before = Worker.getWorkerInstance();
        // Waits for the switch, then runs a job so a worker and client are built in low mode.
        bound("low", true);
        assertEquals(0, run(one("e.bin", "r11/e.bin", e).put("threadnum", 2)).last().getInt("code"));
        assertNotSame(before, Worker.getWorkerInstance());
        // The client's dispatcher takes its request limit from the last job's threadnum: 2 here, 4
        // after the switch back.
        assertEquals(2, DownloadClient.getClient(null).dispatcher().getMaxRequests());

        bound("normal", false);
        assertEquals(0, run(one("e.bin", "r11/e4.bin", e).put("threadnum", 4)).last().getInt("code"));
        assertEquals(4, DownloadClient.getClient(null).dispatcher().getMaxRequests());

        // the game's own calls, back again before any job has built a new worker
        DownloadManager.energyMode(new JSONObject().put("mode", "low"));
        // Calling energyMode directly, low then normal, must leave the handler thread unbound.
        DownloadManager.energyMode(new JSONObject().put("mode", "normal"));
        assertFalse(DlHandlerThread.boundToLowerCpu);
    }

    /** A job sent before the switch has run may go to the worker being torn down, so wait for the switch. */
    private static void bound(String mode, boolean low) throws InterruptedException {
        DownloadManager.process("{\"methodId\":\"downloadbound\",\"mode\":\"" + mode + "\"}", null);
        waitFor("energy mode " + mode, () -> DlHandlerThread.boundToLowerCpu == low);
    }

    @Test
    public void endReportTalliesResultsAndAppSwitchAndLogFilesAreCapped() throws Exception {
        java.lang.reflect.Field folder = LogUtil.class.getDeclaredField("logBaseFolder");
        folder.setAccessible(true);
        File logs = (File) folder.get(null);
        // Counts log files already present, so the cap check below can allow for them.
        int existing = logs.list((d, n) -> n.startsWith("orbit3_") && n.endsWith(".log")).length;
        for (int i = 0; i < 12; i++) {
            // Twelve extra files, orbit3_0101_000010.log to orbit3_0101_000021.log, push the
            // folder over its cap.
            new File(logs, "orbit3_0101_0000" + (10 + i) + ".log").createNewFile();
        }
        serve("ok.bin", 500);
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            JSONObject job = job("logopen", true, "downfile", new JSONArray().put(file("ok.bin", "r11/ok"))
                    .put(file("none.bin", "r11/none")).put(new JSONObject().put("filepath", "r11/x")
                            .put("targeturl", "http://127.0.0.1:" + silent.getLocalPort() + "/x")));
            Rec rec = new Rec(null, o -> o.optString("filename").equals("__DOWNLOAD_END__"));
            DownloadManager.process(job.toString(), rec);
            // Two results means the 200 and 404 items are done and only the silent one is still
            // running.
            waitFor("two item results", () -> rec.of("task").size() >= 2);
            // the activity that was running when init was called goes to the background
            Method stopped = Application.class.getDeclaredMethod("dispatchActivityStopped", Activity.class);
            stopped.setAccessible(true);
            stopped.invoke(ContextRef.get(), game);
            // Gives the stop event time to reach the manager before the cancel, so the report
            // counts the switch.
            Thread.sleep(200);
            DownloadManager.process("{\"methodId\":\"downloadcancel\"}", null);
            rec.await();
            JSONObject report = endReport(job.getString("downloadid"));
            assertEquals(12, report.getInt("status"));
            assertEquals(1, report.getInt("app_switch"));
            // One item with code 0 and one with code 1. The cancelled third item is not counted
            // here.
            assertEquals("{\"0\":1,\"1\":1}", report.getJSONObject("retcode_num").toString());
            JSONObject http = report.getJSONObject("httpcode_num");
            assertEquals(2, http.length());
            // Two keys whose counts multiply to 1, so 200 and 404 each occurred exactly once.
            assertEquals(1, http.getInt("200") * http.getInt("404"));
            assertTrue(report.getJSONArray("httpcode_404_files").getString(0).contains("/none.bin#127.0.0.1#"));
            assertEquals(3, report.getInt("file_count"));
            assertEquals("android", report.getString("os_name"));
        }
        // Expects 10 matching files when none existed before and 9 otherwise.
        assertEquals(existing == 0 ? 10 : 9, logs.list((d, n) -> n.startsWith("orbit3_") && n.endsWith(".log")).length);
    }

    static JSONObject endReport(String downloadid) throws Exception {
        // Polls the log about five seconds (250 × 20 ms). The downloadid must be followed by a
        // quote so that t1 cannot match t12's report.
        for (int i = 0; i < 250; i++) {
            Thread.sleep(20);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DlCompact#ReportTask")) {
                if (item.msg.contains("end report: ") && item.msg.contains(downloadid + "\"")) {
                    return new JSONObject(item.msg.substring(item.msg.indexOf('{')));
                }
            }
        }
        throw new AssertionError("no end report");
    }

    @Test
    public void oneProgressNotificationPerJobShowingWhatItReachedOnFinish() throws Exception {
        byte[] p = serve("p.bin", 30_000);
        Application app = (Application) ContextRef.get();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        JSONObject failing = one("p.bin", "r11/q.bin", p);
        // The added item is never served, so the job reaches 30_000 of the 40_000 declared bytes
        // and ends with code 1.
        failing.getJSONArray("downfile").put(file("none.bin", "r11/none", "size", 10_000));
        String[] texts = new String[2];
        try {
            for (int i = 0; i < 2; i++) {
                // Clears before each job so the count of one proves one notification per job.
                nm.cancelAll();
                assertEquals(i, run(i == 0 ? one("p.bin", "r11/p.bin", p) : failing).last().getInt("code"));
                List<Notification> all = shadowOf(nm).getAllNotifications();
                assertEquals(1, all.size());
                // The notification that remains is no longer ongoing once the job has finished.
                assertEquals(0, all.get(0).flags & Notification.FLAG_ONGOING_EVENT);
                texts[i] = all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            }
        } finally {
            // Reverts the permission so later tests post no notifications.
            shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        }
        // a failed job shows what it reached: 30000 of 40000 bytes
        assertEquals("[100%, 75%]", java.util.Arrays.toString(texts));
    }
}
