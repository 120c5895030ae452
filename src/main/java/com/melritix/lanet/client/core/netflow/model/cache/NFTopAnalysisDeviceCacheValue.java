/*
 * Pairs a resolved display filter with the top-analysis task return computed under it, as the
 * value stored against a top-analysis cache key; both must be non-null and are fixed at
 * construction.
 */
package com.melritix.lanet.client.core.netflow.model.cache;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAnalysisTaskReturn;

public class NFTopAnalysisDeviceCacheValue implements NFCacheValue {

    private final ResolvedNFDisplayFilter filter;
    private final NFTopAnalysisTaskReturn taskReturn;
    
    public NFTopAnalysisDeviceCacheValue(ResolvedNFDisplayFilter filter, NFTopAnalysisTaskReturn taskReturn) {
        ValidationUtils.checkNull(filter);
        ValidationUtils.checkNull(taskReturn);

        this.taskReturn = taskReturn;
        this.filter = filter;
    }

    public ResolvedNFDisplayFilter getFilter() {
        return filter;
    }
    
    public NFTopAnalysisTaskReturn getTaskReturn() {
        return taskReturn;
    }
}
