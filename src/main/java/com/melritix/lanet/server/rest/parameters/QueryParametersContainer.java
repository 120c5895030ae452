/*
 * Holds at most one QueryParameter per QueryParameterType, keeping insertion order. Every put
 * checks that the parameter is an instance of the class its key is bound to, and that check is
 * what lets get cast the value back to QueryParameter<?, T>. Two containers are equal when they
 * hold the same mappings.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A container object that maps query param types to query params. Not all param types are necessarily present in
 * every container.
 */
public class QueryParametersContainer {

  /**
   * LinkedHashMap keeps first-insertion order for getValues; putting an existing key replaces its
   * value without moving it.
   */
  private final Map<QueryParameterType<?>, QueryParameter<?, ?>> queryParameterTypeToParameter = new LinkedHashMap<>();

  public QueryParametersContainer() { }

  public void uncheckedPut(QueryParameterType<?> type, QueryParameter<?, ?> queryParameter) {
    ValidationUtils.checkNull(type);
    ValidationUtils.checkNull(queryParameter);

    if (!type.getQueryParameterClass().isInstance(queryParameter))
      throw new IllegalArgumentException("Invalid matching of type " + type + " with parameter of type " + queryParameter.getClass());
    queryParameterTypeToParameter.put(type, queryParameter);
  }

  /**
   * Generics only tie the output type T. put(START_DATE, anEndDateParameter) therefore compiles,
   * since both carry Date, and only the isInstance check below rejects it at run time.
   */
  public <T> void put(QueryParameterType<T> type, QueryParameter<?, T> queryParameter) {
    ValidationUtils.checkNull(type);
    ValidationUtils.checkNull(queryParameter);

    if (!type.getQueryParameterClass().isInstance(queryParameter))
      throw new IllegalArgumentException("Invalid matching of type " + type + " with parameter of type " + queryParameter.getClass());
    queryParameterTypeToParameter.put(type, queryParameter);
  }

  /**
   * Copies entries without rechecking them, relying on the source container's own put checks.
   * Entries from the source overwrite ones here under the same key.
   */
  public void putAll(QueryParametersContainer container) {
    ValidationUtils.checkNull(container);

    container.getValues().forEach(this.queryParameterTypeToParameter::put);
  }

  /**
   * Returns null when the key was never put.
   */
  public <T> QueryParameter<?, T> get(QueryParameterType<T> type) {
    ValidationUtils.checkNull(type);
    //noinspection unchecked
    return (QueryParameter<?, T>) queryParameterTypeToParameter.get(type);
  }

  public Map<QueryParameterType<?>, QueryParameter<?, ?>> getValues() {
    return CollectionUtils.toOrderedImmutableMap(queryParameterTypeToParameter);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    QueryParametersContainer that = (QueryParametersContainer) o;
    return Objects.equals(queryParameterTypeToParameter, that.queryParameterTypeToParameter);
  }

  @Override
  public int hashCode() {
    return Objects.hash(queryParameterTypeToParameter);
  }

}
