/*
 * Turns PfR flow export packets into alerts. accept decodes each raw packet, picks the exporter's
 * template cache and hands the records to one reused inner processor, which initPacketProcessing
 * must prepare before each packet. For each flow record that processor may raise an out-of-policy
 * alert when the reason field marks a route change or out-of-policy event. It then checks
 * threshold-crossing values for drops, one-way delay, jitter and unreachability, and each of these
 * can raise its own alert. Templates pass a filter that keeps those carrying the full
 * out-of-policy or TCA field set, and trigger configs come from matchers fetched once in the
 * constructor.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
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
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFApplicationTagTrafficClass;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrReason;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrStatus;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.type.pfr.Pfrv3Utils;
import com.melritix.lanet.commons.core.tech.alert.store.AlertFlexRecordHelper;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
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
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * This is the class responsible for processing PfR records arriving from the Collectors.
 * It checks for both TCAs and out of policy events.
 */
public class PfRPacketProcessor extends FlowAlertingProcessor {
    
    /**
     * Logs failures caught in processDataRecord, together with the exporter id of the failing
     * record.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    
    /**
     * The five PfR trigger ids this processor handles. They are passed to the superclass
     * constructor, and the constructor later asks getMatcher for a matcher for each one.
     */
    public static final ImmutableList<TriggerId> TRIGGER_IDS = CollectionUtils.toImmutableList(
            Triggers.NETFLOW_PFR_OUT_OF_POLICY_EVENT.getId(),
            Triggers.NETFLOW_PFR_TCA_DROP_RATE.getId(),
            Triggers.NETFLOW_PFR_TCA_JITTER_INTER_ARRIVAL_MEAN.getId(),
            Triggers.NETFLOW_PFR_TCA_ONE_WAY_DELAY.getId(),
            Triggers.NETFLOW_PFR_TCA_TRANS_UNREACHABILITY.getId()
    );
    
    /**
     * Per-exporter template caches. accept looks one up by band path plus source and destination
     * port, so the lookup key includes the port pair as well as the exporter.
     */
    private final TemplateCache templateCache = new TemplateCache();
    /**
     * Built in the constructor. A template passes when it carries either the full TCA field set or
     * the full out-of-policy field set.
     */
    private final TemplateFilter templateFilter;
    /**
     * The structure types passed to processPacket on every packet: flow data records and flow
     * template records.
     */
    private static final Set<StructureType> PROCESSED_STRUCTURES = EnumSet.of(StructureType.FLOW_RECORD, StructureType.FLOW_TEMPLATE_RECORD);
    
    /**
     * Read only in the constructor, to derive the two enable flags below.
     */
    private final ImmutableSet<TriggerId> enabledTriggerIds;
    private final boolean isTriggerPfrOopEventEnabled;
    /**
     * Derived from the drop-rate trigger id alone, yet processDataRecord uses it to gate every TCA
     * check, including delay, jitter and unreachability.
     */
    private final boolean isTriggerPfrTcaEnabled;
    
    /**
     * Each matcher comes from getMatcher by trigger id. For a given record it returns the trigger
     * config and descriptor that apply, plus the input and output interfaces it resolved.
     */
    private final FlowAlertProcessingTriggerConfigMatcher pfrOopEventMatcher;
    /**
     * Besides deciding drop alerts, this matcher's result decides whether any TCA check runs for a
     * record.
     */
    private FlowAlertProcessingTriggerConfigMatcher pfrTcaDropMatcher;
    private FlowAlertProcessingTriggerConfigMatcher pfrTcaDelayMatcher;
    private FlowAlertProcessingTriggerConfigMatcher pfrTcaJitterMatcher;
    private FlowAlertProcessingTriggerConfigMatcher pfrTcaUnreachableMatcher;
    
    /**
     * One instance serves every packet. accept re-initialises its per-packet fields before each
     * processPacket call, so its state reflects the packet currently being parsed.
     */
    private final PfRFlowPacketProcessor processor = new PfRFlowPacketProcessor();
    /**
     * Supplies a per-band-path error handler, used both when the packet is interpreted and when
     * its records are processed.
     */
    private final ExporterPacketErrorHandler errorHandler;
    
