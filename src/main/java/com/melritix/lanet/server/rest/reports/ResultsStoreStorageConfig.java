/*
 * Holds one positive report cache storage limit, checked once in the constructor so an instance
 * can never carry zero or a negative value.
 */
package com.melritix.lanet.server.rest.reports;

import net.jcip.annotations.Immutable;

/**
 * Immutable program config object that holds storage configuration for results store files.
 */
@Immutable
public final class ResultsStoreStorageConfig {
    private final long REPORT_CACHE_STORAGE_LIMIT;

    public ResultsStoreStorageConfig(long reportCacheStorageLimit) {
        validateConfigOrThrowException(reportCacheStorageLimit);
        this.REPORT_CACHE_STORAGE_LIMIT = reportCacheStorageLimit;
    }

    private void validateConfigOrThrowException(long storageAllocated) {
        // Zero is rejected as well as negatives, so reading a stored limit of 0 through
        // ResultsStoreConfigPersistence.readStorageConfig throws instead of returning a config.
        if (storageAllocated <= 0) {
            throw new IllegalArgumentException("Result cache storage limit should be greater than Zero.");
        }

    }

    public long getReportCacheStorageLimit() {
        return REPORT_CACHE_STORAGE_LIMIT;
    }
}
