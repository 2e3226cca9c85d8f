/*
 * Registers the application's CacheManager, building one Caffeine cache per CaffeineCacheEnum
 * constant, and turns on the Spring caching that @Cacheable methods such as those in
 * FileStorageCacheManger rely on.
 */
package com.calnelor.tower.fileclientsdk.cache;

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
 * CacheManagerConfig.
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
    // Each cache evicts an entry ttl seconds after it was written, whether or not it was read
    // since, and caps entries at the constant's maxSize; initialCapacity only presizes the table.
    for (CaffeineCacheEnum caffeineCacheEnum : CaffeineCacheEnum.values()) {
      caches.add(new CaffeineCache(caffeineCacheEnum.getCacheName(), Caffeine.newBuilder()
          .initialCapacity(100)
          .expireAfterWrite(caffeineCacheEnum.getTtl(), TimeUnit.SECONDS)
          .maximumSize(caffeineCacheEnum.getMaxSize()).build()));
    }
    // SimpleCacheManager creates no caches on demand, so a @Cacheable cache name missing from the
    // enum fails when that method is called.
    cacheManager.setCaches(caches);
    return cacheManager;
  }

}
