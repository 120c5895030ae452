/*
 * Turns each batch of Viptela app-route statistics into alert events whenever the set of SLA class
 * ids reported for a source/destination IP pair differs from the set seen on the previous call.
 * process stores the raw class-list string per pair in lastSeenClassIdsMap. When that string
 * changes, createEvents parses the old and new strings into integer sets. It builds OUT_OF_POLICY
 * payloads for ids that dropped out and IN_POLICY payloads for ids that appeared. createEvent
 * enriches each payload with device serials, WAN interface names and optional class thresholds,
 * and returns null when a required lookup fails. Each payload that survives is wrapped with the
 * configured severity and its entry time, then forwarded.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.google.common.collect.Sets;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.processors.ViptelaSlaClassAlertProcessor;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;
import com.melritix.lanet.server.viptela.SdwanDevicesManager;
import com.melritix.lanet.server.viptela.ViptelaSlaClass;
import com.melritix.lanet.server.viptela.ViptelaSlaClassManager;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiAppRouteStatisticsModel;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

/**
 * Whenever this class gets Viptela API data (which is a list of all the "class ids" that are in policy for each
 * source/destination pair as opposed to a status concerning only that particular class id), it will compare it to the
 * data it has previously received.  If the list of class ids in policy has changed, it will output an event for that change
 *
 */

public class ViptelaSlaClassEventGenerator extends AbstractSingleEventGenerator<Collection<ViptelaApiAppRouteStatisticsModel>, ViptelaSlaClassEventGenerator.ViptelaSlaClassChangedEvent> {

    /**
     * Source and identifier types are fixed for every instance and are handed to the superclass
     * constructor.
     */
    private static final AlertSourceType ALERT_SOURCE_TYPE = AlertSourceType.VIPTELA_BFD_API_DATA;
    private static final AlertIdentifierType ALERT_IDENTIFIER_TYPE = AlertIdentifierType.VIPTELA_BFD_SLA_CLASS;
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Holds the only state kept across process calls: the last raw class-list string per pair. The
     * shown code overwrites entries but never removes them, so the map grows with each distinct
     * pair seen.
     */
    private final Map<SrcDstIpPair, String> lastSeenClassIdsMap = new HashMap<>();

    /**
     * Applied unchanged to every alerting event this generator forwards.
     */
    private final DefaultAlertLabel severity;
    private final ViptelaSlaClassManager slaClassManager;
    private final SdwanDevicesManager sdwanDevicesManager;

    /**
     * Builds the downstream processor by wrapping a new ViptelaSlaClassAlertProcessor in the
     * asynchronous time-over-threshold processor, using timeOverMinutes and the extraction
     * service. Only severity and the two managers are validated here.
     */
    public ViptelaSlaClassEventGenerator(UUID identifierId, DefaultAlertLabel severity, ViptelaSlaClassManager slaClassManager,
                                         SdwanDevicesManager sdwanDevicesManager, Integer timeOverMinutes, ApplicationNameExtractionService applicationNameExtractionService) {

        // Java requires the super call first, so the processor is built before the null checks
        // below run.
        super(identifierId, ALERT_SOURCE_TYPE, ALERT_IDENTIFIER_TYPE,
                AsynchronousTimeOverThresholdProcessor.makeAsynchronousTimeOverThresholdProcessor(new ViptelaSlaClassAlertProcessor(), timeOverMinutes,applicationNameExtractionService));

        ValidationUtils.checkNull(severity);
        ValidationUtils.checkNull(slaClassManager);
        ValidationUtils.checkNull(sdwanDevicesManager);

        this.severity = severity;
        this.slaClassManager = slaClassManager;
        this.sdwanDevicesManager = sdwanDevicesManager;
    }

