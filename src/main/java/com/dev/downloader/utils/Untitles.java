/*
 * Static helpers for the downloader: a factory for named DlThreads, lenient number parsing,
 * recursive directory creation, URL rewriting and matching, random digit strings, decimal flooring
 * and collecting a group's download hosts.
 */
package com.dev.downloader.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.dev.downloader.model.BaseModel;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.thread.DlThread;
import okhttp3.HttpUrl;
import okhttp3.Response;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Untitles {

    private static final String TAG = Untitles.class.getSimpleName();

    public static ThreadFactory threadFactory(final String name, final boolean daemon) {
        return new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                Thread result = new DlThread(runnable, name);
                result.setDaemon(daemon);
                return result;
            }
        };
    }

    /**
     * A missing or non-numeric content-length header makes parseLong throw, which is logged and
     * yields 0.
     */
    public static long getContentLength(Response response) {
        long result = 0;
        try {
            result = Long.parseLong(response.header("content-length"));
        } catch (Exception e) {
            LogUtil.w(TAG, "" + e);
        }
        return result;
    }

    /**
     * Returns 0 for null or non-numeric input.
     */
    public static long get(String source) {
        long ret = 0;
        try {
            ret = Long.parseLong(source);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Creates missing ancestors first, recursing until it reaches an existing directory or a null
     * parent; a failed mkdir is only logged.
     */
    public static void mkdir(File file) {
        if (file == null) {
            return;
        }
        if (!file.exists()) {
            mkdir(file.getParentFile());
            boolean result = file.mkdir();
            if (!result) {
                LogUtil.e(TAG, "mkdir [" + file + "] fail");
            }
        }
    }

    public static String getEncodedUrl(String url) {
        int offset = url.lastIndexOf("/");
        if (offset < 0) {
            return url;
        }
        String subUrl = url.substring(offset + 1);
        try {
            String newStr = Uri.encode(subUrl, ":/\\?=&%@!$'`|~()*,-<>");
            if (!TextUtils.equals(subUrl, newStr)) {
                url = url.replace("/" + subUrl, "/" + newStr);
            }
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * For overseas models, every occurrence of the first literal is rewritten to the second.
     */
    public static String getUrl(BaseModel model, String url) {
        if (model.isOversea()) {
            url = url.replace("netease", "easebar");
        }
        return url;
    }

    public static String getUrl(int overseas, String url) {
        if (overseas > 0) {
            url = url.replace("netease", "easebar");
        }
        return url;
    }

    /**
     * The whole string must match an http, https, ftp or file URL pattern; a matching prefix is
     * not enough.
     */
    public static boolean isHttpsUrl(String source) {
        Pattern pattern = Pattern.compile("\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~()_|!:,.;`<>\\\\]*[-a-zA-Z0-9+&@#/%?=~()_|!:,.;`<>\\\\]");
        Matcher matcher = pattern.matcher(source);
        return matcher.matches();
    }

    public static String getFixLenthString(int strLength) {
        Random random = new Random();
        // (1 + r) lies in [1, 2), so dropping the leading 1 leaves strLength digits. Example:
        // strLength 3 and r 0.4567 give 1456.7, which becomes "456".
        double scaled = (1 + random.nextDouble()) * Math.pow(10, strLength);
        String fixLenthString = String.valueOf(scaled);
        return fixLenthString.substring(1, strLength + 1);
    }

    //向下取整保留4位小数
    public static double get4(double source) {
        BigDecimal bigDecimal = BigDecimal.valueOf(source);
        // ROUND_FLOOR rounds toward negative infinity: 3.14159 becomes 3.1415 and -1.23451 becomes
        // -1.2346.
        BigDecimal result = bigDecimal.setScale(4, BigDecimal.ROUND_FLOOR);
        return result.doubleValue();
    }

    public static float get2(float source) {
        // Going through Float.toString avoids the float's long binary expansion, so 1.239f floors
        // to 1.23.
        BigDecimal bigDecimal = new BigDecimal(Float.toString(source));
        BigDecimal result = bigDecimal.setScale(2, BigDecimal.ROUND_FLOOR);
        return result.floatValue();
    }

    public static HashSet<String> getHostSet(GroupTask task) {
        HashSet<String> hostSet = new HashSet<>();
        if (task == null) {
            return hostSet;
        }
        for (ItemTask itemTask : task.itemTasks) {
            // HttpUrl.get throws on a malformed URL; a host shared by several files appears once.
            hostSet.add(HttpUrl.get(itemTask.downFile.targeturl).host());
        }
        return hostSet;
    }

}
