/*
 * Runs one file of a group: startTask checks space and sends the request, and onResponse hands the
 * body to the response IO, then checks the written file through the DownFile IO. Results go
 * through the Worker, which calls back onFinish, onError, retry or restart on its thread. onError
 * then picks a mirror or backup-client retry or makes the single report. State 12 marks a cancel,
 * and every entry point checks it so a late HTTP callback does nothing. A split file sends no
 * request of its own. Its parts run as SplitItemTasks and call onPartProgress and onPartDone, and
 * once all have reported, join concatenates their tmp files and checks the result once.
 */
package com.dev.downloader.task;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.callback.StateCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.io.IoFactory;
import com.dev.downloader.model.ConfigModel2;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.RamLimitCount;
import com.dev.downloader.model.RtHttpCodeRecordInfo;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.ErrorStateUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;
import com.dev.downloader.utils.Untitles;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * One file of a group: its request, the response handed to the IOs, and its result. HTTP callbacks
 * run on OkHttp's threads and hand over to the worker thread, where every state callback is made.
 */
public class ItemTask implements Callback {

    private static final String TAG = ItemTask.class.getSimpleName();
    /**
     * Mode retries after a final failure: the next mirror if there is one, else a backup client.
     */
    public static final short MAX_MODE_RETRY = 3;

    public final DownFile downFile;
    public final WeakReference<GroupTask> groupRef;
    public StateCallback callback;
    public RtHttpCodeRecordInfo groupReport;
    public MultiRangeState multiRangeState = MultiRangeState.None;
    /**
     * The range string and the parent and child roles used for multi-range downloads.
     */
    public String multiRange;
    public ItemTask[] multiChildTasks;
    /**
     * -100 not reading, -1 reading the body, 12 cancelled, 0 reported.
     */
    public volatile int state = -100;
    public volatile ErrorState finishState = ErrorState.Ready;
    public long bytesTotal;
    public long bytesRead;
    public long bytesTransfer;
    public boolean checkSuc;
    public byte[] bytes;
    public final StringBuilder exMsg = new StringBuilder();
    public final Retry retry = new Retry();
    /**
     * Per-attempt fields reset by resetForRetry; 999 stands for no HTTP answer yet.
     */
    public String range = "[]";
    public int httpCode = 999;
    public String pickIp = "";

    /**
     * Non-null only after split(); then this task sends no request of its own.
     */
    protected SplitItemTask[] parts;
    private volatile Call call;
    /**
     * Set when a failure came with the network gone past network_timeout; onError then cancels the
     * whole group instead of retrying.
     */
    private volatile boolean networkBreak;

    public ItemTask(DownFile downFile, GroupTask group) {
        this.downFile = downFile;
        this.groupRef = new WeakReference<>(group);
        // 0 means the size is unknown; onResponse then takes it from the response.
        this.bytesTotal = Math.max(0, downFile.size());
    }

    public void setCallback(StateCallback callback) {
        this.callback = callback;
    }

    /**
     * Children are fetched by their parent. A file the local check found correct is reported at
     * once; otherwise the space is checked and the request goes out (split files: their parts).
     */
    public void startTask(RamLimitCount ramLimit) {
        if (MultiRangeState.Child == multiRangeState || 12 == state) {
            return;
        }
        // A file the local check already accepted goes straight to the finish path without a
        // request.
        if (downFile.dlFinished()) {
            Worker.getWorkerInstance().onSyncFinish(this);
            return;
        }
        if (parts != null) {
            for (SplitItemTask part : parts) {
                part.startTask(ramLimit);
            }
            return;
        }
        downFile.onDlStart();
        final File dir = new File(downFile.tmpfilepath).getParentFile();
        // Only the bytes still missing need to fit: 100 MB total with a 40 MB tmp file needs 60 MB
        // free. RAM mode writes nothing to disk and skips the check.
        if (!downFile.base.rammode && dir != null && dir.getUsableSpace() < bytesTotal - Math.max(0, downFile.tmpFileLength())) {
            finishState = ErrorState.SpaceNotEnough;
            Worker.getWorkerInstance().onSpaceNotEnough(this);
            return;
        }
        request(DownloadClient.getClient(downFile.base));
    }

