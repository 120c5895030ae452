/*
 * Pairs a built RestReport with the ReportResource it was created from, so one factory call can
 * hand back both; both are required non-null and fixed after construction.
 */
package com.melritix.lanet.server.rest.reports;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.server.rest.resources.ReportResource;

public class ReportPackageDto {

    private final RestReport restReport;
    private final ReportResource reportResource;

    public ReportPackageDto(RestReport restReport, ReportResource reportResource) {
        checkNull(restReport);
        checkNull(reportResource);

        this.restReport = restReport;
        this.reportResource = reportResource;
    }

    public RestReport getRestReport() {
        return this.restReport;
    }

    public ReportResource getReportResource() {
        return reportResource;
    }

    /**
     * The null branches never apply, since the constructor rejects nulls; with prime 31 the result
     * is 31 * (31 + resource hash) + report hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((reportResource == null) ? 0 : reportResource.hashCode());
        result = prime * result + ((restReport == null) ? 0 : restReport.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Equality needs the exact same class, not a subclass, followed by equal resources and
        // equal reports, matching the two fields that hashCode combines.
        if (getClass() != obj.getClass())
            return false;
        ReportPackageDto other = (ReportPackageDto) obj;
        if (reportResource == null) {
            if (other.reportResource != null)
                return false;
        } else if (!reportResource.equals(other.reportResource))
            return false;
        if (restReport == null) {
            if (other.restReport != null)
                return false;
        } else if (!restReport.equals(other.restReport))
            return false;
        return true;
    }

}
