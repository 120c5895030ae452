/*
 * A JobResultsService that keeps nothing. Lifecycle, write, monitoring and group-ownership calls
 * do nothing, and removal and owner changes return false. Searches return empty lists, the cached
 * size is 0, and the retention policy read returns the default. Single-result reads, sharing and
 * the storage config accessors throw instead.
 */
package com.melritix.lanet.server.core.resultstore;

import com.melritix.lanet.server.core.reporting.ReportExecutionPriority;
import com.melritix.lanet.server.rest.reports.ResultsRetentionPolicy;
import com.melritix.lanet.server.rest.reports.ResultsStoreStorageConfig;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public class NoOpJobResultsServiceImpl implements JobResultsService {

    @Override
    public void initialize() {
    }

    @Override
    public void shutdown() {
    }

    /**
     * The result is dropped, and no argument is checked.
     */
    @Override
    public void setResult(BufferedResult result, String username) {
    }

    /**
     * Throws IllegalArgumentException rather than UnsupportedOperationException, so callers
     * catching only the latter will not catch this.
     */
    @Override
    public UnbufferedResult getUnbufferedResult(UUID id, String username) {
        throw new IllegalArgumentException("Unsupported operation");
    }

    @Override
    public String getRawResult(UUID id, String username) {
        throw new IllegalArgumentException("Unsupported operation");
    }

    /**
     * False tells the caller nothing was removed.
     */
    @Override
    public boolean removeResult(UUID id, String username) {
        return false;
    }

    @Override
    public boolean changeResultOwner(UUID id, String newOwner) {
        return false;
    }

    @Override
    public List<ResultMetadata> findMostRecentResults(Integer limit, ResultType resultType, String username,
                                                      String queueName,
                                                      Set<ReportExecutionPriority> priorities,
                                                      Predicate<ResultMetadata> filter) {
        return Collections.emptyList();
    }

    /**
     * Unlike getRetentionPolicy, which returns the default, the storage config accessors throw
     * UnsupportedOperationException.
     */
    @Override
    public ResultsStoreStorageConfig getStorageConfig() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ResultsStoreStorageConfig updateStorageConfig(ResultsStoreStorageConfig config) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ResultsRetentionPolicy getRetentionPolicy() {
        return ResultsRetentionPolicy.DEFAULT_RETENTION_POLICY;
    }

    @Override
    public ResultsRetentionPolicy updateRetentionPolicy(ResultsRetentionPolicy policy) {
        throw new UnsupportedOperationException();
    }

    /**
     * Nothing is stored, so there is nothing to measure or purge.
     */
    @Override
    public void monitorResultStoreDiskUtilization(ResultsStoreStorageConfig config) {
    }

    /**
     * Zero, matching a store that never holds results.
     */
    @Override
    public long getResultStoreCachedSize() {
        return 0;
    }

    @Override
    public List<ResultMetadata> findResultMetadata(Instant startInstant,
                                                   Instant endInstant,
                                                   String username,
                                                   ResultType resultType, Predicate<ResultMetadata> filter,
                                                   Integer limit) {
        return Collections.emptyList();
    }

    /**
     * The map is ignored, including a null one.
     */
    @Override
    public void changeGroupOwnership(Map<String, String> updatedGroups) {
    }

    /**
     * Throws IllegalArgumentException, like the single-result reads.
     */
    @Override
    public UnbufferedResult shareResult(UUID id, String username) {
        throw new IllegalArgumentException("Unsupported operation");
    }
}
