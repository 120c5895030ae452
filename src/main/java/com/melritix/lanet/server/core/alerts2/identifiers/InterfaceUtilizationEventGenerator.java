/*
 * Turns successive SNMP polls of one device interface into utilization alert events. Callers must
 * first call setIfIndex, which builds the per-interface counter OIDs; until then process returns
 * an empty list. Each process call checks that the poll belongs to this device and interface,
 * converts the in and out octet counters to bit counts and pairs each with the sample kept from
 * the previous call. processUtilization turns each pair into a rate, a percentage of the
 * configured capacity and a threshold verdict. Only events inside the business-hours window are
 * returned, each carrying an immutable payload.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.poller.util.DataUtil;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdSettings;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils;
import com.melritix.lanet.commons.util.data.RateCalculationError;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.BitRateToKiloBitRateDisplayString;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.CustomDisplayField;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayFieldStringFormat;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.BusinessHoursUtils;
import com.melritix.lanet.server.core.businesshours.actor.NodeBusinessHoursManager;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.poller.data.AllInterfaceDataObject2;
import com.melritix.lanet.server.poller.data.DataObject;
import com.melritix.lanet.server.poller.domain.PollStats;
import com.melritix.lanet.server.poller.domain.StatObject;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonProperty;

import static com.melritix.commons.collection.CollectionUtils.toImmutableList;
import static com.melritix.commons.util.ValidationUtils.checkEmptyCollection;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.commons.domain.SnmpValues.ifHCInOctets;
import static com.melritix.lanet.commons.domain.SnmpValues.ifHCOutOctets;
import static com.melritix.lanet.commons.domain.SnmpValues.ifOperStatus;
import static com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType.INTERFACE_LOW_UTILIZATION;

/**
 * Holds mutable per-interface state (the interface index, its OIDs and the last sample per
 * direction), so one instance tracks exactly one interface of one device.
 */
public class InterfaceUtilizationEventGenerator {
    private static final Oid IN_BYTES_OID = ifHCInOctets.getOid();
    private static final Oid OUT_BYTES_OID = ifHCOutOctets.getOid();
    private static final Oid IF_OPER_STATUS = ifOperStatus.getOid();

    /**
     * Compared with INTERFACE_LOW_UTILIZATION in process to choose between less-than and
     * greater-than threshold evaluation.
     */
    private final AlertIdentifierType IDENTIFIER_TYPE;
    final UUID identifierId;
    private final CapacityService capacityService;
    final DeviceSerial deviceSerial;
    final String interfaceName;
    /**
     * Immutable copy of the constructor list; its order is the order in which processUtilization
     * tries thresholds, so the first one that breaches wins.
     */
    final List<LabeledAlertThreshold<Integer>> thresholds;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final BusinessHoursRange businessHoursRange;
    private final NodeBusinessHoursManager businessHoursManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final ServerToNodeSettingsService serverToNodeSettingsService;
    /**
     * Guards ifIndex and the two derived OIDs together so readers never see an index paired with
     * OIDs built for another index.
     */
    private final Object ifIndexLock = new Object();

    @GuardedBy("ifIndexLock")
    private volatile Integer ifIndex;

    @GuardedBy("ifIndexLock")
    private volatile Oid IN_INT_BYTES_OID;

    @GuardedBy("ifIndexLock")
    private volatile Oid OUT_INT_BYTES_OID;

    /**
     * Holds the previous inbound counter already multiplied by 8, plus its uptime; null until the
     * first usable inbound sample is seen.
     */
    private StatObject<Long> previousInByteRate;
    /**
     * Same as previousInByteRate for the outbound counter.
     */
    private StatObject<Long> previousOutByteRate;

