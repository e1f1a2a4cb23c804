package com.dev.downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.stub.FileServer;
import com.dev.downloader.thread.DlHandlerThread;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.ContextRef;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemClock;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the game's part: serves files from a folder on loopback (the CDN's stand-in), initialises
 * the download library and hands it JSON commands through DownloadManager.process, printing every
 * callback that comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    /** Prints each callback; the latch opens on the object the caller waits for. */
    static class Printer implements DownloadJobCallback {
        /**
         * Opened by the first finish callback that matches endName; later matches call countDown
         * on a zero count, which does nothing, so extra callbacks are harmless.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Filename of the finish callback to wait for; null makes any finish callback open the
         * latch, as the cancel and version commands use.
         */
        final String endName;

        Printer(String endName) {
            this.endName = endName;
        }

        @Override
        public void onProgress(JSONObject json) {
            // Progress callbacks are only printed and never touch the latch, so a job that reports
            // progress but never finishes still times out in await.
            System.out.println("  progress " + json);
        }

        @Override
        public void onFinish(JSONObject json) {
            System.out.println("  finish   " + json);
            // Matching is on the callback's filename field only; a callback without that field
            // counts only when endName is null.
            if (endName == null || endName.equals(json.optString("filename"))) {
                done.countDown();
            }
        }

        void await() throws InterruptedException {
            // Bounded wait of 60 s: a missing end callback fails the test with an AssertionError
            // naming the awaited filename instead of hanging the run.
            if (!done.await(60, TimeUnit.SECONDS)) {
                throw new AssertionError("no " + endName + " callback");
            }
        }
    }

    /**
     * Seeding Random with name.hashCode() gives the same bytes for the same name on every run, so
     * printed hashes repeat; name may hold a subfolder such as res/big.bin, whose parent the
     * caller must create first.
     */
    static byte[] fill(File folder, String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(name.hashCode()).nextBytes(data);
        Files.write(new File(folder, name).toPath(), data);
        return data;
    }

    /**
     * Each digest byte becomes two lowercase hex digits; a negative byte such as -1 prints as ff,
     * not as a sign-extended value, because %x formats a Byte argument as unsigned.
     */
    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Sends one command and returns only after the printer's awaited callback, so commands issued
     * through send run strictly one after another, each bounded by the 60 s limit in await.
     */
    static void send(String json, Printer printer) throws InterruptedException {
        System.out.println("process " + json);
        DownloadManager.process(json, printer);
        printer.await();
    }

    /**
     * A job's end callback comes before the worker frees its slot, and Robolectric empties the worker's queue after
     * each method: a cancel is answered (two hops on the worker) after that, so the next method's jobs do not queue
     * behind a finished one.
     */
    @After
    public void nothingLeftRunning() throws Exception {
        send("{\"methodId\":\"downloadcancel\"}", new Printer(null));
    }

    /** A job of two files, one of them already half there as a tmp file; then the version. */
    @Test
    public void downloadJob() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh temp folder per run, so files left by an earlier run are never served.
        File folder = Files.createTempDirectory("cdn").toFile();
        new File(folder, "res").mkdirs();
        byte[] big = fill(folder, "res/big.bin", 2_000_000);
        byte[] small = fill(folder, "res/small.bin", 70_000);
        FileServer server = new FileServer(folder).start();
        // Urls point at res/ on whatever port FileServer.port() reports once started.
        String base = "http://127.0.0.1:" + server.port() + "/res/";

        DownloadManager.init(context);
        // Results are read back from under getExternalFilesDir(null), so the job's relative
        // filepath values are taken relative to this directory.
        File dir = context.getExternalFilesDir(null);
        File half = new File(dir, "example/big.bin.tmp");
        half.getParentFile().mkdirs();
        // Leaves the first half of big.bin, 1,000,000 of 2,000,000 bytes, at the .tmp path the
        // test checks after the job; the request list printed afterwards shows what the library
        // still asked the server for.
        Files.write(half.toPath(), Arrays.copyOf(big, big.length / 2));
        System.out.println("already there: " + half + " (" + half.length() + " bytes)");

        // Each downfile entry carries the url, a path relative to the files directory, the exact
        // byte count and the md5 the landed file must have; priority and callback_interval are
        // passed through as given.
        JSONObject job = new JSONObject()
                .put("methodId", "download").put("projectid", "g97").put("downloadid", "example-1")
                .put("type", "other").put("priority", 5).put("callback_interval", 1)
                .put("downfile", new JSONArray()
                        .put(new JSONObject().put("targeturl", base + "big.bin").put("filepath", "example/big.bin")
                                .put("size", big.length).put("hash", md5(big)))
                        .put(new JSONObject().put("targeturl", base + "small.bin").put("filepath", "example/small.bin")
                                .put("size", small.length).put("hash", md5(small))));
        // Returns once the finish callback named __DOWNLOAD_END__ arrives; the checks below run
        // only after that.
        send(job.toString(), new Printer("__DOWNLOAD_END__"));
        System.out.println("requests the server saw: " + server.hits);
        // For each file prints its length and md5, to compare with the size and hash sent, and
        // whether its .tmp sibling still exists.
        for (String name : new String[]{"big.bin", "small.bin"}) {
            File f = new File(dir, "example/" + name);
            System.out.println("landed " + f + " (" + f.length() + " bytes, md5 " + md5(Files.readAllBytes(f.toPath()))
                    + "), tmp left: " + new File(f.getPath() + ".tmp").exists());
        }

        // The version command is awaited on any finish callback, since it names no file to wait
        // for.
        send("{\"methodId\":\"downloadversion\"}", new Printer(null));
        // Stopped only at the end of the test: the cancel in nothingLeftRunning runs afterwards
        // and sends no request to this server.
        server.stop();
    }

    /**
     * A patch job through two mirrors. The served config (fetched by downloadinit) lists
     * both loopback servers as mirrors of the CDN name and maps the name itself to loopback; merging
     * is on, so nearby pieces of one file come in one range, reported grouped.
     */
    @Test
    public void patchJobThroughMirrors() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The g97 subfolder makes files reachable under /g97/ on both servers, which serve the
        // same folder.
        File folder = Files.createTempDirectory("mirror").toFile();
        new File(folder, "g97").mkdirs();
        byte[] patch = fill(folder, "g97/patch.bin", 4_000);
        byte[] whole = fill(folder, "g97/whole.bin", 3_000);
        byte[] whole2 = fill(folder, "g97/whole2.bin", 2_000);
        FileServer one = new FileServer(folder).start();
        FileServer two = new FileServer(folder).start();
        JSONObject config = new JSONObject().put("projectid", "g97")
                .put("mirror", new JSONObject().put("gdl", new JSONArray()
                        .put(new JSONObject().put("host", "127.0.0.1:" + one.port()).put("score", 2))
                        .put(new JSONObject().put("host", "127.0.0.1:" + two.port()).put("score", 1))))
                .put("hosts", new JSONObject().put("g97.gdl.vendor-cdn.test", new JSONArray().put("127.0.0.1")));
        // Written into the served folder, so server one answers /g97.json with it.
        Files.write(new File(folder, "g97.json").toPath(), config.toString().getBytes());
        System.out.println("config served: " + config);

        DownloadManager.init(context);
        String init = new JSONObject().put("methodId", "downloadinit").put("projectid", "g97")
                .put("configurl", "http://127.0.0.1:" + one.port() + "/g97.json").toString();
        System.out.println("process " + init + " (answers only if the fetch fails)");
        // Not awaited: as the printed note says, this command answers only when the fetch fails,
        // so waiting on it would time out when the fetch succeeds.
        DownloadManager.process(init, new Printer(null));
        // The urls use the mapped host name with server two's port, so they reach loopback whether
        // or not a mirror replaces them; the hit lists printed at the end show which server took
        // each request.
        String cdn = "http://g97.gdl.vendor-cdn.test:" + two.port() + "/g97/";
        JSONArray files = new JSONArray()
                .put(new JSONObject().put("targeturl", cdn + "whole.bin").put("filepath", "mirror/whole.bin")
                        .put("size", whole.length).put("hash", md5(whole)))
                .put(new JSONObject().put("targeturl", cdn + "whole2.bin").put("filepath", "mirror/whole2.bin")
                        .put("size", whole2.length).put("hash", md5(whole2)));
        // Pairs of first and last offsets into the 4,000-byte patch: [0,300), [300,600),
        // [700,1000), [1000,1500), [3000,4000); the gaps between neighbours are 0, 100, 0 and 1500
        // bytes, to compare with mergespace 200 and mergemax 2000.
        long[] cuts = {0, 300, 300, 600, 700, 1000, 1000, 1500, 3000, 4000};
        for (int i = 0; i < cuts.length; i += 2) {
            // Each pair becomes its own entry, piece0 to piece4, all with the same url; the hash
            // covers bytes first through last minus 1, since copyOfRange excludes its end, so
            // piece0 is bytes 0 to 299.
            files.put(new JSONObject().put("targeturl", cdn + "patch.bin").put("filepath", "mirror/piece" + i / 2)
                    .put("first", cuts[i]).put("last", cuts[i + 1])
                    .put("hash", md5(Arrays.copyOfRange(patch, (int) cuts[i], (int) cuts[i + 1]))));
        }
        // A patch job with merging switched on; mergemax, mergespace and callback_interval are
        // passed through as given, and the call returns on the __DOWNLOAD_END__ callback.
        send(new JSONObject().put("methodId", "download").put("projectid", "g97").put("downloadid", "example-patch")
                .put("type", "patch").put("mergemode", true).put("mergemax", 2000).put("mergespace", 200)
                .put("callback_interval", -1).put("downfile", files).toString(), new Printer("__DOWNLOAD_END__"));
        // Each server's hit list shows which requests went to that mirror.
        System.out.println("mirror 127.0.0.1:" + one.port() + " saw: " + one.hits);
        System.out.println("mirror 127.0.0.1:" + two.port() + " saw: " + two.hits);
        one.stop();
        two.stop();
    }

    /**
     * The server cuts one body short and the network drops while the item waits to
     * retry, then comes back; the example plays Android's part (its clock and its connectivity).
     * Then energy mode "low" rebuilds the worker and client, and a job runs again.
     */
    @Test
    public void retryNetworkLossAndEnergyMode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's SystemClock does not move on its own, so this thread advances it 20 ms for
        // every 20 ms of real sleep, letting delays measured on it, such as the wait before a
        // retry, elapse while the test blocks.
        Thread clock = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // The InterruptedException clears the interrupt flag, so the loop condition
                    // would not see it; returning here is what ends the thread when
                    // clock.interrupt() runs at the end of the test.
                    return;
                }
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            }
        });
        clock.start();
        File folder = Files.createTempDirectory("flaky").toFile();
        byte[] data = fill(folder, "cut.bin", 600_000);
        FileServer server = new FileServer(folder).start();
        // The next response for /cut.bin is cut after 200,000 of its 600,000 bytes, which forces
        // one retry of this item.
        server.cutNext("/cut.bin", 200_000);
        DownloadManager.init(context);
        // Taken from ContextRef.get(), the context stored at init, so the shadow edited below
        // belongs to the same ConnectivityManager the library listens on.
        ConnectivityManager cm = (ConnectivityManager) ContextRef.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (shadowOf(cm).getNetworkCallbacks().isEmpty()) {
            // Robolectric empties the connectivity registry between test methods: listen again as init did.
            ConnectivityUtil.init(ContextRef.get());
        }
        // Kept to restore the network after it is dropped below.
        NetworkInfo network = cm.getActiveNetworkInfo();
        CountDownLatch retried = new CountDownLatch(1);
        CountDownLatch lost = new CountDownLatch(1);
        // Keeps the base behaviour, so the latch still opens on __DOWNLOAD_END__, and opens two
        // more latches when the retry and network-lost markers arrive, letting the test act at
        // each stage.
        Printer printer = new Printer("__DOWNLOAD_END__") {
            @Override
            public void onFinish(JSONObject json) {
                super.onFinish(json);
                if ("__DOWNLOAD_RETRY__".equals(json.optString("filename"))) {
                    retried.countDown();
                } else if ("__DOWNLOAD_NETWORK_LOST__".equals(json.optString("filename"))) {
                    lost.countDown();
                }
            }
        };
        // network_timeout is passed through as given; size and hash let the landed file be checked
        // against the 600,000 bytes written.
        JSONObject job = new JSONObject().put("methodId", "download").put("projectid", "g97")
                .put("downloadid", "example-flaky").put("type", "other").put("network_timeout", 20_000)
                .put("downfile", new JSONArray().put(new JSONObject().put("targeturl", "http://127.0.0.1:"
                        + server.port() + "/cut.bin").put("filepath", "flaky/cut.bin").put("size", data.length)
                        .put("hash", md5(data))));
        System.out.println("process " + job + " (the server cuts the body after 200000 bytes)");
        DownloadManager.process(job.toString(), printer);
        // The boolean from await is ignored: after 30 s the test goes on regardless, and the final
        // printer.await still bounds the whole run.
        retried.await(30, TimeUnit.SECONDS);
        System.out.println("network drops");
        // With no active network info the library should report the loss; the test waits for that
        // marker before bringing the network back.
        shadowOf(cm).setActiveNetworkInfo(null);
        lost.await(30, TimeUnit.SECONDS);
        System.out.println("network returns");
        shadowOf(cm).setActiveNetworkInfo(network);
        // Restoring the NetworkInfo alone notifies nobody, so onAvailable is called on every
        // registered callback, as the system would when the network returns.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        printer.await();
        System.out.println("requests the server saw: " + server.hits);
        File f = new File(context.getExternalFilesDir(null), "flaky/cut.bin");
        // The length and md5 should equal 600,000 and the hash sent, showing that the item was
        // completed after the cut and the outage.
        System.out.println("landed " + f.length() + " bytes, md5 " + md5(Files.readAllBytes(f.toPath())));

        System.out.println("process {\"methodId\":\"downloadbound\",\"mode\":\"low\"}");
        // No callback is passed, so nothing can be awaited for this command; the loop below polls
        // the flag instead.
        DownloadManager.process("{\"methodId\":\"downloadbound\",\"mode\":\"low\"}", null);
        // a job sent before the switch has run could go to the worker being torn down
        for (int i = 0; i < 100 && !DlHandlerThread.boundToLowerCpu; i++) {
            Thread.sleep(50);
        }
        // Reuses the first job through JSON copies, so the original objects stay unchanged, and
        // changes only downloadid, threadnum and filepath; the new path flaky/again.bin keeps the
        // earlier file from being reused.
        send(new JSONObject(job.toString()).put("downloadid", "example-low").put("threadnum", 2)
                .put("downfile", new JSONArray().put(new JSONObject(job.getJSONArray("downfile").get(0).toString())
                        .put("filepath", "flaky/again.bin"))).toString(), new Printer("__DOWNLOAD_END__"));
        // Prints the worker's thread name, the lower-priority flag and the client's dispatcher
        // limit, as they stand after the low-mode switch.
        System.out.println("worker thread " + Worker.getWorkerInstance().getLooper().getThread().getName()
                + " at lower priority: " + DlHandlerThread.boundToLowerCpu + ", client max requests "
                + DownloadClient.getClient(null).dispatcher().getMaxRequests());
        // Switches back to normal mode and again waits up to about 5 s for the flag to clear
        // before the server and the clock thread are stopped.
        DownloadManager.process("{\"methodId\":\"downloadbound\",\"mode\":\"normal\"}", null);
        for (int i = 0; i < 100 && DlHandlerThread.boundToLowerCpu; i++) {
            Thread.sleep(50);
        }
        server.stop();
        clock.interrupt();
    }
}
