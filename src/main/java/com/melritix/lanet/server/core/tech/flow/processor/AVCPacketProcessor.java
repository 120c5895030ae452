/*
 * Turns AVC flow packets into alerts for network delay and for retransmission count. accept
 * decodes each raw packet, looks up the template cache for its band path and port pair, and primes
 * the one shared inner processor with the exporter, ports, source id and flow version. It then
 * hands the packet to processPacket with TEMPLATE_FILTER, which admits flow templates carrying the
 * response-time fields and option templates carrying application id and name. The inner processor
 * handles the data records: option records fill appTagNameMap with application names, and flow
 * records are checked against whichever of the two triggers is enabled, which builds alert records
 * that name the application from that map. The inner processor keeps per-packet state in fields,
 * so initPacketProcessing must run before the records of each packet are handed over.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.FixedByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.alert.AlertData;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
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
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreUtils;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Processes AVC flow data into alerts.
 *
 */
public class AVCPacketProcessor extends FlowAlertingProcessor {
    /**
     * Used only when record processing fails inside the inner processor; failures in accept are
     * rethrown instead of logged.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Passed to the superclass as the full set of triggers this processor serves; which of them
     * actually run is decided by the enabled set given to the constructor.
     */
    public static final ImmutableList<TriggerId> TRIGGER_IDS = CollectionUtils.toImmutableList(Triggers.NETFLOW_AVC_NETWORK_DELAY.getId(), Triggers.NETFLOW_AVC_RETRANS_COUNT.getId());

    /**
     * Flow template layout for standard IPFIX: time sum, retransmissions, new connections, IPv4
     * source and destination, and L4 destination port. The IOS-XE list that follows differs only
     * in using the ASR new-connections count and the server transport port.
     */
    private static final List<InfoElementId> REQUIRED_IPFIX_INFOELEMENTS =
            CollectionUtils.toImmutableList(Arrays.asList(
            SnmpInfoElements.ART_NETWORK_TIME_SUM.getId(), SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId(), SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS.getId(), SnmpInfoElements.IPV4_SRC_ADDR.getId(), SnmpInfoElements.IPV4_DST_ADDR.getId(),
            SnmpInfoElements.L4_DST_PORT.getId()));

    // IOS-XE
    private static final List<InfoElementId> REQUIRED_IOSXE_IPFIX_INFOELEMENTS =
            CollectionUtils.toImmutableList(Arrays.asList(
            SnmpInfoElements.ART_NETWORK_TIME_SUM.getId(), SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId(), SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS_ASR.getId(), SnmpInfoElements.IPV4_SRC_ADDR.getId(), SnmpInfoElements.IPV4_DST_ADDR.getId(),
            SnmpInfoElements.SERVER_TRANSPORT_PORT.getId()));

    /**
     * Option templates must carry both of these, because the options branch of record processing
     * reads them with readFieldValue rather than readFieldValueOrNull.
     */
    private static final List<InfoElementId> REQUIRED_OPTION_INFOELEMENT_IDS =
            CollectionUtils.toImmutableList(Arrays.asList(
                SnmpInfoElements.APPLICATION_ID.getId(), SnmpInfoElements.APPLICATION_NAME.getId()));

    /**
     * One stateless filter instance is shared by every call to accept.
     */
    private static final TemplateFilter TEMPLATE_FILTER = new TemplateFilterImpl();

    /**
     * Filter for templates accepting netflow and ipfix and requiring the presence of
     * the following fields:
     *
     * flow:
     * - network time sum, retransmission count, new connections count, IPv4 source and
     *   destination addresses and the destination (or IOS-XE server) port.
     *
     * option:
     * - appId and appName for application ID integration.
     *
     */
    private static class TemplateFilterImpl implements TemplateFilter {
        private static final long serialVersionUID = 1L;

        /**
         * Built once in the constructor; accept only picks one of the two filters by template
         * kind.
         */
        private final TemplateFilter templateFilter;
        private final TemplateFilter optionTemplateFilter;

        TemplateFilterImpl() {
            // The option filter is built from the option list alone, expanded by
            // makeIpFixAndNetflow into the sets it returns.
            optionTemplateFilter = new RequiredInfoElementSetsFilter(SnmpInfoElements.makeIpFixAndNetflow(REQUIRED_OPTION_INFOELEMENT_IDS));

            // The sets from both flow lists go into a single filter, so it is given the standard
            // and the IOS-XE layouts together.
            final List<Collection<InfoElementId>> required = new ArrayList<>();
            required.addAll(SnmpInfoElements.makeIpFixAndNetflow(REQUIRED_IPFIX_INFOELEMENTS));
            required.addAll(SnmpInfoElements.makeIpFixAndNetflow(REQUIRED_IOSXE_IPFIX_INFOELEMENTS));
            templateFilter = new RequiredInfoElementSetsFilter(required);
        }

        @Override
        public boolean accept(final BareTemplate template) {
            // Flow templates are judged by the flow filter; every other template is judged by the
            // option filter.
            if (template.isFlowTemplate()) {
                return templateFilter.accept(template);
            } else {
                return optionTemplateFilter.accept(template);
            }
        }
    }

