/*
 * Stand-in for OpenGraphParser (com.kedia.ogparser, published on JitPack only, not on Maven
 * Central). Fetches the page on a background thread, reads its og: meta tags (the <title> when
 * og:title is missing) and reports to the callback on the main thread: onPostResponse with the
 * fields, or onError when the page can't be had (or, with showNullOnEmpty, carries no title,
 * description or image). Only the members the app calls.
 */
package com.kedia.ogparser;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenGraphParser {
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR =
            Pattern.compile("([a-zA-Z:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
    private static final Pattern TITLE =
            Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE);

    private final OpenGraphCallback listener;
    private final boolean showNullOnEmpty;
    private final OpenGraphCacheProvider cacheProvider;

    public OpenGraphParser(OpenGraphCallback listener, boolean showNullOnEmpty,
                           OpenGraphCacheProvider cacheProvider) {
        this.listener = listener;
        this.showNullOnEmpty = showNullOnEmpty;
        this.cacheProvider = cacheProvider;
    }

    public void parse(String url) {
        Handler main = new Handler(Looper.getMainLooper());
        OpenGraphResult cached = cacheProvider != null ? cacheProvider.get(url) : null;
        if (cached != null) {
            main.post(() -> listener.onPostResponse(cached));
            return;
        }
        new Thread(() -> {
            OpenGraphResult result = null;
            try {
                result = read(url);
            } catch (Exception ignored) {
                // reported below as an error
            }
            OpenGraphResult found = result;
            if (found == null) {
                main.post(() -> listener.onError("Null or empty response from the server"));
                return;
            }
            if (cacheProvider != null) {
                cacheProvider.put(url, found);
            }
            main.post(() -> listener.onPostResponse(found));
        }, "OpenGraphParser").start();
    }

    private OpenGraphResult read(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setInstanceFollowRedirects(true);
        String html;
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0 && out.size() < 512 * 1024) {
                out.write(buffer, 0, n);
            }
            html = out.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
        OpenGraphResult result = new OpenGraphResult();
        Matcher meta = META.matcher(html);
        while (meta.find()) {
            String property = null;
            String content = null;
            Matcher attr = ATTR.matcher(meta.group());
            while (attr.find()) {
                String name = attr.group(1).toLowerCase();
                String value = attr.group(3) != null ? attr.group(3) : attr.group(4);
                if (name.equals("property") || name.equals("name")) {
                    property = value.toLowerCase();
                } else if (name.equals("content")) {
                    content = value;
                }
            }
            if (property == null || content == null) {
                continue;
            }
            switch (property) {
                case "og:title": result.setTitle(content); break;
                case "og:description": result.setDescription(content); break;
                case "og:url": result.setUrl(content); break;
                case "og:image": result.setImage(content); break;
                case "og:site_name": result.setSiteName(content); break;
                default: break;
            }
        }
        if (isEmpty(result.getTitle())) {
            Matcher title = TITLE.matcher(html);
            if (title.find()) {
                result.setTitle(title.group(1).trim());
            }
        }
        if (isEmpty(result.getUrl())) {
            result.setUrl(url);
        }
        boolean empty = isEmpty(result.getTitle()) && isEmpty(result.getDescription())
                && isEmpty(result.getImage());
        if (empty && showNullOnEmpty) {
            return null;
        }
        return result;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
