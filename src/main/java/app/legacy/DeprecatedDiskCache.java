/*
 * Deprecated cache type declaring nothing beyond what CacheBase provides.
 */
package app.legacy;

import app.cache.CacheBase;

@Deprecated
public class DeprecatedDiskCache extends CacheBase {
}
