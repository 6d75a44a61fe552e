/*
 * Stand-in for OpenGraphParser (com.kedia.ogparser, published on JitPack only, not on Maven
 * Central): the cache of parsed pages, kept here in memory for the process's life.
 */
package com.kedia.ogparser;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpenGraphCacheProvider {
    private static final Map<String, OpenGraphResult> CACHE = new ConcurrentHashMap<>();

    public OpenGraphCacheProvider(Context context) {
    }

    OpenGraphResult get(String url) {
        return CACHE.get(url);
    }

    void put(String url, OpenGraphResult result) {
        CACHE.put(url, result);
    }
}
