/*
 * Scans IPv6 flow records for a source or destination address that the IP address properties mark
 * as blacklisted, and raises one alert for each blacklisted side. accept finds the template cache
 * for the packet's band path and ports, decodes the raw bytes into a FlowPacket, and primes the
 * single inner processor with that packet's exporter, ports, version and source id. It then lets
 * the packet push flow records and templates into that processor. Per-packet context lives in the
 * inner processor's fields, so initPacketProcessing must run before processPacket on every call.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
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
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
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
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacketProcessor;
import com.melritix.lanet.server.core.tech.flow.data.FlowPackets;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;
import com.melritix.lanet.server.core.tech.flow.data.flexible.TemplateCache;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredInfoElementSetsFilter;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpV6BlackListPacketProcessor extends FlowAlertingProcessor {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The only trigger this processor handles; passed to the superclass and used again for every
     * alert.
     */
    public static final ImmutableList<TriggerId> TRIGGER_IDS = CollectionUtils.toImmutableList(Triggers.NETFLOW_BLACKLISTED_ADDRESS.getId());

    /**
     * Limits processPacket to flow data records and flow template records.
     */
    private static final Set<StructureType> PROCESSED_STRUCTURES = EnumSet.of(StructureType.FLOW_RECORD, StructureType.FLOW_TEMPLATE_RECORD);

    private final IpAddressProperties ipAddressProperties;

    /**
     * Held for the instance's lifetime, so templates decoded from earlier packets stay available
     * when later packets are decoded.
     */
    private final TemplateCache templateCache = new TemplateCache();

    private final TemplateFilter reqFieldFilter;
    private final FlowAlertProcessingTriggerConfigMatcher matcher;

    /**
     * One instance is reused for every packet; its fields are overwritten by initPacketProcessing
     * on each accept call.
     */
    private final IpV6BlackListFlowPacketProcessor processor = new IpV6BlackListFlowPacketProcessor();

    private final ExporterPacketErrorHandler errorHandler;

    public IpV6BlackListPacketProcessor(
            IpAddressProperties ipAddressProperties, AlertsManager alertsManager, AlertingProcessorDeviceCache alertingDeviceCache,
            Map<TriggerId, FlowAlertProcessingTriggerConfigMatcher> processMap, ExporterPacketErrorHandler errorHandler) {

        super(alertsManager, TRIGGER_IDS, alertingDeviceCache, processMap);
        // Only the error handler is null-checked here; a null ipAddressProperties would fail
        // later, inside isBlacklisted.
        ValidationUtils.checkNull(errorHandler);
        this.errorHandler = errorHandler;
        this.ipAddressProperties = ipAddressProperties;

        // The filter is built from the IPv6 source and destination element ids, expanded by
        // makeIpFixAndNetflow, and processPacket uses it to choose which templates are handled.
        List<InfoElementId> reqIpfixInfoElementIds = Arrays.asList(SnmpInfoElements.IPV6_SRC_ADDR.getId(), SnmpInfoElements.IPV6_DST_ADDR.getId());
        this.reqFieldFilter = new RequiredInfoElementSetsFilter(SnmpInfoElements.makeIpFixAndNetflow(reqIpfixInfoElementIds));

        // Resolved once from the process map through the superclass and shared by every flow
        // record this instance sees.
        this.matcher = getMatcher(Triggers.NETFLOW_BLACKLISTED_ADDRESS.getId());
    }

    @Override
    public void accept(RawFlowPacket rawPacket) {

        // The band path keys the template cache, selects the error handler, and its band becomes
        // the exporter id.
        final BandPath<String, ExporterId> bandPath = rawPacket.getBandPath();

        final int sourcePort = rawPacket.getSourcePort();
        final int destPort = rawPacket.getDestPort();

        try {
            final ExporterTemplateCache exporterCache = templateCache.getExporterTemplateCache(
                    rawPacket.getBandPath(),
                    sourcePort,
                    destPort);

            final FlowPacket flowPacket = FlowPackets.interpret(rawPacket.getPacketData(),
                    errorHandler.getErrorHandler(bandPath));

            final FlowVersion flowVersion = flowPacket.getFlowVersion();
            final int sourceId = flowPacket.getSourceId();

            // Device name and address go in as null so that processDataRecord looks them up only
            // when a packet actually contains a blacklisted address.
            this.processor.initPacketProcessing(bandPath.getBand(), sourcePort, destPort, null, null, flowVersion, sourceId);

            flowPacket.processPacket(this.processor, PROCESSED_STRUCTURES, exporterCache, this.reqFieldFilter,
                    null,
                    bandPath, rawPacket.getTimeMillis(), errorHandler.getErrorHandler(bandPath));
        } catch (Exception e) {
            // Any exception from decoding or processing is logged with the band path and not
            // rethrown, so one bad packet ends only its own handling.
            LOGGER.error("error processing " + bandPath, e);
        }
    }

    /**
     * A null address throws; inside processDataRecord that exception is caught and logged, so a
     * record missing either address produces no alert, even if the other side is blacklisted.
     */
    private boolean isBlacklisted(IpAddress ipAddress) {
        if (ipAddress == null) throw new IllegalArgumentException("ipAddressString is null");

        return this.ipAddressProperties.isBlacklisted(ipAddress);
    }

    /**
     * Inner class, so it reads the outer matcher and isBlacklisted and calls the superclass alert
     * helpers directly.
     */
    private class IpV6BlackListFlowPacketProcessor implements FlowPacketProcessor {

        /**
         * Context for the packet currently being processed, set by initPacketProcessing.
         */
        private ExporterId exporterId;
        private int sourcePort;
        private int destPort;
        private String deviceName;
        private Ipv4Address deviceAddress;
        private FlowVersion flowVersion;
        private int sourceId;

        /**
         * Element definitions chosen by flow version, used to read the addresses and interface
         * indexes.
         */
        private InfoElement<Ipv6Address> srcAddr;
        private InfoElement<Ipv6Address> dstAddr;

        private InfoElement<UnsignedInteger> inputInterfaceInfoElement;
        private InfoElement<UnsignedInteger> outputInterfaceInfoElement;

        public IpV6BlackListFlowPacketProcessor() {
            super();
        }

        /**
         * Must be called before each packet is processed. It also replaces any device name and
         * address cached from the previous packet.
         */
        public void initPacketProcessing(ExporterId exporterId,
                                         int sourcePort,
                                         int destPort,
                                         String deviceName,
                                         Ipv4Address deviceAddress,
                                         FlowVersion flowVersion,
                                         int sourceId) {

            this.exporterId = exporterId;
            this.sourcePort = sourcePort;
            this.destPort = destPort;
            this.deviceName = deviceName;
            this.deviceAddress = deviceAddress;
            this.flowVersion = flowVersion;
            this.sourceId = sourceId;


            // IPFIX uses the standard elements; every other version falls to the V9 variants.
            if (FlowVersion.IPFIX == flowVersion) {
                srcAddr = SnmpInfoElements.IPV6_SRC_ADDR;
                dstAddr = SnmpInfoElements.IPV6_DST_ADDR;
                inputInterfaceInfoElement = SnmpInfoElements.INTERFACE_INDEX;
                outputInterfaceInfoElement = SnmpInfoElements.OUTPUT_SNMP;
            } else {
                srcAddr = ProcessesorSnmpInfoElements.IPV6_SRC_ADDR_V9;
                dstAddr = ProcessesorSnmpInfoElements.IPV6_DST_ADDR_V9;
                inputInterfaceInfoElement = ProcessesorSnmpInfoElements.INTERFACE_INDEX_V9;
                outputInterfaceInfoElement = ProcessesorSnmpInfoElements.OUTPUT_SNMP_V9;
            }
        }

        @Override
        public void processDataRecord(DataRecord dataRecord) {
            // Records that are not flow records are ignored without any logging.
            if (dataRecord.isFlowRecord()) {

                try {

                    // If either the trigger config or the descriptor in the match is null, the
                    // record is dropped before any address is read.
                    final FlowAlertProcessingTriggerConfigMatcherMetaData match = matcher.match(dataRecord, null, null,
                            inputInterfaceInfoElement,
                            outputInterfaceInfoElement);

                    final TriggerConfig triggerConfig = match.getTriggerConfig();
                    final TriggerDescriptor triggerDescriptor = match.getTriggerDescriptor();

                    if (triggerConfig == null || triggerDescriptor == null)
                        return;

                    // Always false, since only flow records reach this point.
                    final boolean isOptionsRecord = false;
                    final IpAddress srcIpAddr = dataRecord.readFieldValue(srcAddr);

                    final IpAddress dstIpAddr = dataRecord.readFieldValue(dstAddr);

                    // Both sides are evaluated before either alert is built, so both flags are
                    // known up front.
                    final boolean isSrcBlackListed = isBlacklisted(srcIpAddr);
                    final boolean isDestBlackListed = isBlacklisted(dstIpAddr);

                    if (!isSrcBlackListed && !isDestBlackListed) {
                        return;
                    }

                    final int templateId = dataRecord.getTemplateId();

                    // The device lookup runs at most once per packet while it returns a non-null
                    // value. If both values come back null, the next blacklisted record in the
                    // same packet looks them up again.
                    if (this.deviceName == null && this.deviceAddress == null) {
                        Pair<String, Ipv4Address> deviceNameAndAddress = getDeviceNameAndAddress(this.exporterId);
                        this.deviceName = deviceNameAndAddress.getFirst();
                        this.deviceAddress = deviceNameAndAddress.getSecond();
                    }

                    // The alert record holds the formatted address as the blacklisted-IP element
                    // plus the raw address under the source element, merged with the identifier
                    // elements taken from this record.
                    if (isSrcBlackListed) {
                        // Each alert branch resets and recomputes the identifier elements from the
                        // same record before building its own alert record.
                        resetIdentifierCheck();
                        updateIdentifierInfoElements(dataRecord, this.exporterId, templateId, this.sourcePort, this.destPort, dataRecord.getSourceId(), this.flowVersion);
                        List<InfoElementValueWrapper> alertElements = Arrays.asList(
                                new InfoElementValueWrapper(SnmpInfoElements.ALERT_BLACKLISTED_IP, srcIpAddr.format()),
                                new InfoElementValueWrapper(SnmpInfoElements.IPV6_SRC_ADDR, srcIpAddr));


                        // The pair holds the element ids first and their values second; both go to
                        // the builder, and the values are used again to fill the record.
                        Pair<List<InfoElementId>, List<InfoElementValueWrapper>> orderedList =
                                AlertFlexRecordHelper.createOrderedInfoElementValueWrapperList(alertElements, getIdentifierInfoElements(), isOptionsRecord);

                        DataRecordBuilder alertStoreDataRecordBuilder = getSequentialDataRecordBuilder(orderedList.getFirst(), orderedList.getSecond(), isOptionsRecord, exporterId, templateId, this.sourcePort, this.destPort, this.sourceId, this.flowVersion, Triggers.NETFLOW_BLACKLISTED_ADDRESS);

                        DataRecord alertRecord = AlertFlexRecordHelper.generateNetflowDataRecordSequential(alertStoreDataRecordBuilder, orderedList.getSecond(), this.exporterId);
                        generateAlert(Triggers.NETFLOW_BLACKLISTED_ADDRESS.getId(), triggerConfig, triggerDescriptor,
                                AlertDirection.UP, alertRecord, this.deviceName, this.deviceAddress,
                                srcIpAddr.format());
                    }

                    // When both addresses are blacklisted, two separate alerts are raised, one
                    // carrying each address. If the source alert throws, the catch below means
                    // this branch never runs.
                    if (isDestBlackListed) {
                        resetIdentifierCheck();
                        updateIdentifierInfoElements(dataRecord, this.exporterId, templateId, this.sourcePort, this.destPort, dataRecord.getSourceId(), this.flowVersion);
                        List<InfoElementValueWrapper> alertElements = Arrays.asList(
                                new InfoElementValueWrapper(SnmpInfoElements.ALERT_BLACKLISTED_IP, dstIpAddr.format()),
                                new InfoElementValueWrapper(SnmpInfoElements.IPV6_DST_ADDR, dstIpAddr));

                        Pair<List<InfoElementId>, List<InfoElementValueWrapper>> orderedList =
                                AlertFlexRecordHelper.createOrderedInfoElementValueWrapperList(alertElements, getIdentifierInfoElements(), isOptionsRecord);

                        DataRecordBuilder alertStoreDataRecordBuilder = getSequentialDataRecordBuilder(orderedList.getFirst(), orderedList.getSecond(), isOptionsRecord, exporterId, templateId, this.sourcePort, this.destPort, this.sourceId, this.flowVersion, Triggers.NETFLOW_BLACKLISTED_ADDRESS);

                        DataRecord alertRecord = AlertFlexRecordHelper.generateNetflowDataRecordSequential(alertStoreDataRecordBuilder, orderedList.getSecond(), this.exporterId);
                        generateAlert(Triggers.NETFLOW_BLACKLISTED_ADDRESS.getId(), triggerConfig, triggerDescriptor,
                                AlertDirection.UP, alertRecord, this.deviceName, this.deviceAddress,
                                dstIpAddr.format());
                    }

                } catch (Exception e) {
                    // Logged per record, so a failure on one record does not stop the remaining
                    // records of the packet.
                    LOGGER.error("error processing " + dataRecord.getExporterId(), e);
                }
            }
        }

        /**
         * Template records are deliberately ignored.
         */
        @Override
        public void processTemplateRecord(TemplateRecord templateRecord) {

        }

        @Override
        public void processTemplate(Template template) {
            // Passes each template to the superclass removeTemplate together with the current
            // packet's exporter, ports, source id and version.
            removeTemplate(template, this.exporterId, this.sourcePort, this.destPort, this.sourceId, this.flowVersion);
        }

    }
}
