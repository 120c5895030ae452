/*
 * Turns performance-monitoring flow export packets into threshold alerts. accept decodes each raw
 * packet, finds the template cache for its exporter and port pair, primes one shared inner record
 * processor with that packet's context, and then lets the decoded packet call that processor for
 * flow records and templates. For each flow record the inner processor walks up to eight metric
 * triggers in a fixed order. For each enabled trigger it reads one value, scales it where needed
 * and asks the inherited alert checks whether to raise an alert; when one fires it builds a stored
 * alert record from the metric and identifier elements. The interface values returned by one
 * trigger's matcher are handed to the next matcher, and the device name and address are looked up
 * lazily and then reused for the rest of the packet.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.tech.alert.store.AlertFlexRecordHelper;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementValueWrapper;
import com.melritix.lanet.commons.core.tech.flow.processor.ProcessesorSnmpInfoElements;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacketProcessor;
import com.melritix.lanet.server.core.tech.flow.data.FlowPackets;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;
import com.melritix.lanet.server.core.tech.flow.data.flexible.TemplateCache;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredInfoElementSetsFilter;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Alerting processor for eight perfmon triggers. The enabled flags and matchers are final and set
 * once in the constructor, so changing which triggers are evaluated means building a new instance.
 */
public class PerfMonPacketProcessor extends FlowAlertingProcessor {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The eight trigger ids this processor can evaluate, passed to the superclass. The constructor
     * also checks each one against the enabled set, and an id listed here but not enabled is never
     * evaluated in processDataRecord.
     */
    public static final ImmutableList<TriggerId> TRIGGER_IDS = CollectionUtils.toImmutableList(new TriggerId[]{
            Triggers.NETFLOW_PERFMON_JITTER_MIN.getId(),
            Triggers.NETFLOW_PERFMON_JITTER_MAX.getId(),
            Triggers.NETFLOW_PERFMON_JITTER_MEAN.getId(),
            Triggers.NETFLOW_PERFMON_MEDIA_BIT_RATE.getId(),
            Triggers.NETFLOW_PERFMON_MEDIA_PACKET_RATE.getId(),
            Triggers.NETFLOW_PERFMON_PACKET_LOSS_PERCENTAGE.getId(),
            Triggers.NETFLOW_PERFMON_EVENT_LOSS_COUNT.getId(),
            Triggers.NETFLOW_PERFMON_COUNTER_PACKETS_DROPPED.getId()
    });
    /**
     * Starts empty for each processor instance. accept queries it with the band path plus the
     * source and destination ports, so each exporter and port pair gets its own
     * ExporterTemplateCache from it.
     */
    private final TemplateCache templateCache;
    /**
     * Built once in the constructor from the required info element collections and passed
     * unchanged to every processPacket call.
     */
    private final TemplateFilter templateFilter;
    /**
     * The two structure kinds requested from processPacket; the inner processor's callbacks are
     * invoked for these structures.
     */
    private static final Set<StructureType> PROCESSED_STRUCTURES = EnumSet.of(StructureType.FLOW_RECORD,
            StructureType.FLOW_TEMPLATE_RECORD);
    /**
     * Used only in the constructor to derive the eight enabled flags below; at record time the
     * flags, not this set, decide which triggers run.
     */
    private final ImmutableSet<TriggerId> enabledTriggerIds;
    /**
     * Each flag mirrors whether one trigger id is in enabledTriggerIds. A false flag skips that
     * trigger's whole block in processDataRecord, including its matcher call, so a disabled
     * trigger cannot end record processing early.
     */
    private final boolean isTriggerJitterMinEnabled;
    private final boolean isTriggerJitterMaxEnabled ;
    private final boolean isTriggerJitterMeanEnabled ;
    private final boolean isTriggerMediaBitRateEnabled;
    private final boolean isTriggerMediaPacketRateEnabled ;
    private final boolean isTriggerPacketLossPercentageEnabled;
    private final boolean isTriggerEventLossCountEnabled;
    private final boolean isTriggerCounterPacketsDroppedEnabled;
    /**
     * One matcher per trigger, fetched through getMatcher in the constructor. processDataRecord
     * calls match on it to obtain the trigger config, the descriptor and updated input and output
     * interface values for a record.
     */
    private final FlowAlertProcessingTriggerConfigMatcher jitterMinMatcher;
    private final FlowAlertProcessingTriggerConfigMatcher jitterMaxMatcher;
    private final FlowAlertProcessingTriggerConfigMatcher jitterMeanMatcher;
    private final FlowAlertProcessingTriggerConfigMatcher mediaBitRateMatcher;
    private final FlowAlertProcessingTriggerConfigMatcher mediaPacketRateMatcher;
    private final FlowAlertProcessingTriggerConfigMatcher packetLossPercentageMatcher;
    private final FlowAlertProcessingTriggerConfigMatcher eventLossCountMatcher;
    private final FlowAlertProcessingTriggerConfigMatcher counterPacketsDroppedMatcher;
    /**
     * A single inner instance reused by every accept call; its mutable fields hold the context of
     * the packet currently being processed.
     */
    private final PerfMonFlowPacketProcessor processor;
    /**
     * Supplies the per band path error handler used both when decoding a packet and while
     * processing its structures.
     */
    private final ExporterPacketErrorHandler errorHandler;

