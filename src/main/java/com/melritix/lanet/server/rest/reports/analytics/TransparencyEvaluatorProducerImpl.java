/*
 * Maps each query parameter type to a factory that builds an evaluator for that parameter from a
 * report's supported options, then combines the evaluators for one request into a
 * TransparencyEvaluatorImpl. The map is built once in the constructor and reused by every
 * createEvaluator call. The factories run on each call, so most evaluators are new per request,
 * while the accept-all evaluator is a single shared instance. If a request names any type without
 * a factory, the whole call fails with a RuntimeException that lists the unmapped types; those
 * types are not skipped.
 */
package com.melritix.lanet.server.rest.reports.analytics;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.analytics.AnalyticsDeviceResolver;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.analytics.evaluators.AcceptAllEvaluator;
import com.melritix.lanet.server.rest.reports.analytics.evaluators.BusinessHourParameterEvaluator;
import com.melritix.lanet.server.rest.reports.analytics.evaluators.DeviceParameterEvaluator;
import com.melritix.lanet.server.rest.reports.analytics.evaluators.DisplayFilterParameterEvaluator;
import com.melritix.lanet.server.rest.reports.analytics.evaluators.DnsResolverParameterEvaluator;
import com.melritix.lanet.server.rest.reports.analytics.evaluators.ExecutionTypeParameterEvaluator;
import com.melritix.lanet.server.rest.reports.analytics.evaluators.FlexSearchParameterEvaluator;
import com.melritix.lanet.server.rest.reports.analytics.evaluators.FlowBinParameterEvaluator;
import com.melritix.lanet.server.rest.reports.analytics.evaluators.FlowDirectionParameterEvaluator;
import com.melritix.lanet.server.rest.reports.analytics.evaluators.FlowTypeParameterEvaluator;
import com.melritix.lanet.server.rest.reports.analytics.evaluators.SortByParameterEvaluator;
import com.melritix.lanet.server.rest.reports.analytics.evaluators.TransparencyEvaluator;
import com.melritix.lanet.server.rest.reports.analytics.evaluators.TransparencyEvaluatorImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class TransparencyEvaluatorProducerImpl implements TransparencyEvaluatorProducer {
    // Parameter types that are always accepted, whatever the report supports
    private static final List<QueryParameterType<?>> OPTIONAL_PARAMETER_TYPES = Arrays.asList(
            QueryParameterType.START_DATE,
            QueryParameterType.END_DATE,
            QueryParameterType.DEVICE_INTERFACE,
            QueryParameterType.OTHER_AGGREGATION_PARAMETER,
            QueryParameterType.REPORT_EXECUTION_PLATFORM
    );

    /**
     * Keys are the parameter types this producer can judge. Values take the report options, so one
     * map serves every report kind.
     */
    private final ImmutableMap<QueryParameterType<?>, Function<AnalyticsReportSupportedOptions, TransparencyEvaluator>> evaluatorMap;

    public TransparencyEvaluatorProducerImpl(AnalyticsDeviceResolver analyticsDeviceResolver) {
        ValidationUtils.checkNull(analyticsDeviceResolver);
        this.evaluatorMap = buildEvaluators(analyticsDeviceResolver);
    }


    @Override
    public TransparencyEvaluator createEvaluator(AnalyticsReportSupportedOptions reportSupportedOptions,
                                                 Collection<QueryParameterType<?>> parameterTypes) {
        ValidationUtils.checkNull(reportSupportedOptions);
        ValidationUtils.checkNull(parameterTypes);
        // An empty collection passes this check and produces a combined evaluator over an empty
        // list.
        if (this.evaluatorMap.keySet().containsAll(parameterTypes)) {
            // Builds one evaluator per element, in the collection's iteration order, so a type
            // listed twice gets two evaluators. The get call finds an entry for every element,
            // because containsAll has just matched them all.
            List<TransparencyEvaluator> evaluators = parameterTypes.stream()
                    .map(type -> evaluatorMap.get(type).apply(reportSupportedOptions))
                    .collect(Collectors.toList());
            return new TransparencyEvaluatorImpl(evaluators);
        } else {
            // Keeps only the requested types that are absent from the map. For example, if two
            // requested types are unmapped, their string values are joined as "A, B" into the
            // exception message.
            Set<QueryParameterType<?>> queryParameterTypes = CollectionUtils.setDifference(parameterTypes, evaluatorMap.keySet());
            String missingTypes = queryParameterTypes.stream()
                    .map(QueryParameterType::getStringValue)
                    .collect(Collectors.joining(", "));
            throw new RuntimeException("Evaluator map is missing the evaluation of parameter type: " + missingTypes);
        }
    }


    private static ImmutableMap<QueryParameterType<?>, Function<AnalyticsReportSupportedOptions, TransparencyEvaluator>> buildEvaluators(
            AnalyticsDeviceResolver analyticsDeviceResolver) {
        ValidationUtils.checkNull(analyticsDeviceResolver);

        ImmutableMapBuilder<QueryParameterType<?>, Function<AnalyticsReportSupportedOptions, TransparencyEvaluator>> builder = new ImmutableMapBuilder<>();
        // Device serial is the only factory that needs more than the options; it captures the
        // resolver passed to the constructor.
        builder.put(
                QueryParameterType.DEVICE_SERIAL,
                options -> new DeviceParameterEvaluator(options, analyticsDeviceResolver)
        );
        builder.put(
                QueryParameterType.DISPLAY_FILTER,
                DisplayFilterParameterEvaluator::new
        );
        builder.put(
                QueryParameterType.BUSINESS_HOURS,
                BusinessHourParameterEvaluator::new
        );
        builder.put(
                QueryParameterType.FLOW_TYPE,
                FlowTypeParameterEvaluator::new
        );
        builder.put(
                QueryParameterType.FLOW_DIRECTION,
                FlowDirectionParameterEvaluator::new
        );
        builder.put(
                QueryParameterType.SHOULD_WAIT_FOR_DNS_RESOLUTION,
                DnsResolverParameterEvaluator::new
        );
        // Flex search ignores the report options and builds a new evaluator on each call.
        builder.put(
                QueryParameterType.FLEX_SEARCH,
                options -> new FlexSearchParameterEvaluator()
        );
        builder.put(
                QueryParameterType.EXECUTION_TYPE,
                ExecutionTypeParameterEvaluator::new
        );
        builder.put(
                QueryParameterType.TOTAL_DATA_SORT_BY,
                SortByParameterEvaluator::new
        );
        builder.put(
                QueryParameterType.FLOW_BIN_DURATION,
                FlowBinParameterEvaluator::new
        );

        // A single accept-all instance is shared by every accept-all entry and every request,
        // because its factories return it whatever options they receive.
        AcceptAllEvaluator acceptAllEvaluator = new AcceptAllEvaluator();
        builder.put(
                QueryParameterType.DEVICE_INTERFACE,
                options -> acceptAllEvaluator
        );
        // Maps each always-accepted type to the shared accept-all evaluator.
        OPTIONAL_PARAMETER_TYPES.forEach(type -> builder.put(type, options -> acceptAllEvaluator));

        // freeze produces the immutable map stored in evaluatorMap, so no entry can be added after
        // construction.
        return builder.freeze();
    }
}
