/*
 * Holds the report cache storage limit as a long, set through a checking constructor or through a
 * plain setter.
 */
package com.melritix.lanet.server.rest.requests;

public class ResultsStoreStorageConfigRequest {

    private long reportCacheStorageLimit;

    public ResultsStoreStorageConfigRequest() { }

    public ResultsStoreStorageConfigRequest(
            long reportCacheStorageLimit
    ) {
        // Only this constructor requires a positive limit: 0 or -1 throws and 1 is accepted. The
        // no-arg constructor leaves 0, and the setter stores any value.
        if(reportCacheStorageLimit <= 0){
            throw  new IllegalArgumentException("Report cache storage limit should be greater than Zero.");
        }
        this.reportCacheStorageLimit = reportCacheStorageLimit;
    }

    public long getReportCacheStorageLimit() {
        return reportCacheStorageLimit;
    }

    public void setReportCacheStorageLimit(long reportCacheStorageLimit) {
        this.reportCacheStorageLimit = reportCacheStorageLimit;
    }
}