    /**
     * enabledTriggerIds picks which of the eight triggers are evaluated; processMap goes to the
     * superclass together with TRIGGER_IDS, and errorHandler is checked before it is stored.
     */
    public PerfMonPacketProcessor(AlertsManager alertsManager, Set<TriggerId> enabledTriggerIds, AlertingProcessorDeviceCache alertingDeviceCache, Map<TriggerId, FlowAlertProcessingTriggerConfigMatcher> processMap, ExporterPacketErrorHandler errorHandler) {
        super(alertsManager, TRIGGER_IDS, alertingDeviceCache, processMap);
        this.templateCache = new TemplateCache();
        // The inner processor's constructor does nothing, so creating it before the other fields
        // are set is harmless; it reads outer fields only when records are processed.
        this.processor = new PerfMonPacketProcessor.PerfMonFlowPacketProcessor();
        ValidationUtils.checkNull(errorHandler);
        this.errorHandler = errorHandler;
        this.enabledTriggerIds = CollectionUtils.toImmutableSet(enabledTriggerIds);
        this.isTriggerJitterMinEnabled = this.enabledTriggerIds.contains(Triggers.NETFLOW_PERFMON_JITTER_MIN.getId());
        this.isTriggerJitterMaxEnabled = this.enabledTriggerIds.contains(Triggers.NETFLOW_PERFMON_JITTER_MAX.getId());
        this.isTriggerJitterMeanEnabled = this.enabledTriggerIds.contains(Triggers.NETFLOW_PERFMON_JITTER_MEAN.getId());
        this.isTriggerMediaBitRateEnabled = this.enabledTriggerIds.contains(Triggers.NETFLOW_PERFMON_MEDIA_BIT_RATE.getId());
        this.isTriggerMediaPacketRateEnabled = this.enabledTriggerIds.contains(Triggers.NETFLOW_PERFMON_MEDIA_PACKET_RATE.getId());
        this.isTriggerPacketLossPercentageEnabled = this.enabledTriggerIds.contains(Triggers.NETFLOW_PERFMON_PACKET_LOSS_PERCENTAGE.getId());
        this.isTriggerEventLossCountEnabled = this.enabledTriggerIds.contains(Triggers.NETFLOW_PERFMON_EVENT_LOSS_COUNT.getId());
        this.isTriggerCounterPacketsDroppedEnabled = this.enabledTriggerIds.contains(Triggers.NETFLOW_PERFMON_COUNTER_PACKETS_DROPPED.getId());
        // First required list: the ids for jitter minimum, maximum and mean, mean media bit rate,
        // media packet rate, fraction lost and loss event count.
        List<InfoElementId> reqIpfixInfoElementIds = Arrays.asList(SnmpInfoElements.INTERARRIVAL_JITTER_MIN.getId(), SnmpInfoElements.INTERARRIVAL_JITTER_MAX.getId(), SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(), SnmpInfoElements.MEAN_MEDIA_BIT_RATE.getId(), SnmpInfoElements.MEDIA_PACKET_RATE.getId(), SnmpInfoElements.FRACTION_LOST.getId(), SnmpInfoElements.LOSS_EVENT_COUNT.getId());
        // Second required list, holding the PACKET_LOSS and TRANS_PKTS_LOST_RATE ids.
        List<InfoElementId> reqAsr9kInfoElementIds = Arrays.asList(SnmpInfoElements.PACKET_LOSS.getId(), SnmpInfoElements.TRANS_PKTS_LOST_RATE.getId());
        // Receives every collection that makeIpFixAndNetflow returns for the first list, then
        // those for the second, so the filter sees them in that order.
        List<Collection<InfoElementId>> allReqIpFixAndNetflow = new ArrayList();
        allReqIpFixAndNetflow.addAll(SnmpInfoElements.makeIpFixAndNetflow(reqIpfixInfoElementIds));
        allReqIpFixAndNetflow.addAll(SnmpInfoElements.makeIpFixAndNetflow(reqAsr9kInfoElementIds));
        // The combined list of collections drives RequiredInfoElementSetsFilter; how a template is
        // accepted against it is decided inside that filter.
        this.templateFilter = new RequiredInfoElementSetsFilter(allReqIpFixAndNetflow);
        // Matchers are fetched for all eight triggers whether or not they are enabled; only the
        // enabled ones are ever called.
        this.jitterMinMatcher = this.getMatcher(Triggers.NETFLOW_PERFMON_JITTER_MIN.getId());
        this.jitterMaxMatcher = this.getMatcher(Triggers.NETFLOW_PERFMON_JITTER_MAX.getId());
        this.jitterMeanMatcher = this.getMatcher(Triggers.NETFLOW_PERFMON_JITTER_MEAN.getId());
        this.mediaBitRateMatcher = this.getMatcher(Triggers.NETFLOW_PERFMON_MEDIA_BIT_RATE.getId());
        this.mediaPacketRateMatcher = this.getMatcher(Triggers.NETFLOW_PERFMON_MEDIA_PACKET_RATE.getId());
        this.packetLossPercentageMatcher = this.getMatcher(Triggers.NETFLOW_PERFMON_PACKET_LOSS_PERCENTAGE.getId());
        this.eventLossCountMatcher = this.getMatcher(Triggers.NETFLOW_PERFMON_EVENT_LOSS_COUNT.getId());
        this.counterPacketsDroppedMatcher = this.getMatcher(Triggers.NETFLOW_PERFMON_COUNTER_PACKETS_DROPPED.getId());
    }

    /**
     * Handles one received packet: decode, find the template cache, reset the inner processor,
     * then process. Any exception, including a decode failure, is rethrown as an unchecked
     * RuntimeException with the original as its cause, so the caller sees every failure.
     */
    public void accept(RawFlowPacket rawPacket) {
        try {
            // The band of this path becomes the ExporterId stored in the inner processor and used
            // for device lookup, identifiers and template removal.
            BandPath<String, ExporterId> bandPath = rawPacket.getBandPath();
            // Decoding reports its problems through the error handler for this band path.
            FlowPacket flowPacket = FlowPackets.interpret(rawPacket.getPacketData(), this.errorHandler.getErrorHandler(bandPath));
            // The packet's source id and the raw packet's two ports form the context stored in the
            // inner processor for every record of this packet.
            int sourceId = flowPacket.getSourceId();
            int sourcePort = rawPacket.getSourcePort();
            int destPort = rawPacket.getDestPort();
            FlowVersion flowVersion = flowPacket.getFlowVersion();
            // Passed to processPacket so that data records can be read against the templates held
            // for this exporter and port pair.
            ExporterTemplateCache perfmonExporterCache = this.templateCache.getExporterTemplateCache(rawPacket.getBandPath(), sourcePort, destPort);
            // Must run before processPacket: it overwrites every per-packet field of the shared
            // processor and sets device name and address to null, so the device lookup runs again
            // for each packet that raises an alert.
            this.processor.initPacketProcessing(bandPath.getBand(), sourceId, sourcePort, destPort, (String)null, (Ipv4Address)null, flowVersion);
            // Calls the processor's callbacks for the structures of the kinds in
            // PROCESSED_STRUCTURES; the template filter, the null argument, the band path and the
            // packet time are passed straight through.
            flowPacket.processPacket(this.processor, PROCESSED_STRUCTURES, perfmonExporterCache, this.templateFilter, null, bandPath, rawPacket.getTimeMillis(), this.errorHandler.getErrorHandler(bandPath));
        } catch (Exception e) {
            throw new RuntimeException("", e);
        }
    }

