/*
 * Serves as the lookup key for cached report jobs: equality and hashing rest only on the list of
 * per-report keys, each made of a report category, report id, resolved parameter values and
 * resolved device serials. The user is not compared directly; it affects the key only through the
 * devices resolved for it. The remaining fields carry what is needed to actually queue the job on
 * a cache miss. So two requests that resolve to the same reports, parameters and devices share one
 * entry even when they come from different users, addresses or URIs.
 */
package com.melritix.lanet.server.rest.reports.cachestore;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.ReportPackageDto;
import com.melritix.lanet.server.rest.requests.reporting.QueueJobRequest;
import com.melritix.lanet.server.rest.responses.reporting.ReportInfoWithParametersResponse;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.ws.rs.core.UriInfo;

public class RestReportCacheKey {

    /**
     * Not compared in equals, so two users whose per-report keys match hit the same cache entry.
     */
    private final LiveActionUser liveActionUser;
    /**
     * Sole field compared by equals and hashCode. List equality is positional, so the same reports
     * queued in a different order give a different key.
     */
    private final List<SingleReportKey> reportKeys;

    // Don't take part in the equals/hashCode computation.

    private final transient UriInfo uriInfo;
    private final transient String remoteAddress;
    private final transient QueueJobRequest request;
    private final transient List<ReportPackageDto> reportPackages;
    private final transient List<ReportInfoWithParametersResponse> reportInfoResponses;
    private final transient Map<String, Object> globalReportParameters;

    public RestReportCacheKey(LiveActionUser liveActionUser, QueueJobRequest request, List<SingleReportKey> individualReportKeys, UriInfo uriInfo, String remoteAddress, List<ReportPackageDto> reportPackages, List<ReportInfoWithParametersResponse> reportInfoResponses, Map<String, Object> globalReportParameters) {
        // Only the user is null-checked here. A null globalReportParameters is replaced below,
        // while the lists go straight to toImmutableList.
        ValidationUtils.checkNull(liveActionUser);
        this.liveActionUser = liveActionUser;
        this.request = request;
        this.reportKeys = CollectionUtils.toImmutableList(individualReportKeys);
        this.uriInfo = uriInfo;
        this.remoteAddress = remoteAddress;
        this.reportPackages = CollectionUtils.toImmutableList(reportPackages);
        this.reportInfoResponses = CollectionUtils.toImmutableList(reportInfoResponses);
        // A null map becomes an empty immutable map, so getGlobalReportParameters never returns
        // null.
        this.globalReportParameters = (globalReportParameters == null) ? CollectionUtils.emptyImmutableMap() : CollectionUtils.toImmutableMap(globalReportParameters);
    }

    public LiveActionUser getLiveActionUser() {
        return this.liveActionUser;
    }

    public QueueJobRequest getRequest() {
        return this.request;
    }

    public UriInfo getUriInfo() {
        return this.uriInfo;
    }

    public String getRemoteAddress() {
        return this.remoteAddress;
    }

    public List<ReportPackageDto> getReportPackages() {
        return this.reportPackages;
    }

    public List<ReportInfoWithParametersResponse> getReportInfoResponses() {
        return this.reportInfoResponses;
    }

    public Map<String, Object> getGlobalReportParameters() {
        return this.globalReportParameters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so a subclass instance never equals a RestReportCacheKey.
        if ((o == null) || (this.getClass() != o.getClass())) return false;
        RestReportCacheKey that = (RestReportCacheKey) o;
        return Objects.equals(this.reportKeys, that.reportKeys);
    }

    @Override
    public int hashCode() {
        // Hashes only the per-report keys, matching equals, so keys from different users with the
        // same reports land in the same bucket.
        return Objects.hash(this.reportKeys);
    }

    /**
     * Identity of one report within a queued job. Every field takes part in equals and hashCode,
     * so any difference in category, id, parameter value or device set gives a separate cache
     * entry.
     */
    static class SingleReportKey {

        private final ReportCategory reportCategory;
        private final String reportId;
        private final Map<QueryParameterType<?>, Object> resolvedParameters;
        private final Set<DeviceSerial> resolvedDeviceSerials;

        SingleReportKey(ReportCategory reportCategory, String reportId, Map<QueryParameterType<?>, Object> resolvedParameters, Set<DeviceSerial> resolvedDeviceSerials) {
            ValidationUtils.checkNull(reportCategory);
            ValidationUtils.checkNull(reportId);
            ValidationUtils.checkNull(resolvedParameters);
            this.reportCategory = reportCategory;
            this.reportId = reportId;
            // Keys are parameter types and values are the validated input values collected by the
            // cache manager. A required type that had no parameter is simply absent.
            this.resolvedParameters = CollectionUtils.toImmutableMap(resolvedParameters);
            // The resolver returns null when a flex search fails to evaluate, when the user is
            // unknown, or when an all-view user set no device constraint. That null is kept as
            // null, so it does not compare equal to an empty resolution.
            this.resolvedDeviceSerials = (resolvedDeviceSerials == null) ? null : CollectionUtils.toImmutableSet(resolvedDeviceSerials);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SingleReportKey that = (SingleReportKey) o;
            // Category is compared with ==, so two categories match only when they are the same
            // instance.
            return this.reportCategory == that.reportCategory &&
                    Objects.equals(this.reportId, that.reportId) &&
                    Objects.equals(this.resolvedParameters, that.resolvedParameters) &&
                    Objects.equals(this.resolvedDeviceSerials, that.resolvedDeviceSerials);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.reportCategory, this.reportId, this.resolvedParameters, this.resolvedDeviceSerials);
        }
    }
}
