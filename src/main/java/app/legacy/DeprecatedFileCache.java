/*
 * Deprecated cache type declaring nothing beyond what SharedCacheBase provides.
 */
package app.legacy;

import app.cache.SharedCacheBase;

@Deprecated
public class DeprecatedFileCache extends SharedCacheBase {
}
