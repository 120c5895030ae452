/*
 * Scans poller results for QoS drop-byte counters that belong to the class named class-default on
 * interfaces chosen by a predicate. For each counter it computes a drop bit rate, evaluates it
 * against a user threshold, and forwards an alerting event. The event carries the evaluation
 * result, so an event is forwarded for every qualifying counter, whether or not the threshold was
 * crossed. Events go through forwardEvent to a time-based threshold processor built from the alert
 * processor and timeOverMinutes. QoSClassDefaultDropEvent is the immutable, BSON-decodable
 * payload, and its annotated getters supply the display fields.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.mib.CiscoClassBasedQosMib;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.SelectedInterfacePredicate;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayFieldStringFormat;
import com.melritix.lanet.server.core.alerts2.processors.QoSClassDefaultDropAlertProcessor;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;
import com.melritix.lanet.server.poller.data.DataObject;
import com.melritix.lanet.server.poller.data.QoSDataObject2;
import com.melritix.lanet.server.poller.domain.PollStats;
import com.melritix.lanet.server.poller.models.PollerResults;

import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public class QoSClassDefaultDropEventGenerator extends AbstractSingleEventGenerator<PollerResults, QoSClassDefaultDropEventGenerator.QoSClassDefaultDropEvent> {

    /**
     * Compared with equals, so the match is exact and case-sensitive; classes with any other name
     * are never evaluated.
     */
    public static final String DEFAULT_QOS_CLASS_NAME = "class-default";

    private final DefaultAlertLabel severity;
    private final float userThreshold;
    private final SelectedInterfacePredicate selectedInterfacePredicate;

    /**
     * timeOverMinutes is used only to build the time-based processor and is not stored on this
     * generator.
     */
    public QoSClassDefaultDropEventGenerator(UUID identifierId, DefaultAlertLabel severity, float userThreshold,
                                             Integer timeOverMinutes, SelectedInterfacePredicate selectedInterfacePredicate) {
        super(identifierId,
              AlertSourceType.POLL_DATA_OBJECT,
              AlertIdentifierType.QOS_CLASS_DEFAULT,
              TimeBasedThresholdEventProcessor.makeTimeBasedThresholdEventProcessor(new QoSClassDefaultDropAlertProcessor(), timeOverMinutes));
        // userThreshold is a primitive float that is autoboxed for this call, so it can never be
        // the null argument.
        ValidationUtils.checkAllNull(severity, userThreshold, selectedInterfacePredicate);
        this.severity = severity;
        this.userThreshold = userThreshold;
        this.selectedInterfacePredicate = selectedInterfacePredicate;
    }

    @Override
    public void process(PollerResults data) {
        ValidationUtils.checkNull(data);

        // Data objects are handled one at a time, and a single object can produce several events,
        // one per matching counter.
        for (DataObject dataObject : data.getDataObjects()) {
            // Only QoSDataObject2 instances are examined; any other DataObject type in the results
            // is skipped without an error.
            if (dataObject instanceof QoSDataObject2) {
                QoSDataObject2 qoSDataObject2 = (QoSDataObject2) dataObject;
                DeviceSerial deviceSerial = qoSDataObject2.getDeviceSerial();
                PollStats pollStats = qoSDataObject2.getStats();
                // Every polled OID is visited, but only those under the cbQosCMDropByte64 prefix
                // go further, so other counters in the same stats are ignored.
                for (Oid oid : pollStats.keySet()) {
                    if (oid.startsWith(CiscoClassBasedQosMib.cbQosCMDropByte64.getOid())) {
                        // The interface index comes from the OID itself. A null name, for example
                        // when no interface is known for that index, skips the counter before the
                        // predicate is asked.
                        String interfaceName = qoSDataObject2.getInterfaceName(qoSDataObject2.getIfIndex(oid));
                        // The selection predicate sees the device and the interface name together,
                        // so the same interface name can be selected on one device and not on
                        // another.
                        if (interfaceName != null && selectedInterfacePredicate.test(new ImmutablePair<>(deviceSerial, interfaceName))) {
                            String className = qoSDataObject2.getClassName(oid);
                            // The constant is the receiver, so a null class name simply fails the
                            // match instead of throwing.
                            if (DEFAULT_QOS_CLASS_NAME.equals(className)) {
                                float bitRate = qoSDataObject2.calculateQoSClassDropBitRate(oid);
                                // A negative rate skips the counter, while a rate of exactly zero
                                // still produces an event.
                                if (bitRate >= 0f) {
                                    InterfaceDirection direction = qoSDataObject2.getInterfaceDirection(oid);
                                    String policyName = qoSDataObject2.getPolicyNameForQoSClassDrop(oid, qoSDataObject2.getParentObjIndex(oid));
                                    // Both the direction and the policy name, found via the parent
                                    // object index, are required; if either is missing, no event
                                    // is produced for this counter.
                                    if (direction != null && policyName != null) {
                                        // The threshold result is computed from the configured
                                        // threshold and the measured rate and stored in the event,
                                        // for the downstream processor to act on.
                                        ThresholdEvaluationResult thresholdEvaluationResult = LabeledAlertThreshold.evaluateThreshold(userThreshold, bitRate);
                                        QoSClassDefaultDropEvent qoSClassDefaultDropEvent = new QoSClassDefaultDropEvent(deviceSerial,
                                                                                                                         interfaceName,
                                                                                                                         direction,
                                                                                                                         policyName,
                                                                                                                         className,
                                                                                                                         bitRate,
                                                                                                                         thresholdEvaluationResult,
                                                                                                                         userThreshold);
                                        // Each event is wrapped with this generator's identifier
                                        // type, identifier id and configured severity before
                                        // forwarding.
                                        forwardEvent(new AlertingEventImpl<>(getIdentifierType(), getIdentifierId(), severity, qoSClassDefaultDropEvent));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Immutable
    @BsonDiscriminator
    public static final class QoSClassDefaultDropEvent implements DeviceEventPayload, InterfaceEventPayload {
        private final DeviceSerial deviceSerial;
        private final String interfaceName;
        private final InterfaceDirection interfaceDirection;
        private final String policyName;
        private final String className;
        /**
         * Stored boxed, unlike userThreshold, which affects equality: Objects.equals treats two
         * NaN rates as equal.
         */
        private final Float bitRate;
        private final ThresholdEvaluationResult thresholdEvaluationResult;
        private final float userThreshold;

        @BsonCreator
        public QoSClassDefaultDropEvent(@BsonProperty("deviceSerial") DeviceSerial deviceSerial,
                                        @BsonProperty("interfaceName") String interfaceName,
                                        @BsonProperty("interfaceDirection") InterfaceDirection interfaceDirection,
                                        @BsonProperty("policyName") String policyName,
                                        @BsonProperty("className") String className,
                                        @BsonProperty("bitRate") Float bitRate,
                                        @BsonProperty("thresholdEvaluationResult") ThresholdEvaluationResult thresholdEvaluationResult,
                                        @BsonProperty("userThreshold") float userThreshold) {
            // The primitive userThreshold is autoboxed here, so the check can only fail on the
            // object-typed arguments.
            ValidationUtils.checkAllNull(deviceSerial, interfaceName, interfaceDirection, policyName, className, bitRate, thresholdEvaluationResult, userThreshold);
            this.deviceSerial = deviceSerial;
            this.interfaceName = interfaceName;
            this.interfaceDirection = interfaceDirection;
            this.policyName = policyName;
            this.className = className;
            this.bitRate = bitRate;
            this.thresholdEvaluationResult = thresholdEvaluationResult;
            this.userThreshold = userThreshold;
        }

        @Override
        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        @Override
        public String getInterfaceName() {
            return interfaceName;
        }

        @DisplayField(name = "Interface Direction", show = DisplayField.Show.LATEST)
        public InterfaceDirection getInterfaceDirection() {
            return interfaceDirection;
        }

        @DisplayField(name = "Policy", show = DisplayField.Show.LATEST)
        public String getPolicyName() {
            return policyName;
        }

        public String getClassName() {
            return className;
        }

        /**
         * Both rate getters share the two-decimal "Kbps" format, so the measured rate and the
         * configured threshold display in the same unit text.
         */
        @DisplayField(name = "BitRate", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%.2f Kbps")
        public Float getBitRate() {
            return bitRate;
        }

        @DisplayField(name = "Configured Threshold", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%.2f Kbps")
        public float getUserThreshold() {
            return userThreshold;
        }

        public ThresholdEvaluationResult getThresholdEvaluationResult() {
            return thresholdEvaluationResult;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            QoSClassDefaultDropEvent that = (QoSClassDefaultDropEvent) o;
            // Enum fields are compared by identity, and userThreshold is compared with ==, so a
            // NaN threshold never equals itself even though a NaN bitRate does.
            return Objects.equals(deviceSerial, that.deviceSerial) &&
                   Objects.equals(interfaceName, that.interfaceName) &&
                   interfaceDirection == that.interfaceDirection &&
                   Objects.equals(policyName, that.policyName) &&
                   Objects.equals(className, that.className) &&
                   Objects.equals(bitRate, that.bitRate) &&
                   thresholdEvaluationResult == that.thresholdEvaluationResult &&
                   userThreshold == that.userThreshold;
        }

        @Override
        public int hashCode() {
            // Hashes the same eight fields that equals compares, so equal events land in the same
            // bucket.
            return Objects.hash(deviceSerial, interfaceName, interfaceDirection, policyName, className, bitRate, thresholdEvaluationResult, userThreshold);
        }

        @Override
        public String toString() {
            return "QoSClassDefaultDropEvent{" +
                   "deviceSerial=" + deviceSerial +
                   ", interfaceName='" + interfaceName + '\'' +
                   ", interfaceDirection=" + interfaceDirection +
                   ", policyName='" + policyName + '\'' +
                   ", className='" + className + '\'' +
                   ", bitRate=" + bitRate +
                   ", thresholdEvaluationResult=" + thresholdEvaluationResult +
                   ", userThreshold=" + userThreshold +
                   '}';
        }
    }
}