    /**
     * Passed to processPacket as the structures of interest: flow data records, options data
     * records and flow template records.
     */
    private static final Set<StructureType> PROCESSED_STRUCTURES = EnumSet.of(
        StructureType.FLOW_RECORD,
        StructureType.OPTIONS_RECORD,
        StructureType.FLOW_TEMPLATE_RECORD);

    /**
     * Immutable copy of the caller's set. The two flags below are derived from it once, so each
     * record only reads a boolean to decide which checks to run.
     */
    private final ImmutableSet<TriggerId> enabledTriggerIds;
    private final boolean isTriggerAvcNetworkDelayEnabled;
    private final boolean isTriggerAvcRetransCountEnabled;

    /**
     * Owned by this processor; accept asks it for the cache of one band path and port pair, so
     * templates from different exporters or ports are kept apart.
     */
    private final TemplateCache templateCache = new TemplateCache();
    /**
     * Keyed by exporter plus application tag bytes. Options records fill it and
     * processApplicationInfo reads it, so a flow record gets a mapped name only if an options
     * record with the same tag from the same exporter came first. A later options record with the
     * same key replaces the name.
     */
    private final Map<ImmutablePair<ExporterId, ByteBuffer>, String> appTagNameMap = new HashMap<>();

    /** trigger configuration matchers */
    private final FlowAlertProcessingTriggerConfigMatcher networkDelayMatcher;
    /**
     * Both matchers are fetched with getMatcher in the constructor. match returns the trigger
     * config and descriptor for a record, and a null in either skips that trigger for the record.
     */
    private final FlowAlertProcessingTriggerConfigMatcher retransmissionMatcher;

    /**
     * The only instance, reused for every packet; its fields are overwritten by
     * initPacketProcessing each time.
     */
    private final AVCFlowPacketProcessor processor = new AVCFlowPacketProcessor();
    /**
     * Gives the per-band-path handler used both when interpreting raw bytes and when processing
     * the packet.
     */
    private final ExporterPacketErrorHandler errorHandler;

    // *** Constructors ******************************************************************************************************

    public AVCPacketProcessor(final AlertsManager alertsManager, final Set<TriggerId> enabledTriggerIds, final AlertingProcessorDeviceCache alertingDeviceCache, Map<TriggerId, FlowAlertProcessingTriggerConfigMatcher> processMap, final ExporterPacketErrorHandler errorHandler) {
        // The superclass receives TRIGGER_IDS, not the enabled set, so it always knows both
        // triggers even when one of them is switched off.
        super(alertsManager, TRIGGER_IDS, alertingDeviceCache, processMap);
        // Rejects a null handler before it is stored, since accept needs it for every packet.
        ValidationUtils.checkNull(errorHandler);
        this.errorHandler = errorHandler;
        this.enabledTriggerIds = CollectionUtils.toImmutableSet(enabledTriggerIds);
        // For example, an enabled set holding only the network-delay id makes this true and the
        // retransmission flag false, so the retransmission block is skipped entirely.
        this.isTriggerAvcNetworkDelayEnabled = this.enabledTriggerIds.contains(Triggers.NETFLOW_AVC_NETWORK_DELAY.getId());
        this.isTriggerAvcRetransCountEnabled = this.enabledTriggerIds.contains(Triggers.NETFLOW_AVC_RETRANS_COUNT.getId());

        // Matchers are fetched for both triggers even when one is disabled; the enabled flags
        // guard their use.
        networkDelayMatcher = getMatcher(Triggers.NETFLOW_AVC_NETWORK_DELAY.getId());
        retransmissionMatcher = getMatcher(Triggers.NETFLOW_AVC_RETRANS_COUNT.getId());

    }

    @Override
    public void accept(final RawFlowPacket rawPacket) {
        try {
            final BandPath<String, ExporterId> bandPath = rawPacket.getBandPath();
            // The band path's error handler is obtained here for decoding and again below for
            // processing.
            FlowPacket flowPacket = FlowPackets.interpret(rawPacket.getPacketData(),
                errorHandler.getErrorHandler(bandPath));

            final int sourceId = flowPacket.getSourceId();
            final int sourcePort = rawPacket.getSourcePort();
            final int destPort = rawPacket.getDestPort();
            final FlowVersion flowVersion = flowPacket.getFlowVersion();

            // The port pair is part of the cache key, so the same band path seen on different
            // ports gets separate template caches.
            final ExporterTemplateCache exporterTemplateCache = templateCache.getExporterTemplateCache(rawPacket.getBandPath(), sourcePort, destPort);
            // The band serves as the exporter id. Host name and device address are passed as null,
            // so they are looked up lazily when the first alert of the packet is built. This call
            // must come before processPacket because record handling reads these fields.
            processor.initPacketProcessing(bandPath.getBand(), null, null, sourceId, sourcePort, destPort, flowVersion);
            // Records that pass the structure set and the template filter end up in the processor
            // primed on the previous line.
            flowPacket.processPacket(processor, PROCESSED_STRUCTURES, exporterTemplateCache, TEMPLATE_FILTER, null, bandPath, rawPacket.getTimeMillis(), errorHandler.getErrorHandler(bandPath));
        } catch (Exception e) {
            // The original exception stays reachable as the cause.
            throw  new RuntimeException("", e);
        }
    }

