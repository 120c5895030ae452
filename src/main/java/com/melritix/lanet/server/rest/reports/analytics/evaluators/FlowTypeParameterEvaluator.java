/*
 * Accepts a request only when its flow type parameter, a flow technology type, is listed among the
 * supported flow technology types in the options. The base class does the lookup and this class
 * the membership check.
 */
package com.melritix.lanet.server.rest.reports.analytics.evaluators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.analytics.AnalyticsReportSupportedOptions;

public final class FlowTypeParameterEvaluator extends AbstractSingleParameterEvaluator<FlowTechnologyType> {

    public FlowTypeParameterEvaluator(final AnalyticsReportSupportedOptions supportedOptions) {
        super(supportedOptions);
    }

    @Override
    protected QueryParameterType<FlowTechnologyType> getEvaluatingParameterType() {
        return QueryParameterType.FLOW_TYPE;
    }

    @Override
    protected boolean evaluateParameter(final String requestingUserId, final FlowTechnologyType flowTechnologyType) {
        ValidationUtils.checkNull(requestingUserId);
        ValidationUtils.checkNull(flowTechnologyType);

        // A type missing from the supported collection makes this evaluator reject, which in the
        // composite evaluator stops the whole evaluation.
        return this.getSupportedOptions().getSupportedFlowTechnologyType().contains(flowTechnologyType);
    }
}
