/*
 * Registers the application's cache manager. One Caffeine-backed cache is built for each
 * CaffeineCacheEnum constant, taking its name, time-to-live and size cap from that constant, and
 * the whole list is handed to a SimpleCacheManager. @EnableCaching makes @Cacheable methods, such
 * as those in FileStorageCacheManger, read and fill these caches by name.
 */
package com.calnelor.tower.storage.cache;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.cache.support.SimpleCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * @Descriptoin 缓存配置
 */
@Configuration
@EnableCaching
@EnableScheduling
public class CacheManagerConfig {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Bean
    public CacheManager firstCaffeineCacheManager() {
        logger.info("=======================building cacheManager==================================");
        SimpleCacheManager cacheManager = new SimpleCacheManager();
        List<CaffeineCache> caches = Lists.newArrayList();
        // Each cache starts with room for 100 entries and drops an entry a fixed number of seconds
        // after it was written, however often it is read; a TTL of 600 keeps an entry ten minutes.
        // Past the enum's maximum size, entries are evicted.
        for (CaffeineCacheEnum caffeineCacheEnum : CaffeineCacheEnum.values()) {
            caches.add(new CaffeineCache(caffeineCacheEnum.getCacheName(), Caffeine.newBuilder()
                    .initialCapacity(100)
                    .expireAfterWrite(caffeineCacheEnum.getTtl(), TimeUnit.SECONDS)
                    .maximumSize(caffeineCacheEnum.getMaxSize()).build()));
        }
        cacheManager.setCaches(caches);
        return cacheManager;
    }

}