    /**
     * Returns the same instance accept uses, so its per-packet fields are shared with whatever
     * accept last primed.
     */
    public AVCFlowPacketProcessor getAVCFlowPacketProcessor() {
        return processor;
    }


    /**
     * Non-static, so it reads the outer enabled flags, matchers and appTagNameMap as well as
     * inherited helpers such as isAlert and generateAlert. Its fields describe the packet in
     * progress and are valid only after initPacketProcessing.
     */
    public class AVCFlowPacketProcessor implements FlowPacketProcessor {
        private ExporterId exporterId;
        /**
         * hostName and deviceAddress start as whatever initPacketProcessing was given. When both
         * are null, the first alert of a packet resolves them through getDeviceNameAndAddress, and
         * the lookup repeats only while both stay null.
         */
        private String hostName;
        private Ipv4Address deviceAddress;
        private int sourceId;
        private int sourcePort;
        private int destPort;
        private FlowVersion flowVersion;
        /**
         * These elements are chosen per flow version in initPacketProcessing and are used only to
         * read values from incoming records.
         */
        private InfoElement<String> applicationNameInfoElement;
        private InfoElement<ByteBuffer> applicationTagInfoElement;
        private InfoElement<UnsignedInteger> artNetworkTimeSum;
        private InfoElement<UnsignedInteger> artCountRetransmissions;
        private InfoElement<UnsignedInteger> artCountNewConnections;
        private InfoElement<UnsignedInteger> artCountNewConnectionsAsr;
        private InfoElement<Ipv4Address> srcIpInfoElement;
        private InfoElement<Ipv4Address> dstIpInfoElement;
        private InfoElement<UnsignedShort> l4DstPort;
        private InfoElement<UnsignedShort> serverPort;
        private InfoElement<UnsignedInteger> inputInterfaceInfoElement;
        private InfoElement<UnsignedInteger> outputInterfaceInfoElement;

        /**
         * Stores the packet context that every later record, and processTemplate, use.
         */
        public void initPacketProcessing(final ExporterId exporterId, final String hostName, final Ipv4Address deviceAddress, final int sourceId, final int sourcePort, final int destPort, FlowVersion flowVersion) {
            this.exporterId = exporterId;
            this.hostName = hostName;
            this.deviceAddress = deviceAddress;
            this.sourceId = sourceId;
            this.sourcePort = sourcePort;
            this.destPort = destPort;
            this.flowVersion = flowVersion;

            // Only IPFIX uses the standard elements. Every other flow version gets the _V9
            // variants, not just version 9.
            if (FlowVersion.IPFIX == flowVersion) {
                applicationNameInfoElement = SnmpInfoElements.APPLICATION_NAME;
                applicationTagInfoElement = SnmpInfoElements.APPLICATION_ID;
                artNetworkTimeSum = SnmpInfoElements.ART_NETWORK_TIME_SUM;
                artCountRetransmissions = SnmpInfoElements.ART_COUNT_RETRANSMISSIONS;
                artCountNewConnections = SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS;
                artCountNewConnectionsAsr = SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS_ASR;
                srcIpInfoElement = SnmpInfoElements.IPV4_SRC_ADDR;
                dstIpInfoElement = SnmpInfoElements.IPV4_DST_ADDR;
                l4DstPort = SnmpInfoElements.L4_DST_PORT;
                serverPort = SnmpInfoElements.SERVER_TRANSPORT_PORT;
                inputInterfaceInfoElement = SnmpInfoElements.INTERFACE_INDEX;
                outputInterfaceInfoElement = SnmpInfoElements.OUTPUT_SNMP;

            } else {
                applicationNameInfoElement = ProcessesorSnmpInfoElements.APPLICATION_NAME_V9;
                applicationTagInfoElement = ProcessesorSnmpInfoElements.APPLICATION_ID_V9;
                artNetworkTimeSum = ProcessesorSnmpInfoElements.ART_NETWORK_TIME_SUM_V9;
                artCountRetransmissions = ProcessesorSnmpInfoElements.ART_COUNT_RETRANSMISSIONS_V9;
                artCountNewConnections = ProcessesorSnmpInfoElements.ART_COUNT_NEW_CONNECTIONS_V9;
                artCountNewConnectionsAsr = ProcessesorSnmpInfoElements.ART_COUNT_NEW_CONNECTIONS_ASR_V9;
                srcIpInfoElement = ProcessesorSnmpInfoElements.IPV4_SRC_ADDR_V9;
                dstIpInfoElement = ProcessesorSnmpInfoElements.IPV4_DST_ADDR_V9;
                l4DstPort = ProcessesorSnmpInfoElements.L4_DST_PORT_V9;
                serverPort = ProcessesorSnmpInfoElements.SERVER_TRANSPORT_PORT_V9;
                inputInterfaceInfoElement = ProcessesorSnmpInfoElements.INTERFACE_INDEX_V9;
                outputInterfaceInfoElement = ProcessesorSnmpInfoElements.OUTPUT_SNMP_V9;
            }
        }

