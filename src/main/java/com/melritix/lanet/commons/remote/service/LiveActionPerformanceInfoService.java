/*
 * Declares a sink for performance records of query work, each tagged by a category and key name.
 * Three addPerformanceInfo overloads take raw counts and timings, an aggregator result, or split
 * timings, and addMessage takes free text.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyAggregatorResult;

public interface LiveActionPerformanceInfoService {
    void addPerformanceInfo(String category, String keyName, long startCursorDate, long queryDuration, final long keyQueries, final long flowScanned, final Long firstBlockDate, final long lastBlockDate);

    void addMessage(String message);

    void addPerformanceInfo(String category, String keyName, String msg, FlexKeyAggregatorResult result, long runTime);

    void addPerformanceInfo(String category, String keyName, String message, long runTime, long queryTime, long loadTime, long deltaGet, long deltaScans);
}
