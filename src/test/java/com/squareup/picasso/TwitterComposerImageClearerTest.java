/*
 * Checks that TwitterComposerImageClearer.clearCache drops every Picasso memory-cache entry for
 * one URL, plain or resized, keeps other URLs, and changes nothing for an empty URL or a null
 * context.
 */
package com.squareup.picasso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwitterComposerImageClearerTest {
    private static final String URL = "https://img.example.test/a.png";
    private static final String OTHER = "https://img.example.test/b.png";
    /**
     * Static because Picasso accepts its singleton only once per process; later tests reuse this
     * cache and setUp just refills it.
     */
    private static LruCache cache;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        if (cache == null) {
            cache = new LruCache(1024 * 1024);
            Picasso.setSingletonInstance(new Picasso.Builder(context).memoryCache(cache).build());
        }
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Keys follow Picasso's form of URL, newline, then any transformation such as resize.
        cache.set(URL + "\nresize:4x4", bitmap);
        cache.set(URL + "\n", bitmap);
        cache.set(OTHER + "\n", bitmap);
    }

    @Test
    public void clearCacheDropsTheUrlsEntriesOnly() {
        TwitterComposerImageClearer.clearCache(context, URL);
        assertNull(cache.get(URL + "\nresize:4x4"));
        assertNull(cache.get(URL + "\n"));
        assertNotNull(cache.get(OTHER + "\n"));
    }

    @Test
    public void emptyUrlOrNoContextLeavesTheCache() {
        // Compares total size, so removing any entry would change it.
        int before = cache.size();
        TwitterComposerImageClearer.clearCache(context, "");
        TwitterComposerImageClearer.clearCache(null, URL);
        assertEquals(before, cache.size());
        assertNotNull(cache.get(URL + "\n"));
    }
}
