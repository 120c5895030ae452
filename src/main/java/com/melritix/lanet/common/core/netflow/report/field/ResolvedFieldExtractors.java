package com.melritix.lanet.common.core.netflow.report.field;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.service.ServiceMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;

import java.util.List;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Snapshot of a list of resolved field extractor information instances.
 */
@Immutable
public final class ResolvedFieldExtractors {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Copied into an immutable list, so later changes to the caller's list have no effect.
   */
  private final List<ResolvedFieldExtractorInfo> resolvedFieldExtractorInfos;
  /**
   * Used as the size of every cache created for these extractors. Non-negative caching indices are
   * expected to stay below it, though it is not checked here.
   */
  private final int cachedFieldCount;

  /**
   * Builds an instance with the specified resolved field extractor info instances.
   *
   * @param resolvedFieldExtractorInfos  the resolved field extractor info instances
   * @param cachedFieldCount  the number of fields that should be cached during field extraction in order to avoid extracting
   *                          the already computed value
   */
  public ResolvedFieldExtractors(List<ResolvedFieldExtractorInfo> resolvedFieldExtractorInfos, int cachedFieldCount) {
    ValidationUtils.checkNull(resolvedFieldExtractorInfos);
    this.resolvedFieldExtractorInfos = CollectionUtils.toImmutableList(resolvedFieldExtractorInfos);
    this.cachedFieldCount = cachedFieldCount;
  }

  /**
   * Gets the resolved field extractor info instances.
   *
   * @return the resolved field extractor info instances
   */
  public List<ResolvedFieldExtractorInfo> getResolvedFieldExtractorInfos() {
    return resolvedFieldExtractorInfos;
  }

  /**
   * Gets the number of cached fields.
   *
   * @return the number of cached fields
   */
  public int getCachedFieldCount() {
    return cachedFieldCount;
  }

  /**
   * Creates a field extractor cache of the specified type.
   *
   * @param type  the cache type
   * @return the corresponding cache
   */
  public FieldExtractorCache createCache(FieldExtractorCacheType type) {
    ValidationUtils.checkNull(type);
    // The cache is sized by cachedFieldCount, so it matches the caching indices of the resolved
    // infos.
    return BuiltFieldExtractors.createCache(type, cachedFieldCount);
  }

  /**
   * <p>Creates a built field extractors instance using the specified extractor context and entity service. Can be called multiple
   * times.</p>
   * <p>The extractors are created with the same ordering as this resolved instance. Extractors with a non-negative caching index
   * are wrapped so that their values are cached in the cache set into the context.</p>
   *
   * @param context  the extractor context
   * @param serviceMap  the entity service used to create the field extractors
   * @return the extractors
   * @throws NoSuchObjectException if an extractor cannot be created
   */
  public BuiltFieldExtractors build(FieldExtractorContext context, ServiceMap serviceMap) throws NoSuchObjectException {
    ValidationUtils.checkNull(context);
    ValidationUtils.checkNull(serviceMap);
    // A fresh map per call, so repeated builds never share extractor instances.
    FieldExtractorMap fieldExtractorMap = new FieldExtractorMap();
    // Each extractor is created with the map holding only the extractors built before it. The list
    // order must therefore put dependencies ahead of the extractors that use them.
    for (ResolvedFieldExtractorInfo extractor : resolvedFieldExtractorInfos) {
      createExtractor(extractor.fieldDefId, context, extractor.cachingIndex, extractor.hasCachedDependees, serviceMap, fieldExtractorMap);
    }
    // The same context is captured by every caching extractor, so a cache set into it is seen by
    // all of them.
    return new BuiltFieldExtractors(fieldExtractorMap, cachedFieldCount, context);
  }

