/*
 * Builds the OkHttp clients that downloads run on and keeps them in one lazily created instance
 * shared by all callers. The primary client and up to three backup clients share a single
 * dispatcher, so the request limits set through setCnt cover all of them. Backups resolve names
 * with the backup DNS and leave out the host-replacing interceptor. Each client records on its
 * ItemTask the address it connected to. destroy drops the clients and the instance, so the next
 * call builds fresh ones using that call's model.
 */
package com.dev.downloader;

import com.dev.downloader.interceptor.HeaderInterceptor;
import com.dev.downloader.interceptor.HostTakePlaceInterceptor;
import com.dev.downloader.interceptor.LoggingInterceptor;
import com.dev.downloader.interceptor.NetworkCheckInterceptor;
import com.dev.downloader.interceptor.OrbitClientBackupDns;
import com.dev.downloader.interceptor.OrbitClientDns;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.OkClientSslSettings;
import com.dev.downloader.utils.Untitles;
import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadClient {
    private static final short MAX_BACKUP = 3;
    private OkHttpClient okHttpClient;
    private OkHttpClient[] backupOkHttpClients = null;

    private volatile static DownloadClient instance = null;

    /**
     * Double-checked locking on the volatile field: timeouts come from the model of the first call
     * only, and later calls just raise the dispatcher limits through setCnt; a null model leaves
     * the limits alone.
     */
    private static DownloadClient getInstance(BaseModel baseModel) {
        if (null == instance) {
            synchronized (DownloadClient.class) {
                if (null == instance) {
                    instance = new DownloadClient(baseModel);
                }
            }
        }
        if (null != baseModel) {
            instance.setCnt(baseModel.threadnum);
        }

        return instance;
    }

    public static OkHttpClient getClient(BaseModel baseModel) {
        return getInstance(baseModel).okHttpClient;
    }

    /**
     * The slot is picked modulo MAX_BACKUP, so i = 4 returns the client in slot 1, and that client
     * is built on first use.
     */
    public static OkHttpClient getBackupClient(BaseModel baseModel, short i) {
        return getInstance(baseModel).checkBackup(baseModel, i);
    }

    /**
     * A network interceptor: records on the item the address its request went to.
     */
    private static final Interceptor PICK_IP = chain -> {
        // Requests without an ItemTask tag pass through unchanged.
        ItemTask task = chain.request().tag(ItemTask.class);
        if (task != null && chain.connection() != null) {
            task.pickIp = chain.connection().route().socketAddress().getAddress().getHostAddress();
        }
        return chain.proceed(chain.request());
    };

    private DownloadClient(BaseModel baseModel) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Application interceptors run in the order added, before PICK_IP on the network side. The
        // pool has no core threads, no thread cap and a SynchronousQueue, so idle threads die
        // after 60 s and concurrency is bounded only by the dispatcher limits from setCnt.
        builder.addInterceptor(new LoggingInterceptor())
                .addInterceptor(new NetworkCheckInterceptor())
                .addInterceptor(new HeaderInterceptor())
                .addInterceptor(new HostTakePlaceInterceptor())
                .addNetworkInterceptor(PICK_IP)
                .dispatcher(new Dispatcher(new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), Untitles.threadFactory("OkHttp Dispatcher", false))))
                .dns(OrbitClientDns.instance)
                .cache(null);

        OkClientSslSettings.process(builder);
        if (baseModel != null) {
            builder.connectTimeout(baseModel.connectTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(baseModel.readTimeout, TimeUnit.MILLISECONDS);
        }
        okHttpClient = builder.build();
    }

    private static boolean didSetCnt;

    private void setCnt(int cnt) {
        Dispatcher dispatcher = okHttpClient.dispatcher();

        // The first call takes cnt as given; later calls can only raise the limit, e.g. current 4
        // and requested 2 keeps 4.
        if (didSetCnt) { // keep the larger of the current and the requested limit
            cnt = Math.max(dispatcher.getMaxRequests(), cnt);
        }

        // Floors keep the client usable: cnt 0 gives 1 request in total and 10 per host.
        dispatcher.setMaxRequests(Math.max(1, cnt));
        dispatcher.setMaxRequestsPerHost(Math.max(10, cnt));
        didSetCnt = true;
    }

    /**
     * Reusing the primary dispatcher means backup requests count against the same limits as
     * primary ones.
     */
    private OkHttpClient checkBackup(BaseModel baseModel, short i) {
        if (null == backupOkHttpClients) {
            backupOkHttpClients = new OkHttpClient[MAX_BACKUP];
        }

        i %= backupOkHttpClients.length;
        if (null == backupOkHttpClients[i]) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new LoggingInterceptor())
                    .addInterceptor(new NetworkCheckInterceptor())
                    .addInterceptor(new HeaderInterceptor())
                    .addNetworkInterceptor(PICK_IP)
                    .dispatcher(okHttpClient.dispatcher())
                    .dns(OrbitClientBackupDns.getInstance())
                    .cache(null);
            if (baseModel != null) {
                builder.connectTimeout(baseModel.connectTimeout, TimeUnit.MILLISECONDS)
                        .readTimeout(baseModel.readTimeout, TimeUnit.MILLISECONDS);
            }
            OkClientSslSettings.process(builder);
            backupOkHttpClients[i] = builder.build();
        }

        return backupOkHttpClients[i];
    }

    /**
     * getInstance(null) returns the existing instance without touching its limits; clearing
     * didSetCnt lets the next setCnt take its count as given.
     */
    public static void destroy() {
        if (instance != null) {
            getInstance(null).okHttpClient = null;
            getInstance(null).backupOkHttpClients = null;
            instance = null;
            didSetCnt = false;
        }
    }
}
