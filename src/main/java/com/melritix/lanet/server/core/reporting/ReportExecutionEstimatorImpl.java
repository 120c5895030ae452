/*
 * Chooses a priority estimate for a report entry in two stages. The entry's classification is
 * checked first, and a matching classification or context sets the priority no matter what the
 * spec contains. Otherwise a function registered for the spec's exact runtime class decides, and a
 * spec class with no function gets the normal estimate. For example, a TELEMETRY entry always gets
 * P6, even when its flow request is fast-lane.
 */
package com.melritix.lanet.server.core.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.report.NFAggregationReportGrabRequest;
import com.melritix.lanet.server.core.reporting.flow.ReportExecutionFlowSpec;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobFactory;
import com.melritix.lanet.server.core.topology.webui.TopologyExecutionSpec;
import com.melritix.lanet.server.core.topology.webui.TopologyType;
import com.melritix.lanet.server.rest.reports.RestReportExecutionSpec;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class ReportExecutionEstimatorImpl implements ReportExecutionEstimator {

    /**
     * Shared instances returned for flow specs and as the fallback for spec classes with no
     * registered function.
     */
    static final ReportExecutionEstimate FASTLANE_ESTIMATE = new ReportExecutionEstimate(ReportExecutionPriority.FASTLANE_THRESHOLD);
    static final ReportExecutionEstimate NORMAL_ESTIMATE = new ReportExecutionEstimate(ReportExecutionPriority.NORMAL_THRESHOLD);

    private final SpecEstimatorFactory estimatorFactory;

    public ReportExecutionEstimatorImpl() {
        this.estimatorFactory = new SpecEstimatorFactory();

        // A flow spec counts as fast-lane when its request qualifies on its own terms, or when it
        // is an aggregation grab request whose report definition is flagged fast-lane.
        this.estimatorFactory.register(ReportExecutionFlowSpec.class, spec -> {
            NFRequest nfRequest = spec.getNfRequest();
            if (NFJobFactory.isFastLane(nfRequest)) {
                return FASTLANE_ESTIMATE;
            } else if (nfRequest instanceof NFAggregationReportGrabRequest) {
                return ((NFAggregationReportGrabRequest) nfRequest).getReportDefinition().isFastLane() ? FASTLANE_ESTIMATE : NORMAL_ESTIMATE;
            } else {
                return NORMAL_ESTIMATE;
            }
        });

        // A REST spec carries its own priority, which is used unchanged.
        this.estimatorFactory.register(RestReportExecutionSpec.class, spec -> new ReportExecutionEstimate(spec.getPriority()));

        // Topology specs of type SITE or DEVICES_AND_SERVICE_PROVIDERS get P2; every other
        // topology type gets P3.
        this.estimatorFactory.register(TopologyExecutionSpec.class, spec -> {
            if (spec.getDefinition().getType().equals(TopologyType.SITE) ||
                spec.getDefinition().getType().equals(TopologyType.DEVICES_AND_SERVICE_PROVIDERS)) {
                return new ReportExecutionEstimate(ReportExecutionPriority.P2);
            } else {
                return new ReportExecutionEstimate(ReportExecutionPriority.P3);
            }
        });
    }

    @Override
    public ReportExecutionEstimate estimate(ReportExecutionQueueEntry<?, ?> entry) {
        ValidationUtils.checkNull(entry);

        ReportExecutionEstimate internalEstimate = getClassificationEstimate(entry);

        // A null result from the classification stage means that stage did not decide, so the
        // spec-based functions are used.
        return internalEstimate != null ? internalEstimate : estimatorFactory.estimate(entry.getReportExecutionSpec());
    }

    @Override
    public void shutdown() {
        // no-op
    }

    /**
     * Returns null when neither the classification nor its known context matches, which hands the
     * choice to the spec stage.
     */
    private ReportExecutionEstimate getClassificationEstimate(ReportExecutionQueueEntry<?, ?> entry) {
        ValidationUtils.checkNull(entry);

        ReportExecutionClassification classification = entry.getClassification();

        if (ReportExecutionClassification.TELEMETRY.equals(classification)) {
            return new ReportExecutionEstimate(ReportExecutionPriority.P6);
        } else if (ReportExecutionClassification.REST_API_SCHEDULED_REPORT.equals(classification)) {
            return new ReportExecutionEstimate(ReportExecutionPriority.P5);
        } else {
            // The context is read only for classifications other than TELEMETRY and
            // REST_API_SCHEDULED_REPORT; SANKEY and SITE_TO_SITE_CHORD give P3, and
            // SECURITY_ANALYSIS gives P4.
            ReportExecutionClassification.Context context = classification.getContext();

            if (context.equalsKnown(ReportExecutionClassification.KnownContext.SANKEY)
                    || context.equalsKnown(ReportExecutionClassification.KnownContext.SITE_TO_SITE_CHORD)) {
                return new ReportExecutionEstimate(ReportExecutionPriority.P3);
            } else if (context.equalsKnown(ReportExecutionClassification.KnownContext.SECURITY_ANALYSIS)) {
                return new ReportExecutionEstimate(ReportExecutionPriority.P4);
            }
        }

        return null;
    }

    private static class SpecEstimatorFactory {
        /**
         * Keyed by exact class, so the function for a registered class is not used for its
         * subclasses.
         */
        private final Map<Class<? extends ReportExecutionSpec<?>>, Function<ReportExecutionSpec<?>, ReportExecutionEstimate>> estimators = new HashMap<>();

        public <T extends ReportExecutionSpec<?>> void register(Class<T> clazz, Function<T, ReportExecutionEstimate> estimator) {
            ValidationUtils.checkNull(clazz);
            ValidationUtils.checkNull(estimator);

            // The typed function is wrapped with a cast so the map can hold functions over the
            // general spec type; registering a class again replaces its earlier function.
            estimators.put(clazz, spec -> estimator.apply(clazz.cast(spec)));
        }

        public ReportExecutionEstimate estimate(ReportExecutionSpec<?> spec) {
            ValidationUtils.checkNull(spec);

            // Unregistered spec classes fall back to NORMAL_ESTIMATE instead of failing.
            Function<ReportExecutionSpec<?>, ReportExecutionEstimate> estimator =
                estimators.getOrDefault(spec.getClass(), ignored -> ReportExecutionEstimatorImpl.NORMAL_ESTIMATE);

            return estimator.apply(spec);
        }
    }
}
