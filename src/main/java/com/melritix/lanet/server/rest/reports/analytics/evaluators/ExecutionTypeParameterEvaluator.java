/*
 * Accepts a request only when the chart type given as the execution-type parameter is one of the
 * supported chart types in the options.
 */
package com.melritix.lanet.server.rest.reports.analytics.evaluators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.analytics.AnalyticsReportSupportedOptions;

public final class ExecutionTypeParameterEvaluator extends AbstractSingleParameterEvaluator<ChartType> {

    public ExecutionTypeParameterEvaluator(final AnalyticsReportSupportedOptions supportedOptions) {
        super(supportedOptions);
    }

    @Override
    protected QueryParameterType<ChartType> getEvaluatingParameterType() {
        // The parameter is looked up as EXECUTION_TYPE but its value is typed as ChartType.
        return QueryParameterType.EXECUTION_TYPE;
    }

    @Override
    protected boolean evaluateParameter(final String requestingUserId, final ChartType chartType) {
        ValidationUtils.checkNull(requestingUserId);
        ValidationUtils.checkNull(chartType);

        // A chart type outside the supported collection rejects the report; an empty collection
        // rejects every chart type.
        return this.getSupportedOptions().getSupportedChartTypes().contains(chartType);
    }
}
