/*
 * Deduplicates report job submissions: each queue call turns the request into a RestReportCacheKey
 * and looks it up in a Guava LoadingCache, which queues the job through RestReportExecutionManager
 * only on a miss. Entries live five minutes after being written, and the cache holds at most 5000
 * of them. A shared scheduled task calls cleanUp every five minutes, so expired entries are
 * dropped even when the cache sees no traffic. Callers get back the key together with the queued
 * result and can pass that key to remove, so the next equal request queues a fresh job.
 */
package com.melritix.lanet.server.rest.reports.cachestore;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.rest.controllers.RestReportAsyncQueuedResult;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.reports.InvalidSharingConfigException;
import com.melritix.lanet.server.rest.reports.ReportPackageDto;
import com.melritix.lanet.server.rest.reports.RestReportExecutionManager;
import com.melritix.lanet.server.rest.requests.reporting.QueueJobRequest;
import com.melritix.lanet.server.rest.responses.reporting.ReportInfoWithParametersResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.UriInfo;

import net.jcip.annotations.ThreadSafe;

public class RestReportCacheManager {

    /**
     * Upper bound on cached keys; past it, Guava evicts entries before they expire.
     */
    private final static int MAXIMUM_ENTRY_COUNT = 5000;
    private final LoadingCache<RestReportCacheKey, RestReportAsyncQueuedResult> restReportCache;
    private final RestReportUniqueDevicesResolver restReportUniqueDevicesResolver;

    public RestReportCacheManager(RestReportExecutionManager restReportExecutionManager, RestReportUniqueDevicesResolver restReportUniqueDevicesResolver) {
        ValidationUtils.checkNull(restReportExecutionManager);
        ValidationUtils.checkNull(restReportUniqueDevicesResolver);

        this.restReportUniqueDevicesResolver = restReportUniqueDevicesResolver;
        // The loader holds the execution manager, so jobs are queued only inside cache misses.
        this.restReportCache = CacheBuilder.newBuilder()
                .expireAfterWrite(5, TimeUnit.MINUTES)
                .maximumSize(MAXIMUM_ENTRY_COUNT)
                .build(new RestReportCacheLoader(restReportExecutionManager));
        // Force to clean the cache every 5 minutes to remove expired entry
        ThreadManagement.getSharedScheduledExecutorService().scheduleAtFixedRate(this.restReportCache::cleanUp, 5, 5, TimeUnit.MINUTES);
    }

    /**
     * Returns the key alongside the result so the caller can later remove that exact entry. Loader
     * failures surface through Guava's get, with checked exceptions wrapped in ExecutionException.
     */
    public Pair<RestReportCacheKey, RestReportAsyncQueuedResult> queue(
            LiveActionUser liveActionUser,
            QueueJobRequest request,
            UriInfo uriInfo,
            String remoteAddress,
            List<ReportPackageDto> reportPackages,
            List<ReportInfoWithParametersResponse> fullReportInfoResponses,
            Map<String, Object> globalReportParameters) throws IllegalArgumentException, Exception {
        // Sized to the package count, since exactly one key is built per package, in package
        // order.
        ImmutableListBuilder<RestReportCacheKey.SingleReportKey> singleReportKeyBuilder = new ImmutableListBuilder<>(reportPackages.size());
        for (ReportPackageDto reportPackage : reportPackages) {
            // Build the query parameters resolved value map
            Map<QueryParameterType<?>, Object> resolvedParameters = new HashMap<>();
            Set<QueryParameterType<?>> requiredParameterTypes = reportPackage.getRestReport().getRequiredParameterTypes();
            QueryParametersContainer queryParameters = reportPackage.getRestReport().getQueryParameters();
            // Only required parameter types are recorded, so other parameters on the report don't
            // affect the key. A required type with no parameter is skipped rather than mapped to
            // null.
            for (QueryParameterType<?> queryParameterType : requiredParameterTypes) {
                QueryParameter<?, ?> queryParameter = queryParameters.get(queryParameterType);
                if (queryParameter != null) {
                    // Stores getValidatedInputParameter, whereas the device resolver reads
                    // getValidatedParameter from the same container.
                    resolvedParameters.put(queryParameterType, queryParameter.getValidatedInputParameter());
                }
            }

            // Build the unique devices set
            final Set<DeviceSerial> resolvedDeviceSerials = this.restReportUniqueDevicesResolver.resolve(liveActionUser, requiredParameterTypes, queryParameters);

            // Category and id come from the report resource. A null device set from the resolver
            // stays null in the key.
            singleReportKeyBuilder.add(new RestReportCacheKey.SingleReportKey(reportPackage.getReportResource().getReportCategory(), reportPackage.getReportResource().getId(), resolvedParameters, resolvedDeviceSerials));
        }
        final RestReportCacheKey key = new RestReportCacheKey(liveActionUser, request, singleReportKeyBuilder.freeze(), uriInfo, remoteAddress, reportPackages, fullReportInfoResponses, globalReportParameters);
        // On a hit the existing result is returned without queueing anything. Concurrent misses
        // for equal keys wait on a single Guava load, so the job is queued once.
        final RestReportAsyncQueuedResult restReportAsyncQueuedResult = this.restReportCache.get(key);
        return new ImmutablePair<>(key, restReportAsyncQueuedResult);
    }

    /**
     * Invalidates whatever entry has an equal key, so an entry created by another user with the
     * same per-report keys is removed too.
     */
    public void remove(RestReportCacheKey key) {
        ValidationUtils.checkNull(key);
        this.restReportCache.invalidate(key);
    }

    @ThreadSafe
    private static final class RestReportCacheLoader extends CacheLoader<RestReportCacheKey, RestReportAsyncQueuedResult> {

        private final RestReportExecutionManager restReportExecutionManager;

        public RestReportCacheLoader(RestReportExecutionManager restReportExecutionManager) {
            ValidationUtils.checkNull(restReportExecutionManager);
            this.restReportExecutionManager = restReportExecutionManager;
        }

        @Override
        public RestReportAsyncQueuedResult load(RestReportCacheKey key) throws InvalidSharingConfigException {
            // Reads the transient fields of the key that missed first. Later callers with equal
            // keys receive that first job's result, not one built from their own request.
            final RestReportAsyncQueuedResult result = this.restReportExecutionManager.queueAsyncDirect(key.getLiveActionUser(), key.getRequest(), key.getUriInfo(), key.getRemoteAddress(), key.getReportPackages(), key.getReportInfoResponses(), key.getGlobalReportParameters());
            return result;
        }
    }
}
