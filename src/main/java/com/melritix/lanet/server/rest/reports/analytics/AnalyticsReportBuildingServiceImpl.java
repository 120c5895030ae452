/*
 * Builds the three analytics reports on demand, pairs each with an options object, and hands out
 * transparency evaluators. The three injected services are shared by every report this class
 * creates, while each create call makes a new report and a new options instance. The device
 * resolver is not kept as a field. It is passed once into the evaluator producer built in the
 * constructor, and that producer keeps its parameter-to-evaluator map for the life of this object.
 */
package com.melritix.lanet.server.rest.reports.analytics;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.analytics.AnalyticsDeviceResolver;
import com.melritix.lanet.server.analytics.AnalyticsReportFilterService;
import com.melritix.lanet.server.analytics.AnalyticsReportFormattingService;
import com.melritix.lanet.server.analytics.AnalyticsReportService;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.AnalyticsApplicationReport;
import com.melritix.lanet.server.rest.reports.AnalyticsDscpReport;
import com.melritix.lanet.server.rest.reports.AnalyticsTopConversationsReport;
import com.melritix.lanet.server.rest.reports.analytics.evaluators.TransparencyEvaluator;

import java.util.Collection;

public class AnalyticsReportBuildingServiceImpl implements AnalyticsReportBuildingService {
    private final AnalyticsReportService analyticsReportService;

    private final AnalyticsReportFilterService analyticsReportFilterService;

    private final AnalyticsReportFormattingService analyticsReportFormattingService;

    /**
     * Concrete producer type, created here rather than injected, so its evaluator map is fixed by
     * the resolver given to the constructor.
     */
    private final TransparencyEvaluatorProducerImpl transparencyEvaluatorProducer;


    public AnalyticsReportBuildingServiceImpl(AnalyticsReportService analyticsReportService,
                                              AnalyticsReportFilterService analyticsReportFilterService,
                                              AnalyticsReportFormattingService analyticsReportFormattingService,
                                              AnalyticsDeviceResolver analyticsDeviceResolver) {

        // All four dependencies go through checkNull before any field is stored, so a null
        // dependency is caught at construction rather than when a report is first built.
        ValidationUtils.checkNull(analyticsReportService);
        ValidationUtils.checkNull(analyticsReportFilterService);
        ValidationUtils.checkNull(analyticsReportFormattingService);
        ValidationUtils.checkNull(analyticsDeviceResolver);

        this.analyticsReportService = analyticsReportService;
        this.analyticsReportFilterService = analyticsReportFilterService;
        this.analyticsReportFormattingService = analyticsReportFormattingService;
        // The producer builds its evaluator map once here, and every getTransparencyEvaluator call
        // reuses that map and the same resolver.
        this.transparencyEvaluatorProducer = new TransparencyEvaluatorProducerImpl(analyticsDeviceResolver);
    }


    @Override
    public AnalyticsReportDetails createAnalyticsTopConversationReport() {
        // The top-conversations report is the only one that also receives the formatting service.
        AnalyticsTopConversationsReport analyticsTopConversationsReport = new AnalyticsTopConversationsReport(analyticsReportService, analyticsReportFilterService, analyticsReportFormattingService);
        AnalyticsReportSupportedOptions supportedOptions = new AnalyticsTopConversationReportSupportedOptions();
        return new AnalyticsReportDetails(analyticsTopConversationsReport, supportedOptions);
    }


    @Override
    public AnalyticsReportDetails createAnalyticsApplicationReport() {
        // The application report receives only the report service and the filter service.
        AnalyticsApplicationReport report = new AnalyticsApplicationReport(analyticsReportService, analyticsReportFilterService);
        AnalyticsReportSupportedOptions supportedOptions = new AnalyticsApplicationReportSupportedOptions();
        return new AnalyticsReportDetails(report, supportedOptions);
    }


    @Override
    public AnalyticsReportDetails createAnalyticsDscpReport() {
        // The DSCP report is built from the same two services as the application report.
        AnalyticsDscpReport report = new AnalyticsDscpReport(analyticsReportService, analyticsReportFilterService);
        AnalyticsReportSupportedOptions supportedOptions = new AnalyticsApplicationReportSupportedOptions();
        return new AnalyticsReportDetails(report, supportedOptions);
    }


    @Override
    public TransparencyEvaluator getTransparencyEvaluator(AnalyticsReportSupportedOptions supportedOptions, Collection<QueryParameterType<?>> parameterTypes) {
        // Both arguments are checked here and checked again inside the producer.
        ValidationUtils.checkNull(supportedOptions);
        ValidationUtils.checkNull(parameterTypes);
        // The producer throws a RuntimeException naming any requested parameter type that has no
        // evaluator, so an unknown type fails the whole call.
        return transparencyEvaluatorProducer.createEvaluator(supportedOptions, parameterTypes);
    }
}
