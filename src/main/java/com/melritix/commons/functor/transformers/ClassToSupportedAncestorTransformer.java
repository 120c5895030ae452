package com.melritix.commons.functor.transformers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutableSingleton;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.Immutable;

import org.apache.commons.collections15.Transformer;

/**
 * Transforms a class into the first ancestor, in the given order, among the
 * supported ancestor classes. If the specified object class does not descend from any
 * supported ancestor, transforms to null. Needless to say, this is an O(n)
 * operation, where n is the number of supported ancestors. To get around this,
 * previous mappings are maintained and may be consulted in a simple O(1) lookup.
 * 
 */
@Immutable
public final class ClassToSupportedAncestorTransformer implements Transformer<Class<?>, Class<?>> {

  private final List<Class<?>> ancestorClasses;
  /**
   * Results are wrapped in ImmutableSingleton so a null result, meaning no supported ancestor, can
   * be cached. ConcurrentHashMap rejects null values, and a null from get means the class has not
   * been looked up.
   */
  private final ConcurrentMap<Class<?>, ImmutableSingleton<Class<?>>> cacheMap;

  /**
   * Constructs a new class to supported ancestor transformer with the
   * specified collection of supported ancestor classes. Caching transform
   * results is enabled by default.
   * 
   * @param ancestorClasses The supported ancestor classes.
   */
  public ClassToSupportedAncestorTransformer(final Collection<Class<?>> ancestorClasses) {
    this(ancestorClasses, true);
  }

  /**
   * Constructs a new class to supported ancestor transformer with the
   * specified collection of supported ancestor classes and specified caching
   * mode.
   * 
   * @param ancestorClasses The supported ancestor classes.
   * @param cacheResults If true, maintain a cache of mapped classes,
   *            otherwise don't.
   */
  public ClassToSupportedAncestorTransformer(final Collection<Class<?>> ancestorClasses, final boolean cacheResults) {
    if (ancestorClasses == null) {
      throw new IllegalArgumentException("ancestorClasses is null");
    }
    // The iteration order of this list decides which ancestor wins when a class descends from
    // several of them.
    this.ancestorClasses = CollectionUtils.toImmutableList(ancestorClasses);
    // A null map turns caching off, so every transform then does the linear search.
    cacheMap = cacheResults ? new ConcurrentHashMap<Class<?>, ImmutableSingleton<Class<?>>>() : null;
  }

  @Override
  public Class<?> transform(final Class<?> clazz) {
    // Special case: null.
    if (clazz == null) {
      return null;
    }

    // Check for prior lookup.
    if (cacheMap != null) {
      final ImmutableSingleton<Class<?>> result = cacheMap.get(clazz);
      if (result != null) {
        return result.get();
      }
    }

    // It wasn't cached, do the O(n) search.
    Class<?> result = null;
    for (final Class<?> ancestor : ancestorClasses) {
      // isAssignableFrom matches the class itself as well as subclasses and implementors, so a
      // listed class maps to itself.
      if (ancestor.isAssignableFrom(clazz)) {
        result = ancestor;
        break;
      }
    }

    // Add it to the cached map.
    if (cacheMap != null) {
      // Two threads may miss together and both put. Both search the same list and store the same
      // result, so the later put changes nothing.
      cacheMap.put(clazz, new ImmutableSingleton<Class<?>>(result));
    }
    return result;
  }

}