    public InterfaceUtilizationEventGenerator(AlertIdentifierType alertIdentifierType, UUID identifierId,
                                              DeviceSerial deviceSerial, String interfaceName,
                                              String sysName, List<LabeledAlertThreshold<Integer>> thresholds,
                                              CapacityService capacityService,
                                              UserDefinedEntityProperties userDefinedEntityProperties,
                                              BusinessHoursRange businessHoursRange,
                                              NodeBusinessHoursManager businessHoursManager,
                                              HistoricalDeviceInfoService historicalDeviceInfoService,
                                              ServerToNodeSettingsService serverToNodeSettingsService) {
        // sysName is checked here but not kept in any field.
        checkNull(alertIdentifierType);
        checkNull(identifierId);
        checkNull(deviceSerial);
        checkNull(interfaceName);
        checkNull(sysName);
        checkNull(capacityService);
        checkNull(userDefinedEntityProperties);
        checkNull(businessHoursRange);
        checkNull(businessHoursManager);
        checkNull(historicalDeviceInfoService);
        checkNull(serverToNodeSettingsService);
        // Rejects an empty threshold list up front, so processUtilization always has a threshold
        // to report.
        checkEmptyCollection(thresholds, "Need at least one threshold");

        this.IDENTIFIER_TYPE = alertIdentifierType;
        this.identifierId = identifierId;
        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
        // Starts with no index; process and checkInterfaceMatch do nothing until setIfIndex
        // supplies one.
        this.ifIndex = null;
        this.thresholds = toImmutableList(thresholds);

        this.capacityService = capacityService;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.businessHoursRange = businessHoursRange;
        this.businessHoursManager = businessHoursManager;

        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
    }

