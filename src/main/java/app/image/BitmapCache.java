/*
 * Caches decoded bitmaps in two tiers: a small in-memory LRU and a disk LRU created lazily under a
 * bitmap subdirectory of the cache directory. Writes go to memory and, when the key is absent on
 * disk, are also stored there as JPEG. Reads are split by tier, and a disk hit is not copied back
 * into memory here.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;

import app.diskcache.CacheResult;
import app.diskcache.DiskLruCache;
import app.diskcache.DiskLruEditor;
import app.diskcache.DiskLruSnapshot;

public class BitmapCache {
    private static final String TAG = "a";
    /**
     * Capped at 10 entries, since each entry counts as one by default.
     */
    private final android.util.LruCache<String, Bitmap> memoryCache;
    private final Context context;
    private DiskLruCache diskCache;

    public BitmapCache(final Context context1) {
        context = context1;
        memoryCache = new LruCache<>(10);
    }

    /**
     * Built on first use so construction does no disk work; sized to 10% of the volume, at most
     * 104857600 bytes (100 MiB).
     */
    private DiskLruCache getDiskCache() {
        if (diskCache == null) {
            final java.io.File cacheDir = DiskCacheUtil.getCacheDirectory(context, "bitmap");
            diskCache = new DiskLruCache(cacheDir,
                    DiskCacheUtil.calculateDiskCacheSize(cacheDir, 0.1f, 104857600L));
        }
        return diskCache;
    }

    void addBitmapToCache(final String key, final Bitmap bitmap) {
        if (key == null || bitmap == null) return;

        memoryCache.put(key, bitmap);

        // Existing disk entries are not overwritten, though memory was still updated above.
        if (getDiskCache().containsKey(key)) return;

        final CacheResult<DiskLruEditor> editResult = getDiskCache().edit(key);

        if (editResult.isSuccess()) {
            try {
                // Stored as JPEG at quality 70, so transparency and exact pixels are lost on disk.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, editResult.getValue());

                editResult.getValue().commit();
            } catch (final Exception e) {
                Log.e(TAG, "addBitmapToCache - " + e);
            } finally {
                // Runs after a successful commit as well as after a failure.
                editResult.getValue().release();
            }
        }
    }

    void addBitmapToMemoryCache(final String key, final Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }

    public void clearMemoryCache() {
        memoryCache.evictAll();
    }

    void clearDiskCache() {
        getDiskCache().clear();
    }

    Bitmap getBitmapFromDiskCache(final String key) {
        final CacheResult<DiskLruSnapshot> snapshotResult = getDiskCache().getSnapshot(key);

        if (snapshotResult.isSuccess()) {
            final DiskLruSnapshot snapshot = snapshotResult.getValue();
            try {
                return BitmapFactory.decodeFileDescriptor(snapshot.getFD());
            } catch (final IOException e) {
                Log.e(TAG, "getBitmapFromDiskCache - " + e);
            } finally {
                DiskCacheUtil.closeQuietly(snapshot);
            }
        }

        return null;
    }

    Bitmap getBitmapFromMemoryCache(final String key) {
        return memoryCache.get(key);
    }
}
