/*
 * Pairs a REST report with the options it accepts, as returned by the building service's create
 * methods. Both parts are passed to checkNull at construction, and the final fields are never
 * reassigned, so the getters return the same two objects on every call.
 */
package com.melritix.lanet.server.rest.reports.analytics;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.reports.RestReport;

public class AnalyticsReportDetails {
    private final RestReport analyticsReport;
    private final AnalyticsReportSupportedOptions supportedOptions;


    public AnalyticsReportDetails(RestReport analyticsReport, AnalyticsReportSupportedOptions supportedOptions) {
        ValidationUtils.checkNull(analyticsReport);
        ValidationUtils.checkNull(supportedOptions);
        this.analyticsReport = analyticsReport;
        this.supportedOptions = supportedOptions;
    }


    public RestReport getAnalyticsReport() {
        return analyticsReport;
    }


    public AnalyticsReportSupportedOptions getSupportedOptions() {
        return supportedOptions;
    }
}
