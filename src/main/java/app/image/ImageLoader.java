package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.dashboard.db.DashboardDatabase;
import logging.Logger;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads images (https URLs, content:// or file:// URIs, file paths) off the main thread into
 * ImageViews, through a memory and a disk cache (BitmapCache). The application calls initialize
 * once; everything else goes through getInstance().
 */
public class ImageLoader {

    /**
     * Told when a load starts and how it ends. Implementers override the names they use: a loaded
     * bitmap goes to onComplete, which hands on to onLoaded and then onPhotoLoaded; a failed load
     * goes to onPhotoFailed.
     */
    public interface ImageLoadCallback {
        default void onStart() {
        }

        default void onComplete(Bitmap bitmap) {
            onLoaded(bitmap);
        }

        default void onLoaded(Bitmap bitmap) {
            onPhotoLoaded(bitmap);
        }

        default void onPhotoLoaded(Bitmap bitmap) {
        }

        default void onPhotoFailed() {
        }
    }

    private static ImageLoader instance;

    private final Context context;
    private final BitmapCache cache;
    private final boolean diskCacheEnabled;
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();
    // The URL last asked for each view (main thread only), so a late result of an older load is dropped.
    private final Map<ImageView, String> requested = new WeakHashMap<>();

    private ImageLoader(Context context, boolean diskCacheEnabled) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.cache = new BitmapCache(this.context);
        this.diskCacheEnabled = diskCacheEnabled;
    }

    public static synchronized void initialize(Context context, boolean diskCacheEnabled) {
        if (instance == null) {
            instance = new ImageLoader(context, diskCacheEnabled);
        }
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            throw new IllegalStateException("ImageLoader.initialize(context, diskCacheEnabled) was not called");
        }
        return instance;
    }

    public void clearCache() {
        cache.clearMemoryCache();
        executor.execute(cache::clearDiskCache);
    }

    public void load(String url, ImageView view, int height, int width, int placeholderRes) {
        load(url, view, height, width, placeholderRes, null);
    }

    /**
     * Shows placeholderRes (when not 0) until the image is there, and keeps it when the load
     * fails. The view keeps only the image of the last load asked for it. height and width of 0
     * decode the image at full size.
     */
    public void load(String url, ImageView view, int height, int width, int placeholderRes, ImageLoadCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        if (view != null) {
            requested.put(view, url);
            if (placeholderRes != 0) {
                view.setImageResource(placeholderRes);
            }
        }
        if (url == null || url.isEmpty()) {
            if (callback != null) {
                callback.onPhotoFailed();
            }
            return;
        }
        String key = cacheKey(url, height, width);
        Bitmap cached = cache.getBitmapFromMemoryCache(key);
        if (cached != null) {
            deliver(url, view, cached, callback);
            return;
        }
        executor.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = diskCacheEnabled ? cache.getBitmapFromDiskCache(key) : null;
                if (bitmap == null) {
                    bitmap = decode(fetch(context, client, url), height, width);
                    if (bitmap != null) {
                        if (diskCacheEnabled) {
                            cache.addBitmapToCache(key, bitmap);
                        } else {
                            cache.addBitmapToMemoryCache(key, bitmap);
                        }
                    }
                } else {
                    cache.addBitmapToMemoryCache(key, bitmap);
                }
            } catch (Exception e) {
                Logger.logException(e, "Image load failed: " + url);
            }
            Bitmap result = bitmap;
            mainHandler.post(() -> deliver(url, view, result, callback));
        });
    }

    public void loadInto(String url, ImageView view, int height, int width, int placeholderRes) {
        load(url, view, height, width, placeholderRes, null);
    }

    public void loadInto(String url, ImageView view, int height, int width, int placeholderRes, ImageLoadCallback callback) {
        load(url, view, height, width, placeholderRes, callback);
    }

    public void loadWithPlaceholder(String url, ImageView view, int height, int width, int placeholderRes) {
        load(url, view, height, width, placeholderRes, null);
    }

    public void loadWithCallback(String url, ImageView view, int height, int width, int placeholderRes, ImageLoadCallback callback) {
        load(url, view, height, width, placeholderRes, callback);
    }

    public void displayImage(String url, ImageView view, int height, int width, int placeholderRes) {
        load(url, view, height, width, placeholderRes, null);
    }

    /**
     * Loads the full-size image for callers without a view (the widget).
     */
    public void loadBitmap(String url, ImageLoadCallback callback) {
        load(url, null, 0, 0, 0, callback);
    }

    /**
     * Downloads url in the background and keeps its bytes as the cached photo of cardId in the
     * database, and the image in the memory and disk cache at the view's size. The image itself is
     * shown by the caller.
     */
    public static Future<?> loadImageAsync(String url, ImageView view, DashboardDatabase database, String cardId) {
        ImageLoader loader = getInstance();
        int height = view != null ? view.getHeight() : 0;
        int width = view != null ? view.getWidth() : 0;
        return loader.executor.submit(() -> {
            try {
                byte[] bytes = fetch(loader.context, loader.client, url);
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                database.insertCardImage(cardId, url, bytes);
                Bitmap bitmap = decode(bytes, height, width);
                if (bitmap != null) {
                    loader.cache.addBitmapToCache(cacheKey(url, height, width), bitmap);
                }
            } catch (Exception e) {
                Logger.logException(e, "Image caching failed: " + url);
            }
        });
    }

    private void deliver(String url, ImageView view, Bitmap bitmap, ImageLoadCallback callback) {
        if (view != null && bitmap != null && url.equals(requested.get(view))) {
            view.setImageBitmap(bitmap);
        }
        if (callback != null) {
            if (bitmap != null) {
                callback.onComplete(bitmap);
            } else {
                callback.onPhotoFailed();
            }
        }
    }

    private static String cacheKey(String url, int height, int width) {
        return height > 0 && width > 0 ? url + "#" + width + "x" + height : url;
    }

    private static byte[] fetch(Context context, OkHttpClient client, String url) throws IOException {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("HTTP " + response.code() + " for " + url);
                }
                return body.bytes();
            }
        }
        InputStream in = url.startsWith("content:") || url.startsWith("file:") || url.startsWith("android.resource:")
                ? context.getContentResolver().openInputStream(Uri.parse(url))
                : new FileInputStream(url);
        if (in == null) {
            throw new IOException("Cannot open " + url);
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Decodes at the largest power-of-two reduction that still covers height x width.
     */
    private static Bitmap decode(byte[] bytes, int height, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (height > 0 && width > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            int sample = 1;
            while (options.outHeight / (sample * 2) >= height && options.outWidth / (sample * 2) >= width) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
