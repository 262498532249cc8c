/* Stand-in for the Facebook Audience Network SDK: what to cache with an ad; nothing is loaded, so it means nothing here. */
package com.facebook.ads;

public final class CacheFlag {
    public static final CacheFlag ALL = new CacheFlag();

    private CacheFlag() {
    }
}