    /**
     * Derives the enable flags, builds the template filter and fetches one matcher for each of the
     * five triggers.
     */
    public PfRPacketProcessor(AlertsManager alertsManager,
                              Set<TriggerId> enabledTriggerIds,
                              AlertingProcessorDeviceCache alertingDeviceCache,
                              Map<TriggerId, FlowAlertProcessingTriggerConfigMatcher> processMap,
                              ExporterPacketErrorHandler errorHandler) {
        super(alertsManager, TRIGGER_IDS, alertingDeviceCache, processMap);
        
        ValidationUtils.checkNull(errorHandler);
        this.errorHandler = errorHandler;
        
        this.enabledTriggerIds = CollectionUtils.toImmutableSet(enabledTriggerIds);
        // Out-of-policy processing runs only when this trigger id is among the enabled ones.
        this.isTriggerPfrOopEventEnabled = this.enabledTriggerIds.contains(Triggers.NETFLOW_PFR_OUT_OF_POLICY_EVENT.getId());
        this.isTriggerPfrTcaEnabled = this.enabledTriggerIds.contains(Triggers.NETFLOW_PFR_TCA_DROP_RATE.getId());
        
        // Required fields for PfR Out of Policy events
        List<InfoElementId> reqIpfixInfoElementIds = Arrays.asList(
                SnmpInfoElements.PFR_REASON_ID.getId(),
                SnmpInfoElements.PFR_STATUS.getId(),
                SnmpInfoElements.IPV4_BR_ADDR.getId());
        
        // TCA templates must carry every metric read later, plus site ids, VRF, border address,
        // interface description, DSCP and output interface. The input interface is not in this
        // list.
        List<InfoElementId> reqTcaIpFixInfoElementIds = Arrays.asList(
                SnmpInfoElements.TIME_ABS_MONITOR_START.getId(),
                SnmpInfoElements.DESTINATION_SITE_ID.getId(),
                SnmpInfoElements.SOURCE_SITE_ID.getId(),
                SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE.getId(),
                SnmpInfoElements.FRACTION_LOST.getId(),
                SnmpInfoElements.ONE_WAY_DELAY.getId(),
                SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN.getId(),
                SnmpInfoElements.VENDOR4.getId(),
                SnmpInfoElements.FW_DST_VRF.getId(),
                SnmpInfoElements.IPV4_BR_ADDR.getId(),
                SnmpInfoElements.INTERFACE_DESCRIPTION.getId(),
                SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
                SnmpInfoElements.OUTPUT_SNMP.getId());
        
        // Combines two required-set filters. Each required-id list goes through
        // SnmpInfoElements.makeIpFixAndNetflow before being wrapped in a
        // RequiredInfoElementSetsFilter.
        templateFilter = new TemplateFilter() {
            private final TemplateFilter pfrEventTemplateFilter = new RequiredInfoElementSetsFilter(SnmpInfoElements.makeIpFixAndNetflow(reqIpfixInfoElementIds));
            private final TemplateFilter tcaTemplateFilter = new RequiredInfoElementSetsFilter(SnmpInfoElements.makeIpFixAndNetflow(reqTcaIpFixInfoElementIds));
            
            @Override
            public boolean accept(BareTemplate template) {
                // The TCA filter is tried first. A template that fails both filters is rejected by
                // this filter.
                return tcaTemplateFilter.accept(template) ||
                       pfrEventTemplateFilter.accept(template);
                       
            }
        };
        
        // Each matcher is fetched once here. The four TCA matchers are consulted only after the
        // TCA gate in processDataRecord passes.
        this.pfrOopEventMatcher = getMatcher(Triggers.NETFLOW_PFR_OUT_OF_POLICY_EVENT.getId());
        this.pfrTcaDropMatcher = getMatcher(Triggers.NETFLOW_PFR_TCA_DROP_RATE.getId());
        this.pfrTcaDelayMatcher = getMatcher(Triggers.NETFLOW_PFR_TCA_ONE_WAY_DELAY.getId());
        this.pfrTcaJitterMatcher = getMatcher(Triggers.NETFLOW_PFR_TCA_JITTER_INTER_ARRIVAL_MEAN.getId());
        this.pfrTcaUnreachableMatcher = getMatcher(Triggers.NETFLOW_PFR_TCA_TRANS_UNREACHABILITY.getId());
    }
    