    public List<AlertingEvent<InterfaceUtilizationAlertPayload>> process(DataObject data) {
        checkNull(data);

        boolean isLowInterfaceUtilization = IDENTIFIER_TYPE.equals(INTERFACE_LOW_UTILIZATION);

        List<AlertingEvent<InterfaceUtilizationAlertPayload>> events = new ArrayList<>();

        // Three gates: the poll must come from this device, be an all-interface poll, and an index
        // must already have been set.
        if (deviceSerial.equals(data.getDeviceSerial())
                && data instanceof AllInterfaceDataObject2
                && ifIndex != null) {
            // Local copies shadow the fields so both OIDs are read in one locked step and stay
            // consistent for the rest of the call.
            Oid IN_INT_BYTES_OID;
            Oid OUT_INT_BYTES_OID;
            synchronized (ifIndexLock) {
                IN_INT_BYTES_OID = this.IN_INT_BYTES_OID;
                OUT_INT_BYTES_OID = this.OUT_INT_BYTES_OID;
            }
            // One timestamp is shared by the inbound and outbound events of this poll.
            Instant timeStamp = Instant.now();
            final PollStats pollStats = data.getStats();
            final InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, interfaceName);
            // Skips polls that carry no ifOperStatus entry for this interface index, so counters
            // from another interface are never paired.
            if (checkInterfaceMatch(pollStats)) {

                // Fetched once per matching poll and reused for both directions to reject rates
                // flagged as invalid for this interface speed.
                InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings =
                        InvalidIfSpeedThresholdUtils.getSettings(
                                new InterfaceIndexId(deviceSerial, ifIndex), historicalDeviceInfoService,
                                serverToNodeSettingsService);

                final Long inputCapacity = capacityService.getInputCapacityInKbps(interfaceEntityId);
                // A missing, zero or negative capacity becomes null, which skips the inbound
                // branch and keeps utilization from dividing by zero.
                final Double inCapacity = (inputCapacity != null && inputCapacity > 0) ?
                        inputCapacity.doubleValue() : null;

                // If a capacity exists
                if ((inCapacity != null) && pollStats.containsKey(IN_INT_BYTES_OID)) {
                    StatObject<Long> tempIn = pollStats.get(IN_INT_BYTES_OID);

                    // Multiplies the octet counter by 8 so the stored value and the derived rate
                    // are in bits; for example 1,000 octets becomes 8,000.
                    StatObject<Long> currentIn = new StatObject<>(tempIn.getValue() * 8, tempIn.getUptime());
                    // On the first inbound sample there is nothing to pair with, so no event is
                    // made and the sample only becomes the baseline.
                    if (previousInByteRate != null) {
                        StatObject<Long> previousIn = new StatObject<>(previousInByteRate.getValue(),
                                previousInByteRate.getUptime());

                        // Skips pairs with the same uptime or an unchanged counter value; with an
                        // unchanged counter no event is produced, even in low-utilization mode.
                        if (previousIn.getUptime() != currentIn.getUptime() &&
                                !currentIn.getValue().equals(previousIn.getValue())) {
                            AlertingEvent<InterfaceUtilizationAlertPayload> event =
                                    processUtilization(previousIn,
                                            currentIn,
                                            inCapacity,
                                            EntityTag.EntityTagType.INPUT_CAPACITY,
                                            timeStamp, isLowInterfaceUtilization,
                                            invalidIfSpeedThresholdSettings);
                            // An event is kept only when it exists and its creation time falls in
                            // the configured business hours for this device.
                            if (event != null && BusinessHoursUtils.withinBusinessHoursTimeWindow(businessHoursRange,
                                    businessHoursManager,
                                    deviceSerial,
                                    userDefinedEntityProperties,
                                    event.getCreatedTime())) {
                                events.add(event);
                            }
                        }
                    }
                    // Runs whether or not an event was made, so the next poll is always compared
                    // with this one; when capacity or the OID is missing this line is skipped and
                    // the older baseline stays.
                    previousInByteRate = new StatObject<>(currentIn.getValue(), currentIn.getUptime());
                }

                final Long outputCapacity = capacityService.getOutputCapacityInKbps(interfaceEntityId);
                // Converted to float here and widened back to double when passed to
                // processUtilization.
                final Float outCapacity = (outputCapacity != null && outputCapacity > 0) ?
                        outputCapacity.floatValue() : null;

                // Mirrors the inbound branch for the outbound counter, capacity and stored sample.
                if ((outCapacity != null) && pollStats.containsKey(OUT_INT_BYTES_OID)) {
                    StatObject<Long> tempOut = pollStats.get(OUT_INT_BYTES_OID);

                    StatObject<Long> currentOut = new StatObject<>(tempOut.getValue() * 8, tempOut.getUptime());
                    if (previousOutByteRate != null) {
                        StatObject<Long> previousOut = new StatObject<>(previousOutByteRate.getValue(),
                                previousOutByteRate.getUptime());

                        if (previousOut.getUptime() != currentOut.getUptime() &&
                                !currentOut.getValue().equals(previousOut.getValue())) {
                            AlertingEvent<InterfaceUtilizationAlertPayload> event =
                                    processUtilization(previousOut,
                                            currentOut,
                                            outCapacity,
                                            EntityTag.EntityTagType.OUTPUT_CAPACITY,
                                            timeStamp, isLowInterfaceUtilization,
                                            invalidIfSpeedThresholdSettings);
                            if (event != null && BusinessHoursUtils.withinBusinessHoursTimeWindow(businessHoursRange,
                                    businessHoursManager,
                                    deviceSerial,
                                    userDefinedEntityProperties,
                                    event.getCreatedTime())) {
                                events.add(event);
                            }
                        }

                    }
                    // Updates the outbound baseline under the same rules as the inbound one.
                    previousOutByteRate = new StatObject<>(currentOut.getValue(), currentOut.getUptime());
                }
            }
        }
        return events;
    }

    /**
     * Reads ifIndex under the lock and looks for a key under the ifOperStatus prefix whose last
     * element is that index; returns false while no index is set.
     */
    private boolean checkInterfaceMatch(PollStats pollStats) {
        checkNull(pollStats);
        synchronized (ifIndexLock) {
            if (ifIndex != null) {
                return pollStats.keySet().stream().anyMatch(
                        oid -> oid.startsWith(IF_OPER_STATUS) && oid.last() == ifIndex);
            }
        }
        return false;
    }

    /**
     * Exposes the same index check to callers without processing or changing stored samples.
     */
    public boolean hasMatch(DataObject dataObject) {
        checkNull(dataObject);
        return checkInterfaceMatch(dataObject.getStats());
    }

    // Returns null when there is nothing to report; process() filters out nulls
    AlertingEvent<InterfaceUtilizationAlertPayload> processUtilization(StatObject<Long> previousByteRate,
                                                                       StatObject<Long> currentByteRate,
                                                                       double capacity,
                                                                       EntityTag.EntityTagType entityTagType,
                                                                       Instant timeStamp,
                                                                       boolean isLowInterfaceUtilization,
                                                                       InvalidIfSpeedThresholdSettings
                                                                       invalidIfSpeedThresholdSettings) {
        checkNull(invalidIfSpeedThresholdSettings);

        // Guards direct callers; process always passes a non-null previous sample and the
        // constructor rejects an empty list.
        if (thresholds.isEmpty() || previousByteRate == null) {
            return null;
        }

        // Derives the rate from the two counter values and their uptimes; the result may be a rate
        // or an error code.
        double bandwidth = DataUtil.getRateOrError(currentByteRate.getValue(), previousByteRate.getValue(),
                currentByteRate.getUptime(), previousByteRate.getUptime());

        // The rate is cast to int and looked up as a RateCalculationError; a match means the value
        // is an error code, so no event is made.
        RateCalculationError rateCalculationError = RateCalculationError.getEnumFromIntValue((int) bandwidth);
        if (rateCalculationError == null &&
                !invalidIfSpeedThresholdSettings.isInvalidRate((float) bandwidth)) {

            // Percentage of capacity; for example a bandwidth of 500 against a capacity of 1,000
            // gives 50.0.
            double utilization = bandwidth / capacity * 100.0;

            // Only OUTPUT_CAPACITY is labelled Outbound; any other tag, including INPUT_CAPACITY,
            // is labelled Inbound.
            String direction = ((entityTagType == EntityTag.EntityTagType.OUTPUT_CAPACITY) ? "Outbound" : "Inbound");

            ThresholdEvaluationResult mostSevereResult = null;
            LabeledAlertThreshold<Integer> mostSevereThresholdBreached = null;
            // Tries thresholds in list order and stops at the first OVER or MATCHING result. With
            // thresholds [90, 70] the 90 threshold is tried first and, if it is neither OVER nor
            // MATCHING, the 70 threshold is tried next. If none breaches, the last threshold and
            // its result are kept.
            for (LabeledAlertThreshold<Integer> threshold : thresholds) {
                ThresholdEvaluationResult result;
                if (isLowInterfaceUtilization) {
                    result = LabeledAlertThreshold.evaluateLessThanThreshold(threshold.getValue(), utilization);
                } else {
                    result = LabeledAlertThreshold.evaluateThreshold(threshold.getValue(), utilization);
                }
                mostSevereResult = result;
                mostSevereThresholdBreached = threshold;
                if (result.equals(ThresholdEvaluationResult.OVER) ||
                        result.equals(ThresholdEvaluationResult.MATCHING)) {
                    break;
                }
            }

            // Returns an event whenever the rate is valid, even if no threshold breached; the
            // payload then holds the last threshold's result, and the event type comes from the
            // chosen threshold.
            return new AlertingEventImpl<>(IDENTIFIER_TYPE, identifierId,
                    mostSevereThresholdBreached.getType(), new InterfaceUtilizationAlertPayload(deviceSerial, interfaceName,
                    utilization, mostSevereThresholdBreached.getValue(), direction, timeStamp,
                    bandwidth, capacity, mostSevereResult));
        }
        return null;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    /**
     * Builds the counter OIDs by appending the index to the base octet OIDs, so index 3 gives the
     * base OIDs with 3 added as their last element. All three fields change under the lock.
     */
    public void setIfIndex(int ifIndex) {
        synchronized (ifIndexLock) {
            this.ifIndex = ifIndex;
            this.IN_INT_BYTES_OID = IN_BYTES_OID.append(this.ifIndex);
            this.OUT_INT_BYTES_OID = OUT_BYTES_OID.append(this.ifIndex);
        }
    }

    /**
     * Value object holding one utilization event's measurements, the chosen threshold and its
     * verdict.
     */
    @Immutable
    public static class InterfaceUtilizationAlertPayload
            implements DeviceEventPayload, InterfaceEventPayload {
        private final DeviceSerial deviceSerial;
        private final String interfaceName;
        private final String direction;
        private final Double utilization;
        private final Integer thresholdBreached;
        private final Instant timeStamp;
        private final Double bandwidth;
        private final Double interfaceCapacity;
        private final ThresholdEvaluationResult thresholdEvaluationResult;

        /**
         * The BsonProperty names map stored document fields to constructor parameters, so renaming
         * them changes what can be read back from stored events.
         */
        @BsonCreator
        public InterfaceUtilizationAlertPayload(@BsonProperty("deviceSerial") DeviceSerial deviceSerial,
                                                @BsonProperty("interfaceName") String interfaceName,
                                                @BsonProperty("utilization") Double utilization,
                                                @BsonProperty("thresholdBreached") Integer thresholdBreached,
                                                @BsonProperty("direction") String direction,
                                                @BsonProperty("timeStamp") Instant timeStamp,
                                                @BsonProperty("bandwidth") Double bandwidth,
                                                @BsonProperty("interfaceCapacity") Double interfaceCapacity,
                                                @BsonProperty("thresholdEvaluationResult")
                                                        ThresholdEvaluationResult thresholdEvaluationResult) {
            // All nine values are required, so a payload built from storage or by
            // processUtilization is never partly empty.
            checkNull(deviceSerial);
            checkNull(interfaceName);
            checkNull(utilization);
            checkNull(thresholdBreached);
            checkNull(direction);
            checkNull(timeStamp);
            checkNull(bandwidth);
            checkNull(interfaceCapacity);
            checkNull(thresholdEvaluationResult);
            this.deviceSerial = deviceSerial;
            this.interfaceName = interfaceName;
            this.utilization = utilization;
            this.thresholdBreached = thresholdBreached;
            this.direction = direction;
            this.timeStamp = timeStamp;
            this.bandwidth = bandwidth;
            this.interfaceCapacity = interfaceCapacity;
            this.thresholdEvaluationResult = thresholdEvaluationResult;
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
         * Shown with two decimals and a percent sign; a utilization of 42.5 displays as "42.50 %".
         */
        @DisplayField(name = "Utilization", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%.2f %%")
        public Double getUtilization() {
            return utilization;
        }


        /**
         * Shown as an integer percent; a threshold of 80 displays as "80 %".
         */
        @DisplayField(name = "Configured Threshold", show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%d %%")
        public Integer getThresholdBreached() {
            return thresholdBreached;
        }

        /**
         * Either "Outbound" or "Inbound" when built by processUtilization.
         */
        public String getDirection() {
            return direction;
        }

        /**
         * Holds the time taken in process when the poll was handled, not a time taken from the
         * poll data.
         */
        public Instant getTimeStamp() {
            return timeStamp;
        }

        /**
         * The stored value is the rate from processUtilization; BitRateToKiloBitRateDisplayString
         * formats it for display.
         */
        @DisplayField(name = "Bandwidth", show = DisplayField.Show.LATEST)
        @CustomDisplayField(BitRateToKiloBitRateDisplayString.class)
        public Double getBandwidth() {
            return bandwidth;
        }

        /**
         * Holds the capacity value passed into processUtilization, formatted for display with the
         * same formatter as bandwidth.
         */
        @DisplayField(name = "Interface Capacity", show = DisplayField.Show.LATEST)
        @CustomDisplayField(BitRateToKiloBitRateDisplayString.class)
        public Double getInterfaceCapacity() {
            return interfaceCapacity;
        }

        /**
         * OVER or MATCHING when a threshold breached; otherwise the result of the last threshold
         * tried.
         */
        public ThresholdEvaluationResult getThresholdEvaluationResult() {
            return thresholdEvaluationResult;
        }

        /**
         * Lists every field except bandwidth and interfaceCapacity.
         */
        @Override
        public String toString() {
            return "InterfaceUtilizationAlertPayload{" +
                    "deviceSerial='" + deviceSerial + '\'' +
                    ", interfaceName='" + interfaceName + '\'' +
                    ", direction='" + direction + '\'' +
                    ", utilization=" + utilization +
                    ", thresholdBreached=" + thresholdBreached +
                    ", thresholdEvaluationResult=" + thresholdEvaluationResult +
                    ", timeStamp=" + timeStamp +
                    '}';
        }

        /**
         * Compares all nine fields; the evaluation result is compared by identity because it is an
         * enum.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            InterfaceUtilizationAlertPayload that = (InterfaceUtilizationAlertPayload) o;
            return Objects.equals(deviceSerial, that.deviceSerial)
                    && Objects.equals(interfaceName, that.interfaceName)
                    && Objects.equals(direction, that.direction)
                    && Objects.equals(utilization, that.utilization)
                    && Objects.equals(thresholdBreached, that.thresholdBreached)
                    && Objects.equals(timeStamp, that.timeStamp)
                    && Objects.equals(bandwidth, that.bandwidth)
                    && Objects.equals(interfaceCapacity, that.interfaceCapacity)
                    && thresholdEvaluationResult == that.thresholdEvaluationResult;
        }

        /**
         * Hashes the same nine fields that equals compares, so equal payloads always share a hash.
         */
        @Override
        public int hashCode() {
            return Objects.hash(deviceSerial, interfaceName, direction, utilization, thresholdBreached,
                    timeStamp, bandwidth, interfaceCapacity, thresholdEvaluationResult);
        }
    }
}