        /**
         * Delegates to generateAlertsFromDataRecord and discards the returned list.
         */
        @Override
        public void processDataRecord(DataRecord dataRecord) {
            generateAlertsFromDataRecord(dataRecord);
        }

        /**
         * Returns up to two alerts for a flow record, one per trigger. An options record, or a
         * record whose trigger checks do not fire, yields an empty list. When an exception occurs
         * after the first alert was added, that alert is still returned.
         */
        public List<AlertData> generateAlertsFromDataRecord(final DataRecord dataRecord) {
            final List<AlertData> alertsData = new ArrayList<>();
            try {
                if (dataRecord.isFlowRecord()) {
                    // Called once per flow record, before either trigger block can update
                    // identifier elements.
                    resetIdentifierCheck();

                    final boolean isOptionsRecord = false;
                    // These locals are shared by both trigger blocks, so addresses, port and
                    // application already read for the delay alert are reused for the
                    // retransmission alert instead of being read again.
                    IpAddress srcIpAddress = null;
                    IpAddress dstIpAddress = null;
                    UnsignedShort l4DstPortUnsigned = null;
                    // element of whichever destination port field the record carries
                    InfoElement<UnsignedShort> dstPortInfoElement = null;
                    ByteBuffer appTag = null;
                    String appName = null;

                    // Both start null. The values returned by the first match are passed into the
                    // second match call.
                    UnsignedInteger inputInterface = null;
                    UnsignedInteger outputInterface = null;

                    if (isTriggerAvcNetworkDelayEnabled) {
                        final FlowAlertProcessingTriggerConfigMatcherMetaData match = networkDelayMatcher.match(dataRecord, inputInterface, outputInterface, inputInterfaceInfoElement, outputInterfaceInfoElement);
                        final TriggerConfig triggerConfig = match.getTriggerConfig();
                        final TriggerDescriptor triggerDescriptor = match.getTriggerDescriptor();
                        inputInterface = match.getInputInterface();
                        outputInterface = match.getOutputInterface();

                        // A trigger is evaluated only when the matcher supplied both a config and
                        // a descriptor for this record.
                        if (null != triggerConfig && null != triggerDescriptor) {
                            final UnsignedInteger avcNetworkResponseTimeSumUnsigned = dataRecord.readFieldValue(artNetworkTimeSum);
                            // The standard new-connections element is tried first, and the ASR
                            // element is read only when it is absent.
                            UnsignedInteger avcNewConnectionsUnsigned = dataRecord.readFieldValueOrNull(artCountNewConnections);
                            if (null == avcNewConnectionsUnsigned) {
                                avcNewConnectionsUnsigned = dataRecord.readFieldValue(artCountNewConnectionsAsr);
                            }

                            // Both the time sum and the connection count must pass
                            // isValidLongValue before the division is done.
                            if (isValidLongValue(avcNetworkResponseTimeSumUnsigned.longValue())
                                    && isValidLongValue(avcNewConnectionsUnsigned.longValue())) {
                                // Average network delay per new connection, for example a time sum
                                // of 600 over 4 connections gives 150.0.
                                final float avcNetworkDelayValue = avcNetworkResponseTimeSumUnsigned.floatValue() / avcNewConnectionsUnsigned.floatValue();

                                if (isAlert(triggerConfig, triggerDescriptor, avcNetworkDelayValue)) {
                                    if (null == srcIpAddress) {
                                        srcIpAddress = dataRecord.readFieldValue(srcIpInfoElement);
                                    }
                                    if (null == dstIpAddress) {
                                        dstIpAddress = dataRecord.readFieldValue(dstIpInfoElement);
                                    }
                                    // The L4 destination port is tried first and the server
                                    // transport port after it. dstPortInfoElement records which of
                                    // the two supplied the value, using the standard IPFIX
                                    // element, so the alert record labels the port correctly.
                                    if (null == l4DstPortUnsigned) {
                                        l4DstPortUnsigned = dataRecord.readFieldValueOrNull(l4DstPort);
                                        dstPortInfoElement = SnmpInfoElements.L4_DST_PORT;
                                        if (null == l4DstPortUnsigned) {
                                            l4DstPortUnsigned = dataRecord.readFieldValueOrNull(serverPort);
                                            dstPortInfoElement = SnmpInfoElements.SERVER_TRANSPORT_PORT;
                                        }
                                    }

                                    // Passing the current appTag lets the second trigger block
                                    // reuse the tag already resolved by the first.
                                    final Pair<ByteBuffer, String> processedApplicationInfo = processApplicationInfo(appTag, dataRecord);
                                    appTag = processedApplicationInfo.getFirst();
                                    appName = processedApplicationInfo.getSecond();

                                    if (hostName == null && deviceAddress == null) {
                                        final Pair<String, Ipv4Address> deviceNameAndAddress = getDeviceNameAndAddress(exporterId);
                                        hostName = deviceNameAndAddress.getFirst();
                                        deviceAddress = deviceNameAndAddress.getSecond();
                                    }

                                    // Identifier elements are updated from this record and the
                                    // packet context before the ordered list is built with
                                    // getIdentifierInfoElements.
                                    updateIdentifierInfoElements(dataRecord, exporterId, dataRecord.getTemplate().getTemplateId(), sourcePort, destPort, sourceId, flowVersion);

                                    // The alert record always uses the standard IPFIX elements as
                                    // labels, even when the input was read with the _V9 elements.
                                    final List<InfoElementValueWrapper> infoElements = Arrays.asList(
                                        new InfoElementValueWrapper(SnmpInfoElements.APPLICATION_ID, appTag),
                                        new InfoElementValueWrapper(SnmpInfoElements.ART_NETWORK_TIME_SUM, avcNetworkResponseTimeSumUnsigned),
                                        new InfoElementValueWrapper(dstPortInfoElement, l4DstPortUnsigned),
                                        new InfoElementValueWrapper(SnmpInfoElements.IPV4_DST_ADDR, dstIpAddress),
                                        new InfoElementValueWrapper(SnmpInfoElements.IPV4_SRC_ADDR, srcIpAddress),
                                        new InfoElementValueWrapper(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS, avcNewConnectionsUnsigned)
                                        );


                                    // Yields a pair holding the ordered element ids and the
                                    // matching values, which the builder and the record generator
                                    // below both use.
                                    final Pair<List<InfoElementId>, List<InfoElementValueWrapper>> orderedList = AlertFlexRecordHelper.createOrderedInfoElementValueWrapperList(infoElements, getIdentifierInfoElements(), isOptionsRecord);

                                    final DataRecordBuilder alertStoreDataRecordBuilder = getSequentialDataRecordBuilder(orderedList.getFirst(), orderedList.getSecond(), isOptionsRecord, exporterId, dataRecord.getTemplateId(), sourcePort, destPort, sourceId, flowVersion, Triggers.NETFLOW_AVC_NETWORK_DELAY);
                                    final DataRecord alertRecord = AlertFlexRecordHelper.generateNetflowDataRecordSequential(alertStoreDataRecordBuilder, orderedList.getSecond(), exporterId);
                                    // The alert value is the computed delay, and the port is the
                                    // one chosen above.
                                    final AlertData alertData = generateAlert(Triggers.NETFLOW_AVC_NETWORK_DELAY.getId(), triggerConfig, triggerDescriptor, AlertDirection.NONE, alertRecord, hostName, deviceAddress, appName, srcIpAddress, dstIpAddress, l4DstPortUnsigned.intValue(), avcNetworkDelayValue);
                                    alertsData.add(alertData);
                                }
                            }
                        }
                    }

                    // Evaluated independently of the delay block. Both alerts can come from the
                    // same record.
                    if (isTriggerAvcRetransCountEnabled) {
                        final FlowAlertProcessingTriggerConfigMatcherMetaData match = retransmissionMatcher.match(dataRecord, inputInterface, outputInterface, inputInterfaceInfoElement, outputInterfaceInfoElement);
                        final TriggerConfig triggerConfig = match.getTriggerConfig();
                        final TriggerDescriptor triggerDescriptor = match.getTriggerDescriptor();
                        inputInterface = match.getInputInterface();
                        outputInterface = match.getOutputInterface();

                        if (null != triggerConfig && null != triggerDescriptor) {
                            // The retransmission count is read only after the matcher has supplied
                            // a config and a descriptor.
                            final UnsignedInteger avcRetransUnsigned = dataRecord.readFieldValue(artCountRetransmissions);

                            // The raw retransmission count is compared with no derived value, for
                            // example 12 retransmissions checked against the configured threshold.
                            if (isAlert(triggerConfig, triggerDescriptor, avcRetransUnsigned.longValue())) {
                                if (null == srcIpAddress) {
                                    srcIpAddress = dataRecord.readFieldValue(srcIpInfoElement);
                                }
                                if (null == dstIpAddress) {
                                    dstIpAddress = dataRecord.readFieldValue(dstIpInfoElement);
                                }
                                if (null == l4DstPortUnsigned) {
                                    l4DstPortUnsigned = dataRecord.readFieldValueOrNull(l4DstPort);
                                    dstPortInfoElement = SnmpInfoElements.L4_DST_PORT;
                                    if (null == l4DstPortUnsigned) {
                                        l4DstPortUnsigned = dataRecord.readFieldValueOrNull(serverPort);
                                        dstPortInfoElement = SnmpInfoElements.SERVER_TRANSPORT_PORT;
                                    }
                                }

                                final Pair<ByteBuffer, String> processedApplicationInfo = processApplicationInfo(appTag, dataRecord);
                                appTag = processedApplicationInfo.getFirst();
                                appName = processedApplicationInfo.getSecond();

                                if (hostName == null && deviceAddress == null) {
                                    final Pair<String, Ipv4Address> deviceNameAndAddress = getDeviceNameAndAddress(exporterId);
                                    hostName = deviceNameAndAddress.getFirst();
                                    deviceAddress = deviceNameAndAddress.getSecond();
                                }

                                updateIdentifierInfoElements(dataRecord, exporterId, dataRecord.getTemplateId(), sourcePort, destPort, sourceId, flowVersion);

                                final List<InfoElementValueWrapper> infoElements = Arrays.asList(
                                    new InfoElementValueWrapper(SnmpInfoElements.APPLICATION_ID, appTag),
                                    new InfoElementValueWrapper(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS, avcRetransUnsigned),
                                    new InfoElementValueWrapper(dstPortInfoElement, l4DstPortUnsigned),
                                    new InfoElementValueWrapper(SnmpInfoElements.IPV4_DST_ADDR, dstIpAddress),
                                    new InfoElementValueWrapper(SnmpInfoElements.IPV4_SRC_ADDR, srcIpAddress)
                                    );

                                final Pair<List<InfoElementId>, List<InfoElementValueWrapper>> orderedList = AlertFlexRecordHelper.createOrderedInfoElementValueWrapperList(infoElements, getIdentifierInfoElements(), isOptionsRecord);

                                final DataRecordBuilder alertStoreDataRecordBuilder = getSequentialDataRecordBuilder(orderedList.getFirst(), orderedList.getSecond(), isOptionsRecord, exporterId, dataRecord.getTemplateId(), sourcePort, destPort, sourceId, flowVersion, Triggers.NETFLOW_AVC_RETRANS_COUNT);
                                final DataRecord alertRecord = AlertFlexRecordHelper.generateNetflowDataRecordSequential(alertStoreDataRecordBuilder, orderedList.getSecond(), exporterId);
                                // The alert value is the retransmission count itself.
                                final AlertData alertData = generateAlert(Triggers.NETFLOW_AVC_RETRANS_COUNT.getId(), triggerConfig, triggerDescriptor, AlertDirection.NONE, alertRecord, hostName, deviceAddress, appName, srcIpAddress, dstIpAddress, l4DstPortUnsigned.intValue(), avcRetransUnsigned.longValue());
                                alertsData.add(alertData);
                            }
                        }
                    }
                }
                else {
                    // Any record that is not a flow record is treated as an application option
                    // record, and both tag and name must be present in it.
                    final ByteBuffer applicationTagByteBuffer = dataRecord.readFieldValue(applicationTagInfoElement);
                    final String appName = dataRecord.readFieldValue(applicationNameInfoElement);
                    final DataRecord generateNetflowDataRecord = AlertFlexRecordHelper.generateApplicationOptionRecord(exporterId, appName, applicationTagByteBuffer);

                    // The option record is stored through the superclass before the local
                    // tag-to-name map is updated.
                    updateOptionsRecord(generateNetflowDataRecord);

                    // Keyed by this packet's exporter, so the same tag from two exporters can map
                    // to different names.
                    appTagNameMap.put(new ImmutablePair<ExporterId, ByteBuffer>(exporterId, applicationTagByteBuffer), appName);
                }
            } catch (Exception e) {
                // Logged with the exporter id and not rethrown, so one bad record does not stop
                // the rest of the packet.
                LOGGER.error("error processing " + exporterId, e);
            }
            return alertsData;
        }

