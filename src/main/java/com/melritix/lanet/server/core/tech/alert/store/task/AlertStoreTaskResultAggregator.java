/*
 * Collects task results and folds them into one by repeated mergeResults calls.
 */
package com.melritix.lanet.server.core.tech.alert.store.task;

import java.util.ArrayList;
import java.util.List;

public class AlertStoreTaskResultAggregator<T> {
  private final List<AlertStoreTaskResult<T>> results = new ArrayList<>();

  public void addResult(AlertStoreTaskResult<T> result) {
    results.add(result);
  }

  public AlertStoreTaskResult<T> aggregateResults() {
    // Reduces left to right with no identity, so an empty list yields null and a single result is
    // returned without merging.
    return results.stream().reduce(AlertStoreTaskResult::mergeResults).orElse(null);
  }
}
