/*
 * Ehcache loader-writer for the report cache: a cache miss on a FlowReportCacheKey is answered by
 * running the report through FlowAggregationReportManager, and the returned result is what the
 * cache stores. The write and delete callbacks do nothing, so puts and removals affect only the
 * cache itself and nothing is written anywhere else.
 */
package com.melritix.lanet.server.rest.reports.cachestore;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ehcache.spi.loaderwriter.BulkCacheLoadingException;
import org.ehcache.spi.loaderwriter.BulkCacheWritingException;
import org.ehcache.spi.loaderwriter.CacheLoaderWriter;

public class ReportCacheLoader implements CacheLoaderWriter<FlowReportCacheKey, NFTopAggregationGrabResult> {
    private static final Logger LOGGER = LogManager.getLogger();
    private final FlowAggregationReportManager aggregationReportManager;

    public ReportCacheLoader(FlowAggregationReportManager aggregationReportManager) {
        ValidationUtils.checkNull(aggregationReportManager);
        this.aggregationReportManager = aggregationReportManager;
    }

    @Override
    public void delete(FlowReportCacheKey key) throws Exception {
        // Do nothing
    }

    @Override
    public void deleteAll(Iterable<? extends FlowReportCacheKey> keys) throws BulkCacheWritingException, Exception {
        // Do nothing
    }

    @Override
    public NFTopAggregationGrabResult load(FlowReportCacheKey key) throws Exception {
        ValidationUtils.checkNull(key);
        LOGGER.info("Cache hit missed. Loading new data for " + key);
        return aggregationReportManager.run(key);
    }

    @Override
    public Map<FlowReportCacheKey, NFTopAggregationGrabResult> loadAll(Iterable<? extends FlowReportCacheKey> cacheKey) throws BulkCacheLoadingException, Exception {
        Map<FlowReportCacheKey, NFTopAggregationGrabResult> result = new HashMap<>();
        Iterator<? extends FlowReportCacheKey> it = cacheKey.iterator();
        while (it.hasNext()) {
            FlowReportCacheKey key = it.next();
            result.put(key, load(key));
        }
        return result;
    }

    @Override
    public void write(FlowReportCacheKey cacheKey, NFTopAggregationGrabResult cacheValue) throws Exception {
        // Do nothing
    }

    @Override
    public void writeAll(Iterable<? extends Map.Entry<? extends FlowReportCacheKey, ? extends NFTopAggregationGrabResult>> entries) throws BulkCacheWritingException, Exception {
        // Do nothing
    }
}
