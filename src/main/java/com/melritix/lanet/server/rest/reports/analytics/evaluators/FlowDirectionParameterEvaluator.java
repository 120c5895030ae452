/*
 * Accepts a request only when its flow direction, held as a plain string, is among the supported
 * directions in the options; the base class extracts the value first.
 */
package com.melritix.lanet.server.rest.reports.analytics.evaluators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.analytics.AnalyticsReportSupportedOptions;

public final class FlowDirectionParameterEvaluator extends AbstractSingleParameterEvaluator<String> {

    public FlowDirectionParameterEvaluator(final AnalyticsReportSupportedOptions supportedOptions) {
        super(supportedOptions);
    }

    @Override
    protected QueryParameterType<String> getEvaluatingParameterType() {
        return QueryParameterType.FLOW_DIRECTION;
    }

    @Override
    protected boolean evaluateParameter(final String requestingUserId, final String direction) {
        ValidationUtils.checkNull(requestingUserId);
        ValidationUtils.checkNull(direction);

        // Matching is by String equality, so any difference in case or spacing makes a direction
        // unsupported.
        return this.getSupportedOptions().getSupportedDirections().contains(direction);
    }

}
