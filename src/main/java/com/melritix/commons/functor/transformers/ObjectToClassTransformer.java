/*
 * Maps an object to its runtime class through one shared instance, reached by getInstance because
 * the constructor is private.
 */
package com.melritix.commons.functor.transformers;

import net.jcip.annotations.Immutable;

import org.apache.commons.collections15.Transformer;

@Immutable
public final class ObjectToClassTransformer implements Transformer<Object, Class<?>> {

  /**
   * Convenience singleton instance.
   */
  private static final ObjectToClassTransformer INSTANCE = new ObjectToClassTransformer();

  /**
   * Gets the convenience singleton instance.
   * 
   * @return The singleton instance.
   */
  public static ObjectToClassTransformer getInstance() {
    return INSTANCE;
  }

  private ObjectToClassTransformer() {
  }

  @Override
  public Class<?> transform(final Object object) {
    // A null input throws NullPointerException here instead of mapping to null.
    return object.getClass();
  }

}