    /**
     * Decodes one raw packet and streams its contents through the inner processor. Any failure,
     * including one from decoding, is rethrown unchecked.
     */
    @Override
    public void accept(RawFlowPacket rawPacket) {
        try {
            BandPath<String, ExporterId> bandPath = rawPacket.getBandPath();
            // Decoding already reports problems through the error handler for this packet's band
            // path.
            FlowPacket flowPacket = FlowPackets.interpret(rawPacket.getPacketData(), errorHandler.getErrorHandler(bandPath));
            
            // The source id comes from the decoded packet, while the two ports come from the raw
            // packet's transport data.
            final int sourceId = flowPacket.getSourceId();
            final int sourcePort = rawPacket.getSourcePort();
            final int destPort = rawPacket.getDestPort();
            FlowVersion flowVersion = flowPacket.getFlowVersion();
            // Selects the template cache keyed by this packet's band path and port pair.
            // processPacket uses it to decode the data records.
            ExporterTemplateCache nselExporterCache = templateCache.getExporterTemplateCache(rawPacket.getBandPath(), sourcePort, destPort);
            
            // Must run before processPacket. It sets the exporter id to the band, resets host name
            // and device address to null so they are looked up lazily, and picks the IPFIX or
            // NetFlow info elements for this packet's version.
            this.processor.initPacketProcessing(bandPath.getBand(), sourceId, sourcePort, destPort, null, null, flowVersion);
            
            // The callbacks into this.processor happen during this call, for the requested
            // structure types and for templates accepted by templateFilter.
            flowPacket.processPacket(this.processor, PROCESSED_STRUCTURES, nselExporterCache, this.templateFilter, null, bandPath, rawPacket.getTimeMillis(),
                    errorHandler.getErrorHandler(bandPath));
        } catch (Exception e) {
            // Every caught exception, checked or not, is wrapped in a RuntimeException with an
            // empty message, so the detail lives only in the cause.
            throw new RuntimeException("", e);
        }
    }
    
    /**
     * Per-packet callback target. It holds the identifiers of the packet being processed and the
     * info element descriptors matching its flow version, and turns each flow record into zero or
     * more alerts.
     */
    private class PfRFlowPacketProcessor implements FlowPacketProcessor {
        
        /**
         * Every field of this class is overwritten by initPacketProcessing at the start of each
         * packet.
         */
        private ExporterId exporterId;
        private int sourceId;
        private int sourcePort;
        private int destPort;
        /**
         * Host name and device address start each packet as null. The first alert in that packet
         * fills both through getDeviceNameAndAddress, and later records in the same packet reuse
         * them.
         */
        private String hostName;
        private Ipv4Address deviceAddress;
        private FlowVersion flowVersion;
        
        /**
         * Descriptors for the out-of-policy path, chosen per flow version.
         */
        private InfoElement<UnsignedInteger> pfrReasonIdInfoElement;
        private InfoElement<Ipv4Address> brInfoElement;
        private InfoElement<UnsignedShort> pfrStatusInfoElement;
        private InfoElement<ByteBuffer> appIdInfoElement;
        
        /**
         * Descriptors for the TCA path. brAddressInfoElement and brInfoElement point at the same
         * border-router element in each version.
         */
        private InfoElement<UnsignedLong> timeMonitorStartInfoElement;
        private InfoElement<Ipv4Address> destinationSiteInfoElement;
        private InfoElement<Ipv4Address> sourceSiteInfoElement;
        private InfoElement<UnsignedInteger> transBytesLostRateInfoElement;
        private InfoElement<UnsignedInteger> packetsLostInfoElement;
        private InfoElement<UnsignedInteger> oneWayDelayInfoElement;
        private InfoElement<UnsignedInteger> jitterMeanInfoElement;
        /**
         * The unreachability flag is read as raw bytes from the VENDOR4 element.
         */
        private InfoElement<ByteBuffer> unreachabilityFlagInfoElement;
        private InfoElement<UnsignedInteger> vrfInfoElement;
        private InfoElement<Ipv4Address> brAddressInfoElement;
        private InfoElement<String> intDescriptionInfoElement;
        private InfoElement<UnsignedByte> dscpInfoElement;
        private InfoElement<UnsignedInteger> outputInterfaceInfoElement;
        /**
         * Handed only to the matchers; no value is read through it in this class.
         */
        private InfoElement<UnsignedInteger> inputInterfaceInfoElement;
        
