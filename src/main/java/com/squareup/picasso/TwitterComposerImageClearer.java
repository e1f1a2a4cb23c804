package com.squareup.picasso;

import android.content.Context;
import android.text.TextUtils;

public class TwitterComposerImageClearer {
    // Placed in Picasso's package to reach its package-private memory cache.
    public static void clearCache(Context context, String url) {
        if (!TextUtils.isEmpty(url) && null != context) {
            // Any failure while clearing is swallowed, so eviction is best-effort and never
            // reaches the caller.
            try {
                Picasso.with(context).cache.clearKeyUri(url);
            } catch (Throwable th) {
            }
        }
    }
}
