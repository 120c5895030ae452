/*
 * Converts node status reports into disk-utilization alerting events. process turns the node's
 * total and usable disk byte counts into decimal gigabytes and derives used space and a used
 * percentage. It evaluates that percentage against the configured threshold with
 * LabeledAlertThreshold. The figures and the evaluation result go into a DiskUtilizationEvent,
 * which is forwarded on every call with a non-zero total, whether or not the threshold is crossed.
 * The payload's annotated getters supply the labels and formats used for display.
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
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.NumberToDiskUtilizationDisplayString;
import com.melritix.lanet.server.core.alerts2.processors.DiskUtilizationAlertProcessor;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;
import com.melritix.lanet.server.core.node.services.NodeStatusEvent;

import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public class DiskUtilizationEventGenerator extends AbstractSingleEventGenerator<NodeStatusEvent, DiskUtilizationEventGenerator.DiskUtilizationEvent> {

    /**
     * Decimal gigabytes of 10^9 bytes: 500,000,000,000 bytes becomes 500.0.
     */
    private static final Double BYTES_PER_GIGABYTE = 1e9;

    private final DefaultAlertLabel severity;
    /**
     * Percentage threshold, unboxed from the constructor's Double and copied into every payload.
     */
    private final double userThreshold;

    public DiskUtilizationEventGenerator(
            final UUID identifierId,
            final DefaultAlertLabel severity,
            final Double userThreshold,
            final Integer timeOverMinutes
    ) {
        // The superclass receives the node-status source type, this identifier type, and a
        // processor built from the disk alert processor and timeOverMinutes.
        super(
                identifierId,
                AlertSourceType.NODE_STATUS,
                AlertIdentifierType.DISK_UTILIZATION,
                TimeBasedThresholdEventProcessor.makeTimeBasedThresholdEventProcessor(
                        new DiskUtilizationAlertProcessor(),
                        timeOverMinutes
                )
        );
        ValidationUtils.checkAllNull(severity, userThreshold);
        this.severity = severity;
        this.userThreshold = userThreshold;
    }

    @Override
    public void process(NodeStatusEvent data) {
        ValidationUtils.checkNull(data);
        // Dividing by the Double constant gives a double, so fractional gigabytes are kept.
        double totalDiskSpace = data.getNodeStats().getDiskTotalSpace() / BYTES_PER_GIGABYTE;
        double usableDiskSpace = data.getNodeStats().getDiskUsableSpace() / BYTES_PER_GIGABYTE;

        // The exact zero comparison works because the total is a byte count divided by a
        // constant. A completely full disk (usable 0) still produces an event.
        if (totalDiskSpace == 0) {
            // no alertable event when the total disk space value is zero
            return;
        }
        // Example: a total of 500.0 GB and 125.0 GB usable give 375.0 GB used and 75.0 percent.
        double usedDiskSpaceInGB = totalDiskSpace - usableDiskSpace;
        double usedDiskSpaceInPercentage = (usedDiskSpaceInGB / totalDiskSpace) * 100.0;
        // The evaluation result only travels inside the payload; it does not decide whether the
        // event is forwarded.
        ThresholdEvaluationResult thresholdEvaluationResult = LabeledAlertThreshold.evaluateThreshold(
                this.userThreshold, usedDiskSpaceInPercentage
        );
        DiskUtilizationEvent diskUtilizationEvent = new DiskUtilizationEvent(
                data.getNodeId().getUuid(),
                data.getNodeName(),
                usedDiskSpaceInGB,
                totalDiskSpace,
                usedDiskSpaceInPercentage,
                thresholdEvaluationResult,
                this.userThreshold
        );
        // Every report with a non-zero total reaches this line, so exactly one event is forwarded
        // per such report.
        forwardEvent(new AlertingEventImpl<>(getIdentifierType(), getIdentifierId(), this.severity, diskUtilizationEvent));
    }

    /**
     * Stored payload of one disk reading. The BsonProperty strings name the stored properties, and
     * the DisplayField getters define what is shown under each label.
     */
    @Immutable
    @BsonDiscriminator
    public static final class DiskUtilizationEvent implements EventPayload {
        private final UUID nodeId;
        private final String nodeName;

        private final double usedSpaceInGB;
        private final double totalSpaceInGB;
        private final double usedSpaceInPercentage;
        private final ThresholdEvaluationResult thresholdEvaluationResult;
        private final double userThreshold;

        @BsonCreator
        public DiskUtilizationEvent(
                @BsonProperty("nodeId") UUID nodeId,
                @BsonProperty("nodeName") String nodeName,
                @BsonProperty("usedSpaceInGB") Double usedSpaceInGB,
                @BsonProperty("totalSpaceInGB") Double totalSpaceInGB,
                @BsonProperty("usedSpaceInPercentage") Double usedSpaceInPercentage,
                @BsonProperty("thresholdEvaluationResult") ThresholdEvaluationResult thresholdEvaluationResult,
                @BsonProperty("userThreshold") Double userThreshold
        ) {
            // nodeName is not among the checked arguments; equals and hashCode handle a null name
            // through the Objects methods.
            ValidationUtils.checkAllNull(
                    nodeId, usedSpaceInGB, totalSpaceInGB, usedSpaceInPercentage, thresholdEvaluationResult
            );
            this.nodeId = nodeId;
            this.nodeName = nodeName;
            this.usedSpaceInGB = usedSpaceInGB;
            this.totalSpaceInGB = totalSpaceInGB;
            this.usedSpaceInPercentage = usedSpaceInPercentage;
            this.thresholdEvaluationResult = thresholdEvaluationResult;
            this.userThreshold = userThreshold;
        }

        public UUID getNodeId() {
            return this.nodeId;
        }

        /**
         * Used and total space are both rendered through NumberToDiskUtilizationDisplayString, so
         * the raw gigabyte double is formatted there.
         */
        @DisplayField(name = "Used Space", show = DisplayField.Show.LATEST)
        @CustomDisplayField(NumberToDiskUtilizationDisplayString.class)
        public double getUsedSpaceInGB() {
            return this.usedSpaceInGB;
        }

        public ThresholdEvaluationResult getThresholdEvaluationResult() {
            return this.thresholdEvaluationResult;
        }

        @DisplayField(name = "Node", show = DisplayField.Show.LATEST)
        @CustomDisplayField(NodeToFormattedNodeDisplayString.class)
        public String getNodeName() {
            return nodeName;
        }

        @DisplayField(name = "Total Space", show = DisplayField.Show.LATEST)
        @CustomDisplayField(NumberToDiskUtilizationDisplayString.class)
        public double getTotalSpaceInGB() {
            return totalSpaceInGB;
        }

        /**
         * The format "%.2f %%" renders 75.0 as "75.00 %"; the doubled percent sign prints a
         * literal percent.
         */
        @DisplayField(name = "Disk Utilization", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%.2f %%")
        public double getUsedSpaceInPercentage() {
            return usedSpaceInPercentage;
        }

        /**
         * Uses the same format, so a threshold of 80 is shown as "80.00 %".
         */
        @DisplayField(name = "Configured Threshold", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%.2f %%")
        public double getUserThreshold() {
            return this.userThreshold;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DiskUtilizationEvent that = (DiskUtilizationEvent) o;
            // The three measured doubles are compared with Double.compare, so for them NaN equals
            // NaN and 0.0 differs from -0.0.
            return Double.compare(that.usedSpaceInGB, usedSpaceInGB) == 0 &&
                    Double.compare(that.totalSpaceInGB, totalSpaceInGB) == 0 &&
                    Double.compare(that.usedSpaceInPercentage, usedSpaceInPercentage) == 0 &&
                    Objects.equals(nodeId, that.nodeId) &&
                    Objects.equals(nodeName, that.nodeName) &&
                    thresholdEvaluationResult == that.thresholdEvaluationResult &&
                    userThreshold == that.userThreshold;
        }

        @Override
        public int hashCode() {
            // Hashes the same seven fields that equals compares.
            return Objects.hash(nodeId, nodeName, usedSpaceInGB, totalSpaceInGB, usedSpaceInPercentage, thresholdEvaluationResult, userThreshold);
        }

        @Override
        public String toString() {
            return "DiskUtilizationEvent{" +
                    "nodeId=" + nodeId +
                    ", nodeName='" + nodeName + '\'' +
                    ", usedSpaceInGB=" + usedSpaceInGB +
                    ", totalSpaceInGB=" + totalSpaceInGB +
                    ", usedSpaceInPercentage=" + usedSpaceInPercentage +
                    ", thresholdEvaluationResult=" + thresholdEvaluationResult +
                    ", userThreshold=" + userThreshold +
                    '}';
        }
    }
}