    /**
     * Callback target for processPacket. Because one instance is reused, its fields describe the
     * current packet only between an initPacketProcessing call and the end of that packet's
     * processPacket.
     */
    private class PerfMonFlowPacketProcessor implements FlowPacketProcessor {
        /**
         * Set from the band path in initPacketProcessing; used for the device lookup, identifier
         * elements, alert record building, error logging context and template removal.
         */
        private ExporterId exporterId;
        private int sourceId;
        private int sourcePort;
        private int destPort;
        /**
         * deviceName and deviceAddress start null for each packet and are filled from
         * getDeviceNameAndAddress when the first alert of the packet is about to be raised.
         */
        private String deviceName;
        private Ipv4Address deviceAddress;
        private FlowVersion flowVersion;
        /**
         * Element descriptors chosen per flow version in initPacketProcessing; processDataRecord
         * reads record fields through these, so the same code handles both descriptor families.
         */
        private InfoElement<UnsignedInteger> roundTripTimeInfoElement;
        private InfoElement<UnsignedInteger> jitterMinInfoElement;
        private InfoElement<UnsignedInteger> jitterMaxInfoElement;
        private InfoElement<UnsignedInteger> jitterMeanInfoElement;
        private InfoElement<UnsignedInteger> meanMediaBitRateInfoElement;
        private InfoElement<UnsignedInteger> mediaPacketRateInfoElement;
        private InfoElement<UnsignedInteger> lossEventCountInfoElement;
        private InfoElement<UnsignedInteger> packetDropsInfoElement;
        private InfoElement<Ipv4Address> srcIpAddressInfoElement;
        private InfoElement<Ipv4Address> dstIpAddressInfoElement;
        private InfoElement<UnsignedInteger> inputInterfaceInfoElement;
        private InfoElement<UnsignedInteger> outputInterfaceInfoElement;

        public PerfMonFlowPacketProcessor() {
        }

        /**
         * Resets all per-packet state. Passing null name and address, as accept does, makes the
         * first alert of the packet trigger a fresh device lookup.
         */
        public void initPacketProcessing(ExporterId exporterId, int sourceId, int sourcePort, int destPort, String deviceName, Ipv4Address deviceAddress, FlowVersion flowVersion) {
            this.exporterId = exporterId;
            this.sourceId = sourceId;
            this.sourcePort = sourcePort;
            this.destPort = destPort;
            this.deviceName = deviceName;
            this.deviceAddress = deviceAddress;
            this.flowVersion = flowVersion;
            // IPFIX packets are read with the SnmpInfoElements descriptors.
            if (flowVersion == FlowVersion.IPFIX) {
                this.roundTripTimeInfoElement = SnmpInfoElements.ROUND_TRIP_TIME;
                this.jitterMinInfoElement = SnmpInfoElements.INTERARRIVAL_JITTER_MIN;
                this.jitterMaxInfoElement = SnmpInfoElements.INTERARRIVAL_JITTER_MAX;
                this.jitterMeanInfoElement = SnmpInfoElements.INTERARRIVAL_JITTER_MEAN;
                this.meanMediaBitRateInfoElement = SnmpInfoElements.MEAN_MEDIA_BIT_RATE;
                this.mediaPacketRateInfoElement = SnmpInfoElements.MEDIA_PACKET_RATE;
                this.lossEventCountInfoElement = SnmpInfoElements.LOSS_EVENT_COUNT;
                this.packetDropsInfoElement = SnmpInfoElements.PACKET_DROPS;
                this.srcIpAddressInfoElement = SnmpInfoElements.IPV4_SRC_ADDR;
                this.dstIpAddressInfoElement = SnmpInfoElements.IPV4_DST_ADDR;
                this.inputInterfaceInfoElement = SnmpInfoElements.INTERFACE_INDEX;
                this.outputInterfaceInfoElement = SnmpInfoElements.OUTPUT_SNMP;
            } else {
                this.roundTripTimeInfoElement = ProcessesorSnmpInfoElements.ROUND_TRIP_TIME_V9;
                this.jitterMinInfoElement = ProcessesorSnmpInfoElements.INTERARRIVAL_JITTER_MIN_V9;
                this.jitterMaxInfoElement = ProcessesorSnmpInfoElements.INTERARRIVAL_JITTER_MAX_V9;
                this.jitterMeanInfoElement = ProcessesorSnmpInfoElements.INTERARRIVAL_JITTER_MEAN_V9;
                this.meanMediaBitRateInfoElement = ProcessesorSnmpInfoElements.MEAN_MEDIA_BIT_RATE_V9;
                this.mediaPacketRateInfoElement = ProcessesorSnmpInfoElements.MEDIA_PACKET_RATE_V9;
                this.lossEventCountInfoElement = ProcessesorSnmpInfoElements.LOSS_EVENT_COUNT_V9;
                this.packetDropsInfoElement = ProcessesorSnmpInfoElements.PACKET_DROPS_V9;
                this.srcIpAddressInfoElement = ProcessesorSnmpInfoElements.IPV4_SRC_ADDR_V9;
                this.dstIpAddressInfoElement = ProcessesorSnmpInfoElements.IPV4_DST_ADDR_V9;
                this.inputInterfaceInfoElement = ProcessesorSnmpInfoElements.INTERFACE_INDEX_V9;
                this.outputInterfaceInfoElement = ProcessesorSnmpInfoElements.OUTPUT_SNMP_V9;
            }
        }

