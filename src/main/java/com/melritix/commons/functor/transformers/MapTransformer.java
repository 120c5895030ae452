package com.melritix.commons.functor.transformers;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.functors.ConstantTransformer;

/**
 * Transforms an input into a result using a {@link Map} lookup. If no mapping
 * is found, may result in null or the result of a supplied transformer (or a
 * supplied default value).
 * 
 */
public final class MapTransformer<I, O> implements OutputIterableTransformer<I, O> {

  private final Map<? super I, ? extends O> map;
  private final Transformer<? super I, ? extends O> defaultTransformer;

  /**
   * Constructs a new map transformer with the specified map and a default result
   * of null.
   * 
   * @param map The map to use.
   */
  public MapTransformer(final Map<? super I, ? extends O> map) {
    // The cast selects the transformer overload. A bare null would be ambiguous with the
    // constructor taking a default value.
    this(map, (Transformer<? super I, ? extends O>) null);
  }

  /**
   * Constructs a new map transformer with the specified map and specified
   * default result transformer, which may be null.
   * 
   * @param map The map to use.
   * @param defaultTransformer The default transformer to use if no mapping is
   *            found, or null.
   */
  public MapTransformer(final Map<? super I, ? extends O> map, final Transformer<? super I, ? extends O> defaultTransformer) {
    if (map == null) {
      throw new IllegalArgumentException("map is null");
    }

    this.map = map;
    this.defaultTransformer = defaultTransformer;
  }

  /**
   * Constructs a new map transformer with the specified map and specified
   * default result value, which may be null.
   * 
   * @param map The map to use.
   * @param defaultValue The default result to use if no mapping is found, or
   *            null.
   */
  public MapTransformer(final Map<? super I, ? extends O> map, final O defaultValue) {
    // Unlike the single-argument constructor, the default transformer here is never null, though
    // it returns null when defaultValue is null.
    this(map, new ConstantTransformer<O>(defaultValue));
  }

  @Override
  public O transform(final I input) {
    O value = map.get(input);
    // A key mapped to null is treated like a missing key, so it also falls back to the default.
    if (value == null && defaultTransformer != null) {
      value = defaultTransformer.transform(input);
    }
    return value;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Iterator<O> iterator() {
    // Iterates the map's values only. Default-transformer outputs are not included, and values may
    // repeat. The cast is sound for reading because values are ? extends O.
    return (Iterator<O>) map.values().iterator();
  }

}