    /**
     * Within one batch, records are handled in iteration order. A later record for the same pair
     * compares against the earlier one from the same batch.
     */
    @Override
    public void process(Collection<ViptelaApiAppRouteStatisticsModel> viptelaDataCollection) {
        ValidationUtils.checkNull(viptelaDataCollection);

        for (ViptelaApiAppRouteStatisticsModel apiData : viptelaDataCollection) {

            // Incomplete records are skipped before the map is touched. They neither seed a pair's
            // first value nor overwrite its stored list.
            if ((apiData.getSrcIp() == null) || (apiData.getDstIp() == null) || (apiData.getSlaClassList() == null)) {
                LOGGER.warn("Viptela data had null srcip, dstip, or sla class list");
                continue;
            }

            // If the sla class list string is different from the last time we got it, we have a change in sla classes (these are reported in
            // "inPolicy", so we'll assume that this means a change in whether a particular class is in or out of policy).
            SrcDstIpPair srcDstIpPair = new SrcDstIpPair(apiData.getSrcIp(), apiData.getDstIp());
            // put both records the new list and returns the old one. A null result means this is
            // the first sighting of the pair, which only seeds the map. The map is updated before
            // any event is built, so a change whose events fail to build is not seen again on the
            // next call.
            String previousSlaClassList = lastSeenClassIdsMap.put(srcDstIpPair, apiData.getSlaClassList());
            // This is a plain string comparison. For example, "1,2" followed by "2,1" passes here,
            // but createEvents compares the parsed sets and returns no events.
            if ((previousSlaClassList != null) && !previousSlaClassList.equals(apiData.getSlaClassList())) {

                List<ViptelaSlaClassChangedEvent> classChangedEvents = createEvents(apiData, previousSlaClassList);
                for (ViptelaSlaClassChangedEvent changedEvent : classChangedEvents) {

                    // The alert timestamp comes from the record's entry time rather than the
                    // clock. createEvent only returns payloads whose entry time is non-null.
                    AlertingEvent<ViptelaSlaClassChangedEvent> alertingEvent = new AlertingEventImpl<>(
                            getIdentifierType(), getIdentifierId(),
                            severity,
                            changedEvent,
                            Instant.ofEpochMilli(changedEvent.getEntryTime()));

                    forwardEvent(alertingEvent);
                }
            }
        }
    }

    /**
     * Converts one list change into per-class events, with all OUT_OF_POLICY events before all
     * IN_POLICY ones. Example: previous "1,2,3" and current "2,4" give OUT_OF_POLICY for 1 and 3,
     * then IN_POLICY for 4. Class 2 is common to both sets and yields nothing.
     */
    private List<ViptelaSlaClassChangedEvent> createEvents(ViptelaApiAppRouteStatisticsModel currentData, String previousSlaClassList) {

        ValidationUtils.checkAllNull(currentData, previousSlaClassList);

        Set<Integer> previousSlaClassIds = slaClassStringToIdSet(previousSlaClassList);
        Set<Integer> currentSlaClassIds = slaClassStringToIdSet(currentData.getSlaClassList());

        // Strings that differ only in order, spacing, duplicates or unparseable tokens parse to
        // equal sets. For example, "1, 2" and "2,1,x" both give {1,2}, so no event is produced.
        if (currentSlaClassIds.equals(previousSlaClassIds)) {
            return Collections.emptyList();
        }

        List<ViptelaSlaClassChangedEvent> classChangedEvents = new ArrayList<>();

        // Find the class ids that are no longer in policy and produce an "out of policy" event for those
        for (Integer classId : Sets.difference(previousSlaClassIds, currentSlaClassIds)) {
            ViptelaSlaClassChangedEvent event = createEvent(currentData, classId, ViptelaSlaClassChangedEvent.SlaClassEventType.OUT_OF_POLICY);
            // A null result means a required lookup failed for this class id. That event is
            // dropped and the other class ids are still processed.
            if (event != null) {
                classChangedEvents.add(event);
            }
        }

        // Find the class ids that were not in policy but now are and produce an "in policy" event for those
        for (Integer classId : Sets.difference(currentSlaClassIds, previousSlaClassIds)) {
            ViptelaSlaClassChangedEvent event = createEvent(currentData, classId, ViptelaSlaClassChangedEvent.SlaClassEventType.IN_POLICY);
            if (event != null) {
                classChangedEvents.add(event);
            }
        }

        return classChangedEvents;
    }

