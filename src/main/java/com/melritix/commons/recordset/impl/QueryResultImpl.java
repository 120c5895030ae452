/*
 * Holds the value a query produced with the index definitions it drew on and, for joins, one
 * prefiltered flag per source recordset. getSourceIndex reads entry 0, so it relies on the
 * constructor's empty-collection check. The flag array is copied with Arrays.copyOf, so later
 * writes to the caller's array do not show up here.
 */
package com.melritix.commons.recordset.impl;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.recordset.QueryResult;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.List;

public final class QueryResultImpl<T> implements QueryResult<T> {
  private final T result;
  private final List<IndexDef> sourceIndexes;
  /**
   * Null when the two-argument constructor was used; wasSourceRecordsetPrefiltered then throws
   * instead of answering.
   */
  private final boolean[] sourceRecordsetPrefiltered;

  public QueryResultImpl(T result, List<IndexDef> sourceIndexes) {
    this(result, sourceIndexes, null);
  }

  public QueryResultImpl(T result, List<IndexDef> sourceIndexes, boolean[] sourceRecordsetPrefiltered) {
    ValidationUtils.checkEmptyCollection(sourceIndexes);

    this.result = result;
    this.sourceIndexes = CollectionUtils.toImmutableList(sourceIndexes);
    this.sourceRecordsetPrefiltered = sourceRecordsetPrefiltered != null ? Arrays.copyOf(sourceRecordsetPrefiltered, sourceRecordsetPrefiltered.length) : null;
  }

  @Override
  public T getResult() {
    return result;
  }

  @Override
  public IndexDef getSourceIndex() {
    return sourceIndexes.get(0);
  }

  @Override
  public List<IndexDef> getSourceIndexes() {
    return sourceIndexes;
  }

  @Override
  public boolean wasSourceRecordsetPrefiltered(int recordsetIndex) {
    if (sourceRecordsetPrefiltered == null) {
      throw new IllegalArgumentException("no join was performed");
    }
    // Example: with two flags, indexes 0 and 1 are answered and -1 or 2 throw.
    if (recordsetIndex < 0 || recordsetIndex >= sourceRecordsetPrefiltered.length) {
      throw new IllegalArgumentException("no such recordset index: " + recordsetIndex);
    }

    return sourceRecordsetPrefiltered[recordsetIndex];
  }
}
