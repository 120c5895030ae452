/*
 * Evaluator that approves every request, ignoring both the user id and the parameter container; it
 * holds no options or state.
 */
package com.melritix.lanet.server.rest.reports.analytics.evaluators;

import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;

/**
 * Simple {@link TransparencyEvaluator} which always accepts the report.
 */
public final class AcceptAllEvaluator implements TransparencyEvaluator {

    @Override
    public boolean evaluate(final String requestingUserId, final QueryParametersContainer queryParametersContainer) {
        // Neither argument is checked, so even null inputs pass.
        return true;
    }
}
