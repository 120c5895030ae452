/*
 * Ehcache loader-writer for the dynamic custom application cache that supplies nothing and stores
 * nothing. Loads return null and every write or delete is a no-op, so the cache holds only entries
 * put into it directly.
 */
package com.melritix.lanet.node.services.manager;

import java.util.Map;

import org.ehcache.spi.loaderwriter.BulkCacheLoadingException;
import org.ehcache.spi.loaderwriter.BulkCacheWritingException;
import org.ehcache.spi.loaderwriter.CacheLoaderWriter;

/**
 * {@link CacheLoaderWriter} implementation for dynamic custom application cache.
 */
public class DynamicCustomAppCacheLoader implements CacheLoaderWriter<DynamicCustomAppKey, DynamicCustomAppValue> {

  @Override
  public DynamicCustomAppValue load(final DynamicCustomAppKey dynamicCustomAppKey) throws Exception {
    // A null from load means Ehcache treats the key as having no value.
    return null;
  }

  @Override
  public Map<DynamicCustomAppKey, DynamicCustomAppValue> loadAll(
      final Iterable<? extends DynamicCustomAppKey> dynamicCustomAppKeys)
      throws BulkCacheLoadingException, Exception {
    return null;
  }

  /**
   * Nothing is persisted; the entry lives only in the cache.
   */
  @Override
  public void write(final DynamicCustomAppKey dynamicCustomAppKey, final DynamicCustomAppValue dynamicCustomAppValue)
      throws Exception {
  }

  @Override
  public void writeAll(
      final Iterable<? extends Map.Entry<? extends DynamicCustomAppKey, ? extends DynamicCustomAppValue>> iterable)
      throws BulkCacheWritingException, Exception {
  }

  @Override
  public void delete(final DynamicCustomAppKey dynamicCustomAppKey) throws Exception {
  }

  @Override
  public void deleteAll(final Iterable<? extends DynamicCustomAppKey> iterable)
      throws BulkCacheWritingException, Exception {
  }
}
