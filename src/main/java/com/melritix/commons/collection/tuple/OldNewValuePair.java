/*
 * Pair of one type whose two values are read as an old and a new value.
 */
package com.melritix.commons.collection.tuple;

import java.io.Serializable;

public interface OldNewValuePair<T> extends Pair<T, T>, Serializable {
  T getOldValue();

  T getNewValue();
}