  private static <S, V> void createExtractor(FieldDefId<S, V> fieldDefId, FieldExtractorContext context, int cachingIndex, boolean hasCachedDependees, ServiceMap serviceMap, FieldExtractorMap fieldExtractorMap) throws NoSuchObjectException {
    ValidationUtils.checkNull(fieldDefId);
    ValidationUtils.checkNull(context);
    ValidationUtils.checkNull(serviceMap);
    ValidationUtils.checkNull(fieldExtractorMap);
    FieldExtractorDefinition<S, V> definition = fieldDefId.getFieldExtractorDefinition();
    FieldExtractorScope scope = fieldDefId.getScope();
    // The choice of creation method depends only on hasCachedDependees. The caching index is
    // applied separately below.
    Extractor<S, V> extractor = hasCachedDependees
        ? definition.createAssumeDependenciesAreNonPortable(serviceMap, fieldExtractorMap, scope)
        : definition.create(serviceMap, fieldExtractorMap, scope);
    // Zero is a valid index; only strictly negative values disable caching.
    if (cachingIndex >= 0) {
      extractor = new CachingExtractor<>(extractor, context, cachingIndex);
    }
    // The wrapped extractor is the one stored, so later extractors that depend on this field also
    // go through the cache.
    fieldExtractorMap.put(fieldDefId, extractor);
  }

  /**
   * An extractor implementation that caches the resulting value of the specified delegate extractor at the given caching index,
   * in order to avoid extracting the value again. In order for the caching to work, the cache must be set into the context when
   * calling the field extractors; otherwise the delegate extractor is called directly.
   *
   * @param <S> the field extractor source type
   * @param <V> the field extractor value type
   */
  private static class CachingExtractor<S, V> extends Extractor<S, V> {
    private final Extractor<S, V> extractor;
    private final FieldExtractorContext context;
    private final int cachingIndex;

    /**
     * Builds an instance that delegates to the specified field extractor, and using the specified context and caching index.
     *
     * @param extractor  the extractor to use if the value is not cached
     * @param context  the extraction context
     * @param cachingIndex  the dependency caching index value in order to properly cache the extracted value
     */
    public CachingExtractor(Extractor<S, V> extractor, FieldExtractorContext context, int cachingIndex) {
      ValidationUtils.checkNull(extractor);
      ValidationUtils.checkNull(context);
      this.extractor = extractor;
      this.context = context;
      this.cachingIndex = cachingIndex;
    }

    @Override
    public V extract(S source) {
      // The cache is read from the context on every call. It can therefore be set or replaced
      // between extractions without rebuilding the extractors.
      FieldExtractorCache cache = context.getCache();
      if (cache == null) {
        LOGGER.warn("caching has been requested but no cache has been set!");
        // Without a cache the value is recomputed on each call, and a warning is logged each time.
        return extractor.extract(source);
      }
      // On a miss the delegate runs and its result is kept at this index for later calls using the
      // same cache.
      return cache.get(cachingIndex, () -> extractor.extract(source));
    }

    @Override
    public String toString() {
      return "CachingExtractor[extractor=" + extractor + ",cachingIndex=" + cachingIndex + "]";
    }
  }

  /**
   * Information about a resolved built field extractor.
   */
  @Immutable
  public static final class ResolvedFieldExtractorInfo {
    /**
     * Pairs a definition ID with its caching index and the flag that selects how the extractor is
     * created in build.
     */
    private final FieldDefId<?, ?> fieldDefId;
    private final int cachingIndex;
    /**
     * When true, the extractor is created assuming its dependencies are non-portable cached
     * extractors.
     */
    private final boolean hasCachedDependees;

    /**
     * Builds an instance with the specified definition ID and (optional) caching index and dependency caching usage. The caching index
     * is used to cache the extracted value in a field extractor cache. A strictly negative caching index value indicates that caching
     * is not used at all.
     *
     * @param fieldDefId  the definition ID
     * @param cachingIndex  the caching index
     * @param hasCachedDependees  indicates whether extractor dependencies should be non-portable cached extractors
     */
    public ResolvedFieldExtractorInfo(FieldDefId<?, ?> fieldDefId, int cachingIndex, boolean hasCachedDependees) {
      ValidationUtils.checkNull(fieldDefId);
      this.fieldDefId = fieldDefId;
      this.cachingIndex = cachingIndex;
      this.hasCachedDependees = hasCachedDependees;
    }

    /**
     * Gets the definition ID.
     *
     * @return the definition ID
     */
    public FieldDefId<?, ?> getFieldDefId() {
      return fieldDefId;
    }

    /**
     * Gets the caching index. A negative value indicates that the corresponding value won't be cached.
     *
     * @return the caching index
     */
    public int getCachingIndex() {
      return cachingIndex;
    }

  }

}