        /**
         * Any version other than IPFIX takes the ProcessesorSnmpInfoElements variants, so every
         * non-IPFIX version shares the second branch.
         */
        public void initPacketProcessing(ExporterId exporterId,
                                         int sourceId,
                                         int sourcePort,
                                         int destPort,
                                         String hostName,
                                         Ipv4Address deviceAddress,
                                         FlowVersion flowVersion
        ) {
            this.exporterId = exporterId;
            this.sourceId = sourceId;
            this.sourcePort = sourcePort;
            this.destPort = destPort;
            this.hostName = hostName;
            this.deviceAddress = deviceAddress;
            this.flowVersion = flowVersion;
            
            if (FlowVersion.IPFIX==flowVersion) {
                this.pfrReasonIdInfoElement = SnmpInfoElements.PFR_REASON_ID;
                this.brInfoElement = SnmpInfoElements.IPV4_BR_ADDR;
                this.pfrStatusInfoElement = SnmpInfoElements.PFR_STATUS;
                this.appIdInfoElement = SnmpInfoElements.APPLICATION_ID;
                this.timeMonitorStartInfoElement = SnmpInfoElements.TIME_ABS_MONITOR_START;
                this.destinationSiteInfoElement = SnmpInfoElements.DESTINATION_SITE_ID;
                this.sourceSiteInfoElement = SnmpInfoElements.SOURCE_SITE_ID;
                this.transBytesLostRateInfoElement = SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE;
                this.packetsLostInfoElement = SnmpInfoElements.FRACTION_LOST;
                this.oneWayDelayInfoElement = SnmpInfoElements.ONE_WAY_DELAY;
                this.jitterMeanInfoElement = SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN;
                this.unreachabilityFlagInfoElement = SnmpInfoElements.VENDOR4;
                this.vrfInfoElement = SnmpInfoElements.FW_DST_VRF;
                this.brAddressInfoElement = SnmpInfoElements.IPV4_BR_ADDR;
                this.intDescriptionInfoElement = SnmpInfoElements.INTERFACE_DESCRIPTION;
                this.dscpInfoElement = SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS;
                this.inputInterfaceInfoElement = SnmpInfoElements.INTERFACE_INDEX;
                this.outputInterfaceInfoElement = SnmpInfoElements.OUTPUT_SNMP;
                
            } else {
                this.pfrReasonIdInfoElement = ProcessesorSnmpInfoElements.PFR_REASON_ID_V9;
                this.brInfoElement = ProcessesorSnmpInfoElements.IPV4_BR_ADDR_V9;
                this.pfrStatusInfoElement = ProcessesorSnmpInfoElements.PFR_STATUS_V9;
                this.appIdInfoElement = ProcessesorSnmpInfoElements.APPLICATION_ID_V9;
                this.timeMonitorStartInfoElement = ProcessesorSnmpInfoElements.TIME_ABS_MONITOR_START_V9;
                this.destinationSiteInfoElement = ProcessesorSnmpInfoElements.DESTINATION_SITE_ID_V9;
                this.sourceSiteInfoElement = ProcessesorSnmpInfoElements.SOURCE_SITE_ID_v9;
                this.transBytesLostRateInfoElement = ProcessesorSnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE_V9;
                this.packetsLostInfoElement = ProcessesorSnmpInfoElements.FRACTION_LOST_V9;
                this.oneWayDelayInfoElement = ProcessesorSnmpInfoElements.ONE_WAY_DELAY_V9;
                this.jitterMeanInfoElement = ProcessesorSnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN_V9;
                this.unreachabilityFlagInfoElement = ProcessesorSnmpInfoElements.VENDOR4_V9;
                this.vrfInfoElement = ProcessesorSnmpInfoElements.FW_DST_VRF_V9;
                this.brAddressInfoElement = ProcessesorSnmpInfoElements.IPV4_BR_ADDR_V9;
                this.intDescriptionInfoElement = ProcessesorSnmpInfoElements.INTERFACE_DESCRIPTION_V9;
                this.dscpInfoElement = ProcessesorSnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS_V9;
                this.inputInterfaceInfoElement = ProcessesorSnmpInfoElements.INTERFACE_INDEX_V9;
                this.outputInterfaceInfoElement = ProcessesorSnmpInfoElements.OUTPUT_SNMP_V9;
            }
        }
        
