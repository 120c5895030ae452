/*
 * Template for evaluators that judge a single query parameter. evaluate checks its arguments for
 * null, then pulls the value of the parameter type named by the subclass out of the container. It
 * then hands that typed value, together with the user id, to the subclass check.
 */
package com.melritix.lanet.server.rest.reports.analytics.evaluators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.reports.analytics.AnalyticsReportSupportedOptions;

public abstract class AbstractSingleParameterEvaluator<T> extends AbstractTransparencyEvaluator {

    public AbstractSingleParameterEvaluator(final AnalyticsReportSupportedOptions supportedOptions) {
        super(supportedOptions);
    }

    protected abstract QueryParameterType<T> getEvaluatingParameterType();

    protected abstract boolean evaluateParameter(final String requestingUserId, final T value);

    @Override
    public final boolean evaluate(final String requestingUserId, final QueryParametersContainer queryParametersContainer) {
        ValidationUtils.checkNull(requestingUserId);
        ValidationUtils.checkNull(queryParametersContainer);

        final T value = ParameterUtils.getValue(queryParametersContainer, this.getEvaluatingParameterType());
        return this.evaluateParameter(requestingUserId, value);
    }
}
