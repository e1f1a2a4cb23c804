/*
 * Holds download threads while the network is down until a recovery signal arrives or a timeout
 * passes. A thread in poll registers itself by incrementing one of two static counters, wifi-only
 * or normal, and waits on the matching queue for a token. recover posts a delayed message to the
 * Worker handler, and NtCallback then drains that counter, offering one token per registered
 * waiter. Both the drain and a timed-out waiter's cleanup lock the counter object, so they do not
 * interleave.
 */
package com.dev.downloader.utils;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.dev.downloader.model.BaseModel;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.thread.Worker;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 网络超时重试工具
 */

public class NetworkTimeoutRetryUtil {

    private final LinkedBlockingQueue<Byte> normalQueue;
    private final LinkedBlockingQueue<Byte> wifiOnlyQueue;

    /**
     * Double-checked locking in getInstance depends on this field being volatile, so other threads
     * see a fully built instance.
     */
    private static volatile NetworkTimeoutRetryUtil instance;
    /**
     * These are static so the static NtCallback can reach them; each counts the threads currently
     * waiting on the matching queue.
     */
    private static AtomicInteger normalCnt;
    private static AtomicInteger wifiOnlyCnt;

    private NetworkTimeoutRetryUtil() {
        this.normalQueue = new LinkedBlockingQueue<>();
        this.wifiOnlyQueue = new LinkedBlockingQueue<>();
        Worker.registerCallback(new NtCallback());
        normalCnt = new AtomicInteger(0);
        wifiOnlyCnt = new AtomicInteger(0);
    }

    public static NetworkTimeoutRetryUtil getInstance() {
        if (instance == null) {
            synchronized (NetworkTimeoutRetryUtil.class) {
                if (instance == null) {
                    instance = new NetworkTimeoutRetryUtil();
                }
            }
        }
        return instance;
    }

    private boolean offer(boolean wifiOnly) {
        LinkedBlockingQueue<Byte> queue = wifiOnly ? wifiOnlyQueue : normalQueue;
        return queue.offer((byte) 0);
    }

    public void recover(boolean wifiOnly) {
        // The wifi-only message also releases normal waiters in NtCallback; the waiters are
        // released 1500 ms after this call.
        int event = wifiOnly ? -350 : -351;
        Worker.getWorkerInstance().sendEmptyMessageDelayed(event, 1500);
    }

    /**
     * Returns true at once when the network is usable (and wifi too, for wifi-only models) or
     * below API 21. Otherwise it waits up to base.networkTimeout ms and returns whether a release
     * token arrived.
     */
    public boolean poll(BaseModel base) {
        boolean availabel;
        if (!ConnectivityUtil.isNetworkAvailable() || base.wifionly && !ConnectivityUtil.isWifiAvailable()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LinkedBlockingQueue<Byte> queue = base.wifionly ? wifiOnlyQueue : normalQueue;
                AtomicInteger counter = base.wifionly ? wifiOnlyCnt : normalCnt;
                Byte b = null;
                try {
                    // Counting before the wait lets a recovery message that arrives during the
                    // wait see this thread and offer its token.
                    counter.incrementAndGet();
                    b = queue.poll(base.networkTimeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A null token means timeout or interrupt. The increment is undone, so the
                // callback does not offer for a thread that left; if the callback counted this
                // thread off already, the token it left is taken instead.
                if (b == null) {
                    synchronized (counter) {
                        b = queue.poll();
                        if (b == null) {
                            counter.decrementAndGet();
                        }
                    }
                }
                availabel = b != null;
            } else {
                availabel = true;
            }
        } else {
            availabel = true;
        }
        return availabel;
    }

    /**
     * Sleeps 100 ms, then reports the task as network-lost to the Worker only if the network (or
     * wifi, for wifi-only) is still missing and the task state is not 12. An interrupted sleep is
     * logged and the check still runs.
     */
    public static void onDelayNetworkCheckAndCallback(ItemTask current) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            LogUtil.e("NetworkTimeoutRetryUtil", "exp delay err: " + e);
        }
        //rechecking
        if (!ConnectivityUtil.isNetworkAvailable() || current.downFile.base.wifionly && !ConnectivityUtil.isWifiAvailable()) {
            if(12 != current.state){
                Worker.getWorkerInstance().onNetworkLost(current);
            }
        }
    }

    private static class NtCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            boolean consumed = false;
            switch (msg.what) {
                case -350:
                    synchronized (wifiOnlyCnt) {
                        // Offers one token per counted waiter until the counter reaches zero;
                        // holding the lock keeps a timing-out poll from decrementing in between.
                        while (wifiOnlyCnt.get() > 0) {
                            wifiOnlyCnt.decrementAndGet();
                            NetworkTimeoutRetryUtil.getInstance().offer(true);
                        }
                    }
                    // wifi-only recovery also releases the normal waiters
                case -351:
                    synchronized (normalCnt) {
                        while (normalCnt.get() > 0) {
                            normalCnt.decrementAndGet();
                            NetworkTimeoutRetryUtil.getInstance().offer(false);
                        }
                    }
                    break;
                default:
                    break;
            }
            return consumed;
        }
    }
}
