/*
 * Holds per-application alert counts as a read-only map and combines two such results by summing
 * the counts of names present in both.
 */
package com.melritix.lanet.server.core.tech.alert.store.task;

import com.melritix.commons.util.ValidationUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AlertApplicationPerformanceTaskResult implements AlertStoreTaskResult<Map<String, Integer>> {
  private Map<String, Integer> result;

  public AlertApplicationPerformanceTaskResult(Map<String, Integer> result) {
    ValidationUtils.checkNull(result);
    this.result = Collections.unmodifiableMap(result);
  }

  @Override
  public Map<String, Integer> getResult() {
    return result;
  }

  @Override
  public AlertStoreTaskResult<Map<String, Integer>> mergeResults(AlertStoreTaskResult<Map<String, Integer>> otherResult) {
    final Map<String, Integer> otherResultMap = otherResult.getResult();

    // Both entry sets are streamed together and Integer::sum resolves duplicate names, e.g. {a=2,
    // b=1} merged with {a=3} gives {a=5, b=1}; the merge builds a new map and leaves both inputs
    // as they were.
    final Map<String, Integer> mergedMaps = Stream.of(result, otherResultMap)
        .map(Map::entrySet)
        .flatMap(Collection::stream)
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, Integer::sum));

    return new AlertApplicationPerformanceTaskResult(mergedMaps);
  }
}