        @Override
        public void processDataRecord(DataRecord dataRecord) {
            if (dataRecord.isFlowRecord()) {
                try {
                    // Always false here, so each alert record is built as a flow record, not an
                    // options record.
                    boolean isOptionsRecord = false;
                    
                    // Called once per record, before any alert built from this record refreshes
                    // the identifier elements.
                    resetIdentifierCheck();
                    
                    // Both start null. The first matcher fills them from the record, and later
                    // matchers receive the resolved values.
                    UnsignedInteger inputInterface = null;
                    UnsignedInteger outputInterface = null;
                    
                    if (isTriggerPfrOopEventEnabled) {
                        // The out-of-policy matcher runs even when the reason field is absent, so
                        // its interface results still feed the TCA matcher below.
                        FlowAlertProcessingTriggerConfigMatcherMetaData match = pfrOopEventMatcher.match(dataRecord, inputInterface, outputInterface, inputInterfaceInfoElement,
                                outputInterfaceInfoElement);
                        TriggerConfig triggerConfig = match.getTriggerConfig();
                        TriggerDescriptor triggerDescriptor = match.getTriggerDescriptor();
                        inputInterface = match.getInputInterface();
                        outputInterface = match.getOutputInterface();
                        
                        ByteBuffer pfrReasonIdBb = dataRecord.getFieldDataOrNull(pfrReasonIdInfoElement.getId());
                        
                        // A record without the reason field, or with no matching out-of-policy
                        // config, raises no out-of-policy alert, but it still goes on to the TCA
                        // checks.
                        if (pfrReasonIdBb != null && triggerConfig != null && triggerDescriptor != null) {
                            FFPfrReason ffpfrr = new FFPfrReason(pfrReasonIdBb.toByteArray());
                            
                            // Only reasons classified as a route change or an out-of-policy event
                            // raise an alert; other reason values are ignored.
                            if (ffpfrr.isRouteChangeOrOutOfPolicyEvent()) {
                                // The device lookup happens at most once per packet, and only when
                                // an alert is about to be raised.
                                if (hostName == null && deviceAddress == null) {
                                    Pair<String, Ipv4Address> deviceNameAndAddress = getDeviceNameAndAddress(exporterId);
                                    hostName = deviceNameAndAddress.getFirst();
                                    deviceAddress = deviceNameAndAddress.getSecond();
                                }
                                
                                int templateId = dataRecord.getTemplateId();
                                // The border router address is read through the version-specific
                                // element. It is used both in the alert record and as an alert
                                // argument.
                                IpAddress borderIpAddress = dataRecord.readFieldValue(brInfoElement);
                                
                                // Generate the PFR OutofPolicy alert
                                ByteBuffer pfrStatusBuffer = dataRecord.getFieldDataOrNull(pfrStatusInfoElement.getId());
                                FFPfrStatus pfrStatusFlexField = new FFPfrStatus(pfrStatusBuffer.toByteArray());
                                
                                // The application id bytes go into the alert record as received.
                                // They are also decoded into a traffic-class flex field for the
                                // alert arguments.
                                ByteBuffer applicationIdBuffer = dataRecord.getFieldData(appIdInfoElement.getId());
                                FFApplicationTagTrafficClass applicationTrafficFlexField = new FFApplicationTagTrafficClass(applicationIdBuffer.toByteArray());
                                
                                // Refreshes the identifier elements from this record, so
                                // getIdentifierInfoElements below returns values for it.
                                updateIdentifierInfoElements(dataRecord,
                                        exporterId,
                                        templateId,
                                        sourcePort,
                                        destPort,
                                        dataRecord.getSourceId(),
                                        flowVersion
                                );
                                
                                // The alert record stores the reason and status raw values
                                // rewrapped as unsigned numbers, alongside the border address and
                                // the application id bytes.
                                List<InfoElementValueWrapper> list = Arrays.asList(
                                        new InfoElementValueWrapper(SnmpInfoElements.IPV4_BR_ADDR, borderIpAddress),
                                        new InfoElementValueWrapper(SnmpInfoElements.PFR_REASON_ID, new UnsignedInteger(ffpfrr.getRawValue())),
                                        new InfoElementValueWrapper(SnmpInfoElements.PFR_STATUS, new UnsignedShort(pfrStatusFlexField.getRawValue())),
                                        new InfoElementValueWrapper(SnmpInfoElements.APPLICATION_ID, applicationIdBuffer));
                                
                                // Merges the alert values with the identifier elements into one
                                // ordered pair of id and value lists. The same order feeds both
                                // the builder and the record generation.
                                Pair<List<InfoElementId>, List<InfoElementValueWrapper>> orderedList = AlertFlexRecordHelper.createOrderedInfoElementValueWrapperList(list,
                                        getIdentifierInfoElements(), isOptionsRecord);
                                
                                // The builder is tagged with the out-of-policy trigger and with
                                // this packet's identifiers.
                                DataRecordBuilder alertStoreDataRecordBuilder =
                                        getSequentialDataRecordBuilder(orderedList.getFirst(), orderedList.getSecond(),
                                                isOptionsRecord, exporterId,
                                                templateId,
                                                sourcePort,
                                                destPort,
                                                sourceId,
                                                flowVersion,
                                                Triggers.NETFLOW_PFR_OUT_OF_POLICY_EVENT
                                        );
                                DataRecord alertRecord = AlertFlexRecordHelper.generateNetflowDataRecordSequential(alertStoreDataRecordBuilder, orderedList.getSecond(), exporterId);
                                // The alert receives the decoded reason, status and application
                                // objects, while the stored alert record keeps the raw numbers.
                                generateAlert(
                                        Triggers.NETFLOW_PFR_OUT_OF_POLICY_EVENT.getId(),
                                        triggerConfig,
                                        triggerDescriptor,
                                        AlertDirection.UP,
                                        alertRecord,
                                        hostName,
                                        deviceAddress,
                                        borderIpAddress,
                                        ffpfrr.getObjectValue(),
                                        pfrStatusFlexField.getObjectValue(),
                                        applicationTrafficFlexField.getObjectValue());
                            }
                        }
                    }
                    
                    // Processing ends here when the TCA trigger is not enabled, or when the record
                    // lacks the monitor start time that marks a TCA record. Records carrying only
                    // out-of-policy data exit at this point.
                    if (!isTriggerPfrTcaEnabled || !dataRecord.hasInfoElementId(timeMonitorStartInfoElement.getId())) {
                        return;
                    }
                    
                    // Generate a TCA Alert
                    FlowAlertProcessingTriggerConfigMatcherMetaData match = pfrTcaDropMatcher.match(dataRecord, inputInterface, outputInterface, inputInterfaceInfoElement, outputInterfaceInfoElement);
                    TriggerConfig triggerConfig = match.getTriggerConfig();
                    TriggerDescriptor triggerDescriptor = match.getTriggerDescriptor();
                    inputInterface = match.getInputInterface();
                    outputInterface = match.getOutputInterface();
                    
                    // The drop-rate config acts as the gate for every TCA check. With no drop
                    // config or descriptor, no delay, jitter or unreachability alert is raised
                    // either.
                    if (triggerConfig == null || triggerDescriptor == null) {
                        return;
                    }
                    
                    // The template id is shared by every TCA alert record built from this record.
                    int templateId = dataRecord.getTemplateId();
                    // Time Abs
                    UnsignedLong tcaTimeTriggered = dataRecord.readFieldValue(timeMonitorStartInfoElement);
                    // Destination IPv4 address
                    Ipv4Address tcaDestinationSite = dataRecord.readFieldValue(destinationSiteInfoElement);
                    // Source IPv4 address
                    Ipv4Address tcaSourceSite = dataRecord.readFieldValue(sourceSiteInfoElement);
                    // VRF
                    UnsignedInteger tcaVrfInput = dataRecord.readFieldValue(vrfInfoElement);
                    // Br address
                    Ipv4Address tcaBrAddress = dataRecord.readFieldValue(brAddressInfoElement);
                    // Interface description
                    String tcaIsp = dataRecord.readFieldValue(intDescriptionInfoElement);
                    // DSCP class
                    UnsignedByte tcaDscp = dataRecord.readFieldValue(dscpInfoElement);
                    
                    // A mutable list of the seven fields shared by every TCA alert. Each metric
                    // block appends its own values, builds its alert record and then removes those
                    // values, so the next block starts from the same seven entries.
                    List<InfoElementValueWrapper> list = new ArrayList<>(Arrays.asList(
                            new InfoElementValueWrapper(SnmpInfoElements.TIME_ABS_MONITOR_START, tcaTimeTriggered),
                            new InfoElementValueWrapper(SnmpInfoElements.IPV4_BR_ADDR, tcaBrAddress),
                            new InfoElementValueWrapper(SnmpInfoElements.DESTINATION_SITE_ID, tcaDestinationSite),
                            new InfoElementValueWrapper(SnmpInfoElements.SOURCE_SITE_ID, tcaSourceSite),
                            new InfoElementValueWrapper(SnmpInfoElements.FW_DST_VRF, tcaVrfInput),
                            new InfoElementValueWrapper(SnmpInfoElements.INTERFACE_DESCRIPTION, tcaIsp),
                            new InfoElementValueWrapper(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS, tcaDscp)
                    ));
                    
                    // Drops
                    UnsignedInteger transByteDropRate = dataRecord.readFieldValue(transBytesLostRateInfoElement);
                    UnsignedInteger packetsLostRate = dataRecord.readFieldValue(packetsLostInfoElement);
                    // Delay
                    UnsignedInteger oneWayDelay = dataRecord.readFieldValue(oneWayDelayInfoElement);
                    // Jitter
                    UnsignedInteger jitterMean = dataRecord.readFieldValue(jitterMeanInfoElement);
                    // Unreachable
                    ByteBuffer unreachability = dataRecord.readFieldValue(unreachabilityFlagInfoElement);
                    
                    // A drop alert fires when either loss value is positive and not flagged by
                    // Pfrv3Utils.isInvalidValue. For example, a byte loss rate of 0 with a packet
                    // loss value of 150 still qualifies through the second test.
                    if ((transByteDropRate.longValue() > 0 && !Pfrv3Utils.isInvalidValue(transByteDropRate.longValue())) ||
                        (packetsLostRate.longValue() > 0 && !Pfrv3Utils.isInvalidValue(packetsLostRate.longValue()))) {
                        if (hostName == null && deviceAddress == null) {
                            Pair<String, Ipv4Address> deviceNameAndAddress = getDeviceNameAndAddress(exporterId);
                            hostName = deviceNameAndAddress.getFirst();
                            deviceAddress = deviceNameAndAddress.getSecond();
                        }
                        
                        list.add(new InfoElementValueWrapper(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE, transByteDropRate));
                        list.add(new InfoElementValueWrapper(SnmpInfoElements.FRACTION_LOST, packetsLostRate));
                        DataRecord alertRecord = generateAlertDataRecord(Triggers.NETFLOW_PFR_TCA_DROP_RATE, dataRecord, templateId, list, isOptionsRecord);
                        
                        // Both rates are divided by 100 for the alert, so raw values 0 and 150
                        // arrive as 0.0 and 1.5. The alert record keeps the raw values.
                        generateAlert(
                                Triggers.NETFLOW_PFR_TCA_DROP_RATE.getId(),
                                triggerConfig,
                                triggerDescriptor,
                                AlertDirection.UP,
                                alertRecord,
                                hostName,
                                deviceAddress,
                                tcaDscp.byteValue(),
                                tcaIsp,
                                tcaDestinationSite.getIpv4Address(),
                                tcaSourceSite.getIpv4Address(),
                                tcaBrAddress.getIpv4Address(),
                                tcaVrfInput.intValue(),
                                tcaTimeTriggered.longValue(),
                                transByteDropRate.floatValue() / 100f,
                                packetsLostRate.floatValue() / 100f);
                        // Removes both drop values, which were appended last, leaving only the
                        // seven common fields again.
                        list.remove(list.size() - 1);
                        list.remove(list.size() - 1);
                    }
                    
                    // The delay check uses its own matcher but passes in the interfaces resolved
                    // by the earlier matches.
                    if (oneWayDelay.longValue() > 0 && !Pfrv3Utils.isInvalidValue(oneWayDelay.longValue())) {
                        match = pfrTcaDelayMatcher.match(dataRecord, inputInterface, outputInterface, inputInterfaceInfoElement, outputInterfaceInfoElement);
                        triggerConfig = match.getTriggerConfig();
                        triggerDescriptor = match.getTriggerDescriptor();
                        
                        if (hostName == null && deviceAddress == null) {
                            Pair<String, Ipv4Address> deviceNameAndAddress = getDeviceNameAndAddress(exporterId);
                            hostName = deviceNameAndAddress.getFirst();
                            deviceAddress = deviceNameAndAddress.getSecond();
                        }
                        
                        // The single delay value is appended after the common fields; it is
                        // removed once the alert is raised.
                        list.add(new InfoElementValueWrapper(SnmpInfoElements.ONE_WAY_DELAY, oneWayDelay));
                        DataRecord alertRecord = generateAlertDataRecord(Triggers.NETFLOW_PFR_TCA_ONE_WAY_DELAY, dataRecord, templateId, list, isOptionsRecord);
                        
                        // The delay reading is passed to the alert as an int taken from the
                        // unsigned value.
                        generateAlert(
                                Triggers.NETFLOW_PFR_TCA_ONE_WAY_DELAY.getId(),
                                triggerConfig,
                                triggerDescriptor,
                                AlertDirection.UP,
                                alertRecord,
                                hostName,
                                deviceAddress,
                                tcaDscp.byteValue(),
                                tcaIsp,
                                tcaDestinationSite.getIpv4Address(),
                                tcaSourceSite.getIpv4Address(),
                                tcaBrAddress.getIpv4Address(),
                                tcaVrfInput.intValue(),
                                tcaTimeTriggered.longValue(),
                                oneWayDelay.intValue()
                        );
                        list.remove(list.size() - 1);
                    }
                    
                    // The jitter check follows the delay pattern: its own matcher, one appended
                    // value, and removal after the alert.
                    if (jitterMean.longValue() > 0 && !Pfrv3Utils.isInvalidValue(jitterMean.longValue())) {
                        match = pfrTcaJitterMatcher.match(dataRecord, inputInterface, outputInterface, inputInterfaceInfoElement, outputInterfaceInfoElement);
                        triggerConfig = match.getTriggerConfig();
                        triggerDescriptor = match.getTriggerDescriptor();
                        
                        if (hostName == null && deviceAddress == null) {
                            Pair<String, Ipv4Address> deviceNameAndAddress = getDeviceNameAndAddress(exporterId);
                            hostName = deviceNameAndAddress.getFirst();
                            deviceAddress = deviceNameAndAddress.getSecond();
                        }
                        
                        list.add(new InfoElementValueWrapper(SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN, jitterMean));
                        DataRecord alertRecord = generateAlertDataRecord(Triggers.NETFLOW_PFR_TCA_JITTER_INTER_ARRIVAL_MEAN, dataRecord, templateId, list, isOptionsRecord);
                        
                        generateAlert(
                                Triggers.NETFLOW_PFR_TCA_JITTER_INTER_ARRIVAL_MEAN.getId(),
                                triggerConfig,
                                triggerDescriptor,
                                AlertDirection.UP,
                                alertRecord,
                                hostName,
                                deviceAddress,
                                tcaDscp.byteValue(),
                                tcaIsp,
                                tcaDestinationSite.getIpv4Address(),
                                tcaSourceSite.getIpv4Address(),
                                tcaBrAddress.getIpv4Address(),
                                tcaVrfInput.intValue(),
                                tcaTimeTriggered.longValue(),
                                jitterMean.intValue()
                        );
                        // Removes the jitter value, so the list is back to the common fields for
                        // the unreachability check.
                        list.remove(list.size() - 1);
                    }
                    
                    // Any positive integer decoded from the VENDOR4 bytes counts as unreachable,
                    // and that integer itself is passed to the alert.
                    int unreachable = FFDataHelper.byteBufferToInt(unreachability);
                    if (unreachable > 0) {
                        match = pfrTcaUnreachableMatcher.match(dataRecord, inputInterface, outputInterface, inputInterfaceInfoElement, outputInterfaceInfoElement);
                        triggerConfig = match.getTriggerConfig();
                        triggerDescriptor = match.getTriggerDescriptor();
                        
                        if (hostName == null && deviceAddress == null) {
                            Pair<String, Ipv4Address> deviceNameAndAddress = getDeviceNameAndAddress(exporterId);
                            hostName = deviceNameAndAddress.getFirst();
                            deviceAddress = deviceNameAndAddress.getSecond();
                        }
                        
                        // The raw flag bytes, not the decoded integer, go into the alert record.
                        list.add(new InfoElementValueWrapper(SnmpInfoElements.VENDOR4, unreachability));
                        DataRecord alertRecord = generateAlertDataRecord(Triggers.NETFLOW_PFR_TCA_TRANS_UNREACHABILITY, dataRecord, templateId, list, isOptionsRecord);
                        
                        generateAlert(
                                Triggers.NETFLOW_PFR_TCA_TRANS_UNREACHABILITY.getId(),
                                triggerConfig,
                                triggerDescriptor,
                                AlertDirection.UP,
                                alertRecord,
                                hostName,
                                deviceAddress,
                                tcaDscp.byteValue(),
                                tcaIsp,
                                tcaDestinationSite.getIpv4Address(),
                                tcaSourceSite.getIpv4Address(),
                                tcaBrAddress.getIpv4Address(),
                                tcaVrfInput.intValue(),
                                tcaTimeTriggered.longValue(),
                                unreachable
                        );
                        // Restores the common-field list, keeping the append-then-remove pattern
                        // intact for the whole block.
                        list.remove(list.size() - 1);
                    }
                } catch (Exception e) {
                    // Logs the failure and drops the rest of this record's checks. Alerts already
                    // raised for the same record are not undone here, and the next record is
                    // processed normally.
                    LOGGER.error("error processing " + dataRecord.getExporterId(), e);
                }
            }
        }
        
