package com.melritix.lanet.server.rest.reports.analytics.evaluators;

import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;

/**
 * Contract for deciding whether an analytics report may be shown. TransparencyEvaluatorImpl
 * combines implementations and requires all of them to accept.
 */
public interface TransparencyEvaluator {

    /**
     * Evaluates if a report can be shown to the requesting user.
     *
     * @param requestingUserId the requesting user.
     * @param queryParametersContainer the {@link QueryParametersContainer} where are stored the parameters.
     * @return true if the report is accepted.
     */
    boolean evaluate(final String requestingUserId, final QueryParametersContainer queryParametersContainer);

}