    /**
     * Returns null, rather than throwing, when a required field or lookup is missing, so one bad
     * class id cannot abort the whole batch. Every class id in one record shares the same IPs,
     * devices and interfaces, so a lookup failure drops all of that record's events. A missing
     * entry time is the one failure that is not logged.
     */
    private ViptelaSlaClassChangedEvent createEvent(ViptelaApiAppRouteStatisticsModel currentData, Integer classId, ViptelaSlaClassChangedEvent.SlaClassEventType slaClassEventType) {
        ValidationUtils.checkAllNull(currentData, classId, slaClassEventType);

        // The entry time is needed both for the alert timestamp and by the payload constructor,
        // which rejects a null value.
        if (currentData.getEntryTime() == null) {
            return null;
        }

        IpAddress srcIpAddress;
        IpAddress dstIpAddress;
        try {
            // The stored map key keeps the raw strings. Parsing happens only here, when a payload
            // is actually built.
            srcIpAddress = IpAddress.parse(currentData.getSrcIp());
            dstIpAddress = IpAddress.parse(currentData.getDstIp());
        } catch (ParseException e) {
            LOGGER.error("Could not parse ip address from Viptela SLA class", e);
            return null;
        }

        String localSystemIp = currentData.getLocalSystemIp();
        // The local system IP serves as the key for both the device serial lookup and, paired with
        // the local color, the interface lookup below.
        DeviceSerial localDeviceSerial = sdwanDevicesManager.getDeviceSerial(localSystemIp);
        if (localDeviceSerial == null) {
            LOGGER.error("Could not parse local system ip ({}) from Viptela SLA class to device serial", localSystemIp);
            return null;
        }

        String remoteSystemIp = currentData.getRemoteSystemIp();
        DeviceSerial remoteDeviceSerial = sdwanDevicesManager.getDeviceSerial(remoteSystemIp);
        if (remoteDeviceSerial == null) {
            LOGGER.error("Could not parse remote system ip ({}) from Viptela SLA class to device serial", remoteSystemIp);
            return null;
        }

        String localColor = currentData.getLocalColor();
        // The interface name is resolved from the pair of system IP and color. A null means no
        // matching WAN interface is known.
        String localInterfaceName = sdwanDevicesManager.getWanInterfaceName(localSystemIp, localColor);
        if (localInterfaceName == null) {
            LOGGER.error("Could not parse local color ({}) from Viptela SLA class to interface name", localColor);
            return null;
        }

        String remoteColor = currentData.getRemoteColor();
        String remoteInterfaceName = sdwanDevicesManager.getWanInterfaceName(remoteSystemIp, remoteColor);
        if (remoteInterfaceName == null) {
            LOGGER.error("Could not parse remote color ({}) from Viptela SLA class to interface name", remoteColor);
            return null;
        }

        // Class details are optional. If no device id can be derived or no class matches, the name
        // and all three thresholds go into the payload as null.
        String deviceId = slaClassManager.getDeviceIdToUseForLookup(currentData);
        ViptelaSlaClass slaClassInfo = null;
        if (deviceId != null) {
            // The SLA class lookup keys on the class id in string form.
            slaClassInfo = slaClassManager.getSlaClassInfo(deviceId, classId.toString());
        }

        // The constructor takes positional arguments, so this order must match its parameters.
        // Local serial and interface follow srcIp, remote serial and interface follow dstIp, and
        // each threshold precedes its measured value.
        return new ViptelaSlaClassChangedEvent(
                currentData.getEntryTime(),
                currentData.getLocalSystemIp(),
                currentData.getHostName(),
                srcIpAddress,
                localDeviceSerial,
                localInterfaceName,
                dstIpAddress,
                remoteDeviceSerial,
                remoteInterfaceName,
                slaClassInfo != null ? slaClassInfo.getClassName() : null,
                classId,
                slaClassEventType,
                slaClassInfo != null ? slaClassInfo.getJitterThreshold() : null,
                currentData.getJitter(),
                slaClassInfo != null ? slaClassInfo.getLatencyThreshold() : null,
                currentData.getLatency(),
                slaClassInfo != null ? slaClassInfo.getLossPercentageThreshold() : null,
                currentData.getLoss());
    }

