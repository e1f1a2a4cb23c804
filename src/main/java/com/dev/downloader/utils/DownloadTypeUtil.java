/*
 * Maps a download URL to a DownloadType value and answers, per file, which download steps apply to
 * its type. parseType inspects the dot-separated pieces of the URL, and the other helpers only
 * combine the type predicates of DownFile or BaseModel.
 */
package com.dev.downloader.utils;

import android.text.TextUtils;

import com.dev.downloader.constant.DownloadType;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;

/**
 * 对于不同的更新文件使用不同的下载方式
 */
public class DownloadTypeUtil {
    /**
     * Only these four values count as base types; Gdl and Gph return false.
     */
    public static boolean isValidBaseType(String type) {
        return DownloadType.Other.value.equals(type) ||
                DownloadType.Patch.value.equals(type) ||
                DownloadType.List.value.equals(type) ||
                DownloadType.Update.value.equals(type);
    }

    public static String parseType(String url) {
        String baseType;
        if (TextUtils.isEmpty(url)) {
            baseType = DownloadType.Other.value;
        }
        else if ((url.contains(".vendor-cdn.") || url.contains(".vendor-mirror."))) {
            // The regex escape splits on literal dots; the scheme and first host label stay joined
            // in split[0].
            String split[] = url.split("\\.");
            // A split with fewer than three pieces, possible when the marker ends the URL and
            // trailing empty pieces are dropped, falls back to Patch.
            if (split.length > 2) {
                if (TextUtils.equals("update", split[1])) {
                    baseType = DownloadType.Update.value;
                }
                else if (TextUtils.equals("gdl", split[1])) {
                    baseType = DownloadType.Gdl.value;
                }
                else if (TextUtils.equals("gph", split[1])) {
                    baseType = DownloadType.Gph.value;
                }
                else if (TextUtils.equals("gsf", split[1])) {
                    // "gsf" yields the Gph value as well.
                    baseType = DownloadType.Gph.value;
                }
                else {
                    baseType = DownloadType.Patch.value;
                }
            }
            else {
                baseType = DownloadType.Patch.value;
            }
        }
        else {
            baseType = DownloadType.Patch.value;
        }
        return baseType;
    }

    public static boolean shouldUseHostConfig(DownFile df) {
        return !df.isOtherType();
    }

    public static boolean hasRetryMode(DownFile df) {
        return !df.isOtherType();
    }

    public static boolean shouldDoConfig(BaseModel model) {
        return !model.isOtherType();
    }

    public static boolean shouldDoHead(DownFile df) {
        return df.isPatchType();
    }

    public static boolean shouldFirstLast(DownFile df) {
        // List-type files never use first/last ranges, even when the file reports first/last type.
        return !df.isListType() && df.isFirstLastType();
    }

    public static boolean shouldContinueFromBreakPoint(DownFile df) {
        // Resuming is ruled out for list-type files and in rammode; otherwise it follows dlParted.
        return !df.isListType() && !df.base.rammode && df.dlParted();
    }

}
