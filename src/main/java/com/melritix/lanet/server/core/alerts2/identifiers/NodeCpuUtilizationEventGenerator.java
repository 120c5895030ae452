/*
 * Turns node CPU statistics into alerting events. The constructor registers the generator under
 * the NODE_CPU_STATUS source and the NODE_CPU_UTILIZATION identifier type, and wraps a
 * NodeCpuUtilizationAlertProcessor in a time-based threshold processor built from timeOverMinutes.
 * Each call to process takes the sample's average and compares it with the configured threshold.
 * It then packs the node name, CPU percentage, average, comparison result and threshold into an
 * immutable NodeCpuUtilizationEvent. That event is forwarded, wrapped with this generator's
 * identifier type, id and severity. The event class is also the BSON-decodable payload, and its
 * annotated getters supply the alert's display fields.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.CustomDisplayField;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayFieldStringFormat;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.NodeToFormattedNodeDisplayString;
import com.melritix.lanet.server.core.alerts2.processors.NodeCpuUtilizationAlertProcessor;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;
import com.melritix.lanet.server.monitor.NodeUtilizationStats;

import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public class NodeCpuUtilizationEventGenerator
        extends AbstractSingleEventGenerator<NodeUtilizationStats, NodeCpuUtilizationEventGenerator.NodeCpuUtilizationEvent> {

    /**
     * Label attached to every event this generator forwards; it plays no part in the threshold
     * comparison.
     */
    private final DefaultAlertLabel severity;
    /**
     * Kept as a primitive, so the same value is compared in every call to process and copied into
     * every event.
     */
    private final double userThreshold;

    public NodeCpuUtilizationEventGenerator(UUID identifierId, DefaultAlertLabel severity, double userThreshold, Integer timeOverMinutes) {
        // The processor chain goes to the base class up front, so timeOverMinutes is used only
        // here and is not kept as a field.
        super(identifierId, AlertSourceType.NODE_CPU_STATUS, AlertIdentifierType.NODE_CPU_UTILIZATION,
                TimeBasedThresholdEventProcessor.makeTimeBasedThresholdEventProcessor(
                        new NodeCpuUtilizationAlertProcessor(),
                        timeOverMinutes
                )
        );
        // Runs after super because Java requires the super call first; userThreshold is a
        // primitive here and is boxed for this call.
        ValidationUtils.checkAllNull(severity, userThreshold);
        this.severity = severity;
        this.userThreshold = userThreshold;
    }

    @Override
    public void process(NodeUtilizationStats data) {
        ValidationUtils.checkNull(data);
        double average = data.getAverage();
        // A NaN average produces no event, so nothing is forwarded for that sample. Any other
        // value is forwarded whether or not it crosses the threshold, and the comparison result
        // inside the event records which case applied.
        if (!Double.isNaN(average)) {
            // Arguments go threshold first, then the observed average.
            ThresholdEvaluationResult thresholdEvaluationResult =
                    LabeledAlertThreshold.evaluateThreshold(userThreshold, average);

            // The constructor's second and third parameters are osCpuUsage and then average, which
            // matches passing getPercentage and then getAverage here; swapping them would put the
            // percentage in the displayed average.
            NodeCpuUtilizationEvent event = new NodeCpuUtilizationEvent(
                    data.getNodeName(), data.getPercentage(),
                    data.getAverage(), thresholdEvaluationResult, userThreshold);
            forwardEvent(new AlertingEventImpl<>(getIdentifierType(), getIdentifierId(), severity, event));
        }
    }

    @Immutable
    @BsonDiscriminator
    public static final class NodeCpuUtilizationEvent implements EventPayload {
        private final String nodeName;
        private final Double average;
        private final Double osCpuUsage;
        private final ThresholdEvaluationResult thresholdEvaluationResult;
        private final Double userThreshold;

        /**
         * Used both by process and by the BSON codec to rebuild stored events, so each parameter
         * must keep the same key as its BsonProperty annotation.
         */
        @BsonCreator
        public NodeCpuUtilizationEvent(
                @BsonProperty("nodeName") String nodeName,
                @BsonProperty("osCpuUsage") Double osCpuUsage,
                @BsonProperty("average") Double average,
                @BsonProperty("thresholdEvaluationResult") ThresholdEvaluationResult thresholdEvaluationResult,
                @BsonProperty("userThreshold") Double userThreshold) {
            ValidationUtils.checkAllNull(nodeName, osCpuUsage, average, thresholdEvaluationResult, userThreshold);
            this.nodeName = nodeName;
            this.osCpuUsage = osCpuUsage;
            this.average = average;
            this.thresholdEvaluationResult = thresholdEvaluationResult;
            this.userThreshold = userThreshold;
        }

        /**
         * The name is rendered through NodeToFormattedNodeDisplayString rather than printed as
         * stored.
         */
        @DisplayField(name = "Node", show = DisplayField.Show.LATEST)
        @CustomDisplayField(NodeToFormattedNodeDisplayString.class)
        public String getNodeName() {
            return nodeName;
        }

        /**
         * Unlike average and threshold, this getter carries no DisplayField annotation.
         */
        public Double getOsCpuUsage() {
            return osCpuUsage;
        }

        /**
         * The format prints two decimals and a literal percent sign, so 87.456 displays as "87.46
         * %".
         */
        @DisplayField(name = "Average CPU Utilization", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%.2f %%")
        public Double getAverage() {
            return average;
        }

        public ThresholdEvaluationResult getThresholdEvaluationResult() {
            return thresholdEvaluationResult;
        }

        @DisplayField(name = "Configured Threshold", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%.2f %%")
        public Double getUserThreshold() {
            return userThreshold;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            NodeCpuUtilizationEvent that = (NodeCpuUtilizationEvent) o;
            // Doubles go through Objects.equals and therefore Double.equals, so two NaN values
            // count as equal and 0.0 differs from -0.0; the evaluation result is compared with ==.
            return Objects.equals(nodeName, that.nodeName)
                    && Objects.equals(average, that.average)
                    && Objects.equals(osCpuUsage, that.osCpuUsage)
                    && thresholdEvaluationResult == that.thresholdEvaluationResult
                    && Objects.equals(userThreshold, that.userThreshold);
        }

        @Override
        public int hashCode() {
            // Hashes the same five fields that equals compares, so equal events get equal hash
            // codes.
            return Objects.hash(nodeName, average, osCpuUsage, thresholdEvaluationResult, userThreshold);
        }

        @Override
        public String toString() {
            return "NodeCpuUtilizationEvent{" +
                    "nodeName='" + nodeName + '\'' +
                    ", average=" + average +
                    ", osCpuUsage=" + osCpuUsage +
                    ", thresholdEvaluationResult=" + thresholdEvaluationResult +
                    ", userThreshold=" + userThreshold +
                    '}';
        }
    }
}