    /**
     * Splits on commas, trims each token and parses it as an integer. Tokens that fail to parse
     * are logged and skipped, and duplicates collapse. For example, "3, 5,x,3" gives {3,5} with
     * one warning for "x". An empty string splits into one empty token, which fails to parse, so
     * the result is an empty set.
     */
    private static Set<Integer> slaClassStringToIdSet(String slaClassListString) {

        ValidationUtils.checkNull(slaClassListString);

        String[] slaClassIdStrings = slaClassListString.split(",");
        ImmutableSetBuilder<Integer> slaClassIdSet = new ImmutableSetBuilder<>();
        for (String slaClassIdString : slaClassIdStrings) {
            try {
                slaClassIdSet.add(Integer.parseInt(slaClassIdString.trim()));
            } catch (NumberFormatException e) {
                LOGGER.warn("Found invalid class id: not a number in string {}", slaClassIdString);
                LOGGER.warn(e);
            }
        }
        return slaClassIdSet.freeze();
    }

    @Immutable
    public static final class SrcDstIpPair {

        private final String dstIp;
        private final String srcIp;

        public SrcDstIpPair(String srcIp, String dstIp) {
            // Both parts are validated because equals and hashCode feed them directly into the map
            // key.
            ValidationUtils.checkAllNull(srcIp, dstIp);
            this.srcIp = srcIp;
            this.dstIp = dstIp;
        }

        public String getDstIp() {
            return dstIp;
        }

        public String getSrcIp() {
            return srcIp;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) { return true; }
            if ((o == null) || (getClass() != o.getClass())) { return false; }
            SrcDstIpPair that = (SrcDstIpPair) o;
            return Objects.equals(dstIp, that.dstIp) &&
                    Objects.equals(srcIp, that.srcIp);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, which keeps HashMap lookups
            // consistent.
            return Objects.hash(dstIp, srcIp);
        }

