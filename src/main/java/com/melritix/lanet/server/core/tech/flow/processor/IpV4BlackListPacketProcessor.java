/*
 * Raises alerts for flow records whose IPv4 source or destination address is blacklisted, with one
 * alert for each blacklisted side. accept decodes a raw packet, primes the single inner processor
 * with that packet's exporter, ports, flow version and source id, then calls processPacket, which
 * calls back processDataRecord for each flow record and processTemplate for each template. The
 * inner processor's fields are shared by all accept calls, so initProcessPacket must run before
 * each processPacket call to replace the previous packet's context. Templates are kept in
 * templateCache, separated by exporter and ports.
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

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpV4BlackListPacketProcessor extends FlowAlertingProcessor {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The single trigger this processor serves; it is passed to the superclass and is the trigger
	 * under which every alert here is raised.
	 */
	public static final ImmutableList<TriggerId> TRIGGER_IDS =
			CollectionUtils.toImmutableList( new TriggerId[] { Triggers.NETFLOW_BLACKLISTED_ADDRESS.getId() } );	
	
	private final IpAddressProperties ipAddressProperties;
	private final TemplateCache templateCache;
	/**
	 * Set in the constructor so that processPacket handles only records whose template carries
	 * both the source and the destination IPv4 address elements.
	 */
	private final TemplateFilter reqFieldFilter;
	
	/**
	 * Only these two structure types reach the callbacks; processPacket skips all other structures
	 * in the packet.
	 */
	private static final Set<StructureType> PROCESSED_STRUCTURES = EnumSet.of(
			StructureType.FLOW_RECORD,
			StructureType.FLOW_TEMPLATE_RECORD
			);
	
	/**
	 * Looked up once at construction; processDataRecord asks it for the trigger config that
	 * applies to each record.
	 */
	private final FlowAlertProcessingTriggerConfigMatcher matcher;
	/**
	 * One instance is reused for every packet, and its fields hold the context of the packet in
	 * progress.
	 */
	private final Ipv4BlacklistFlowPacketProcessor packetProcessor;
	private final ExporterPacketErrorHandler errorHandler;
	
	public IpV4BlackListPacketProcessor(
			final IpAddressProperties ipAddressProperties, 
			final AlertsManager alertsManager, 
			final AlertingProcessorDeviceCache alertingDeviceCache,
			final Map<TriggerId, FlowAlertProcessingTriggerConfigMatcher> processMap,
			final ExporterPacketErrorHandler errorHandler
			) {
		// The superclass receives the process map here, so getMatcher can only be called after
		// this line.
		super(alertsManager, TRIGGER_IDS,  alertingDeviceCache, processMap);
		this.templateCache = new TemplateCache();
		ValidationUtils.checkNull(errorHandler);
		this.errorHandler = errorHandler;
		this.ipAddressProperties = ipAddressProperties;
		// Each required element is passed through makeIpFixAndNetflow, so the filter covers both
		// the IPFIX and the NetFlow forms of the two addresses.
		final List<InfoElementId> reqIpfixInfoElementIds = Arrays.asList(
				SnmpInfoElements.IPV4_SRC_ADDR.getId(),
				SnmpInfoElements.IPV4_DST_ADDR.getId());
		reqFieldFilter = new RequiredInfoElementSetsFilter(SnmpInfoElements.makeIpFixAndNetflow(reqIpfixInfoElementIds));
		packetProcessor = new Ipv4BlacklistFlowPacketProcessor();
		
		matcher = getMatcher(Triggers.NETFLOW_BLACKLISTED_ADDRESS.getId());
	}
	
	/**
	 * A null address raises IllegalArgumentException; processDataRecord catches it, so a record
	 * without a readable address is logged and skipped instead of stopping the packet.
	 */
	private boolean isBlacklisted(final IpAddress ipAddress) {
		if(ipAddress == null) {
			 throw new IllegalArgumentException("ipAddressString is null");
		}
		return ipAddressProperties.isBlacklisted(ipAddress);
	}

	@Override
	public void accept(final RawFlowPacket rawPacket) {
		final BandPath<String, ExporterId> bandPath = rawPacket.getBandPath();
		final int sourcePort = rawPacket.getSourcePort();
		final int destPort = rawPacket.getDestPort();
		try {
			// The cache is chosen by band path and both ports, so templates from different
			// exporters or port pairs never resolve each other's records.
			final ExporterTemplateCache exporterCache = templateCache.getExporterTemplateCache(rawPacket.getBandPath(), sourcePort, destPort);

			final FlowPacket flowPacket = FlowPackets.interpret(rawPacket.getPacketData(), errorHandler.getErrorHandler(bandPath));
			final FlowVersion flowVersion = flowPacket.getFlowVersion();
			final int sourceId = flowPacket.getSourceId();
			// Must come before processPacket, because the callbacks read the exporter, ports,
			// version and source id stored here.
			packetProcessor.initProcessPacket(bandPath.getBand(), sourcePort, destPort, flowVersion, sourceId);
			
			flowPacket.processPacket(packetProcessor, PROCESSED_STRUCTURES, exporterCache, reqFieldFilter, 
					null, bandPath, rawPacket.getTimeMillis(), errorHandler.getErrorHandler(bandPath));
		} catch(final Exception e) {
			// Any decode or processing failure is logged with the band path and drops the rest of
			// that packet; nothing is rethrown to the caller.
			LOGGER.error("error processing "+bandPath,e);
		}
	}
	
	
	/**
	 * Declared as an inner, non-static class so it can use the outer matcher, isBlacklisted and
	 * the superclass alert and record-building methods directly.
	 */
	private class Ipv4BlacklistFlowPacketProcessor implements FlowPacketProcessor {
		private ExporterId exporterId;
		private int sourcePort;
		private int destPort;
		private FlowVersion flowVersion;
		private InfoElement<Ipv4Address> srcInfo;
		private InfoElement<Ipv4Address> dstInfo;
		private InfoElement<UnsignedInteger> inputInterfaceInfoElement;
		private InfoElement<UnsignedInteger> outputInterfaceInfoElement;
		private int sourceId;
		/**
		 * Ensures the device is looked up at most once per packet; initProcessPacket clears it,
		 * and a null deviceNameAndAddress after the check means no device was found.
		 */
		private boolean deviceInfoChecked = false;
		private Pair<String, Ipv4Address> deviceNameAndAddress = null;
		private Ipv4Address deviceAddress = null;
		private String hostName = null;

		public void initProcessPacket(final ExporterId exporterId, final int srcPort, 
				final int dstPort, final FlowVersion flowVersion, final int sourceId) 
						throws InvalidDataException {
			this.exporterId = exporterId;
			this.sourcePort = srcPort;
			this.destPort = dstPort;
			this.flowVersion = flowVersion;
			this.sourceId = sourceId;
			
			// IPFIX reads the standard element definitions, and every other version reads the V9
			// variants, so record fields are decoded to match the packet's version.
			if(flowVersion == FlowVersion.IPFIX ) {
				srcInfo = SnmpInfoElements.IPV4_SRC_ADDR;  
				dstInfo = SnmpInfoElements.IPV4_DST_ADDR;
				inputInterfaceInfoElement = SnmpInfoElements.INTERFACE_INDEX;
				outputInterfaceInfoElement = SnmpInfoElements.OUTPUT_SNMP;
			} else {
				srcInfo = ProcessesorSnmpInfoElements.IPV4_SRC_ADDR_V9;  
				dstInfo = ProcessesorSnmpInfoElements.IPV4_DST_ADDR_V9;
				inputInterfaceInfoElement = ProcessesorSnmpInfoElements.INTERFACE_INDEX_V9;
				outputInterfaceInfoElement = ProcessesorSnmpInfoElements.OUTPUT_SNMP_V9;
			}
			// Resetting here forces a new device lookup for each packet, because the exporter may
			// differ from the previous one.
			deviceInfoChecked = false;
		}
		
		@Override
		public void processDataRecord(final DataRecord dataRecord) {
			// Records that are not flow records carry no addresses to check and are ignored.
			if(!dataRecord.isFlowRecord()) {
				return;
			}
			try {
				// The interface elements let the matcher judge the record by its input and output
				// interfaces; a missing config or descriptor means no trigger applies, so the
				// addresses are never read.
				final FlowAlertProcessingTriggerConfigMatcherMetaData match = matcher.match(dataRecord, null, null, inputInterfaceInfoElement, outputInterfaceInfoElement);
				final TriggerConfig triggerConfig = match.getTriggerConfig();
				final TriggerDescriptor triggerDescriptor = match.getTriggerDescriptor();
				if(triggerConfig == null || triggerDescriptor == null) {
					return;
				}
			
				final IpAddress srcIpAddr = dataRecord.readFieldValue(srcInfo);
				final IpAddress dstIpAddr = dataRecord.readFieldValue(dstInfo);
			
				final boolean isSrcBlackListed = isBlacklisted(srcIpAddr);
				final boolean isDestBlackListed = isBlacklisted(dstIpAddr);
				// The device lookup below happens only when at least one address is blacklisted,
				// so records that raise no alert cost no lookup.
				if(!isSrcBlackListed && !isDestBlackListed) {
					return;
				}
				
				// lazy get of device info
				final boolean isOptionsRecord = false;
				// When the first lookup fails, every later blacklisted record in the same packet
				// takes the else branch and is logged and skipped, without a second lookup.
				if(!deviceInfoChecked) {
					deviceInfoChecked = true;
					deviceNameAndAddress = getDeviceNameAndAddress(exporterId);
					if(deviceNameAndAddress == null) {
						LOGGER.error("no device found for exporterId: "+exporterId);
						return;
					}
					hostName = deviceNameAndAddress.getFirst();
					deviceAddress = deviceNameAndAddress.getSecond();
				} else {
					if(deviceNameAndAddress == null) {
						//no device found
						LOGGER.error("no device found for exporterId: "+exporterId);
						return;
					}
				}
	
				// Clears the identifier state before this record's identifiers are gathered, so
				// values from a previous record are not carried into its alerts.
				resetIdentifierCheck();
				final int templateId = dataRecord.getTemplateId();
				// Source and destination are checked independently; for example, a flow between
				// two blacklisted addresses passes both tests and produces two alerts, each naming
				// one address.
				if(isSrcBlackListed) {
					final String srcIpAddrFormat = srcIpAddr.format();
					// Refreshes the identifier elements from this record before
					// getIdentifierInfoElements is read, so the alert record carries this flow's
					// identifying fields.
					updateIdentifierInfoElements(dataRecord, exporterId, templateId, sourcePort, destPort, sourceId, flowVersion);
					final List<InfoElementValueWrapper> list = 
							Arrays.asList(
								new InfoElementValueWrapper(SnmpInfoElements.ALERT_BLACKLISTED_IP, srcIpAddrFormat),
								new InfoElementValueWrapper(SnmpInfoElements.IPV4_SRC_ADDR, srcIpAddr)
							);
					// Merges the blacklisted-IP value and the address element with the identifier
					// elements, giving matching lists of element ids and values in a fixed order.
					final Pair<List<InfoElementId>, List<InfoElementValueWrapper>> orderedList = AlertFlexRecordHelper.createOrderedInfoElementValueWrapperList(list, getIdentifierInfoElements(), isOptionsRecord);
					// The builder takes the ordered ids together with the packet context and
					// trigger, and the same ordered values then fill the record in sequence, so
					// the two lists must stay aligned.
					final DataRecordBuilder alertStoreDataRecordBuilder =
						getSequentialDataRecordBuilder(orderedList.getFirst(), orderedList.getSecond(), isOptionsRecord, exporterId, templateId, sourcePort, destPort, sourceId, flowVersion, Triggers.NETFLOW_BLACKLISTED_ADDRESS);
					final DataRecord alertRecord = AlertFlexRecordHelper.generateNetflowDataRecordSequential(alertStoreDataRecordBuilder, orderedList.getSecond(), exporterId);
					// The alert carries the device host name and address from the lazy lookup,
					// plus the formatted blacklisted address.
					generateAlert(Triggers.NETFLOW_BLACKLISTED_ADDRESS.getId(),
							triggerConfig, triggerDescriptor,AlertDirection.UP,alertRecord,hostName, deviceAddress, srcIpAddrFormat);
				}
				if(isDestBlackListed) {
					final String dstIpAddrFormat = dstIpAddr.format();
					// Runs the identifier update again, so the destination alert is built from
					// freshly gathered identifiers rather than from state left by the source
					// branch.
					updateIdentifierInfoElements(dataRecord, exporterId, templateId, sourcePort, destPort, sourceId, flowVersion);
					final List<InfoElementValueWrapper> list = 
							Arrays.asList(
								new InfoElementValueWrapper(SnmpInfoElements.ALERT_BLACKLISTED_IP, dstIpAddrFormat),
								new InfoElementValueWrapper(SnmpInfoElements.IPV4_DST_ADDR, dstIpAddr)
							);
					final Pair<List<InfoElementId>, List<InfoElementValueWrapper>> orderedList = AlertFlexRecordHelper.createOrderedInfoElementValueWrapperList(list, getIdentifierInfoElements(), isOptionsRecord);
					final DataRecordBuilder alertStoreDataRecordBuilder =
						getSequentialDataRecordBuilder(orderedList.getFirst(), orderedList.getSecond(), isOptionsRecord, exporterId, templateId, sourcePort, destPort, sourceId, flowVersion, Triggers.NETFLOW_BLACKLISTED_ADDRESS);
					final DataRecord alertRecord = AlertFlexRecordHelper.generateNetflowDataRecordSequential(alertStoreDataRecordBuilder, orderedList.getSecond(), exporterId);
					generateAlert(Triggers.NETFLOW_BLACKLISTED_ADDRESS.getId(),
							triggerConfig, triggerDescriptor, AlertDirection.UP,alertRecord,hostName, deviceAddress, dstIpAddrFormat);
				}
			} catch(final Exception e) {
				// log and skip the record
				IpV4BlackListPacketProcessor.LOGGER.error(
					"error processing " + dataRecord.getExporterId(), e);
			}
		}
	
		@Override
		public void processTemplate(final Template template) {
			// Passes the template to removeTemplate together with the context of the packet in
			// progress, so the template is matched by exporter, ports, source id and version.
			removeTemplate(template, exporterId, sourcePort, destPort, sourceId, flowVersion);
		}
	
		/**
		 * Template records are still delivered because FLOW_TEMPLATE_RECORD is in
		 * PROCESSED_STRUCTURES, but they produce no alerts.
		 */
		@Override
		public void processTemplateRecord(final TemplateRecord templateRecord) {
			// template records are not processed
		}
	}
}
