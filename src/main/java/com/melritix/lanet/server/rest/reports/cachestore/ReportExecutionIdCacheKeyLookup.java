/*
 * Plain map from a report execution id to the RestReportCacheKey it produced, filled by addLookup
 * and drained by removeLookup. It is not synchronized, so concurrent callers must guard it.
 */
package com.melritix.lanet.server.rest.reports.cachestore;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class ReportExecutionIdCacheKeyLookup {
    private final Map<ReportExecutionId, RestReportCacheKey> idToKey = new HashMap<>();

    /**
     * Adding an id that is already present replaces its earlier key.
     */
    public void addLookup(ReportExecutionId id, RestReportCacheKey cacheKey) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(cacheKey);
        idToKey.put(id, cacheKey);
    }

    /**
     * Returns null when the id has no mapping.
     */
    public RestReportCacheKey removeLookup(ReportExecutionId id) {
        ValidationUtils.checkNull(id);
        return idToKey.remove(id);
    }
}