        @Override
        public String toString() {
            return "SrcDstIpPair{" +
                    "dstIp='" + dstIp + '\'' +
                    ", srcIp='" + srcIp + '\'' +
                    '}';
        }
    }

    /**
     * Immutable payload recording one class id entering or leaving policy. It is encoded to BSON
     * under this discriminator and decoded through the BsonCreator constructor.
     */
    @BsonDiscriminator("ViptelaSlaClassChangedEvent")
    @Immutable
    public static final class ViptelaSlaClassChangedEvent implements EventPayload {

        /**
         * Direction of the change: IN_POLICY for an id added to the list, OUT_OF_POLICY for an id
         * removed from it.
         */
        public enum SlaClassEventType {
            IN_POLICY, OUT_OF_POLICY
        }

        /**
         * Value of the entryTime field from the Viptela API, which is the time in Epoch milliseconds
         */
        private final Long entryTime;
        /**
         * Copied directly from the record without validation, so it may be null.
         */
        private final String localSystemIp;
        private final String hostname;
        /**
         * useDiscriminator makes the codec store type information for these nested objects so they
         * decode to their concrete class.
         */
        @BsonProperty(useDiscriminator = true)
        private final IpAddress srcIp;
        @BsonProperty(useDiscriminator = true)
        private final IpAddress dstIp;
        @BsonProperty(useDiscriminator = true)
        private final DeviceSerial localDeviceSerial;
        private final String localInterface;
        @BsonProperty(useDiscriminator = true)
        private final DeviceSerial remoteDeviceSerial;
        private final String remoteInterface;
        /**
         * Null when createEvent found no class details for this id.
         */
        private final String slaClassName;
        private final Integer classId;
        private final SlaClassEventType slaClassEventType;
        // Warning: if a threshold value is null, then could not get threshold values (could be because we couldn't
        // derive the device id and/or couldn't find the class id in the derived device id)
        private final Long jitterThresholdMillis;
        /**
         * Measured values are copied from the record as they stand, and each may be null.
         */
        private final Long jitter;
        private final Long latencyThresholdMillis;
        private final Long latency;
        /**
         * Filled from the class's loss percentage threshold, and null under the same conditions as
         * the other thresholds.
         */
        private final Long lossThresholdPercentage;
        private final Long loss;

        /**
         * Each BsonProperty name must match its field name for decoding to work. Only five
         * arguments are required; the rest may be null, as createEvent passes when class details
         * or other values are missing.
         */
        @BsonCreator
        public ViptelaSlaClassChangedEvent(
                @BsonProperty("entryTime") Long entryTime, @BsonProperty("localSystemIp") String localSystemIp, @BsonProperty("hostname") String hostname,
                @BsonProperty("srcIp") IpAddress srcIp,
                @BsonProperty("localDeviceSerial") DeviceSerial localDeviceSerial, @BsonProperty("localInterface") String localInterface,
                @BsonProperty("dstIp") IpAddress dstIp,
                @BsonProperty("remoteDeviceSerial") DeviceSerial remoteDeviceSerial, @BsonProperty("remoteInterface") String remoteInterface,
                @BsonProperty("slaClassName") String slaClassName, @BsonProperty("classId") Integer classId,
                @BsonProperty("slaClassEventType") SlaClassEventType slaClassEventType, @BsonProperty("jitterThresholdMillis") Long jitterThresholdMillis,
                @BsonProperty("jitter") Long jitter, @BsonProperty("latencyThresholdMillis") Long latencyThresholdMillis, @BsonProperty("latency") Long latency,
                @BsonProperty("lossThresholdPercentage") Long lossThresholdPercentage, @BsonProperty("loss") Long loss) {
            // These are the fields that createEvent always supplies as non-null values.
            ValidationUtils.checkNull(entryTime);
            ValidationUtils.checkNull(classId);
            ValidationUtils.checkNull(slaClassEventType);
            ValidationUtils.checkNull(srcIp);
            ValidationUtils.checkNull(dstIp);

            this.srcIp = srcIp;
            this.localDeviceSerial = localDeviceSerial;
            this.localInterface = localInterface;
            this.dstIp = dstIp;
            this.remoteDeviceSerial = remoteDeviceSerial;
            this.remoteInterface = remoteInterface;
            this.entryTime = entryTime;
            this.localSystemIp = localSystemIp;
            this.hostname = hostname;
            this.slaClassName = slaClassName;
            this.classId = classId;
            this.slaClassEventType = slaClassEventType;
            this.jitterThresholdMillis = jitterThresholdMillis;
            this.jitter = jitter;
            this.latencyThresholdMillis = latencyThresholdMillis;
            this.latency = latency;
            this.lossThresholdPercentage = lossThresholdPercentage;
            this.loss = loss;
        }

        public Long getEntryTime() {
            return entryTime;
        }

        public String getLocalSystemIp() {
            return localSystemIp;
        }

        public String getHostname() {
            return hostname;
        }

        public IpAddress getSrcIp() {
            return srcIp;
        }

        public DeviceSerial getLocalDeviceSerial() {
            return localDeviceSerial;
        }

        public String getLocalInterface() {
            return localInterface;
        }

        public IpAddress getDstIp() {
            return dstIp;
        }

        public DeviceSerial getRemoteDeviceSerial() {
            return remoteDeviceSerial;
        }

        public String getRemoteInterface() {
            return remoteInterface;
        }

        public String getSlaClassName() {
            return slaClassName;
        }

        public Integer getClassId() {
            return classId;
        }

        public SlaClassEventType getSlaClassEventType() {
            return slaClassEventType;
        }

        public Long getJitterThresholdMillis() {
            return jitterThresholdMillis;
        }

        public Long getJitter() {
            return jitter;
        }

        public Long getLatencyThresholdMillis() {
            return latencyThresholdMillis;
        }

        public Long getLatency() {
            return latency;
        }

        public Long getLossThresholdPercentage() {
            return lossThresholdPercentage;
        }

        public Long getLoss() {
            return loss;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) { return true; }
            if ((o == null) || (getClass() != o.getClass())) { return false; }
            ViptelaSlaClassChangedEvent that = (ViptelaSlaClassChangedEvent) o;
            return Objects.equals(entryTime, that.entryTime) &&
                    Objects.equals(localSystemIp, that.localSystemIp) &&
                    Objects.equals(hostname, that.hostname) &&
                    Objects.equals(srcIp, that.srcIp) &&
                    Objects.equals(dstIp, that.dstIp) &&
                    Objects.equals(localDeviceSerial, that.localDeviceSerial) &&
                    Objects.equals(localInterface, that.localInterface) &&
                    Objects.equals(remoteDeviceSerial, that.remoteDeviceSerial) &&
                    Objects.equals(remoteInterface, that.remoteInterface) &&
                    Objects.equals(slaClassName, that.slaClassName) &&
                    Objects.equals(classId, that.classId) &&
                    slaClassEventType == that.slaClassEventType &&
                    Objects.equals(jitterThresholdMillis, that.jitterThresholdMillis) &&
                    Objects.equals(jitter, that.jitter) &&
                    Objects.equals(latencyThresholdMillis, that.latencyThresholdMillis) &&
                    Objects.equals(latency, that.latency) &&
                    Objects.equals(lossThresholdPercentage, that.lossThresholdPercentage) &&
                    Objects.equals(loss, that.loss);
        }

        @Override
        public int hashCode() {
            // Hashes the same eighteen fields as equals, keeping the two consistent.
            return Objects.hash(entryTime, localSystemIp, hostname, srcIp, dstIp, localDeviceSerial, localInterface, remoteDeviceSerial, remoteInterface, slaClassName, classId, slaClassEventType, jitterThresholdMillis, jitter, latencyThresholdMillis, latency, lossThresholdPercentage, loss);
        }

        @Override
        public String toString() {
            // Lists every field, including null ones, which show as "null".
            return "ViptelaSlaClassChangedEvent{" +
                    "entryTime=" + entryTime +
                    ", localSystemIp='" + localSystemIp + '\'' +
                    ", hostname='" + hostname + '\'' +
                    ", srcIp=" + srcIp +
                    ", dstIp=" + dstIp +
                    ", localDeviceSerial=" + localDeviceSerial +
                    ", localInterface='" + localInterface + '\'' +
                    ", remoteDeviceSerial=" + remoteDeviceSerial +
                    ", remoteInterface='" + remoteInterface + '\'' +
                    ", slaClassName='" + slaClassName + '\'' +
                    ", classId=" + classId +
                    ", slaClassEventType=" + slaClassEventType +
                    ", jitterThresholdMillis=" + jitterThresholdMillis +
                    ", jitter=" + jitter +
                    ", latencyThresholdMillis=" + latencyThresholdMillis +
                    ", latency=" + latency +
                    ", lossThresholdPercentage=" + lossThresholdPercentage +
                    ", loss=" + loss +
                    '}';
        }
    }
}
