/*
 * Scans poll results for per-interface discard counters and raises a drop-rate event for each
 * direction that has data. process walks every data object in a PollerResults and keeps the
 * AllInterfaceDataObject2 entries. For each interface index it builds the inbound and outbound
 * discard OIDs, applies the interface selection, and asks the data object for a packets-per-second
 * rate. Each non-negative rate is evaluated against the configured threshold and forwarded as an
 * AlertingEventImpl holding a QoSInterfaceDropEvent. The superclass receives a
 * QoSInterfaceDropAlertProcessor wrapped by TimeBasedThresholdEventProcessor with timeOverMinutes,
 * and the final configuration fields are shared by every call.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.SelectedInterfacePredicate;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayFieldStringFormat;
import com.melritix.lanet.server.core.alerts2.processors.QoSInterfaceDropAlertProcessor;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;
import com.melritix.lanet.server.poller.data.AllInterfaceDataObject2;
import com.melritix.lanet.server.poller.data.DataObject;
import com.melritix.lanet.server.poller.domain.PollStats;
import com.melritix.lanet.server.poller.models.PollerResults;

import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

/**
 * Takes a whole PollerResults per call rather than a single reading, so one call can forward many
 * events.
 */
public class QoSInterfaceDropEventGenerator
        extends AbstractSingleEventGenerator<PollerResults, QoSInterfaceDropEventGenerator.QoSInterfaceDropEvent> {
    private final DefaultAlertLabel severity;
    /**
     * Boxed Float, compared against packet-per-second rates, as the payload's "pps" display format
     * shows.
     */
    private final Float userThreshold;
    private final SelectedInterfacePredicate selectedInterfacePredicate;

    public QoSInterfaceDropEventGenerator(UUID identifierId,
                                          DefaultAlertLabel severity,
                                          Float userThreshold,
                                          Integer timeOverMinutes,
                                          SelectedInterfacePredicate selectedInterfacePredicate) {
        super(identifierId, AlertSourceType.POLL_DATA_OBJECT,
              AlertIdentifierType.QOS_INTERFACE_DROP,
              TimeBasedThresholdEventProcessor.makeTimeBasedThresholdEventProcessor(
                      new QoSInterfaceDropAlertProcessor(), timeOverMinutes));
        // All three values are passed to the validation helper, and timeOverMinutes goes only to
        // the wrapper.
        ValidationUtils.checkAllNull(severity, userThreshold, selectedInterfacePredicate);
        this.severity = severity;
        this.userThreshold = userThreshold;
        this.selectedInterfacePredicate = selectedInterfacePredicate;
    }

    @Override
    public void process(PollerResults event) {
        // The results object is validated before its data objects are iterated.
        ValidationUtils.checkNull(event);
        for (DataObject dataObject : event.getDataObjects()) {
            // Data objects of any other type are skipped without effect.
            if (dataObject instanceof AllInterfaceDataObject2) {
                AllInterfaceDataObject2 data = (AllInterfaceDataObject2) dataObject;
                DeviceSerial deviceSerial = data.getDeviceSerial();
                // Each interface index is handled independently, so one data object can yield
                // events for many interfaces.
                for (Integer ifIndex : data.getIfIndexSet()) {
                    // Example: for ifIndex 7, the index is appended to the ifInDiscards and
                    // ifOutDiscards base OIDs, giving per-interface instance keys. Both are built
                    // before the selection check, even for interfaces that are later skipped.
                    Oid dropInOid = SnmpValues.ifInDiscards.getOid().append(ifIndex);
                    Oid dropOutOid = SnmpValues.ifOutDiscards.getOid().append(ifIndex);
                    String interfaceName = data.getIfName(ifIndex);
                    // A missing name becomes "", so the predicate and payload always receive a
                    // non-null interface name.
                    if (interfaceName == null) {
                        interfaceName = "";
                    }
                    // Unselected interfaces are skipped before any stats lookup or rate
                    // calculation.
                    if (!selectedInterfacePredicate.test(new ImmutablePair<>(deviceSerial, interfaceName))) {
                        continue;
                    }
                    // Each direction is gated by containsKey, so a counter absent from this poll
                    // produces no event for that direction.
                    PollStats stats = data.getStats();
                    if (stats.containsKey(dropInOid)) {
                        // Negative and NaN rates fail the >= 0 test and are not forwarded.
                        float dropInPps = data.calculateQoSInterfaceBitRateInPps(dropInOid, ifIndex);
                        if (dropInPps >= 0) {
                            // The evaluation result is stored in the payload, and the event is
                            // forwarded whether or not the threshold is crossed.
                            ThresholdEvaluationResult thresholdEvaluationResult =
                                    LabeledAlertThreshold.evaluateThreshold(userThreshold, dropInPps);
                            final QoSInterfaceDropEvent qoSInterfaceDropEvent = new QoSInterfaceDropEvent(
                                    deviceSerial,
                                    interfaceName,
                                    ifIndex,
                                    InterfaceDirection.INPUT,
                                    dropInPps,
                                    thresholdEvaluationResult,
                                    userThreshold);
                            forwardEvent(new AlertingEventImpl<>(getIdentifierType(), getIdentifierId(), severity, qoSInterfaceDropEvent));
                        }
                    }
                    // Checked independently of the inbound branch, so one index yields zero, one
                    // or two events. Example: inbound present at 5.0 pps and outbound absent gives
                    // a single INPUT event.
                    if (stats.containsKey(dropOutOid)) {
                        float dropOutPps = data.calculateQoSInterfaceBitRateInPps(dropOutOid, ifIndex);
                        if (dropOutPps >= 0) {
                            ThresholdEvaluationResult thresholdEvaluationResult =
                                    LabeledAlertThreshold.evaluateThreshold(userThreshold, dropOutPps);
                            final QoSInterfaceDropEvent qoSInterfaceDropEvent = new QoSInterfaceDropEvent(
                                    deviceSerial,
                                    interfaceName,
                                    ifIndex,
                                    InterfaceDirection.OUTPUT,
                                    dropOutPps,
                                    thresholdEvaluationResult,
                                    userThreshold);
                            forwardEvent(new AlertingEventImpl<>(getIdentifierType(), getIdentifierId(), severity, qoSInterfaceDropEvent));
                        }
                    }
                }
            }
        }
    }

    @Immutable
    @BsonDiscriminator
    public static final class QoSInterfaceDropEvent implements DeviceEventPayload, InterfaceEventPayload {
        private final DeviceSerial deviceSerial;
        private final String interfaceName;
        private final int ifIndex;
        private final InterfaceDirection interfaceDirection;
        /**
         * Primitive float, so a payload never holds a null rate.
         */
        private final float pps;
        private final ThresholdEvaluationResult thresholdEvaluationResult;
        private final float userThreshold;

        @BsonCreator
        public QoSInterfaceDropEvent(@BsonProperty("deviceSerial") DeviceSerial deviceSerial,
                                     @BsonProperty("interfaceName") String interfaceName,
                                     @BsonProperty("ifIndex") Integer ifIndex,
                                     @BsonProperty("interfaceDirection") InterfaceDirection interfaceDirection,
                                     @BsonProperty("pps") Float pps,
                                     @BsonProperty("thresholdEvaluationResult")
                                             ThresholdEvaluationResult thresholdEvaluationResult,
                                     @BsonProperty("userThreshold") Float userThreshold) {
            // pps is not among the checked values. A null pps throws NullPointerException when it
            // is unboxed into the float field; ifIndex and userThreshold are unboxed the same way.
            ValidationUtils.checkAllNull(deviceSerial, interfaceName, ifIndex, interfaceDirection,
                         thresholdEvaluationResult, userThreshold);
            this.deviceSerial = deviceSerial;
            this.interfaceName = interfaceName;
            this.ifIndex = ifIndex;
            this.interfaceDirection = interfaceDirection;
            this.pps = pps;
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
         * Carries no DisplayField, so the index is kept for identification but not shown.
         */
        public int getIfIndex() {
            return ifIndex;
        }

        @DisplayField(name = "Interface Direction", show = DisplayField.Show.LATEST)
        public InterfaceDirection getInterfaceDirection() {
            return interfaceDirection;
        }

        /**
         * The rate is shown under the label "Drops"; in Formatter syntax 12.345f renders as "12.35
         * pps".
         */
        @DisplayField(name = "Drops", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%.2f pps")
        public float getPps() {
            return pps;
        }

        @DisplayField(name = "Configured Threshold", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%.2f pps")
        public float getUserThreshold() {
            return userThreshold;
        }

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
            QoSInterfaceDropEvent that = (QoSInterfaceDropEvent) o;
            // pps uses Float.compare, so two NaN rates compare equal while 0.0f and -0.0f differ.
            // userThreshold uses primitive ==, and the direction and evaluation result are
            // compared by reference.
            return ifIndex == that.ifIndex &&
                    Float.compare(that.pps, pps) == 0 &&
                    Objects.equals(deviceSerial, that.deviceSerial) &&
                    Objects.equals(interfaceName, that.interfaceName) &&
                    interfaceDirection == that.interfaceDirection &&
                    thresholdEvaluationResult == that.thresholdEvaluationResult &&
                    userThreshold == that.userThreshold;
        }

        @Override
        public int hashCode() {
            // Hashes the same seven fields that equals compares, so equal events hash equally.
            return Objects.hash(deviceSerial, interfaceName, ifIndex, interfaceDirection,
                                pps, thresholdEvaluationResult, userThreshold);
        }

        @Override
        public String toString() {
            // String fields are wrapped in single quotes, so an empty interface name shows as ''.
            return "QoSInterfaceDropEvent{" +
                    "deviceSerial=" + deviceSerial +
                    ", interfaceName='" + interfaceName + '\'' +
                    ", ifIndex=" + ifIndex +
                    ", interfaceDirection=" + interfaceDirection +
                    ", pps=" + pps +
                    ", thresholdEvaluationResult=" + thresholdEvaluationResult +
                    ", userThreshold=" + userThreshold +
                    '}';
        }
    }
}