        /**
         * Builds the stored alert record for a TCA trigger using the same steps the out-of-policy
         * path runs inline. It refreshes the identifiers from the record, orders the values
         * together with them, builds a sequential record tagged with the trigger, and generates
         * it.
         */
        private DataRecord generateAlertDataRecord(Triggers trigger, DataRecord dr, int templateId, List<InfoElementValueWrapper> list, boolean isOptionsRecord)
                throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {
            updateIdentifierInfoElements(dr,
                    exporterId,
                    templateId,
                    sourcePort,
                    destPort,
                    dr.getSourceId(),
                    flowVersion
            );
            
            // The list returned here also reflects the identifier values just refreshed from this
            // record.
            Pair<List<InfoElementId>, List<InfoElementValueWrapper>> orderedList = AlertFlexRecordHelper.createOrderedInfoElementValueWrapperList(list,
                    getIdentifierInfoElements(), isOptionsRecord);
            
            DataRecordBuilder alertStoreDataRecordBuilder =
                    getSequentialDataRecordBuilder(orderedList.getFirst(), orderedList.getSecond(),
                            isOptionsRecord, exporterId,
                            templateId,
                            sourcePort,
                            destPort,
                            sourceId,
                            flowVersion,
                            trigger
                    );
            // The ordered value list is passed again, so the generated record matches the
            // builder's layout.
            DataRecord alertRecord = AlertFlexRecordHelper.generateNetflowDataRecordSequential(alertStoreDataRecordBuilder, orderedList.getSecond(), exporterId);
            
            return alertRecord;
        }
        
        @Override
        public void processTemplate(Template template) {
            removeTemplate(template, exporterId, sourcePort, destPort, sourceId, flowVersion);
        }
        
        @Override
        public void processTemplateRecord(TemplateRecord templateRecord) {
        }
    }
    
    /**
     * Labels for the four TCA checks, in the order processDataRecord runs them.
     */
    private enum TCA_ALERTS {
        DROPS,
        DELAY,
        JITTER,
        UNREACHABLE
    }
    
}
