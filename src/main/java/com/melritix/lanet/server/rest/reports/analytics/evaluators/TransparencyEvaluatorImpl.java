/*
 * Combines a list of evaluators into one: a request passes only if every evaluator in the list
 * accepts it, checked in list order.
 */
package com.melritix.lanet.server.rest.reports.analytics.evaluators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;

import java.util.Collections;
import java.util.List;

public class TransparencyEvaluatorImpl implements TransparencyEvaluator {

    private final List<TransparencyEvaluator> evaluators;

    public TransparencyEvaluatorImpl(final List<TransparencyEvaluator> evaluators) {
        ValidationUtils.checkNull(evaluators);

        // The list is wrapped as a read-only view, not copied, so later changes made through the
        // caller's list still show here.
        this.evaluators = Collections.unmodifiableList(evaluators);
    }

    @Override
    public boolean evaluate(final String requestingUserId, final QueryParametersContainer queryParametersContainer) {
        ValidationUtils.checkNull(queryParametersContainer);
        ValidationUtils.checkNull(requestingUserId);

        for (final TransparencyEvaluator evaluator : this.evaluators) {
            if (!evaluator.evaluate(requestingUserId, queryParametersContainer)) {
                // Stops at the first rejection, so later evaluators are not called; an empty list
                // accepts every request.
                return false;
            }
        }

        return true;
    }
}
