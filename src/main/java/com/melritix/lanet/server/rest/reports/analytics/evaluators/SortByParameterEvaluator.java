/*
 * Accepts a request only when its total-data sort-by parameter is one of the sort orders supported
 * by the options; the base class extracts the value.
 */
package com.melritix.lanet.server.rest.reports.analytics.evaluators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.analytics.AnalyticsReportSupportedOptions;

/**
 * Unlike its siblings this class is not final, so it can be subclassed, though the inherited
 * evaluate stays final.
 */
public class SortByParameterEvaluator extends AbstractSingleParameterEvaluator<TotalDataSortBy> {

    public SortByParameterEvaluator(final AnalyticsReportSupportedOptions supportedOptions) {
        super(supportedOptions);
    }

    @Override
    protected QueryParameterType<TotalDataSortBy> getEvaluatingParameterType() {
        return QueryParameterType.TOTAL_DATA_SORT_BY;
    }

    @Override
    protected boolean evaluateParameter(final String requestingUserId, final TotalDataSortBy sortBy) {
        ValidationUtils.checkNull(requestingUserId);
        ValidationUtils.checkNull(sortBy);

        return this.getSupportedOptions().getSupportedSortBy().contains(sortBy);
    }
}
