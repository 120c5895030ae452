/*
 * Turns QoS class-drop counters found in poll results into per-class drop events. It does this by
 * passing each measured drop sample to child class-drop generators. The constructor builds one
 * child generator per enabled threshold. Children whose threshold names a class go into a map
 * keyed by that class label, and the rest go into a list that applies to every class. process
 * walks each QoS data object and picks out stat OIDs under the cbQosCMDropByte64 prefix. It builds
 * a DTO with device, interface, direction, policy, class and drop bit rate, then hands it to every
 * list generator and to the map generator for that class. Children report back through one shared
 * listener that forwards their events as this generator's own.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.mib.CiscoClassBasedQosMib;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.SelectedInterfacePredicate;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;
import com.melritix.lanet.server.poller.data.DataObject;
import com.melritix.lanet.server.poller.data.QoSDataObject2;
import com.melritix.lanet.server.poller.domain.PollStats;
import com.melritix.lanet.server.poller.models.PollerResults;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * Composite generator. It holds no thresholds of its own and only routes drop samples to child
 * generators and re-emits what they produce.
 */
public class QoSMultiClassDropEventGenerator extends AbstractSingleEventGenerator<PollerResults, QoSClassDropEventGenerator.QoSClassDropEvent> {
    private final UUID identifierId;

    private final SelectedInterfacePredicate selectedInterfacePredicate;

    /**
     * Assigned once by initEventGeneratorsFromThresholds during construction. Holds generators
     * whose threshold had no class label, so each of them checks every class seen.
     */
    private List<QoSClassDropEventGenerator> allClassQosEventGenerators;

    /**
     * Maps a class label to the generator for a threshold that names that class. A drop sample
     * reaches at most one entry here, looked up by the class name read from its OID.
     */
    private Map<String, QoSClassDropEventGenerator> classNameToEventGeneratorMap;

    /**
     * One listener instance is registered on every child generator, so all child events surface
     * through this generator's forwardEvent.
     */
    private final EventGenerator.AlertingEventListener<QoSClassDropEventGenerator.QoSClassDropEvent> eventListener;

    public QoSMultiClassDropEventGenerator(final UUID identifierId,
                                           final List<LabeledAlertThreshold<?>> thresholds,
                                           final SelectedInterfacePredicate selectedInterfacePredicate) {

        super(identifierId, AlertSourceType.POLL_DATA_OBJECT, AlertIdentifierType.QOS_CLASS_DROP);
        ValidationUtils.checkAllNull(identifierId, thresholds, selectedInterfacePredicate);
        this.identifierId = identifierId;
        this.selectedInterfacePredicate = selectedInterfacePredicate;
        // Must be assigned before initEventGeneratorsFromThresholds runs, because that method
        // registers this listener on each child it creates.
        this.eventListener = new EventListener();

        initEventGeneratorsFromThresholds(thresholds);
    }

