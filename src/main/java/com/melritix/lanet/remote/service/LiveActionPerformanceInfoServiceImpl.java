/*
 * Formats query performance figures into single text lines and writes each one at info level to
 * the logger named perfInfoLog. Both detailed overloads build a comma-separated line of key:value
 * pairs. The overload that takes a FlexKeyAggregatorResult unpacks its counts and time and hands
 * them to the long-argument overload, which sends the finished line through addMessage. Throughput
 * comes from getRate in records per second, and each epoch-millisecond timestamp is printed
 * through java.util.Date.
 */
package com.melritix.lanet.remote.service;

import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyAggregatorResult;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LiveActionPerformanceInfoServiceImpl implements LiveActionPerformanceInfoService {
    private static final Logger resultLog = LogManager.getLogger("perfInfoLog");

    @Override
    public void addPerformanceInfo(String algorithm, String parameters, long queryStartTime, long queryEndTime, long executionTime, long recordCount, Long numberOfResults, long executionStartTime) {
        // Duration is queryEndTime minus queryStartTime in milliseconds, so an end before the
        // start prints a negative number. numberOfResults is a boxed Long, so a null value prints
        // as the text null.
        String log = algorithm
                + ", executionTime:" + executionTime
                + ", rate:" + getRate(recordCount, executionTime)
                + ", recordCount:" + recordCount
                + ", results:" + numberOfResults
                + ", startTime:" + new Date(queryStartTime)
                + ", endTime:" + new Date(queryEndTime)
                + ", duration:" + (queryEndTime - queryStartTime)
                + ", param:" + parameters
                + ", executionStartTime:" + new Date(executionStartTime);
        resultLog.info(log);
    }

    public void addMessage(String message) {
        resultLog.info(message);
    }

    @Override
    public void addPerformanceInfo(String algorithm, String nodeInfo, String parameters, FlexKeyAggregatorResult result, long executionStartTime) {
        // Passes the result's record count, filtered data count, getAggreatedKeys value and
        // execution time, in that order, as recordCount, filteredRecordCount, results and
        // executionTimeMillis.
        addPerformanceInfo(algorithm, nodeInfo, parameters, result.getRecordCount(), result.getFilteredData(), result.getAggreatedKeys(), result.getExecutionTime(), executionStartTime);
    }

    @Override
    public void addPerformanceInfo(String algorithm, String nodeInfo, String parameters, long recordCount, long filteredRecordCount, long results, long executionTimeMillis, long executionStartTime) {
        StringBuilder message = new StringBuilder();
        message.append(algorithm);
        message.append(", executionTime:" + executionTimeMillis);
        message.append(", rate:" + getRate(recordCount, executionTimeMillis));
        message.append(", recordCount:" + recordCount);
        // The filtered rate and count are added only when the two counts differ. For example, 1000
        // records filtered to 400 over 2000 ms adds filteredRate:200.0 and filterData:400.
        if (recordCount != filteredRecordCount) {
            message.append(", filteredRate:" + getRate(filteredRecordCount, executionTimeMillis));
            message.append(", filterData:" + filteredRecordCount);
        }
        message.append(", results:" + results);
        message.append(", node:" + nodeInfo);
        message.append(", param:" + parameters);
        message.append(", executionStartTime:" + new Date(executionStartTime));

        addMessage(message.toString());
    }

    /**
     * Returns records per second from a time in milliseconds: 5000 records in 2500 ms gives 5000 /
     * 2.5 = 2000.0. A zero time returns 0 instead of dividing, because double division by zero
     * would give Infinity or NaN.
     */
    public static double getRate(long records, long time) {
        if (time == 0) {
            return 0;
        }
        return (double) records / ((double) time / (double) 1000);
    }

}
