/*
 * Accepts a request only when its flow bin duration parameter is one of the durations listed in
 * the supported options. The base class does the lookup and this class the membership test.
 */
package com.melritix.lanet.server.rest.reports.analytics.evaluators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.analytics.AnalyticsReportSupportedOptions;

public final class FlowBinParameterEvaluator extends AbstractSingleParameterEvaluator<FlowBinDuration> {

    public FlowBinParameterEvaluator(final AnalyticsReportSupportedOptions supportedOptions) {
        super(supportedOptions);
    }

    @Override
    protected QueryParameterType<FlowBinDuration> getEvaluatingParameterType() {
        return QueryParameterType.FLOW_BIN_DURATION;
    }

    @Override
    protected boolean evaluateParameter(final String requestingUserId, final FlowBinDuration flowBinDuration) {
        ValidationUtils.checkNull(requestingUserId);
        ValidationUtils.checkNull(flowBinDuration);

        // Any duration the supported collection does not contain rejects the report.
        return this.getSupportedOptions().getSupportedFlowBinDuration().contains(flowBinDuration);
    }
}