    @Override
    public void process(final PollerResults pollerResults) {
        ValidationUtils.checkNull(pollerResults);

        for (final DataObject dataObject : pollerResults.getDataObjects()) {
            // Data objects of any other type are skipped; only QoSDataObject2 carries class-drop
            // counters.
            if (dataObject instanceof QoSDataObject2) {
                final QoSDataObject2 qoSDataObject2 = (QoSDataObject2) dataObject;
                final DeviceSerial deviceSerial = qoSDataObject2.getDeviceSerial();

                final PollStats pollStats = qoSDataObject2.getStats();
                // A stats map holds many counters. Only keys under the cbQosCMDropByte64 prefix
                // are drop-byte counters, and each of them yields one sample.
                for (final Oid oid : pollStats.keySet()) {
                    if (oid.startsWith(CiscoClassBasedQosMib.cbQosCMDropByte64.getOid())) {
                        // The data object derives the drop bit rate from this counter. The same
                        // OID is then the key for resolving interface index, direction, policy and
                        // class.
                        final float bitRate = qoSDataObject2.calculateQoSClassDropBitRate(oid);

                        final String interfaceName = qoSDataObject2.getInterfaceName(qoSDataObject2.getIfIndex(oid));
                        final InterfaceDirection direction = qoSDataObject2.getInterfaceDirection(oid);
                        // The policy is resolved from the OID together with its parent object
                        // index, not from the OID alone.
                        final String policyName = qoSDataObject2.getPolicyNameForQoSClassDrop(oid, qoSDataObject2.getParentObjIndex(oid));
                        final String className = qoSDataObject2.getClassName(oid);

                        final QoSClassDropDto qoSClassDropDto = new QoSClassDropDto(deviceSerial, interfaceName, direction, policyName, className, bitRate);

                        // Catch-all generators run first, then at most one class-specific one. For
                        // example, a "voice" sample with one unlabeled threshold and one "voice"
                        // threshold is processed twice, once by each generator.
                        for (QoSClassDropEventGenerator allClassEventGenerator : allClassQosEventGenerators) {
                            allClassEventGenerator.process(qoSClassDropDto);
                        }
                        // A class with no class-specific threshold gets no hit here and is checked
                        // only by the catch-all generators.
                        final QoSClassDropEventGenerator specificClassEventGenerator = classNameToEventGeneratorMap.get(className);
                        if (specificClassEventGenerator != null) {
                            specificClassEventGenerator.process(qoSClassDropDto);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the child generators and freezes both collections. Disabled thresholds produce no
     * generator at all.
     */
    private void initEventGeneratorsFromThresholds(final List<LabeledAlertThreshold<?>> thresholds) {
        ValidationUtils.checkNull(thresholds);
        final ImmutableListBuilder<QoSClassDropEventGenerator> allClassEventGeneratorsList = new ImmutableListBuilder<>();
        ImmutableMapBuilder<String, QoSClassDropEventGenerator> classNameToEventGeneartorMap = new ImmutableMapBuilder<>();

        for (final LabeledAlertThreshold<?> threshold : thresholds) {
            ValidationUtils.checkNull(threshold);
            // A null enabled flag counts as enabled; only an explicit false skips the threshold.
            if (threshold.getEnabled() != null && !threshold.getEnabled()) {
                continue;
            }

            final String className = threshold.getEventPropertyLabel();
            // The threshold's numeric value is narrowed to float. The class label is passed
            // through, so the child knows which class it watches, or null for all classes.
            final QoSClassDropEventGenerator eventGenerator = new QoSClassDropEventGenerator(identifierId, threshold.getType(), threshold.getValue().floatValue(),
                    threshold.getTimeOverMinutes(), selectedInterfacePredicate, className);
            eventGenerator.register(eventListener);

            // A null label means the threshold covers every class, so its generator goes in the
            // catch-all list instead of the map.
            if (className != null) {
                classNameToEventGeneartorMap.put(className, eventGenerator);
            } else {
                allClassEventGeneratorsList.add(eventGenerator);
            }
        }
        // process iterates these frozen results, not the builders.
        classNameToEventGeneratorMap = classNameToEventGeneartorMap.freeze();
        allClassQosEventGenerators = allClassEventGeneratorsList.freeze();

    }

    /**
     * Adapter that feeds each child's alert into this generator's forwardEvent unchanged.
     */
    private final class EventListener implements EventGenerator.AlertingEventListener<QoSClassDropEventGenerator.QoSClassDropEvent> {
        @Override
        public void handleIdentifiedAlert(final AlertingEvent<QoSClassDropEventGenerator.QoSClassDropEvent> alert) {
            forwardEvent(alert);
        }
    }

    /**
     * Value object carrying one class-drop sample from process to the child generators.
     */
    @Immutable
    static final class QoSClassDropDto {
        private final DeviceSerial deviceSerial;
        private final String interfaceName;
        private final InterfaceDirection interfaceDirection;
        private final String policyName;
        private final String className;
        /**
         * Boxed Float, filled by autoboxing the float rate computed in process.
         */
        private final Float bitRate;

        public QoSClassDropDto(final DeviceSerial deviceSerial,
                               final String interfaceName,
                               final InterfaceDirection interfaceDirection,
                               final String policyName,
                               final String className,
                               final Float bitRate) {
            this.deviceSerial = deviceSerial;
            this.interfaceName = interfaceName;
            this.interfaceDirection = interfaceDirection;
            this.policyName = policyName;
            this.className = className;
            this.bitRate = bitRate;
        }

        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        public String getInterfaceName() {
            return interfaceName;
        }

        public InterfaceDirection getInterfaceDirection() {
            return interfaceDirection;
        }

        public String getPolicyName() {
            return policyName;
        }

        public String getClassName() {
            return className;
        }

        public Float getBitRate() {
            return bitRate;
        }

        /**
         * Compares all six fields. bitRate is compared through Float.equals, so two samples equal
         * only when their rates match exactly.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final QoSClassDropDto that = (QoSClassDropDto) o;
            return Objects.equals(deviceSerial, that.deviceSerial) &&
                    Objects.equals(interfaceName, that.interfaceName) &&
                    interfaceDirection == that.interfaceDirection &&
                    Objects.equals(policyName, that.policyName) &&
                    Objects.equals(className, that.className) &&
                    Objects.equals(bitRate, that.bitRate);
        }

        @Override
        public int hashCode() {

            return Objects.hash(deviceSerial, interfaceName, interfaceDirection, policyName, className, bitRate);
        }
    }

}
