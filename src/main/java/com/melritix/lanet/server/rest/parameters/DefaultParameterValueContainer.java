/*
 * Stores per-parameter-type default values in a map keyed by QueryParameterType. The generic
 * methods keep each value's type tied to its key.
 */
package com.melritix.lanet.server.rest.parameters;

import java.util.HashMap;
import java.util.Map;

public class DefaultParameterValueContainer {
  private final Map<QueryParameterType<?>, Object> defaultValuesList = new HashMap<>();

  public <T> void putValue(QueryParameterType<T> parameterType, T defaultValue) {
    // Null defaults are never stored. Because of that, getValue returns null both for an unset
    // type and for one that was given null.
    if (defaultValue != null) {
      defaultValuesList.put(parameterType, defaultValue);
    }
  }

  @SuppressWarnings("unchecked")
  public <T> T getValue(QueryParameterType<T> parameterType) {
    if (defaultValuesList.containsKey(parameterType)) {
      // This unchecked cast holds because putValue only accepts a value of the type matching its
      // key.
      return (T) defaultValuesList.get(parameterType);
    } else {
      return null;
    }
  }

  @SuppressWarnings("unused")
  public void removeValue(QueryParameterType<?> parameterType) {
    defaultValuesList.remove(parameterType);
  }
}
