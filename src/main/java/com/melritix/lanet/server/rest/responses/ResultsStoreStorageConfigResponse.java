/*
 * Response carrying the report cache storage limit, copied once from a ResultsStoreStorageConfig
 * when constructed, so it stays fixed even if the configuration later changes.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.reports.ResultsStoreStorageConfig;

public class ResultsStoreStorageConfigResponse {
    private long reportCacheStorageLimit;

    public ResultsStoreStorageConfigResponse(ResultsStoreStorageConfig storageConfig) {
        ValidationUtils.checkNull(storageConfig);
        this.reportCacheStorageLimit = storageConfig.getReportCacheStorageLimit();
    }

    public long getReportCacheStorageLimit() {
        return reportCacheStorageLimit;
    }
}
