/*
 * Contract for building analytics reports. Each create method returns a new report paired with the
 * options it accepts, and getTransparencyEvaluator combines a report's options with the requested
 * query parameter types into one evaluator.
 */
package com.melritix.lanet.server.rest.reports.analytics;

import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.analytics.evaluators.TransparencyEvaluator;

import java.util.Collection;

public interface AnalyticsReportBuildingService {

    AnalyticsReportDetails createAnalyticsTopConversationReport();


    AnalyticsReportDetails createAnalyticsApplicationReport();


    AnalyticsReportDetails createAnalyticsDscpReport();


    TransparencyEvaluator getTransparencyEvaluator(AnalyticsReportSupportedOptions supportedOptions, Collection<QueryParameterType<?>> parameterTypes);
}