    private void request(OkHttpClient client) {
        // Repeated here because restart paths reach request() without startTask.
        downFile.onDlStart();
        try {
            final Request request = new Request.Builder()
                    .url(Untitles.getEncodedUrl(Untitles.getUrl(downFile.base, downFile.targeturl)))
                    .tag(ItemTask.class, this)
                    .tag(DownFile.class, downFile)
                    .build();
            call = client.newCall(request);
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, e + " ### " + downFile);
            exMsg.append("#").append(e.getMessage());
            finishState = ErrorState.LinkError;
            Worker.getWorkerInstance().onError(this);
            return;
        }
        call.enqueue(this);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Closes the body of a response that arrived after a cancel.
        if (12 == state) {
            response.close();
            return;
        }
        httpCode = response.code();
        // 416 is let through: the range starts at the end of the tmp file, meaning the data is
        // already complete.
        if (!response.isSuccessful() && 416 != httpCode) {
            finishState = ErrorState.LinkError;
            exMsg.append("#http ").append(httpCode);
            response.close();
            Worker.getWorkerInstance().onError(this);
            return;
        }
        final boolean resumed = DownloadTypeUtil.shouldContinueFromBreakPoint(downFile);
        if (416 == httpCode) {
            // All bytes are already on disk, so progress starts at the tmp length, and with an
            // unknown size that length becomes the total.
            bytesRead = Math.max(0, downFile.tmpFileLength());
            if (bytesTotal <= 0) {
                bytesTotal = bytesRead;
            }
        } else if (bytesTotal <= 0) {
            // On a resumed 206 the body holds only the rest: 60 bytes of content plus a 40-byte
            // tmp file gives a total of 100.
            bytesTotal = Untitles.getContentLength(response) + (206 == httpCode && resumed ? downFile.tmpFileLength() : 0);
        }
        // -1 marks that the body is being read, in line with the state values above.
        state = -1;
        boolean ok = false;
        try {
            // The response is always closed, even when the IO throws; a false result skips the
            // file check.
            ok = IoFactory.newResponseIo(this).onResponse(call, response);
        } catch (IOException e) {
            ErrorStateUtil.setErrorCode(this, e);
        } finally {
            response.close();
        }
        if (ok) {
            finishState = IoFactory.newDownFileIo(this).process();
            // checkSuc is set only when the written file passed the DownFile IO's check.
            checkSuc = ErrorState.Success == finishState;
        }
        afterAttempt();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (12 == state) {
            return;
        }
        ErrorStateUtil.setErrorCode(this, e);
        exMsg.append("#").append(e.getClass().getSimpleName()).append(":").append(e.getMessage());
        if (!networkUsable()) {
            // Waits here, on OkHttp's thread, until the network returns or network_timeout passes.
            Worker.getWorkerInstance().onNetworkLost(this);
            if (NetworkTimeoutRetryUtil.getInstance().poll(downFile.base)) {
                Worker.getWorkerInstance().retry(this);
                return;
            }
            // Past network_timeout the failure stops retrying, and onError ends the group.
            networkBreak = true;
        }
        Worker.getWorkerInstance().onError(this);
    }

    private boolean networkUsable() {
        return ConnectivityUtil.isNetworkAvailable() && (!downFile.base.wifionly || ConnectivityUtil.isWifiAvailable());
    }

    private void afterAttempt() {
        if (12 == state) {
            return;
        }
        if (ErrorState.WriteRetry == finishState) {
            // The count is read before retry() so the posted callback reports this attempt's
            // total.
            final short count = retry.total;
            // Posted to the worker thread because state callbacks are only made there; the cancel
            // check runs again when it executes.
            Worker.getWorkerInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (12 != state) {
                        callback.onDownloadRetry(count);
                    }
                }
            });
            Worker.getWorkerInstance().retry(this);
        } else if (ErrorState.Success == finishState) {
            Worker.getWorkerInstance().onFinish(this);
        } else {
            Worker.getWorkerInstance().onError(this);
        }
    }

    public void onProgress() {
        if (12 != state) {
            callback.onProgress();
        }
    }

    public void onFinish() {
        if (12 == state) {
            return;
        }
        finishState = ErrorState.Success;
        checkSuc = true;
        report();
    }

    /**
     * A final failure: a network break ends the group; patch and list files get mode retries
     * first; anything else is reported.
     */
    public void onError() {
        if (12 == state) {
            return;
        }
        final GroupTask group = groupRef.get();
        if (networkBreak) {
            networkBreak = false;
            if (group != null) {
                group.cancelForNetworkBreak();
            }
            return;
        }
        // Mode retries apply to patch and list files only, and not to lack of space, since another
        // host would not help.
        if (DownloadTypeUtil.hasRetryMode(downFile) && retry.mode < MAX_MODE_RETRY
                && ErrorState.SpaceNotEnough != finishState) {
            // The pre-increment gives listeners 1, 2 and 3 for the three mode retries.
            callback.onDownloadRetry(++retry.mode);
            final ConfigModel2 config = downFile.base.config;
            // A config without mirrors always answers -1; otherwise changeIndex picks from the
            // mirrors not yet in mirrorBit.
            final short next = config == null ? -1
                    : config.changeIndex(downFile.targeturl, downFile.getMirrorIndex(), downFile.mirrorBit);
            LogUtil.w(TAG, "mode retry " + retry.mode + " after " + finishState + ", mirror " + next + " ### " + downFile);
            if (next >= 0) {
                downFile.setMirrorIndex(next);
                restart();
            } else {
                // No mirror left: the Worker restarts through a backup client, and a read timeout
                // asks for the doubled read timeout.
                downFile.setMirrorIndex((short) -1);
                Worker.getWorkerInstance().modeRetry(this, ErrorState.ReadContentTimeout == finishState);
            }
            return;
        }
        report();
    }

    /**
     * The one final report of this item (split parts report to their file instead).
     */
    protected void report() {
        // 0 marks this item as reported; onPartDone waits for every part to reach it.
        state = 0;
        if (groupReport != null) {
            groupReport.append(this);
        }
        if (ErrorState.Success == finishState) {
            callback.onFinish(this);
        } else {
            callback.onError(this, finishState);
        }
    }

    public void restart() {
        if (resetForRetry()) {
            request(DownloadClient.getClient(downFile.base));
        }
    }

    /**
     * Same as restart, through a backup client (its own resolver, no mirror host); a long timeout
     * doubles the read timeout after a read timed out.
     */
    public void modeRestart(boolean longTimeout) {
        if (resetForRetry()) {
            OkHttpClient client = DownloadClient.getBackupClient(downFile.base, retry.mode);
            if (longTimeout) {
                // For example, a 30 s read timeout becomes 60 s for this attempt only; the shared
                // client is not changed.
                client = client.newBuilder().readTimeout(client.readTimeoutMillis() * 2L, TimeUnit.MILLISECONDS).build();
            }
            request(client);
        }
    }

    private boolean resetForRetry() {
        if (12 == state) {
            return false;
        }
        // Only per-attempt fields are reset; bytesTotal, retry counters and exMsg carry over to
        // the next attempt.
        state = -100;
        finishState = ErrorState.Ready;
        httpCode = 999;
        range = "[]";
        return true;
    }

    public void onNetworkLost() {
        if (12 != state) {
            callback.onNetworkLost();
        }
    }

    public void onSpaceNotEnough() {
        // Unlike other callbacks this one has no cancel check; the group is cancelled right after.
        callback.onSpaceNotEnough();
        final GroupTask group = groupRef.get();
        if (group != null) {
            group.cancelForNotEnoughSpace();
        }
    }

    /**
     * No callback here: the group reports a cancel once itself.
     */
    public void cancel() {
        // State is set before the call is cancelled, so the onFailure that the cancel triggers
        // sees 12 and returns.
        state = 12;
        finishState = ErrorState.Cancel;
        final Call c = call;
        if (c != null) {
            c.cancel();
        }
        if (parts != null) {
            for (SplitItemTask part : parts) {
                part.cancel();
            }
        }
    }

    /**
     * Fetches the file in parts of the config's split count; the parts' tmp files are joined into
     * this file's tmp file and checked once.
     */
    public void split(long size) {
        // At least two parts. Step is the ceiling of size/n and count the parts needed at that
        // step: 10 bytes in 3 gives [0,4), [4,8), [8,10), while 5 bytes in 4 gives a step of 2 and
        // only 3 parts.
        final int n = Math.max(2, downFile.base.config.fileSplit.count);
        // Ranges are absolute, so a range file is split inside its own [first, last).
        final long begin = downFile.isFirstLastType() ? downFile.first : 0;
        final long step = (size + n - 1) / n;
        final int count = (int) ((size + step - 1) / step);
        parts = new SplitItemTask[count];
        for (int k = 0; k < count; k++) {
            final long first = begin + k * step;
            // The last part's end is clamped to begin + size so the parts exactly cover the file.
            parts[k] = new SplitItemTask(downFile.newPart(k, first, Math.min(begin + size, first + step)), groupRef.get(), this);
        }
        LogUtil.i(TAG, "split into " + count + " parts ### " + downFile);
    }

    void onPartProgress() {
        long read = 0;
        // Sums the parts' progress so the file reports one combined figure.
        for (SplitItemTask part : parts) {
            read += part.bytesRead;
        }
        bytesRead = read;
        onProgress();
    }

    /**
     * Called on the worker thread as each part ends; once all have, the file is joined, checked and
     * reported.
     */
    void onPartDone() {
        if (12 == state) {
            return;
        }
        ErrorState result = ErrorState.Success;
        long transfer = 0;
        for (SplitItemTask part : parts) {
            // Returns until every part has reported; only the call after the last part continues.
            if (0 != part.state) {
                return;
            }
            transfer += part.bytesTransfer;
            // The file's HTTP answer for the report: a failed part's, else the last part's.
            if (ErrorState.Success != part.finishState || ErrorState.Success == result) {
                httpCode = part.httpCode;
                pickIp = part.pickIp;
            }
            // The file's result is the last failed part's state, or Success when all parts
            // succeeded.
            if (ErrorState.Success != part.finishState) {
                result = part.finishState;
            }
        }
        bytesTransfer = transfer;
        // Parts are joined only when all succeeded; failed parts' tmp files are left in place.
        if (ErrorState.Success == result) {
            result = join();
        }
        finishState = result;
        checkSuc = ErrorState.Success == result;
        report();
    }

    private ErrorState join() {
        final File tmp = new File(downFile.tmpfilepath);
        // Parts are appended in index order, which is their range order, into this file's tmp
        // file, replacing its old content.
        try (okio.BufferedSink sink = okio.Okio.buffer(okio.Okio.sink(tmp))) {
            for (SplitItemTask part : parts) {
                final File pf = new File(part.downFile.tmpfilepath);
                try (okio.Source source = okio.Okio.source(pf)) {
                    sink.writeAll(source);
                }
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "join: " + e);
            return ErrorState.WriteFileError;
        }
        // Part files are deleted only after the whole join succeeded; delete results are not
        // checked.
        for (SplitItemTask part : parts) {
            new File(part.downFile.tmpfilepath).delete();
        }
        // The joined file is checked once as a whole against this file's hash.
        return IoFactory.newDownFileIo(this).process();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + downFile + ", state=" + state + ", " + finishState + "}";
    }

    /**
     * Write retries: consecutive failures without a good response start (reset), and a total
     * per item, so a body that is always cut short ends. mode counts the mode retries.
     */
    public static class Retry {
        public static final short MAX_CONSECUTIVE = 3;
        public static final short MAX_TOTAL = 10;
        short count;
        short total;
        short mode;

        public synchronized boolean writeRetry() {
            // Short-circuit: once count passes its limit, total is not raised. The fourth failure
            // in a row returns false at once, and ten successful retries end any later one.
            return ++count <= MAX_CONSECUTIVE && ++total <= MAX_TOTAL;
        }

        public synchronized void reset() {
            // Clears only the consecutive count; total keeps counting across good responses.
            count = 0;
        }
    }
}
