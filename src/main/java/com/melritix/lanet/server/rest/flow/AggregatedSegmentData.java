/*
 * Folds flex flow entries for one segment direction into a shared interval aggregate. Along the
 * way it collects the interface capacities, the latest flow duration, the exporting device and
 * interface pairs, and distinct labels such as application names, DSCP values, VN names, group
 * tags and VRFs. Callers construct it once, call one of the add methods for each entry, then read
 * the getters, which derive byte totals, bit rates, utilization, jitter, loss and delay from the
 * aggregate. The ingress and egress flags set while adding decide which information element each
 * directional getter reads, so every getter result depends on all entries added before the call.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.flexentry.util.VxlanWithStringMapper;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.NFConstants;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexFastDirectionalByteCombinedIntervalData;
import com.melritix.lanet.server.core.tech.netflow.job.device.NFThresholdUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AggregatedSegmentData {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Static and shared by all instances; used only to turn a VXLAN SGT field value into its
     * display form for the group tag set.
     */
    private static final VxlanWithStringMapper sgtMapper = new VxlanWithStringMapper(SnmpInfoElements.VXLAN_SGT.getId());

    private final InterfaceDirection ifDirection;
    private final FlexFastDirectionalByteCombinedIntervalData flexIntervalData;
    private final FlexFlowTemplateConfiguration flexFlowTemplateConfiguration;
    private final FlexFlowOptionsManager flexFlowOptionsManager;
    private final PortAssignmentsManager portAssignmentsManager;
    /**
     * Keyed by device serial plus interface name; looked-up values are multiplied by 1000 before
     * being stored in the capacity fields.
     */
    private final Map<InterfaceEntityId, Long> ifCapacitiesMap;

    private Long inCapacity;
    private Long outCapacity;
    /**
     * Overwritten by each added entry whose duration can be read, so the bit rate getters divide
     * the full aggregated byte count by the duration of the last such entry.
     */
    private Long duration;
    /**
     * Insertion-ordered sets drop duplicates, so the joined strings from the getters list each
     * value once, in the order it was first seen.
     */
    private final Set<String> vnNameSet = new LinkedHashSet<>();
    private final Set<String> groupTagSet = new LinkedHashSet<>();
    private final Set<String> vrfSet = new LinkedHashSet<>();
    private final Set<FlowSegmentDataSource> flowDataSource = new LinkedHashSet<>();
    private final Set<String> applicationNames = new LinkedHashSet<>();
    private final Set<Dscp> dscpValues = new LinkedHashSet<>();

    /**
     * Both start false and are never cleared; each add sets at least one of them. With no entries
     * added, the directional getters read the opposite-direction element.
     */
    private boolean hasIngress = false;
    private boolean hasEgress = false;

    public AggregatedSegmentData(
            FlowSegmentDirection direction,
            FlexIntervalData flexIntervalData,
            FlexFlowTemplateConfiguration flexFlowTemplateConfiguration,
            FlexFlowOptionsManager flexFlowOptionsManager,
            PortAssignmentsManager portAssignmentsManager,
            Map<InterfaceEntityId, Long> ifCapacitiesMap
    ) {
        // The interval data, template configuration and both managers must be non-null;
        // ifCapacitiesMap alone may be null.
        ValidationUtils.checkNull(direction);
        ValidationUtils.checkNull(flexIntervalData);
        ValidationUtils.checkNull(flexFlowTemplateConfiguration);
        ValidationUtils.checkNull(flexFlowOptionsManager);
        ValidationUtils.checkNull(portAssignmentsManager);

        // Only IN maps to an inbound interface direction; every other segment direction is treated
        // as outbound.
        this.ifDirection = (direction == FlowSegmentDirection.IN) ?
                InterfaceDirection.IN
                : InterfaceDirection.OUT;
        // The cast throws ClassCastException unless the caller passes this directional subtype,
        // whose direction and aggregation methods add relies on.
        this.flexIntervalData = (FlexFastDirectionalByteCombinedIntervalData) flexIntervalData;
        this.flexFlowTemplateConfiguration = flexFlowTemplateConfiguration;
        this.flexFlowOptionsManager = flexFlowOptionsManager;
        this.portAssignmentsManager = portAssignmentsManager;

        // A null or empty map becomes the empty map so lookups in add need no null check;
        // otherwise the entries are copied, so later changes to the caller's map are not seen
        // here.
        if(ifCapacitiesMap == null || ifCapacitiesMap.isEmpty()){
            this.ifCapacitiesMap = Collections.emptyMap();

        }else{
                this.ifCapacitiesMap = CollectionUtils.toImmutableMap(new HashMap<>(ifCapacitiesMap));
        }
    }

    /**
     * Capacities come from the interface capacities map, looked up by the entry's exporter serial
     * and resolved interface names.
     */
    public void add(FlexDataEntry flexDataEntry){
        addInternal(flexDataEntry, true);
    }

    /**
     * Capacities given here replace the stored ones, each multiplied by 1000 (100 becomes 100000);
     * a null argument keeps the previous value. The map lookup is then skipped, so these values
     * are not overridden by the map.
     */
    public void add(Long inCapacity, Long outCapacity, FlexDataEntry flexDataEntry){
        ValidationUtils.checkNull(flexDataEntry);

        if(inCapacity != null)
            this.inCapacity = inCapacity * 1000;

        if(outCapacity != null)
            this.outCapacity = outCapacity * 1000;

        addInternal(flexDataEntry, false);
    }

    private void addInternal(FlexDataEntry flexDataEntry, boolean setCapacity){
        ValidationUtils.checkNull(flexDataEntry);
        DataRecord dataRecord = flexDataEntry.getDataRecord();
        FlexDataRecord flexDataRecord = flexDataEntry.getFlexDataRecord();

        // set up  inCapacity / outCapacity with the interface capacity
        try {
            // If this extraction or any step below throws InvalidDataException, the rest of this
            // block is skipped, including the data source record. Direction handling and
            // aggregation after the catch still run for the entry.
            this.duration = DataRecordExtractors.FLOW_DURATION_MILLIS.extract(dataRecord);

            DeviceSerial deviceSerial = flexDataEntry.getExporterId().toDeviceSerial();

            // Calculate inCapacity
            InfoElement<?>  infoElement = SnmpInfoElements.INTERFACE_INDEX;
            // The input interface index field is resolved through the template and the options and
            // port managers into an interface name. A missing value or name only logs a warning
            // and leaves the capacity unchanged.
            FlexFlowTemplateField field = flexFlowTemplateConfiguration.getFlexFlowTemplateField(infoElement.getId());
            FlexFlowFieldValue<?, ?> value = FlexEntryUtil.getValueAt(field, flexDataEntry, flexFlowOptionsManager, portAssignmentsManager);
            String inInterfaceName = value != null ? (String) value.getObjectValue() : null;

            if(inInterfaceName == null)
                LOGGER.warn("inInterfaceName is null for deviceSerial=" + deviceSerial.getSerialString() + ", ifIndex=" + (value != null ? value.getRawValue() : null));

            else{

                // Look up capacity in the interface capacities map
                if(setCapacity){
                    // A map miss keeps the capacity set by an earlier entry, so across several
                    // entries the last successful lookup wins.
                    Long inCapacity = ifCapacitiesMap.get(new InterfaceEntityId(deviceSerial, inInterfaceName));

                    if(inCapacity != null)
                        this.inCapacity = inCapacity * 1000;
                }
            }




            // Calculate outCapacity
            infoElement = SnmpInfoElements.OUTPUT_SNMP;
            // The output interface is resolved the same way as the input interface above.
            field = flexFlowTemplateConfiguration.getFlexFlowTemplateField(infoElement.getId());
            value = FlexEntryUtil.getValueAt(field, flexDataEntry, flexFlowOptionsManager, portAssignmentsManager);
            String outInterfaceName = value != null ? (String) value.getObjectValue() : null;

            if(outInterfaceName == null)
                LOGGER.warn("outInterfaceName is null for deviceSerial=" + deviceSerial.getSerialString() + ", ifIndex=" + (value != null ? value.getRawValue() : null));

            else{

                // Look up capacity in the interface capacities map
                if(setCapacity){
                    Long outCapacity = ifCapacitiesMap.get(new InterfaceEntityId(deviceSerial, outInterfaceName));

                    if(outCapacity != null)
                        this.outCapacity = outCapacity * 1000;
                }
            }

            // The data source records the interface on this segment's side. It may be null when
            // that name could not be resolved, and repeated device and interface pairs are
            // collapsed by the set.
            String interfaceName = (this.ifDirection == InterfaceDirection.IN) ?
                    inInterfaceName
                    : outInterfaceName;

            FlowSegmentDataSource dataSource = new FlowSegmentDataSource(
                    deviceSerial.getSerialString(),
                    interfaceName,
                    this.ifDirection.getDisplayName()
            );

            this.flowDataSource.add(dataSource);

        }catch(InvalidDataException ide){

            // Logged with an empty message; the entry is still aggregated below.
            LOGGER.error("", ide);
        }

        // Override direction
        Byte direction = flexIntervalData.processDirection(flexDataRecord);

        // Ingress or egress
        if(direction != null && direction == 0){
            this.hasIngress = true;

        }else if(direction != null && direction == 1){
            this.hasEgress = true;

        }else{

            // Unknown direction: consider it could be ingress or egress.
            this.hasIngress = true;
            this.hasEgress = true;
        }

        // Aggregation runs for every entry, whether or not the capacity block failed. The
        // direction passed may be null.
        flexIntervalData.aggregateBasicDataRecord(flexDataRecord, direction, false);
        flexIntervalData.aggregateMedianetDataRecord(flexDataRecord, direction, false, true);
        flexIntervalData.aggregateAvcDataRecord(flexDataRecord);

        // Application Name and DSCP
        String appName = DataRecordExtractors.APPLICATION_NAME.extract(dataRecord);
        Dscp dscp = DataRecordExtractors.DSCP.extract(dataRecord);

        if(appName != null)
            this.applicationNames.add(appName);

        if(dscp != null)
            this.dscpValues.add(dscp);

        // VnName
        String vnName = flexDataRecord.readGhostValue(SnmpInfoElements.LIVEACTION_VXLAN_VN_NAME);

        if(vnName != null && !vnName.isBlank())
            this.vnNameSet.add(vnName);
        else{
            try{
                // Fallback on LAYER2_SEGMENT_ID
                UnsignedLong layer2SegmentId = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.LAYER2_SEGMENT_ID);

                if(layer2SegmentId != null && !layer2SegmentId.equals(NFConstants.INVALID_UNSIGNED_LONG))
                    this.vnNameSet.add(Long.toString(layer2SegmentId.longValue()));

            }catch (final InvalidDataException e) {
                LOGGER.warn("", e);
            }
        }

        // GroupTag
        String sgtString = null;

        // SGT
        UnsignedShort sgtUnsignedShort = DataRecordExtractors.extractInfoElement(SnmpInfoElements.VXLAN_SGT).extract(dataRecord);

        if(sgtUnsignedShort != null && !sgtUnsignedShort.equals(NFConstants.INVALID_UNSIGNED_SHORT)){

            FlexFlowTemplateField sgtField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.VXLAN_SGT.getId());
            FlexFlowFieldValue<?, ?> sgtValue = FlexEntryUtil.getValueAt(sgtField, flexDataEntry, flexFlowOptionsManager, portAssignmentsManager);

            if(sgtValue != null && !sgtValue.equals(NFConstants.INVALID_UNSIGNED_SHORT)){
                Object sgtJsonValue = sgtMapper.getJsonValueAt(
                                sgtField,
                                flexDataEntry,
                                flexFlowOptionsManager,
                                sgtValue.getObjectValue()
                        );

                if(sgtJsonValue != null)
                    sgtString = sgtJsonValue.toString();
            }
        }

        // Fallback on VXLAN_GROUP_POLICY_ID if needed
        if(StringUtils.isNullOrBlankString(sgtString)){
            UnsignedShort groupPolicy = DataRecordExtractors.extractInfoElement(SnmpInfoElements.LIVEACTION_VXLAN_GROUP_POLICY_ID).extract(dataRecord);

            if(groupPolicy != null && !groupPolicy.equals(NFConstants.INVALID_UNSIGNED_SHORT))
                sgtString = groupPolicy.toString();
        }

        if(!StringUtils.isNullOrBlankString(sgtString))
            this.groupTagSet.add(sgtString);

        // VRF
        UnsignedLong vrf = DataRecordExtractors.LIVEACTION_VXX_ID.extract(dataRecord);

        if(vrf != null && !vrf.equals(NFConstants.INVALID_UNSIGNED_LONG))
            this.vrfSet.add(Long.toString(vrf.longValue()));
    }

    /**
     * Already multiplied by 1000; null until some entry or explicit argument supplies a capacity.
     */
    public Long getInCapacity() {
        return inCapacity;
    }

    public Long getOutCapacity() {
        return outCapacity;
    }

    /**
     * When any entry counted as ingress, the in-bytes aggregate is read. When only egress entries
     * were seen, the out-bytes aggregate stands in for inbound traffic.
     */
    public Long getTotalInBytes() {

        if(this.hasIngress)
            return this.flexIntervalData.getAggregatedValue(SnmpInfoElements.IN_BYTES.getId());

        else
            return this.flexIntervalData.getAggregatedValue(SnmpInfoElements.OUT_BYTES.getId());
    }

    public Double getInBitRate() {
        Long totalBytes = getTotalInBytes();

        // Both arguments may be null, for example when no entry's duration could ever be read.
        return NFUtils.computeBitsPerSecond(totalBytes, duration);
    }

    public Double getInUtilization() {
        // Example: a bit rate of 50000.0 against a stored capacity of 100000 gives 50000.0 /
        // 100000 * 100 = 50.0. The division is done in double arithmetic because the bit rate is a
        // Double. The result is null when either the capacity or the rate is null.
        return (this.inCapacity != null) && (getInBitRate() != null) ?
                getInBitRate() / this.inCapacity * 100
                : null;
    }

    /**
     * Mirrors the inbound total: out-bytes when any entry counted as egress, otherwise in-bytes.
     */
    public Long getTotalOutBytes() {

        if(this.hasEgress)
            return this.flexIntervalData.getAggregatedValue(SnmpInfoElements.OUT_BYTES.getId());

        else
            return this.flexIntervalData.getAggregatedValue(SnmpInfoElements.IN_BYTES.getId());
    }

    public Double getOutBitRate() {
        Long totalBytes = getTotalOutBytes();

        return NFUtils.computeBitsPerSecond(totalBytes, duration);
    }

    public Double getOutUtilization() {
        return (this.outCapacity != null) && (getOutBitRate() != null) ?
                getOutBitRate() / this.outCapacity * 100
                : null;
    }

    /**
     * The ingress case reads the ingress-specific mean jitter aggregate and otherwise reads the
     * general one. Values that NFThresholdUtils treats as invalid become null.
     */
    public Long getMaxInJitter() {

        InfoElementId infoElementId;

        if(this.hasIngress)
            infoElementId = SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId();

        else
            infoElementId = SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId();

        Long result = this.flexIntervalData.getAggregatedValue(infoElementId);

        if(!NFThresholdUtils.isInvalidInteger(result))
            return result;

        return null;
    }

    /**
     * The egress case reads the general mean jitter and otherwise falls back to the
     * ingress-specific one.
     */
    public Long getMaxOutJitter() {
        InfoElementId infoElementId;

        if(this.hasEgress)
            infoElementId = SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId();

        else
            infoElementId = SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId();

        Long result = this.flexIntervalData.getAggregatedValue(infoElementId);

        if(!NFThresholdUtils.isInvalidInteger(result))
            return result;

        return null;
    }

    /**
     * The aggregate is divided by 100 as a float, so a stored 250 is returned as 2.5. Invalid
     * values become null.
     */
    public Float getTotalInPacketLossPercentage() {
        InfoElementId infoElementId;

        if(this.hasIngress)
            infoElementId = SnmpInfoElements.LIVEACTION_FRACTION_LOST_INGRESS.getId();

        else
            infoElementId = SnmpInfoElements.FRACTION_LOST.getId();

        Long result = this.flexIntervalData.getAggregatedValue(infoElementId);

        if(!NFThresholdUtils.isInvalidInteger(result))
            return result.longValue() / 100f;

        return null;
    }

    /**
     * Uses the same scaling as inbound loss, with the general fraction-lost element for egress and
     * the ingress-specific one otherwise.
     */
    public Float getTotalOutPacketLossPercentage() {
        InfoElementId infoElementId;

        if(this.hasEgress)
            infoElementId = SnmpInfoElements.FRACTION_LOST.getId();

        else
            infoElementId = SnmpInfoElements.LIVEACTION_FRACTION_LOST_INGRESS.getId();

        Long result = this.flexIntervalData.getAggregatedValue(infoElementId);

        if(!NFThresholdUtils.isInvalidInteger(result))
            return result.longValue() / 100f;

        return null;
    }

    /**
     * Network delay, application delay and retransmissions do not depend on direction; each
     * returns null for values the threshold utility marks invalid.
     */
    public Long getNetworkDelay() {
        InfoElementId infoElementId = SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId();
        Long result = this.flexIntervalData.getAggregatedValue(infoElementId);

        if(!NFThresholdUtils.isInvalidInteger(result))
            return result;

        return null;
    }

    public Long getApplicationDelay() {
        InfoElementId infoElementId = SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId();
        Long result = this.flexIntervalData.getAggregatedValue(infoElementId);

        if(!NFThresholdUtils.isInvalidInteger(result))
            return result;

        return null;
    }

    public Long getRetransmissions() {
        InfoElementId infoElementId = SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId();
        Long result = this.flexIntervalData.getAggregatedValue(infoElementId);

        if(!NFThresholdUtils.isInvalidInteger(result))
            return result;

        return null;
    }

    /**
     * An empty set joins to an empty string, which is returned as null. Otherwise values are
     * separated by a comma and a space, for example "a, b".
     */
    public String getApplicationNames() {
        String commaSeparatedAppNames = String.join(", ", this.applicationNames);

        return !commaSeparatedAppNames.isBlank() && !commaSeparatedAppNames.isEmpty() ?
                commaSeparatedAppNames
                : null;
    }

    /**
     * Each DSCP is shown by its display name, and no values gives null.
     */
    public String getDscpValues() {
        String commaSeparatedDscpValues = this.dscpValues
                .stream()
                .map(Dscp::getDisplayName)
                .collect(Collectors.joining(", "));

        return !commaSeparatedDscpValues.isEmpty() && !commaSeparatedDscpValues.isBlank() ?
                commaSeparatedDscpValues
                : null;
    }

    /**
     * Uses the same joining rule; entries may be names or numeric layer 2 segment ids.
     */
    public String getVnNames() {
        String commaSeparatedVnNames = String.join(", ", this.vnNameSet);

        return !commaSeparatedVnNames.isBlank() && !commaSeparatedVnNames.isEmpty() ?
                commaSeparatedVnNames
                : null;
    }

    /**
     * Holds SGT display values or group policy ids, joined the same way.
     */
    public String getGroupTags() {
        String commaSeparatedGroupTags = String.join(", ", this.groupTagSet);

        return !commaSeparatedGroupTags.isBlank() && !commaSeparatedGroupTags.isEmpty() ?
                commaSeparatedGroupTags
                : null;
    }

    public String getVrfs() {
        String commaSeparatedVrf = String.join(", ", this.vrfSet);

        return !commaSeparatedVrf.isBlank() && !commaSeparatedVrf.isEmpty() ?
                commaSeparatedVrf
                : null;
    }

    /**
     * Returns the live set rather than a copy, so changes made by the caller show up in this
     * object.
     */
    public Set<FlowSegmentDataSource> getFlowDataSource() {
        return flowDataSource;
    }
}
