/*
 * Installs a Picasso singleton backed by a 1 MiB LruCache and stores one 8x8 bitmap under three
 * keys, two for the composed URL and one for the avatar. It then calls the clearer with the
 * composed URL and prints the entry count and which plain keys remain.
 */
package com.squareup.picasso;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the caller's part: caches two images in Picasso's memory cache, then clears one URL's entries. */
@RunWith(RobolectricTestRunner.class)
public class ClearCacheExample {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        LruCache cache = new LruCache(1024 * 1024);
        Picasso.setSingletonInstance(new Picasso.Builder(context).memoryCache(cache).build());
        String composed = "https://img.example.test/composed.png";
        String avatar = "https://img.example.test/avatar.png";
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        cache.set(composed + "\n", bitmap);
        cache.set(composed + "\nresize:8x8", bitmap);
        cache.set(avatar + "\n", bitmap);
        // All entries share one bitmap, so cached bytes divided by its byte count gives the entry
        // count: an 8x8 ARGB_8888 bitmap is 256 bytes, so three entries read 768 / 256 = 3.
        System.out.println("cached entries: " + cache.size() / bitmap.getByteCount());
        TwitterComposerImageClearer.clearCache(context, composed);
        System.out.println("after clearCache(" + composed + "): entries " + cache.size() / bitmap.getByteCount()
                + ", composed cached=" + (cache.get(composed + "\n") != null)
                + ", avatar cached=" + (cache.get(avatar + "\n") != null));
    }
}
