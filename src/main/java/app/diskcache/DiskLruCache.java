package app.diskcache;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A size-bounded LRU store of one file per key in a directory, over Glide's disk LRU cache. Keys of
 * any form are hashed to the file names that store accepts. The store is opened on first use; when
 * it cannot be opened (no directory, a size of 0) every call fails softly.
 */
public final class DiskLruCache {
    private static final int APP_VERSION = 1;

    private final File directory;
    private final long maxSize;
    private com.bumptech.glide.disklrucache.DiskLruCache cache;

    public DiskLruCache(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    private synchronized com.bumptech.glide.disklrucache.DiskLruCache open() throws IOException {
        if (cache == null || cache.isClosed()) {
            if (directory == null || maxSize <= 0) {
                throw new IOException("No disk cache: directory " + directory + ", size " + maxSize);
            }
            cache = com.bumptech.glide.disklrucache.DiskLruCache.open(directory, APP_VERSION, 1, maxSize);
        }
        return cache;
    }

    public boolean containsKey(String key) {
        try {
            return open().get(hash(key)) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fails while another edit of the same key is open.
     */
    public CacheResult<DiskLruEditor> edit(String key) {
        try {
            com.bumptech.glide.disklrucache.DiskLruCache.Editor editor = open().edit(hash(key));
            if (editor == null) {
                return CacheResult.failure();
            }
            try {
                return CacheResult.success(new DiskLruEditor(editor));
            } catch (IOException e) {
                editor.abortUnlessCommitted();
                return CacheResult.failure();
            }
        } catch (IOException e) {
            return CacheResult.failure();
        }
    }

    public CacheResult<DiskLruSnapshot> getSnapshot(String key) {
        try {
            com.bumptech.glide.disklrucache.DiskLruCache.Value value = open().get(hash(key));
            return value == null ? CacheResult.<DiskLruSnapshot>failure()
                    : CacheResult.success(new DiskLruSnapshot(value.getFile(0)));
        } catch (IOException e) {
            return CacheResult.failure();
        }
    }

    /**
     * Deletes every entry; the store opens anew on the next call.
     */
    public synchronized void clear() {
        try {
            if (cache != null) {
                cache.delete();
            } else if (directory != null && maxSize > 0) {
                open().delete();
            }
        } catch (IOException ignored) {
        }
        cache = null;
    }

    private static String hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
