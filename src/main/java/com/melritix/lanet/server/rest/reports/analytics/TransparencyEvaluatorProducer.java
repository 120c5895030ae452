/*
 * Single-method factory that turns a report's supported options and the requested parameter types
 * into one combined TransparencyEvaluator.
 */
package com.melritix.lanet.server.rest.reports.analytics;

import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.analytics.evaluators.TransparencyEvaluator;

import java.util.Collection;

public interface TransparencyEvaluatorProducer {

    TransparencyEvaluator createEvaluator(AnalyticsReportSupportedOptions reportSupportedOptions, Collection<QueryParameterType<?>> parameterTypes);
}
