/*
 * Response reporting total disk size, used disk size and result store size, each copied from a
 * ResultsStoreUsage at construction.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.reports.ResultsStoreUsage;

public class ResultsStoreUsageResponse {
    /**
     * The fields are public as well as exposed through getters, so they can be read or reassigned
     * directly.
     */
    public long diskSizeTotal;
    public long diskSizeUsed;
    public long resultStoreSize;

    public ResultsStoreUsageResponse(ResultsStoreUsage resultsStoreUsage) {
        ValidationUtils.checkNull(resultsStoreUsage);
        this.diskSizeTotal = resultsStoreUsage.getDiskSizeTotal();
        this.diskSizeUsed = resultsStoreUsage.getDiskSizeUsed();
        this.resultStoreSize = resultsStoreUsage.getResultStoreSize();
    }

    public long getDiskSizeTotal() {
        return diskSizeTotal;
    }

    public long getDiskSizeUsed() {
        return diskSizeUsed;
    }

    public long getResultStoreSize() {
        return resultStoreSize;
    }

}
