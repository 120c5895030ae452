/*
 * Serializable comparison between a value and a filter value of one Comparable type.
 */
package com.melritix.lanet.commons.core.flexsearch.filter;

import java.io.Serializable;

public interface FilterOperable extends Serializable {
  <T extends Comparable<T>> boolean operate(T value, T filterValue);
}