        /**
         * The name is resolved in three steps: first this exporter's entry in appTagNameMap, then
         * AlertStoreUtils.checkInDefaultMap, and finally "unknown". When the record has no tag at
         * all, the name is "unknown" and a zero-capacity buffer is returned, so the alert record
         * still gets an application id value.
         */
        private Pair<ByteBuffer, String> processApplicationInfo(ByteBuffer appTag, final DataRecord dataRecord) throws InvalidDataException {
            // The tag is read from the record only when the caller has not already supplied one.
            if (null == appTag) {
                appTag = dataRecord.readFieldValueOrNull(applicationTagInfoElement);
            }

            String appName = null;
            if (appTag != null) {
                final String mappedName = appTagNameMap.get(new ImmutablePair<ExporterId, ByteBuffer>(exporterId, appTag));
                if (mappedName != null) {
                    appName = mappedName;
                } else {
                    appName = AlertStoreUtils.checkInDefaultMap(appTag);
                    if (appName == null) {
                        appName = "unknown";
                    }
                }
            } else {
                appName = "unknown";
                appTag = new FixedByteBuffer(0);
            }
            return new ImmutablePair<>(appTag, appName);
        }

        /** Same as generateAlertsFromDataRecord but the generated alerts are not collected. */
        public void processDataRecordPerfTest(DataRecord dataRecord) {
          // This variant differs from generateAlertsFromDataRecord in several ways. It reads only
          // the L4 destination port and labels it as such. It reads the application tag before
          // calling processApplicationInfo. It reads the retransmission count before checking the
          // match result. It calls isAlert with the trigger id and the count.
          try {
              if (dataRecord.isFlowRecord()) {
                  resetIdentifierCheck();

                  final boolean isOptionsRecord = false;
                  IpAddress srcIpAddress = null;
                  IpAddress dstIpAddress = null;
                  UnsignedShort l4DstPortUnsigned = null;
                  ByteBuffer appTag = null;
                  String appName = null;

                  UnsignedInteger inputInterface = null;
                  UnsignedInteger outputInterface = null;

                  if (isTriggerAvcNetworkDelayEnabled) {
                      final FlowAlertProcessingTriggerConfigMatcherMetaData match = networkDelayMatcher.match(dataRecord, inputInterface, outputInterface, inputInterfaceInfoElement, outputInterfaceInfoElement);
                      final TriggerConfig triggerConfig = match.getTriggerConfig();
                      final TriggerDescriptor triggerDescriptor = match.getTriggerDescriptor();
                      inputInterface = match.getInputInterface();
                      outputInterface = match.getOutputInterface();


                      if (null != triggerConfig && null != triggerDescriptor) {
                          final UnsignedInteger avcNetworkResponseTimeSumUnsigned = dataRecord.readFieldValue(artNetworkTimeSum);
                          UnsignedInteger avcNewConnectionsUnsigned = dataRecord.readFieldValueOrNull(artCountNewConnections);
                          if (null == avcNewConnectionsUnsigned) {
                              avcNewConnectionsUnsigned = dataRecord.readFieldValue(artCountNewConnectionsAsr);
                          }

                          if (isValidLongValue(avcNetworkResponseTimeSumUnsigned.longValue())
                                  && isValidLongValue(avcNewConnectionsUnsigned.longValue())) {
                              final float avcNetworkDelayValue = avcNetworkResponseTimeSumUnsigned.floatValue() / avcNewConnectionsUnsigned.floatValue();

                              if (isAlert(triggerConfig, triggerDescriptor, avcNetworkDelayValue)) {
                                  if (null == srcIpAddress) {
                                      srcIpAddress = dataRecord.readFieldValue(srcIpInfoElement);
                                  }
                                  if (null == dstIpAddress) {
                                      dstIpAddress = dataRecord.readFieldValue(dstIpInfoElement);
                                  }
                                  if (null == l4DstPortUnsigned) {
                                      // Unlike the main path, there is no fallback to the server
                                      // transport port here.
                                      l4DstPortUnsigned = dataRecord.readFieldValue(l4DstPort);
                                  }
                                  if (null == appTag) {
                                      // Reading the tag here means processApplicationInfo receives
                                      // it already set and does not read it again.
                                      appTag = dataRecord.readFieldValueOrNull(applicationTagInfoElement);
                                  }

                                  final Pair<ByteBuffer, String> processedApplicationInfo = processApplicationInfo(appTag, dataRecord);
                                  appTag = processedApplicationInfo.getFirst();
                                  appName = processedApplicationInfo.getSecond();

                                  if (hostName == null && deviceAddress == null) {
                                      final Pair<String, Ipv4Address> deviceNameAndAddress = getDeviceNameAndAddress(exporterId);
                                      hostName = deviceNameAndAddress.getFirst();
                                      deviceAddress = deviceNameAndAddress.getSecond();
                                  }

                                  updateIdentifierInfoElements(dataRecord, exporterId, dataRecord.getTemplate().getTemplateId(), sourcePort, destPort, sourceId, flowVersion);

                                  final List<InfoElementValueWrapper> infoElements = Arrays.asList(
                                      new InfoElementValueWrapper(SnmpInfoElements.APPLICATION_ID, appTag),
                                      new InfoElementValueWrapper(SnmpInfoElements.ART_NETWORK_TIME_SUM, avcNetworkResponseTimeSumUnsigned),
                                      new InfoElementValueWrapper(SnmpInfoElements.L4_DST_PORT, l4DstPortUnsigned),
                                      new InfoElementValueWrapper(SnmpInfoElements.IPV4_DST_ADDR, dstIpAddress),
                                      new InfoElementValueWrapper(SnmpInfoElements.IPV4_SRC_ADDR, srcIpAddress),
                                      new InfoElementValueWrapper(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS, avcNewConnectionsUnsigned)
                                      );

                                  final Pair<List<InfoElementId>, List<InfoElementValueWrapper>> orderedList = AlertFlexRecordHelper.createOrderedInfoElementValueWrapperList(infoElements, getIdentifierInfoElements(), isOptionsRecord);

                                  final DataRecordBuilder alertStoreDataRecordBuilder = getSequentialDataRecordBuilder(orderedList.getFirst(), orderedList.getSecond(), isOptionsRecord, exporterId, dataRecord.getTemplateId(), sourcePort, destPort, sourceId, flowVersion, Triggers.NETFLOW_AVC_NETWORK_DELAY);
                                  final DataRecord alertRecord = AlertFlexRecordHelper.generateNetflowDataRecordSequential(alertStoreDataRecordBuilder, orderedList.getSecond(), exporterId);
                                  // The alert is built but its result is not kept.
                                  generateAlert(Triggers.NETFLOW_AVC_NETWORK_DELAY.getId(), triggerConfig, triggerDescriptor, AlertDirection.NONE, alertRecord, hostName, deviceAddress, appName, srcIpAddress, dstIpAddress, l4DstPortUnsigned.intValue(), avcNetworkDelayValue);
                              }
                          }
                      }
                  }

                  if (isTriggerAvcRetransCountEnabled) {

                      final FlowAlertProcessingTriggerConfigMatcherMetaData match = retransmissionMatcher.match(dataRecord, inputInterface, outputInterface, inputInterfaceInfoElement, outputInterfaceInfoElement);
                      final TriggerConfig triggerConfig = match.getTriggerConfig();
                      final TriggerDescriptor triggerDescriptor = match.getTriggerDescriptor();
                      inputInterface = match.getInputInterface();
                      outputInterface = match.getOutputInterface();

                      // Read regardless of whether the matcher returned a config and a descriptor.
                      final UnsignedInteger avcRetransUnsigned = dataRecord.readFieldValue(artCountRetransmissions);
                      final Long avcRetrans = avcRetransUnsigned.longValue();

                      // This uses the isAlert overload that takes the trigger id and value, not
                      // the config and descriptor.
                      if (null != triggerConfig && null != triggerDescriptor && isAlert(Triggers.NETFLOW_AVC_RETRANS_COUNT.getId(), avcRetrans)) {
                          if (null == srcIpAddress) {
                              srcIpAddress = dataRecord.readFieldValue(srcIpInfoElement);
                          }
                          if (null == dstIpAddress) {
                              dstIpAddress = dataRecord.readFieldValue(dstIpInfoElement);
                          }
                          if (null == l4DstPortUnsigned) {
                              l4DstPortUnsigned = dataRecord.readFieldValue(l4DstPort);
                          }
                          if (null == appTag) {
                              appTag = dataRecord.readFieldValueOrNull(applicationTagInfoElement);
                          }

                          final Pair<ByteBuffer, String> processedApplicationInfo = processApplicationInfo(appTag, dataRecord);
                          appTag = processedApplicationInfo.getFirst();
                          appName = processedApplicationInfo.getSecond();

                          if (hostName == null && deviceAddress == null) {
                              final Pair<String, Ipv4Address> deviceNameAndAddress = getDeviceNameAndAddress(exporterId);
                              hostName = deviceNameAndAddress.getFirst();
                              deviceAddress = deviceNameAndAddress.getSecond();
                          }

                          updateIdentifierInfoElements(dataRecord, exporterId, dataRecord.getTemplateId(), sourcePort, destPort, sourceId, flowVersion);

                          final List<InfoElementValueWrapper> infoElements = Arrays.asList(
                              new InfoElementValueWrapper(SnmpInfoElements.APPLICATION_ID, appTag),
                              new InfoElementValueWrapper(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS, avcRetransUnsigned),
                              new InfoElementValueWrapper(SnmpInfoElements.L4_DST_PORT, l4DstPortUnsigned),
                              new InfoElementValueWrapper(SnmpInfoElements.IPV4_DST_ADDR, dstIpAddress),
                              new InfoElementValueWrapper(SnmpInfoElements.IPV4_SRC_ADDR, srcIpAddress)
                              );

                          final Pair<List<InfoElementId>, List<InfoElementValueWrapper>> orderedList = AlertFlexRecordHelper.createOrderedInfoElementValueWrapperList(infoElements, getIdentifierInfoElements(), isOptionsRecord);

                          final DataRecordBuilder alertStoreDataRecordBuilder = getSequentialDataRecordBuilder(orderedList.getFirst(), orderedList.getSecond(), isOptionsRecord, exporterId, dataRecord.getTemplateId(), sourcePort, destPort, sourceId, flowVersion, Triggers.NETFLOW_AVC_RETRANS_COUNT);
                          final DataRecord alertRecord = AlertFlexRecordHelper.generateNetflowDataRecordSequential(alertStoreDataRecordBuilder, orderedList.getSecond(), exporterId);
                          // As above, the generated alert is discarded.
                          generateAlert(Triggers.NETFLOW_AVC_RETRANS_COUNT.getId(), triggerConfig, triggerDescriptor, AlertDirection.NONE, alertRecord, hostName, deviceAddress, appName, srcIpAddress, dstIpAddress, l4DstPortUnsigned.intValue(), avcRetrans);
                      }
                  }
              }
              else {
                  // Same options handling as the main path: store the option record, then map the
                  // tag to the name for this exporter.
                  final ByteBuffer applicationTagByteBuffer = dataRecord.readFieldValue(applicationTagInfoElement);
                  final String appName = dataRecord.readFieldValue(applicationNameInfoElement);
                  final DataRecord generateNetflowDataRecord = AlertFlexRecordHelper.generateApplicationOptionRecord(exporterId, appName, applicationTagByteBuffer);

                  updateOptionsRecord(generateNetflowDataRecord);

                  appTagNameMap.put(new ImmutablePair<ExporterId, ByteBuffer>(exporterId, applicationTagByteBuffer), appName);
              }
        } catch (Exception e) {
            // Errors are logged with the exporter id, as in the main path.
            LOGGER.error("error processing " + exporterId, e);
        }
    }

        @Override
        public void processTemplateRecord(final TemplateRecord templateRecord) {
        }

        @Override
        public void processTemplate(final Template template) {
            // Hands the template, together with the exporter, ports, source id and flow version
            // from the last initPacketProcessing, to the inherited removeTemplate.
            removeTemplate(template, exporterId, sourcePort, destPort, sourceId, flowVersion);
        }
    }
}
