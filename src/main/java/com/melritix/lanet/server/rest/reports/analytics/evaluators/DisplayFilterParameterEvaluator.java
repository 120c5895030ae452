/*
 * Accepts a request only when the display filter parameter's name appears among the supported
 * display filters; the comparison is by name, not by the filter object.
 */
package com.melritix.lanet.server.rest.reports.analytics.evaluators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.analytics.AnalyticsReportSupportedOptions;

public final class DisplayFilterParameterEvaluator extends AbstractSingleParameterEvaluator<NFDisplayFilter> {

    public DisplayFilterParameterEvaluator(final AnalyticsReportSupportedOptions supportedOptions) {
        super(supportedOptions);
    }

    @Override
    protected QueryParameterType<NFDisplayFilter> getEvaluatingParameterType() {
        return QueryParameterType.DISPLAY_FILTER;
    }

    @Override
    protected boolean evaluateParameter(String requestingUserId, NFDisplayFilter displayFilter) {
        ValidationUtils.checkNull(requestingUserId);
        ValidationUtils.checkNull(displayFilter);

        // Only getName() is compared, so two filters with the same name but different content are
        // treated alike.
        return this.getSupportedOptions().getSupportedDisplayFilters().contains(displayFilter.getName());
    }
}
