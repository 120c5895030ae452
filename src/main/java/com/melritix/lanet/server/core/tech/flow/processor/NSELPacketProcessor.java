/*
 * Turns NetFlow v9 and IPFIX packets carrying NSEL firewall events into NETFLOW_NSEL_DENIED_EVENT
 * alerts. accept decodes each raw packet, looks up the exporter's template cache and resets the
 * one shared inner processor for that packet. It then walks the packet's templates and data
 * records through that processor. For every flow record whose fwEvent value is 3 and which matches
 * a trigger config, the processor reads addresses, ports, ACL ids and the extended event. It
 * builds an alert data record from them and raises the alert through the FlowAlertingProcessor
 * base.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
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
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFAclId;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFFwExtEvent;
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

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NSELPacketProcessor
  extends FlowAlertingProcessor
{
  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * The fixed trigger list handed to the base class, whatever triggers the caller enables.
   */
  public static final ImmutableList<TriggerId> TRIGGER_IDS = CollectionUtils.toImmutableList(new TriggerId[] { Triggers.NETFLOW_NSEL_DENIED_EVENT.getId() });
  
  /**
   * Holds templates per band path and port pair, so data records in later packets can be decoded
   * with templates sent earlier.
   */
  private final TemplateCache templateCache = new TemplateCache();
  private final TemplateFilter templateFilter;
  /**
   * Only flow records and flow template records are walked; options records in a packet are not
   * passed to the processor.
   */
  private static final Set<StructureType> PROCESSED_STRUCTURES = EnumSet.of(StructureType.FLOW_RECORD, StructureType.FLOW_TEMPLATE_RECORD);
  
  private final ImmutableSet<TriggerId> enabledTriggerIds;
  private final boolean isTriggerNselDeniedEventEnabled;
  private final FlowAlertProcessingTriggerConfigMatcher nselDeniedMatcher;
  /**
   * One instance serves every packet. Its per-packet fields are overwritten by
   * initPacketProcessiong, so that call must come before processPacket for each packet.
   */
  private final NSELFlowPacketProcessor processor = new NSELFlowPacketProcessor();
  private final ExporterPacketErrorHandler errorHandler;
  
  public NSELPacketProcessor(AlertsManager alertsManager, Set<TriggerId> enabledTriggerIds, AlertingProcessorDeviceCache alertingDeviceCache, Map<TriggerId, FlowAlertProcessingTriggerConfigMatcher> processMap, ExporterPacketErrorHandler errorHandler)
  {
    // The base class always gets TRIGGER_IDS; the caller's enabled set only decides below whether
    // denied-event alerts are produced at all.
    super(alertsManager, TRIGGER_IDS, alertingDeviceCache, processMap);
    ValidationUtils.checkNull(errorHandler);
    this.errorHandler = errorHandler;
    this.enabledTriggerIds = CollectionUtils.toImmutableSet(enabledTriggerIds);
    // Computed once, so processDataRecord checks a boolean instead of searching the set for each
    // record.
    this.isTriggerNselDeniedEventEnabled = this.enabledTriggerIds.contains(Triggers.NETFLOW_NSEL_DENIED_EVENT.getId());
    
    List<InfoElementId> reqIpfixInfoElementIds = Arrays.asList(new InfoElementId[] { SnmpInfoElements.FW_EVENT.getId() });
    // The FW_EVENT id is given in both its IPFIX and NetFlow forms through makeIpFixAndNetflow, so
    // templates of either version can pass the filter.
    this.templateFilter = new RequiredInfoElementSetsFilter(SnmpInfoElements.makeIpFixAndNetflow(reqIpfixInfoElementIds));
    
    Map<TriggerId, FlowAlertProcessingTriggerConfigMatcher> matchers = new HashMap<>();
    
    // Looked up once from the base class by trigger id; processDataRecord uses it to find the
    // matching trigger config and descriptor.
    this.nselDeniedMatcher = getMatcher(Triggers.NETFLOW_NSEL_DENIED_EVENT.getId());
  }
  
  @Override
  public void accept(RawFlowPacket rawPacket)
  {
    try
    {
      BandPath<String, ExporterId> bandPath = rawPacket.getBandPath();
      // Errors met while decoding are reported to the error handler belonging to this packet's
      // band path.
      FlowPacket flowPacket = FlowPackets.interpret(rawPacket.getPacketData(), this.errorHandler.getErrorHandler(bandPath));
      
      FlowVersion flowVersion = flowPacket.getFlowVersion();
      int sourcePort = rawPacket.getSourcePort();
      int destPort = rawPacket.getDestPort();
      int sourceId = flowPacket.getSourceId();
      
      // The cache key includes both ports, so one exporter sending from different ports keeps
      // separate template sets.
      ExporterTemplateCache nselExporterCache = this.templateCache.getExporterTemplateCache(rawPacket.getBandPath(), sourcePort, destPort);
      // Device name and address are passed as null on purpose: processDataRecord looks them up
      // only when a record actually raises an alert.
      this.processor.initPacketProcessiong(bandPath.getBand(), null, null, flowVersion, sourcePort, destPort, sourceId);
      // Calls back into processor for each template and data record of the listed structure types,
      // decoding data with the exporter's cached templates.
      flowPacket.processPacket(this.processor, PROCESSED_STRUCTURES, nselExporterCache, this.templateFilter, null, bandPath, rawPacket.getTimeMillis(), this.errorHandler.getErrorHandler(bandPath));
    }
    catch (Exception e)
    {
      // Any failure drops the rest of this packet and is only logged; the next packet is still
      // processed.
      LOGGER.error("error processing" + ExporterId.toDeviceSerialNoException(rawPacket.getExporterId()), e);
    }
  }
  
  /**
   * Holds the context of the packet in progress (exporter, version, ports, source id) plus the
   * info elements that fit that flow version.
   */
  private class NSELFlowPacketProcessor
    implements FlowPacketProcessor
  {
    private ExporterId exporterId;
    private String deviceName;
    private Ipv4Address deviceAddress;
    private FlowVersion flowVersion;
    private int sourcePort;
    private int destPort;
    private int sourceId;
    
    private InfoElement<UnsignedByte> fwEventInfoElement;
    private InfoElement<UnsignedShort> fwExtEventInfoElement;
    private InfoElement<Ipv4Address> srcAddrInfoElement;
    private InfoElement<Ipv4Address> dstAddrInfoElement;
    private InfoElement<UnsignedShort> srcPortInfoElement;
    private InfoElement<UnsignedShort> dstPortInfoElement;
    private InfoElement<ByteBuffer> ingressAclIdInfoElement;
    private InfoElement<ByteBuffer> egressAclIdInfoElement;
    private InfoElement<UnsignedInteger> inputInterfaceInfoElement;
    private InfoElement<UnsignedInteger> outputInterfaceInfoElement;
    
    private NSELFlowPacketProcessor() {}
    
    /**
     * Stores the packet context and chooses the info elements used to read fields, because IPFIX
     * and v9 records carry the same data under different element definitions.
     */
    public void initPacketProcessiong(ExporterId exporterId, String deviceName, Ipv4Address deviceAddress, FlowVersion flowVersion, int sourcePort, int destPort, int sourceId)
    {
      this.exporterId = exporterId;
      this.deviceName = deviceName;
      this.deviceAddress = deviceAddress;
      this.flowVersion = flowVersion;
      this.sourcePort = sourcePort;
      this.destPort = destPort;
      this.sourceId = sourceId;
      // Only IPFIX uses the SnmpInfoElements definitions; every other version, v9 included, uses
      // the _V9 set.
      if (FlowVersion.IPFIX == flowVersion)
      {
        this.fwEventInfoElement = SnmpInfoElements.FW_EVENT;
        this.fwExtEventInfoElement = SnmpInfoElements.FW_EXT_EVENT;
        this.srcAddrInfoElement = SnmpInfoElements.IPV4_SRC_ADDR;
        this.dstAddrInfoElement = SnmpInfoElements.IPV4_DST_ADDR;
        this.srcPortInfoElement = SnmpInfoElements.L4_SRC_PORT;
        this.dstPortInfoElement = SnmpInfoElements.L4_DST_PORT;
        this.ingressAclIdInfoElement = SnmpInfoElements.INGRESS_ACL_ID;
        this.egressAclIdInfoElement = SnmpInfoElements.EGRESS_ACL_ID;
        this.inputInterfaceInfoElement = SnmpInfoElements.INTERFACE_INDEX;
        this.outputInterfaceInfoElement = SnmpInfoElements.OUTPUT_SNMP;
      }
      else
      {
        this.fwEventInfoElement = ProcessesorSnmpInfoElements.FW_EVENT_V9;
        this.fwExtEventInfoElement = ProcessesorSnmpInfoElements.FW_EXT_EVENT_V9;
        this.srcAddrInfoElement = ProcessesorSnmpInfoElements.IPV4_SRC_ADDR_V9;
        this.dstAddrInfoElement = ProcessesorSnmpInfoElements.IPV4_DST_ADDR_V9;
        this.srcPortInfoElement = ProcessesorSnmpInfoElements.L4_SRC_PORT_V9;
        this.dstPortInfoElement = ProcessesorSnmpInfoElements.L4_DST_PORT_V9;
        this.ingressAclIdInfoElement = ProcessesorSnmpInfoElements.INGRESS_ACL_ID_V9;
        this.egressAclIdInfoElement = ProcessesorSnmpInfoElements.EGRESS_ACL_ID_V9;
        this.inputInterfaceInfoElement = ProcessesorSnmpInfoElements.INTERFACE_INDEX_V9;
        this.outputInterfaceInfoElement = ProcessesorSnmpInfoElements.OUTPUT_SNMP_V9;
      }
    }
    
    @Override
    public void processTemplate(Template template)
    {
      // Hands each template from the packet to the enclosing class's removeTemplate, along with
      // the current packet's exporter, ports, source id and version.
      NSELPacketProcessor.this.removeTemplate(template, this.exporterId, this.sourcePort, this.destPort, this.sourceId, this.flowVersion);
    }
    
    @Override
    public void processTemplateRecord(TemplateRecord templateRecord) {}
    
    @Override
    public void processDataRecord(DataRecord dataRecord)
    {
      // Records other than flow records are ignored before any trigger state is touched.
      if (!dataRecord.isFlowRecord()) {
        return;
      }
      try
      {
        boolean isOptionsRecord = false;
        
        // Runs for every flow record, even when the denied-event trigger is disabled.
        NSELPacketProcessor.this.resetIdentifierCheck();
        if (!NSELPacketProcessor.this.isTriggerNselDeniedEventEnabled) {
          return;
        }
        // The interface elements depend on the version, so the matcher reads the right fields for
        // the record's format.
        FlowAlertProcessingTriggerConfigMatcherMetaData match = NSELPacketProcessor.this.nselDeniedMatcher.match(dataRecord, null, null, this.inputInterfaceInfoElement, this.outputInterfaceInfoElement);
        
        TriggerConfig triggerConfig = match.getTriggerConfig();
        TriggerDescriptor triggerDescriptor = match.getTriggerDescriptor();
        // No matching config or descriptor means no alert is wanted for this record.
        if ((triggerConfig == null) || (triggerDescriptor == null)) {
          return;
        }
        UnsignedByte fwEventCodeUnsigned = dataRecord.readFieldValueOrNull(this.fwEventInfoElement);
        if (fwEventCodeUnsigned == null) {
          return;
        }
        int fwEventCode = fwEventCodeUnsigned.intValue();
        // Records without fwEvent, or with any code other than 3, end here without logging.
        if (fwEventCode != 3) {
          return;
        }
        // Read as raw bytes rather than as a typed value; FFFwExtEvent parses them further down.
        ByteBuffer fwExtEvBb = dataRecord.getFieldDataOrNull(this.fwExtEventInfoElement.getId());
        if (fwExtEvBb == null)
        {
          NSELPacketProcessor.LOGGER.error(String.format("Data record missing element: %2$s (%1$s)", new Object[] { this.exporterId, this.fwExtEventInfoElement }));
          return;
        }
        // From here on a required field that is missing is logged with the exporter id and the
        // element, and the record is dropped without an alert.
        IpAddress srcIpAddress = (IpAddress)dataRecord.readFieldValueOrNull(this.srcAddrInfoElement);
        if (srcIpAddress == null)
        {
          NSELPacketProcessor.LOGGER.error(String.format("Data record missing element: %2$s (%1$s)", new Object[] { this.exporterId, this.srcAddrInfoElement }));
          return;
        }
        IpAddress dstIpAddress = (IpAddress)dataRecord.readFieldValueOrNull(this.dstAddrInfoElement);
        if (dstIpAddress == null)
        {
          NSELPacketProcessor.LOGGER.error(String.format("Data record missing element: %2$s (%1$s)", new Object[] { this.exporterId, this.dstAddrInfoElement }));
          return;
        }
        UnsignedShort srcPortUnsigned = dataRecord.readFieldValueOrNull(this.srcPortInfoElement);
        if (srcPortUnsigned == null)
        {
          NSELPacketProcessor.LOGGER.error(String.format("Data record missing element: %2$s (%1$s)", new Object[] { this.exporterId, this.srcPortInfoElement }));
          return;
        }
        UnsignedShort dstPortUnsigned = dataRecord.readFieldValueOrNull(this.dstPortInfoElement);
        if (dstPortUnsigned == null)
        {
          NSELPacketProcessor.LOGGER.error(String.format("Data record missing element: %2$s (%1$s)", new Object[] { this.exporterId, this.dstPortInfoElement }));
          return;
        }
        ByteBuffer aclIngressId = dataRecord.readFieldValueOrNull(this.ingressAclIdInfoElement);
        if (aclIngressId == null)
        {
          NSELPacketProcessor.LOGGER.error(String.format("Data record missing element: %2$s (%1$s)", new Object[] { this.exporterId, this.ingressAclIdInfoElement }));
          return;
        }
        ByteBuffer aclEgressId = dataRecord.readFieldValueOrNull(this.egressAclIdInfoElement);
        if (aclEgressId == null)
        {
          NSELPacketProcessor.LOGGER.error(String.format("Data record missing element: %2$s (%1$s)", new Object[] { this.exporterId, this.egressAclIdInfoElement }));
          return;
        }
        // The unsigned wrapper keeps ports above 32767 correct: a port field of 0xFFFF becomes
        // 65535, not -1.
        Integer srcPort = Integer.valueOf(srcPortUnsigned.intValue());
        Integer dstPort = Integer.valueOf(dstPortUnsigned.intValue());
        
        FFFwExtEvent ffwee = null;
        String fwExt;
        // If the bytes cannot be parsed, the alert is still raised with an empty text; the two ACL
        // id parses below fall back the same way.
        try
        {
          ffwee = new FFFwExtEvent(fwExtEvBb.toByteArray());
          fwExt = ffwee.getObjectValue();
        }
        catch (Exception e)
        {
          fwExt = "";
        }
        String ingressAclId;
        try
        {
          FFAclId inAclId = new FFAclId(aclIngressId.toByteArray());
          ingressAclId = inAclId.getObjectValue();
        }
        catch (Exception e)
        {
          ingressAclId = "";
        }
        String egressAclId;
        try
        {
          FFAclId outAclId = new FFAclId(aclEgressId.toByteArray());
          egressAclId = outAclId.getObjectValue();
        }
        catch (Exception e)
        {
          egressAclId = "";
        }
        // Both fields are null after initPacketProcessiong, so the first alerting record of a
        // packet does the lookup and later records in that packet reuse it.
        if ((this.deviceName == null) && (this.deviceAddress == null))
        {
          Pair<String, Ipv4Address> deviceNameAndAddress = NSELPacketProcessor.this.getDeviceNameAndAddress(this.exporterId);
          this.deviceName = deviceNameAndAddress.getFirst();
          this.deviceAddress = deviceNameAndAddress.getSecond();
        }
        int templateId = dataRecord.getTemplateId();
        // Uses the record's own template id and source id, so identifier fields are taken from the
        // template that actually described this record.
        NSELPacketProcessor.this.updateIdentifierInfoElements(dataRecord, this.exporterId, templateId, this.sourcePort, this.destPort, dataRecord.getSourceId(), this.flowVersion);
        
        // Values are stored under the IPFIX element ids whatever the packet version. For example,
        // a v9 source address read via IPV4_SRC_ADDR_V9 lands under IPV4_SRC_ADDR, so every alert
        // record has the same layout.
        List<InfoElementValueWrapper> list = Arrays.asList(new InfoElementValueWrapper[] { new InfoElementValueWrapper(SnmpInfoElements.EGRESS_ACL_ID, aclEgressId), new InfoElementValueWrapper(SnmpInfoElements.INGRESS_ACL_ID, aclIngressId), new InfoElementValueWrapper(SnmpInfoElements.L4_DST_PORT, dstPortUnsigned), new InfoElementValueWrapper(SnmpInfoElements.L4_SRC_PORT, srcPortUnsigned), new InfoElementValueWrapper(SnmpInfoElements.IPV4_DST_ADDR, dstIpAddress), new InfoElementValueWrapper(SnmpInfoElements.IPV4_SRC_ADDR, srcIpAddress), new InfoElementValueWrapper(SnmpInfoElements.FW_EXT_EVENT, new UnsignedShort(ffwee.getRawValue())) });
        
        // Puts the alert values and the identifier elements gathered above into one order,
        // returning the element ids and the matching values as a pair.
        Pair<List<InfoElementId>, List<InfoElementValueWrapper>> orderedList = AlertFlexRecordHelper.createOrderedInfoElementValueWrapperList(list, NSELPacketProcessor.this.getIdentifierInfoElements(), isOptionsRecord);
        
        // Builds the alert-store record for NETFLOW_NSEL_DENIED_EVENT, tagged with this packet's
        // exporter, ports, source id and version.
        DataRecordBuilder alertStoreDataRecordBuilder = NSELPacketProcessor.this.getSequentialDataRecordBuilder((List)orderedList.getFirst(), (List)orderedList.getSecond(), isOptionsRecord, this.exporterId, templateId, this.sourcePort, this.destPort, this.sourceId, this.flowVersion, Triggers.NETFLOW_NSEL_DENIED_EVENT);
        
        DataRecord alertRecord = AlertFlexRecordHelper.generateNetflowDataRecordSequential(alertStoreDataRecordBuilder, (List)orderedList.getSecond(), this.exporterId);
        
        // Always raised with direction UP; the parsed texts, addresses and ports supply the
        // alert's details.
        NSELPacketProcessor.this.generateAlert(Triggers.NETFLOW_NSEL_DENIED_EVENT.getId(), triggerConfig, triggerDescriptor, AlertDirection.UP, alertRecord, this.deviceName, this.deviceAddress, fwExt, srcIpAddress, srcPort, dstIpAddress, dstPort, ingressAclId, egressAclId);
        
        return;
      }
      catch (Exception e)
      {
        // Any failure drops only this record; the packet's remaining records are still processed.
        NSELPacketProcessor.LOGGER.error("error processing " + dataRecord.getExporterId(), e);
      }
    }
  }
}
