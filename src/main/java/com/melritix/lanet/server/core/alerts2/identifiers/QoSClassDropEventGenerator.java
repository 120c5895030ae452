/*
 * Turns per-class QoS drop readings into alerting events. process screens each
 * QoSMultiClassDropEventGenerator.QoSClassDropDto, evaluates its bit rate against the configured
 * threshold, and forwards an AlertingEventImpl wrapping a QoSClassDropEvent. The constructor gives
 * the superclass a QoSClassDropAlertProcessor wrapped by TimeBasedThresholdEventProcessor with
 * timeOverMinutes. All generator fields are final and set once, so one instance applies the same
 * severity, threshold, interface selection and class filter to every reading. QoSClassDropEvent is
 * the immutable BSON-mapped payload, and its annotated getters supply the displayed fields.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.SelectedInterfacePredicate;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayFieldStringFormat;
import com.melritix.lanet.server.core.alerts2.processors.QoSClassDropAlertProcessor;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;

import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

/**
 * Consumes one DTO per process call and may forward at most one event for it.
 */
public class QoSClassDropEventGenerator
        extends AbstractSingleEventGenerator<QoSMultiClassDropEventGenerator.QoSClassDropDto,
        QoSClassDropEventGenerator.QoSClassDropEvent> {
    /**
     * Label attached unchanged to every forwarded event; the threshold outcome travels separately
     * inside the payload.
     */
    private final DefaultAlertLabel severity;
    /**
     * Compared against the DTO bit rate, which the payload displays in Kbps.
     */
    private final float userThreshold;
    private final SelectedInterfacePredicate selectedInterfacePredicate;
    /**
     * Optional class filter: null accepts every class name, otherwise only an exact,
     * case-sensitive String.equals match is alerted on.
     */
    private final String classNameToMatch;

    public QoSClassDropEventGenerator(UUID identifierId,
                                      DefaultAlertLabel severity,
                                      float userThreshold,
                                      Integer timeOverMinutes,
                                      SelectedInterfacePredicate selectedInterfacePredicate,
                                      String classNameToMatch) {
        // timeOverMinutes goes only to the time-based wrapper; this class keeps no copy of it.
        super(
                identifierId,
                AlertSourceType.POLL_DATA_OBJECT,
                AlertIdentifierType.QOS_CLASS_DROP,
                TimeBasedThresholdEventProcessor.makeTimeBasedThresholdEventProcessor(
                        new QoSClassDropAlertProcessor(),
                        timeOverMinutes));
        // classNameToMatch is not passed here, since null is a valid value for it meaning every
        // class matches.
        ValidationUtils.checkAllNull(severity, userThreshold, selectedInterfacePredicate);
        this.severity = severity;
        this.userThreshold = userThreshold;
        this.selectedInterfacePredicate = selectedInterfacePredicate;
        this.classNameToMatch = classNameToMatch;
    }

    @Override
    public void process(QoSMultiClassDropEventGenerator.QoSClassDropDto dropDto) {
        float bitRate = dropDto.getBitRate();
        String interfaceName = dropDto.getInterfaceName();
        InterfaceDirection direction = dropDto.getInterfaceDirection();
        String policyName = dropDto.getPolicyName();
        String className = dropDto.getClassName();

        // bitRate >= 0 also rejects NaN, because every comparison with NaN is false.
        // "class-default" is never alerted on, even if classNameToMatch is set to it. With
        // short-circuit &&, the interface predicate, keyed on device serial and interface name,
        // only runs once all field checks pass.
        if (bitRate >= 0
                && interfaceName != null
                && direction != null
                && policyName != null
                && className != null
                && !className.equals("class-default")
                && selectedInterfacePredicate.test(new ImmutablePair<>(dropDto.getDeviceSerial(), interfaceName))) {

            // Example: with classNameToMatch "voice", a DTO class of "voice" passes, while "Voice"
            // or "video" produce no event.
            if (classNameToMatch == null || classNameToMatch.equals(className)) {
                // The result is computed for every accepted reading and stored in the payload; it
                // does not decide whether the event is forwarded.
                ThresholdEvaluationResult thresholdEvaluationResult = LabeledAlertThreshold.evaluateThreshold(
                        userThreshold,
                        bitRate);
                QoSClassDropEvent qoSClassDropEvent = new QoSClassDropEvent(
                        dropDto.getDeviceSerial(),
                        interfaceName,
                        direction,
                        policyName,
                        className,
                        bitRate,
                        thresholdEvaluationResult,
                        userThreshold);
                // Identifier type and id come from the superclass, fixed by the super call above.
                forwardEvent(new AlertingEventImpl<>(
                        getIdentifierType(),
                        getIdentifierId(),
                        severity,
                        qoSClassDropEvent));
            }
        }
    }

    @Immutable
    @BsonDiscriminator
    public final static class QoSClassDropEvent
            implements DeviceEventPayload, InterfaceEventPayload {
        private final DeviceSerial deviceSerial;
        private final String interfaceName;
        private final InterfaceDirection interfaceDirection;
        private final String policyName;
        private final String className;
        /**
         * Boxed Float here, while userThreshold stays a primitive float.
         */
        private final Float bitRate;
        private final ThresholdEvaluationResult thresholdEvaluationResult;
        private final float userThreshold;

        @BsonCreator
        public QoSClassDropEvent(
                @BsonProperty("deviceSerial") DeviceSerial deviceSerial,
                @BsonProperty("interfaceName") String interfaceName,
                @BsonProperty("interfaceDirection") InterfaceDirection interfaceDirection,
                @BsonProperty("policyName") String policyName,
                @BsonProperty("className") String className,
                @BsonProperty("bitRate") Float bitRate,
                @BsonProperty("thresholdEvaluationResult") ThresholdEvaluationResult thresholdEvaluationResult,
                @BsonProperty("userThreshold") float userThreshold) {
            // userThreshold is a primitive and is boxed for this call.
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

        /**
         * deviceSerial and interfaceName carry no DisplayField; the annotated getters from here on
         * are the payload's labelled display fields.
         */
        @DisplayField(name = "Interface Direction", show = DisplayField.Show.LATEST)
        public InterfaceDirection getInterfaceDirection() {
            return interfaceDirection;
        }

        @DisplayField(name = "Policy", show = DisplayField.Show.LATEST)
        public String getPolicyName() {
            return policyName;
        }

        @DisplayField(name = "Class", show = DisplayField.Show.LATEST)
        public String getClassName() {
            return className;
        }

        /**
         * Under java.util.Formatter syntax, 1234.567f renders as "1234.57 Kbps".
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

        /**
         * No DisplayField, so the threshold outcome is exposed only through this getter.
         */
        public ThresholdEvaluationResult getThresholdEvaluationResult() {
            return thresholdEvaluationResult;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            QoSClassDropEvent that = (QoSClassDropEvent) o;
            // interfaceDirection and thresholdEvaluationResult are compared by reference with ==.
            // bitRate goes through Float.equals, which compares bit patterns, so 0.0f and -0.0f
            // differ.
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
            // Hashes the same eight fields that equals compares, so equal events hash equally;
            // userThreshold is boxed here.
            return Objects.hash(deviceSerial, interfaceName, interfaceDirection, policyName, className, bitRate, thresholdEvaluationResult, userThreshold);
        }

        @Override
        public String toString() {
            // String fields are wrapped in single quotes, so an empty name shows as ''.
            return "QoSClassDropEvent{"
                    + "deviceSerial=" + deviceSerial
                    + ", interfaceName='" + interfaceName + '\''
                    + ", interfaceDirection=" + interfaceDirection
                    + ", policyName='" + policyName + '\''
                    + ", className='" + className + '\''
                    + ", bitRate=" + bitRate
                    + ", thresholdEvaluationResult=" + thresholdEvaluationResult
                    + ", userThreshold=" + userThreshold
                    + '}';
        }
    }
}