        /**
         * Evaluates the enabled triggers against one flow record in a fixed order: jitter minimum,
         * maximum and mean, media bit rate, media packet rate, packet loss percentage, event loss
         * count and packets dropped. Records that are not flow records are ignored. Any exception
         * in the body is logged with the record's exporter id and does not propagate out of this
         * method.
         */
        public void processDataRecord(DataRecord dataRecord) {
            if (dataRecord.isFlowRecord()) {
                try {
                    // Alert records built here are always non-options records.
                    boolean isOptionsRecord = false;
                    // Called once per record, before any updateIdentifierInfoElements call for it.
                    PerfMonPacketProcessor.this.resetIdentifierCheck();
                    // The record's template id is passed both to the identifier update and to the
                    // alert record builder.
                    int templateId = dataRecord.getTemplateId();
                    // The addresses are read lazily by the event loss or the packets dropped
                    // block, whichever reaches them first; when that read returns a value the
                    // later block reuses it instead of reading again.
                    IpAddress srcIpAddress = null;
                    IpAddress dstIpAddress = null;
                    // Both start null and are replaced by each enabled matcher's returned values,
                    // so every matcher after the first receives the interfaces reported by the one
                    // before it. Example: if only jitter max and media bit rate are enabled, the
                    // bit rate matcher gets what the jitter max matcher returned.
                    UnsignedInteger inputInterface = null;
                    UnsignedInteger outputInterface = null;
                    // Shared across blocks; calcRate holds the scaled value of whichever trigger
                    // is being evaluated at that moment.
                    UnsignedInteger jtrMinUnsigned;
                    Long jtrMax;
                    float calcRate;
                    if (PerfMonPacketProcessor.this.isTriggerJitterMinEnabled) {
                        // Matching uses the record together with the version-specific interface
                        // element descriptors and the interface values found so far.
                        FlowAlertProcessingTriggerConfigMatcherMetaData jitterMinMatcherMetaData = PerfMonPacketProcessor.this.jitterMinMatcher.match(dataRecord, inputInterface, outputInterface, this.inputInterfaceInfoElement, this.outputInterfaceInfoElement);
                        TriggerConfig triggerConfig = jitterMinMatcherMetaData.getTriggerConfig();
                        TriggerDescriptor triggerDescriptor = jitterMinMatcherMetaData.getTriggerDescriptor();
                        inputInterface = jitterMinMatcherMetaData.getInputInterface();
                        outputInterface = jitterMinMatcherMetaData.getOutputInterface();
                        // A missing config or descriptor returns from the whole method, so none of
                        // the later triggers are evaluated for this record.
                        if (triggerConfig == null || triggerDescriptor == null) {
                            return;
                        }

                        // A record lacking this field skips only this trigger; the method then
                        // goes on to the next one.
                        jtrMinUnsigned = dataRecord.readFieldValueOrNull(this.jitterMinInfoElement);
                        if (jtrMinUnsigned != null) {
                            Long jtrMin = jtrMinUnsigned.longValue();
                            // The raw value is divided by 1000 before comparison, for example 2500
                            // becomes 2.5F; this scaled value is both tested and reported in the
                            // alert.
                            calcRate = (float)jtrMin.longValue() / 1000.0F;
                            // Validation looks at the unscaled long, not at calcRate.
                            if (PerfMonPacketProcessor.this.isValidLongValue(jtrMin)) {
                                // isAlert compares the scaled value with the trigger config and
                                // descriptor; only a true result builds and raises an alert.
                                if (PerfMonPacketProcessor.this.isAlert(triggerConfig, triggerDescriptor, calcRate)) {
                                    // The lookup runs only while both fields are null; once it
                                    // sets either one, later alerts in the same packet reuse the
                                    // values.
                                    if (this.deviceName == null && this.deviceAddress == null) {
                                        Pair<String, Ipv4Address> deviceNameAndAddress = PerfMonPacketProcessor.this.getDeviceNameAndAddress(this.exporterId);
                                        this.deviceName = deviceNameAndAddress.getFirst();
                                        this.deviceAddress = deviceNameAndAddress.getSecond();
                                    }

                                    // Refreshes the identifier elements from this record and the
                                    // packet context. It is given the record's own source id,
                                    // while the builder below is given the packet's sourceId.
                                    PerfMonPacketProcessor.this.updateIdentifierInfoElements(dataRecord, this.exporterId, templateId, this.sourcePort, this.destPort, dataRecord.getSourceId(), this.flowVersion);
                                    // The alert record carries only the metric element with its
                                    // raw unscaled value, keyed by the SnmpInfoElements descriptor
                                    // even when the field was read with a _V9 descriptor.
                                    List<InfoElementValueWrapper> list = Arrays.asList(new InfoElementValueWrapper(SnmpInfoElements.INTERARRIVAL_JITTER_MIN, jtrMinUnsigned));
                                    // Merges the metric with the identifier elements; the pair
                                    // holds the ordered ids first and the matching values second,
                                    // and the two lists must stay index-aligned for the builder.
                                    Pair<List<InfoElementId>, List<InfoElementValueWrapper>> orderedList = AlertFlexRecordHelper.createOrderedInfoElementValueWrapperList(list, PerfMonPacketProcessor.this.getIdentifierInfoElements(), isOptionsRecord);
                                    // The builder is set up from the ordered ids and values, the
                                    // packet context and the trigger being raised.
                                    DataRecordBuilder alertStoreDataRecordBuilder = PerfMonPacketProcessor.this.getSequentialDataRecordBuilder((List)orderedList.getFirst(), (List)orderedList.getSecond(), isOptionsRecord, this.exporterId, templateId, this.sourcePort, this.destPort, this.sourceId, this.flowVersion, Triggers.NETFLOW_PERFMON_JITTER_MIN);
                                    // Fills the builder with the ordered values to produce the
                                    // alert record stored with the alert.
                                    DataRecord alertRecord = AlertFlexRecordHelper.generateNetflowDataRecordSequential(alertStoreDataRecordBuilder, (List)orderedList.getSecond(), this.exporterId);
                                    // Every perfmon alert uses direction NONE; the value argument
                                    // is the scaled rate, not the raw field.
                                    PerfMonPacketProcessor.this.generateAlert(Triggers.NETFLOW_PERFMON_JITTER_MIN.getId(), triggerConfig, triggerDescriptor, AlertDirection.NONE, alertRecord, this.deviceName, this.deviceAddress, calcRate);
                                }
                            }
                        }
                    }

                    // Same steps as the jitter minimum block; its matcher receives the interface
                    // values left by the jitter minimum matcher when that trigger is enabled.
                    if (PerfMonPacketProcessor.this.isTriggerJitterMaxEnabled) {
                        FlowAlertProcessingTriggerConfigMatcherMetaData jitterMaxMatcherMetaData = PerfMonPacketProcessor.this.jitterMaxMatcher.match(dataRecord, inputInterface, outputInterface, this.inputInterfaceInfoElement, this.outputInterfaceInfoElement);
                        TriggerConfig triggerConfig = jitterMaxMatcherMetaData.getTriggerConfig();
                        TriggerDescriptor triggerDescriptor = jitterMaxMatcherMetaData.getTriggerDescriptor();
                        inputInterface = jitterMaxMatcherMetaData.getInputInterface();
                        outputInterface = jitterMaxMatcherMetaData.getOutputInterface();
                        if (triggerConfig == null || triggerDescriptor == null) {
                            return;
                        }

                        // Read through the version-specific jitter maximum descriptor chosen in
                        // initPacketProcessing.
                        UnsignedInteger jtrMaxUnsigned = dataRecord.readFieldValueOrNull(this.jitterMaxInfoElement);
                        if (jtrMaxUnsigned != null) {
                            jtrMax = jtrMaxUnsigned.longValue();
                            // Same division by 1000: a raw 12000 is tested and reported as 12.0F.
                            calcRate = (float)jtrMax.longValue() / 1000.0F;
                            if (PerfMonPacketProcessor.this.isValidLongValue(jtrMax)) {
                                if (PerfMonPacketProcessor.this.isAlert(triggerConfig, triggerDescriptor, calcRate)) {
                                    if (this.deviceName == null && this.deviceAddress == null) {
                                        Pair<String, Ipv4Address> deviceNameAndAddress = PerfMonPacketProcessor.this.getDeviceNameAndAddress(this.exporterId);
                                        this.deviceName = deviceNameAndAddress.getFirst();
                                        this.deviceAddress = deviceNameAndAddress.getSecond();
                                    }

                                    PerfMonPacketProcessor.this.updateIdentifierInfoElements(dataRecord, this.exporterId, templateId, this.sourcePort, this.destPort, dataRecord.getSourceId(), this.flowVersion);
                                    List<InfoElementValueWrapper> list = Arrays.asList(new InfoElementValueWrapper(SnmpInfoElements.INTERARRIVAL_JITTER_MAX, jtrMaxUnsigned));
                                    Pair<List<InfoElementId>, List<InfoElementValueWrapper>> orderedList = AlertFlexRecordHelper.createOrderedInfoElementValueWrapperList(list, PerfMonPacketProcessor.this.getIdentifierInfoElements(), isOptionsRecord);
                                    DataRecordBuilder alertStoreDataRecordBuilder = PerfMonPacketProcessor.this.getSequentialDataRecordBuilder((List)orderedList.getFirst(), (List)orderedList.getSecond(), isOptionsRecord, this.exporterId, templateId, this.sourcePort, this.destPort, this.sourceId, this.flowVersion, Triggers.NETFLOW_PERFMON_JITTER_MAX);
                                    DataRecord alertRecord = AlertFlexRecordHelper.generateNetflowDataRecordSequential(alertStoreDataRecordBuilder, (List)orderedList.getSecond(), this.exporterId);
                                    PerfMonPacketProcessor.this.generateAlert(Triggers.NETFLOW_PERFMON_JITTER_MAX.getId(), triggerConfig, triggerDescriptor, AlertDirection.NONE, alertRecord, this.deviceName, this.deviceAddress, calcRate);
                                }
                            }
                        }
                    }

                    // Same steps again for jitter mean, using its own matcher and descriptor.
                    if (PerfMonPacketProcessor.this.isTriggerJitterMeanEnabled) {
                        FlowAlertProcessingTriggerConfigMatcherMetaData jitterMeanMatcherMetaData = PerfMonPacketProcessor.this.jitterMeanMatcher.match(dataRecord, inputInterface, outputInterface, this.inputInterfaceInfoElement, this.outputInterfaceInfoElement);
                        TriggerConfig triggerConfig = jitterMeanMatcherMetaData.getTriggerConfig();
                        TriggerDescriptor triggerDescriptor = jitterMeanMatcherMetaData.getTriggerDescriptor();
                        inputInterface = jitterMeanMatcherMetaData.getInputInterface();
                        outputInterface = jitterMeanMatcherMetaData.getOutputInterface();
                        if (triggerConfig == null || triggerDescriptor == null) {
                            return;
                        }

                        UnsignedInteger jtrMeanUnsigned = dataRecord.readFieldValueOrNull(this.jitterMeanInfoElement);
                        if (jtrMeanUnsigned != null) {
                            Long jtrMean = jtrMeanUnsigned.longValue();
                            // Same scaling: a raw 750 becomes 0.75F.
                            calcRate = (float)jtrMean.longValue() / 1000.0F;
                            if (PerfMonPacketProcessor.this.isValidLongValue(jtrMean)) {
                                if (PerfMonPacketProcessor.this.isAlert(triggerConfig, triggerDescriptor, calcRate)) {
                                    if (this.deviceName == null && this.deviceAddress == null) {
                                        Pair<String, Ipv4Address> deviceNameAndAddress = PerfMonPacketProcessor.this.getDeviceNameAndAddress(this.exporterId);
                                        this.deviceName = deviceNameAndAddress.getFirst();
                                        this.deviceAddress = deviceNameAndAddress.getSecond();
                                    }

                                    PerfMonPacketProcessor.this.updateIdentifierInfoElements(dataRecord, this.exporterId, templateId, this.sourcePort, this.destPort, dataRecord.getSourceId(), this.flowVersion);
                                    List<InfoElementValueWrapper> list = Arrays.asList(new InfoElementValueWrapper(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN, jtrMeanUnsigned));
                                    Pair<List<InfoElementId>, List<InfoElementValueWrapper>> orderedList = AlertFlexRecordHelper.createOrderedInfoElementValueWrapperList(list, PerfMonPacketProcessor.this.getIdentifierInfoElements(), isOptionsRecord);
                                    DataRecordBuilder alertStoreDataRecordBuilder = PerfMonPacketProcessor.this.getSequentialDataRecordBuilder((List)orderedList.getFirst(), (List)orderedList.getSecond(), isOptionsRecord, this.exporterId, templateId, this.sourcePort, this.destPort, this.sourceId, this.flowVersion, Triggers.NETFLOW_PERFMON_JITTER_MEAN);
                                    DataRecord alertRecord = AlertFlexRecordHelper.generateNetflowDataRecordSequential(alertStoreDataRecordBuilder, (List)orderedList.getSecond(), this.exporterId);
                                    PerfMonPacketProcessor.this.generateAlert(Triggers.NETFLOW_PERFMON_JITTER_MEAN.getId(), triggerConfig, triggerDescriptor, AlertDirection.NONE, alertRecord, this.deviceName, this.deviceAddress, calcRate);
                                }
                            }
                        }
                    }

                    Long meanBitRate;
                    // Media bit rate skips the division by 1000; the raw value goes through
                    // NFUtils.convertBytesRateToKbps instead.
                    if (PerfMonPacketProcessor.this.isTriggerMediaBitRateEnabled) {
                        FlowAlertProcessingTriggerConfigMatcherMetaData mediaBitRateMatcherMetaData = PerfMonPacketProcessor.this.mediaBitRateMatcher.match(dataRecord, inputInterface, outputInterface, this.inputInterfaceInfoElement, this.outputInterfaceInfoElement);
                        TriggerConfig triggerConfig = mediaBitRateMatcherMetaData.getTriggerConfig();
                        TriggerDescriptor triggerDescriptor = mediaBitRateMatcherMetaData.getTriggerDescriptor();
                        inputInterface = mediaBitRateMatcherMetaData.getInputInterface();
                        outputInterface = mediaBitRateMatcherMetaData.getOutputInterface();
                        if (triggerConfig == null || triggerDescriptor == null) {
                            return;
                        }

                        // Read through the version-specific mean media bit rate descriptor.
                        UnsignedInteger meanBitRateUnsigned = dataRecord.readFieldValueOrNull(this.meanMediaBitRateInfoElement);
                        if (meanBitRateUnsigned != null) {
                            meanBitRate = meanBitRateUnsigned.longValue();
                            if (PerfMonPacketProcessor.this.isValidLongValue(meanBitRate)) {
                                // Conversion happens only after the validity check; the resulting
                                // double is both tested and reported.
                                double byteRate = NFUtils.convertBytesRateToKbps(meanBitRate);
                                if (PerfMonPacketProcessor.this.isAlert(triggerConfig, triggerDescriptor, byteRate)) {
                                    if (this.deviceName == null && this.deviceAddress == null) {
                                        Pair<String, Ipv4Address> deviceNameAndAddress = PerfMonPacketProcessor.this.getDeviceNameAndAddress(this.exporterId);
                                        this.deviceName = deviceNameAndAddress.getFirst();
                                        this.deviceAddress = deviceNameAndAddress.getSecond();
                                    }

                                    PerfMonPacketProcessor.this.updateIdentifierInfoElements(dataRecord, this.exporterId, templateId, this.sourcePort, this.destPort, dataRecord.getSourceId(), this.flowVersion);
                                    List<InfoElementValueWrapper> list = Arrays.asList(new InfoElementValueWrapper(SnmpInfoElements.MEAN_MEDIA_BIT_RATE, meanBitRateUnsigned));
                                    Pair<List<InfoElementId>, List<InfoElementValueWrapper>> orderedList = AlertFlexRecordHelper.createOrderedInfoElementValueWrapperList(list, PerfMonPacketProcessor.this.getIdentifierInfoElements(), isOptionsRecord);
                                    DataRecordBuilder alertStoreDataRecordBuilder = PerfMonPacketProcessor.this.getSequentialDataRecordBuilder((List)orderedList.getFirst(), (List)orderedList.getSecond(), isOptionsRecord, this.exporterId, templateId, this.sourcePort, this.destPort, this.sourceId, this.flowVersion, Triggers.NETFLOW_PERFMON_MEDIA_BIT_RATE);
                                    DataRecord alertRecord = AlertFlexRecordHelper.generateNetflowDataRecordSequential(alertStoreDataRecordBuilder, (List)orderedList.getSecond(), this.exporterId);
                                    PerfMonPacketProcessor.this.generateAlert(Triggers.NETFLOW_PERFMON_MEDIA_BIT_RATE.getId(), triggerConfig, triggerDescriptor, AlertDirection.NONE, alertRecord, this.deviceName, this.deviceAddress, byteRate);
                                }
                            }
                        }
                    }

                    // Media packet rate is not scaled at all: the raw long is passed to both
                    // isAlert and generateAlert.
                    if (PerfMonPacketProcessor.this.isTriggerMediaPacketRateEnabled) {
                        FlowAlertProcessingTriggerConfigMatcherMetaData mediaPacketRateMatcherMetaData = PerfMonPacketProcessor.this.mediaPacketRateMatcher.match(dataRecord, inputInterface, outputInterface, this.inputInterfaceInfoElement, this.outputInterfaceInfoElement);
                        TriggerConfig triggerConfig = mediaPacketRateMatcherMetaData.getTriggerConfig();
                        TriggerDescriptor triggerDescriptor = mediaPacketRateMatcherMetaData.getTriggerDescriptor();
                        inputInterface = mediaPacketRateMatcherMetaData.getInputInterface();
                        outputInterface = mediaPacketRateMatcherMetaData.getOutputInterface();
                        if (triggerConfig == null || triggerDescriptor == null) {
                            return;
                        }

                        UnsignedInteger mediaPacketRateUnsigned = dataRecord.readFieldValueOrNull(this.mediaPacketRateInfoElement);
                        if (mediaPacketRateUnsigned != null) {
                            Long mediaPacketRate = mediaPacketRateUnsigned.longValue();
                            if (PerfMonPacketProcessor.this.isValidLongValue(mediaPacketRate)) {
                                // For example a raw value of 50 is compared and reported as 50.
                                if (PerfMonPacketProcessor.this.isAlert(triggerConfig, triggerDescriptor, mediaPacketRate)) {
                                    if (this.deviceName == null && this.deviceAddress == null) {
                                        Pair<String, Ipv4Address> deviceNameAndAddress = PerfMonPacketProcessor.this.getDeviceNameAndAddress(this.exporterId);
                                        this.deviceName = deviceNameAndAddress.getFirst();
                                        this.deviceAddress = deviceNameAndAddress.getSecond();
                                    }

                                    PerfMonPacketProcessor.this.updateIdentifierInfoElements(dataRecord, this.exporterId, templateId, this.sourcePort, this.destPort, dataRecord.getSourceId(), this.flowVersion);
                                    List<InfoElementValueWrapper> list = Arrays.asList(new InfoElementValueWrapper(SnmpInfoElements.MEDIA_PACKET_RATE, mediaPacketRateUnsigned));
                                    Pair<List<InfoElementId>, List<InfoElementValueWrapper>> orderedList = AlertFlexRecordHelper.createOrderedInfoElementValueWrapperList(list, PerfMonPacketProcessor.this.getIdentifierInfoElements(), isOptionsRecord);
                                    DataRecordBuilder alertStoreDataRecordBuilder = PerfMonPacketProcessor.this.getSequentialDataRecordBuilder((List)orderedList.getFirst(), (List)orderedList.getSecond(), isOptionsRecord, this.exporterId, templateId, this.sourcePort, this.destPort, this.sourceId, this.flowVersion, Triggers.NETFLOW_PERFMON_MEDIA_PACKET_RATE);
                                    DataRecord alertRecord = AlertFlexRecordHelper.generateNetflowDataRecordSequential(alertStoreDataRecordBuilder, (List)orderedList.getSecond(), this.exporterId);
                                    PerfMonPacketProcessor.this.generateAlert(Triggers.NETFLOW_PERFMON_MEDIA_PACKET_RATE.getId(), triggerConfig, triggerDescriptor, AlertDirection.NONE, alertRecord, this.deviceName, this.deviceAddress, mediaPacketRate);
                                }
                            }
                        }
                    }

                    // Packet loss percentage block; it still returns early on a missing config or
                    // descriptor like the others.
                    if (PerfMonPacketProcessor.this.isTriggerPacketLossPercentageEnabled) {
                        FlowAlertProcessingTriggerConfigMatcherMetaData packetLossPercentageMatcherMetaData = PerfMonPacketProcessor.this.packetLossPercentageMatcher.match(dataRecord, inputInterface, outputInterface, this.inputInterfaceInfoElement, this.outputInterfaceInfoElement);
                        TriggerConfig triggerConfig = packetLossPercentageMatcherMetaData.getTriggerConfig();
                        TriggerDescriptor triggerDescriptor = packetLossPercentageMatcherMetaData.getTriggerDescriptor();
                        inputInterface = packetLossPercentageMatcherMetaData.getInputInterface();
                        outputInterface = packetLossPercentageMatcherMetaData.getOutputInterface();
                        if (triggerConfig == null || triggerDescriptor == null) {
                            return;
                        }

                        // The value comes from NetFlowEntryBusinessLogic.getFractionLost rather
                        // than from a field descriptor, so the version-specific descriptors chosen
                        // in initPacketProcessing play no part in reading it.
                        UnsignedInteger packetLossRateUnsigned = NetFlowEntryBusinessLogic.getFractionLost(dataRecord);
                        if (packetLossRateUnsigned != null) {
                            Long packetLossRate = packetLossRateUnsigned.longValue();
                            // Divided by 100 rather than 1000: a raw 250 becomes 2.5F.
                            calcRate = (float)packetLossRate.longValue() / 100.0F;
                            // Uses the percentage-specific validity check instead of
                            // isValidLongValue.
                            if (PerfMonPacketProcessor.this.isValidPacketPercentageLongValue(packetLossRate)) {
                                if (PerfMonPacketProcessor.this.isAlert(triggerConfig, triggerDescriptor, calcRate)) {
                                    if (this.deviceName == null && this.deviceAddress == null) {
                                        Pair<String, Ipv4Address> deviceNameAndAddress = PerfMonPacketProcessor.this.getDeviceNameAndAddress(this.exporterId);
                                        this.deviceName = deviceNameAndAddress.getFirst();
                                        this.deviceAddress = deviceNameAndAddress.getSecond();
                                    }

                                    PerfMonPacketProcessor.this.updateIdentifierInfoElements(dataRecord, this.exporterId, templateId, this.sourcePort, this.destPort, dataRecord.getSourceId(), this.flowVersion);
                                    // Stored under the FRACTION_LOST element with the raw,
                                    // unscaled value.
                                    List<InfoElementValueWrapper> list = Arrays.asList(new InfoElementValueWrapper(SnmpInfoElements.FRACTION_LOST, packetLossRateUnsigned));
                                    Pair<List<InfoElementId>, List<InfoElementValueWrapper>> orderedList = AlertFlexRecordHelper.createOrderedInfoElementValueWrapperList(list, PerfMonPacketProcessor.this.getIdentifierInfoElements(), isOptionsRecord);
                                    DataRecordBuilder alertStoreDataRecordBuilder = PerfMonPacketProcessor.this.getSequentialDataRecordBuilder((List)orderedList.getFirst(), (List)orderedList.getSecond(), isOptionsRecord, this.exporterId, templateId, this.sourcePort, this.destPort, this.sourceId, this.flowVersion, Triggers.NETFLOW_PERFMON_PACKET_LOSS_PERCENTAGE);
                                    DataRecord alertRecord = AlertFlexRecordHelper.generateNetflowDataRecordSequential(alertStoreDataRecordBuilder, (List)orderedList.getSecond(), this.exporterId);
                                    PerfMonPacketProcessor.this.generateAlert(Triggers.NETFLOW_PERFMON_PACKET_LOSS_PERCENTAGE.getId(), triggerConfig, triggerDescriptor, AlertDirection.NONE, alertRecord, this.deviceName, this.deviceAddress, calcRate);
                                }
                            }
                        }
                    }

                    // Event loss count block. It never calls isAlert: once a config and descriptor
                    // are matched, any valid count above zero with both addresses present raises
                    // an alert.
                    if (PerfMonPacketProcessor.this.isTriggerEventLossCountEnabled) {
                        FlowAlertProcessingTriggerConfigMatcherMetaData eventLossCountMatcherMetaData = PerfMonPacketProcessor.this.eventLossCountMatcher.match(dataRecord, inputInterface, outputInterface, this.inputInterfaceInfoElement, this.outputInterfaceInfoElement);
                        TriggerConfig triggerConfig = eventLossCountMatcherMetaData.getTriggerConfig();
                        TriggerDescriptor triggerDescriptor = eventLossCountMatcherMetaData.getTriggerDescriptor();
                        inputInterface = eventLossCountMatcherMetaData.getInputInterface();
                        outputInterface = eventLossCountMatcherMetaData.getOutputInterface();
                        if (triggerConfig == null || triggerDescriptor == null) {
                            return;
                        }

                        UnsignedInteger lossEventCountUnsigned = dataRecord.readFieldValueOrNull(this.lossEventCountInfoElement);
                        if (lossEventCountUnsigned != null) {
                            Long lossEventCount = lossEventCountUnsigned.longValue();
                            // A count of zero, or one failing validation, raises nothing and goes
                            // on to the packets dropped trigger.
                            if (PerfMonPacketProcessor.this.isValidLongValue(lossEventCount) && lossEventCount > 0L) {
                                // Read only when not already set; the value from the descriptor is
                                // cast to IpAddress.
                                if (srcIpAddress == null) {
                                    srcIpAddress = (IpAddress)dataRecord.readFieldValueOrNull(this.srcIpAddressInfoElement);
                                }

                                if (dstIpAddress == null) {
                                    dstIpAddress = (IpAddress)dataRecord.readFieldValueOrNull(this.dstIpAddressInfoElement);
                                }

                                // Both addresses are required; if either is missing the alert is
                                // skipped without returning.
                                if (srcIpAddress != null && dstIpAddress != null) {
                                    if (this.deviceName == null && this.deviceAddress == null) {
                                        Pair<String, Ipv4Address> deviceNameAndAddress = PerfMonPacketProcessor.this.getDeviceNameAndAddress(this.exporterId);
                                        this.deviceName = deviceNameAndAddress.getFirst();
                                        this.deviceAddress = deviceNameAndAddress.getSecond();
                                    }

                                    PerfMonPacketProcessor.this.updateIdentifierInfoElements(dataRecord, this.exporterId, templateId, this.sourcePort, this.destPort, dataRecord.getSourceId(), this.flowVersion);
                                    // The alert record carries the source and destination
                                    // addresses rather than the loss count.
                                    List<InfoElementValueWrapper> list = Arrays.asList(new InfoElementValueWrapper(SnmpInfoElements.IPV4_SRC_ADDR, srcIpAddress), new InfoElementValueWrapper(SnmpInfoElements.IPV4_DST_ADDR, dstIpAddress));
                                    Pair<List<InfoElementId>, List<InfoElementValueWrapper>> orderedList = AlertFlexRecordHelper.createOrderedInfoElementValueWrapperList(list, PerfMonPacketProcessor.this.getIdentifierInfoElements(), isOptionsRecord);
                                    DataRecordBuilder alertStoreDataRecordBuilder = PerfMonPacketProcessor.this.getSequentialDataRecordBuilder((List)orderedList.getFirst(), (List)orderedList.getSecond(), isOptionsRecord, this.exporterId, templateId, this.sourcePort, this.destPort, this.sourceId, this.flowVersion, Triggers.NETFLOW_PERFMON_EVENT_LOSS_COUNT);
                                    DataRecord alertRecord = AlertFlexRecordHelper.generateNetflowDataRecordSequential(alertStoreDataRecordBuilder, (List)orderedList.getSecond(), this.exporterId);
                                    // The reported value is text made of the two formatted
                                    // addresses joined by "->", not the count.
                                    PerfMonPacketProcessor.this.generateAlert(Triggers.NETFLOW_PERFMON_EVENT_LOSS_COUNT.getId(), triggerConfig, triggerDescriptor, AlertDirection.NONE, alertRecord, this.deviceName, this.deviceAddress, srcIpAddress.format() + "->" + dstIpAddress.format());
                                }
                            }
                        }
                    }

                    // The packets dropped trigger is the last one, so returning here when it is
                    // disabled simply ends the record.
                    if (!PerfMonPacketProcessor.this.isTriggerCounterPacketsDroppedEnabled) {
                        return;
                    }

                    // Receives the interface values from whichever enabled matcher ran last before
                    // it.
                    FlowAlertProcessingTriggerConfigMatcherMetaData counterPacketsDroppedMatcherMetaData = PerfMonPacketProcessor.this.counterPacketsDroppedMatcher.match(dataRecord, inputInterface, outputInterface, this.inputInterfaceInfoElement, this.outputInterfaceInfoElement);
                    TriggerConfig triggerConfig = counterPacketsDroppedMatcherMetaData.getTriggerConfig();
                    TriggerDescriptor triggerDescriptor = counterPacketsDroppedMatcherMetaData.getTriggerDescriptor();
                    inputInterface = counterPacketsDroppedMatcherMetaData.getInputInterface();
                    outputInterface = counterPacketsDroppedMatcherMetaData.getOutputInterface();
                    if (triggerConfig == null || triggerDescriptor == null) {
                        return;
                    }

                    // Read through the version-specific packet drops descriptor.
                    UnsignedInteger packetsDroppedUnsigned = dataRecord.readFieldValueOrNull(this.packetDropsInfoElement);
                    if (packetsDroppedUnsigned != null) {
                        Long packetsDropped = packetsDroppedUnsigned.longValue();
                        // Same rule as event loss: a valid count above zero is needed, with no
                        // isAlert threshold check.
                        if (PerfMonPacketProcessor.this.isValidLongValue(packetsDropped) && packetsDropped > 0L) {
                            // Reuses an address already read by the event loss block; otherwise
                            // reads it now.
                            if (srcIpAddress == null) {
                                srcIpAddress = (IpAddress)dataRecord.readFieldValueOrNull(this.srcIpAddressInfoElement);
                            }

                            if (dstIpAddress == null) {
                                dstIpAddress = (IpAddress)dataRecord.readFieldValueOrNull(this.dstIpAddressInfoElement);
                            }

                            // Both addresses are needed; otherwise no alert is raised.
                            if (srcIpAddress != null && dstIpAddress != null) {
                                if (this.deviceName == null && this.deviceAddress == null) {
                                    Pair<String, Ipv4Address> deviceNameAndAddress = PerfMonPacketProcessor.this.getDeviceNameAndAddress(this.exporterId);
                                    this.deviceName = deviceNameAndAddress.getFirst();
                                    this.deviceAddress = deviceNameAndAddress.getSecond();
                                }

                                PerfMonPacketProcessor.this.updateIdentifierInfoElements(dataRecord, this.exporterId, templateId, this.sourcePort, this.destPort, dataRecord.getSourceId(), this.flowVersion);
                                List<InfoElementValueWrapper> list = Arrays.asList(new InfoElementValueWrapper(SnmpInfoElements.IPV4_SRC_ADDR, srcIpAddress), new InfoElementValueWrapper(SnmpInfoElements.IPV4_DST_ADDR, dstIpAddress));
                                Pair<List<InfoElementId>, List<InfoElementValueWrapper>> orderedList = AlertFlexRecordHelper.createOrderedInfoElementValueWrapperList(list, PerfMonPacketProcessor.this.getIdentifierInfoElements(), isOptionsRecord);
                                DataRecordBuilder alertStoreDataRecordBuilder = PerfMonPacketProcessor.this.getSequentialDataRecordBuilder((List)orderedList.getFirst(), (List)orderedList.getSecond(), isOptionsRecord, this.exporterId, templateId, this.sourcePort, this.destPort, this.sourceId, this.flowVersion, Triggers.NETFLOW_PERFMON_COUNTER_PACKETS_DROPPED);
                                DataRecord alertRecord = AlertFlexRecordHelper.generateNetflowDataRecordSequential(alertStoreDataRecordBuilder, (List)orderedList.getSecond(), this.exporterId);
                                // Reported with the same address-pair text as the event loss
                                // alert.
                                PerfMonPacketProcessor.this.generateAlert(Triggers.NETFLOW_PERFMON_COUNTER_PACKETS_DROPPED.getId(), triggerConfig, triggerDescriptor, AlertDirection.NONE, alertRecord, this.deviceName, this.deviceAddress, srcIpAddress.format() + "->" + dstIpAddress.format());
                            }
                        }
                    }
                } catch (Exception e) {
                    // The exception is logged per record and not rethrown, so it never reaches the
                    // RuntimeException wrapper in accept.
                    PerfMonPacketProcessor.LOGGER.error("error processing " + dataRecord.getExporterId(), e);
                }
            }

        }

        /**
         * Passes the template and the current packet context to the inherited removeTemplate, so
         * it relies on initPacketProcessing having already run for this packet.
         */
        public void processTemplate(Template template) {
            PerfMonPacketProcessor.this.removeTemplate(template, this.exporterId, this.sourcePort, this.destPort, this.sourceId, this.flowVersion);
        }

        /**
         * Template record callbacks have no effect in this processor.
         */
        public void processTemplateRecord(TemplateRecord templateRecord) {
        }
    }
}
