/*
 * Helpers for the image disk caches: picking a cache directory, sizing a cache from the volume's
 * total and free space, closing without throwing, and wiping the application's external cache
 * directory along with the image loader's cache.
 */
package app.image;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.dorbedex.dorbedex.Id123Application;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import logging.Logger;

public class DiskCacheUtil {
    public static void clearImageCache() {
        try {
            // The whole directory, itself included, is deleted, not only image files.
            File cacheDir = Id123Application.Companion.getInstance().getExternalCacheDir();
            if (cacheDir != null && cacheDir.isDirectory()) {
                deleteRecursive(cacheDir);
            } else {
                Logger.logError("Cache directory is null or not a directory.");
            }
            // Runs whether or not the directory was found; any exception is only logged.
            ImageLoader.getInstance().clearCache();
        } catch (Exception e) {
            Logger.logException(e, "Failed to clear image cache.");
        }
    }

    static void closeQuietly(final Closeable closeable) {
        if (closeable != null) try {
            closeable.close();
        } catch (final IOException ignored) {
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private static boolean deleteRecursive(final File file) {
        // Children go first because a directory must be empty to be deleted; the first failure
        // stops the walk and returns false.
        if (file != null && file.isDirectory()) {
            for (final String name : file.list()) {
                if (!deleteRecursive(new File(file, name))) {
                    return false;
                }
            }
            return file.delete();
        }
        return file != null && file.isFile() && file.delete();
    }

    private static long getAvailableBlocks(final StatFs stat) {
        return stat.getAvailableBlocksLong();
    }

    private static long getBlockCount(final StatFs stat) {
        return stat.getBlockCountLong();
    }

    private static long getBlockSize(final StatFs stat) {
        return stat.getBlockSizeLong();
    }

    static File getCacheDirectory(final Context context, final String path) {
        File dir = null;
        // External cache is preferred when storage is mounted; otherwise, or if it gives null, the
        // internal cache directory is used.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            try {
                dir = context.getExternalCacheDir();
            } catch (final NullPointerException ignored) {
            }

        if (dir == null) dir = context.getCacheDir();

        return dir == null || path == null ? null : new File(dir, path);
    }

    // The given share of the total space, capped at minBytes; half the free space if that is smaller.
    static long calculateDiskCacheSize(final File dir, final float percentage, final long minBytes) {
        // Returns 0 when the directory is null or cannot be created; mkdir runs only if it is
        // missing.
        if (dir == null || !dir.exists() && !dir.mkdir()) return 0;
        try {
            final StatFs stats = new StatFs(dir.getPath());
            final long total = getBlockCount(stats) * getBlockSize(stats);
            final long available = getAvailableBlocks(stats) * getBlockSize(stats);
            // Example: 64 GB total gives 6.4 GB, capped to 100 MiB; with 60 MiB free, 30 MiB is
            // returned.
            final long size = Math.min((long) (total * percentage), minBytes);
            return size > available ? available / 2 : size;
        } catch (IllegalArgumentException ignored) {
        }
        return 0;
    }
}
