/*
 * Stand-in for OpenGraphParser (com.kedia.ogparser, published on JitPack only, not on Maven
 * Central): the listener the parser reports to. Only the members the app calls.
 */
package com.kedia.ogparser;

public interface OpenGraphCallback {
    void onPostResponse(OpenGraphResult openGraphResult);

    void onError(String error);
}
