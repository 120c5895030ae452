/*
 * Accepts a request only when its business-hours range parameter is one of the ranges listed in
 * the supported options. The base class fetches the value and this class does the membership test.
 */
package com.melritix.lanet.server.rest.reports.analytics.evaluators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.analytics.AnalyticsReportSupportedOptions;

public final class BusinessHourParameterEvaluator extends AbstractSingleParameterEvaluator<BusinessHoursRange> {

    public BusinessHourParameterEvaluator(final AnalyticsReportSupportedOptions supportedOptions) {
        super(supportedOptions);
    }

    @Override
    protected QueryParameterType<BusinessHoursRange> getEvaluatingParameterType() {
        return QueryParameterType.BUSINESS_HOURS;
    }

    @Override
    protected boolean evaluateParameter(final String requestingUserId, final BusinessHoursRange businessHoursRange) {
        ValidationUtils.checkNull(requestingUserId);
        ValidationUtils.checkNull(businessHoursRange);

        // Membership uses the collection's contains, so it depends on how BusinessHoursRange
        // defines equality; a range absent from the supported list rejects the report.
        return this.getSupportedOptions().getSupportedBusinessHourRanges().contains(businessHoursRange);
    }
}
