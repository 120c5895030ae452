/*
 * Turns node memory statistics into alerting events. The generator is registered under the
 * NODE_MEMORY_STATUS source and the NODE_MEMORY_UTILIZATION identifier type, and it wraps a
 * NodeMemoryUtilizationAlertProcessor in a time-based threshold processor built from
 * timeOverMinutes. Each call to process compares the sample's average with the configured
 * threshold. It then builds an immutable NodeMemoryUtilizationEvent holding the node name,
 * average, memory percentage, comparison result and threshold, and forwards it with this
 * generator's identifier type, id and severity. The event class is also the BSON-decodable payload
 * whose annotated getters drive alert display.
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
import com.melritix.lanet.server.core.alerts2.processors.NodeMemoryUtilizationAlertProcessor;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;
import com.melritix.lanet.server.monitor.NodeUtilizationStats;

import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public class NodeMemoryUtilizationEventGenerator
        extends AbstractSingleEventGenerator<NodeUtilizationStats, NodeMemoryUtilizationEventGenerator.NodeMemoryUtilizationEvent> {
    /**
     * Label attached to every forwarded event.
     */
    private final DefaultAlertLabel severity;
    /**
     * Stored unboxed, so every event built by process carries this same value.
     */
    private final double userThreshold;

    /**
     * Takes the threshold as a boxed Double, unlike the CPU generator's primitive double.
     */
    public NodeMemoryUtilizationEventGenerator(UUID identifierId, DefaultAlertLabel severity, Double userThreshold, Integer timeOverMinutes) {
        super(identifierId, AlertSourceType.NODE_MEMORY_STATUS, AlertIdentifierType.NODE_MEMORY_UTILIZATION,
                TimeBasedThresholdEventProcessor.makeTimeBasedThresholdEventProcessor(
                        new NodeMemoryUtilizationAlertProcessor(),
                        timeOverMinutes));
        // Runs before the assignment below, which unboxes userThreshold into the primitive field.
        ValidationUtils.checkAllNull(severity, userThreshold);
        this.severity = severity;
        this.userThreshold = userThreshold;
    }

    @Override
    public void process(NodeUtilizationStats data) {
        ValidationUtils.checkNull(data);

        double average = data.getAverage();
        // A NaN average yields no event at all. Any other value is forwarded, and the evaluation
        // result records whether the threshold was crossed.
        if (!Double.isNaN(average)) {
            // Arguments go threshold first, then the observed average.
            ThresholdEvaluationResult thresholdEvaluationResult =
                    LabeledAlertThreshold.evaluateThreshold(userThreshold, average);

            // Here the argument order is average and then percentage, matching this event's
            // constructor. The local average is reused rather than calling getAverage a second
            // time.
            NodeMemoryUtilizationEvent event = new NodeMemoryUtilizationEvent(
                    data.getNodeName(), average, data.getPercentage(), thresholdEvaluationResult, userThreshold
            );
            forwardEvent(new AlertingEventImpl<>(getIdentifierType(), getIdentifierId(), severity, event));
        }
    }

    @Immutable
    @BsonDiscriminator
    public static final class NodeMemoryUtilizationEvent implements EventPayload {
        private final String nodeName;
        private final Double average;
        private final Double memoryPercentage;
        private final ThresholdEvaluationResult thresholdEvaluationResult;
        private final Double userThreshold;
        /**
         * Shared by process and by the BSON codec; each parameter name must match its BsonProperty
         * key for stored events to decode into the right fields.
         */
        @BsonCreator
        public NodeMemoryUtilizationEvent(
                @BsonProperty("nodeName") String nodeName,
                @BsonProperty("average") Double average,
                @BsonProperty("memoryPercentage") Double memoryPercentage,
                @BsonProperty("thresholdEvaluationResult") ThresholdEvaluationResult thresholdEvaluationResult,
                @BsonProperty("userThreshold") Double userThreshold
        ) {
            ValidationUtils.checkAllNull(nodeName, average, memoryPercentage, thresholdEvaluationResult, userThreshold);
            this.nodeName = nodeName;
            this.average = average;
            this.memoryPercentage = memoryPercentage;
            this.thresholdEvaluationResult = thresholdEvaluationResult;
            this.userThreshold = userThreshold;
        }

        @DisplayField(name = "Node", show = DisplayField.Show.LATEST)
        @CustomDisplayField(NodeToFormattedNodeDisplayString.class)
        public String getNodeName() {
            return nodeName;
        }

        /**
         * Two decimals plus a literal percent sign, so 63.5 displays as "63.50 %".
         */
        @DisplayField(name = "Average Memory Utilization", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%.2f %%")
        public Double getAverage() {
            return average;
        }

        /**
         * No DisplayField annotation, so this value travels in the payload alongside the displayed
         * average.
         */
        public Double getMemoryPercentage() {
            return memoryPercentage;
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
            NodeMemoryUtilizationEvent event = (NodeMemoryUtilizationEvent) o;
            // The first three fields use Objects.equals, the evaluation result uses ==, and
            // userThreshold is compared with Double.equals called directly on this event's value.
            return Objects.equals(nodeName, event.nodeName)
                    && Objects.equals(average, event.average)
                    && Objects.equals(memoryPercentage, event.memoryPercentage)
                    && thresholdEvaluationResult == event.thresholdEvaluationResult
                    && userThreshold.equals(event.userThreshold);
        }

        @Override
        public int hashCode() {
            // Hashes the same five fields that equals compares.
            return Objects.hash(nodeName, average, memoryPercentage, thresholdEvaluationResult, userThreshold);
        }

        @Override
        public String toString() {
            return "NodeMemoryUtilizationEvent{" +
                    "nodeName='" + nodeName + '\'' +
                    ", average=" + average +
                    ", memoryPercentage=" + memoryPercentage +
                    ", thresholdEvaluationResult=" + thresholdEvaluationResult +
                    ", userThreshold=" + userThreshold +
                    '}';
        }
    }

}
