package com.calnelor.tower.storage.cache;

/**
 * The caches that FileStorageCacheManger uses; each ttl, in seconds, stays below the 5-minute
 * expiry of the signatures they hold.
 */
public enum CaffeineCacheEnum {

    /**
     * Each entry lives 240 seconds, four minutes, one minute short of the signature expiry, and at
     * most 1000 entries are kept.
     */
    SIGNATURER_RESULT_CACHE("SIGNATURER_RESULT_CACHE", 240, 1000),

    SIGNATURER_URL_CACHE("SIGNATURER_URL_CACHE", 240, 1000);

    private String cacheName;

    private long ttl;

    private long maxSize;

    CaffeineCacheEnum(String cacheName, long ttl, long maxSize) {
        this.cacheName = cacheName;
        this.ttl = ttl;
        this.maxSize = maxSize;
    }

    public String getCacheName() {
        return cacheName;
    }

    public long getTtl() {
        return ttl;
    }

    public long getMaxSize() {
        return maxSize;
    }
}
