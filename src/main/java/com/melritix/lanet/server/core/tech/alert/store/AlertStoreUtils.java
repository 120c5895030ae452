/*
 * Converts between alert records and Alert objects in both directions. createAlert and its bulk
 * wrappers convertToAlerts and processAlerts read the trigger id, severity and polarity from a
 * DataRecord, look up device details in the historical-info service, and build a trigger-specific
 * positional list of alert field values. They can also rebuild the record with an application name
 * added, caching the rebuilt templates by field-id list. Going the other way, createTemplate
 * builds an IPFIX template for an Alert and createAlertRecord fills it. createOptionsTemplate
 * rebuilds options templates, and the options mapping (keyed by identifier element lists) supplies
 * application, QoS and IP SLA names throughout.
 */
package com.melritix.lanet.server.core.tech.alert.store;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.alert.AlertField;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerIdImpl;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFAclId;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFApplicationTagTrafficClass;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFFwExtEvent;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrReason;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrStatus;
import com.melritix.lanet.commons.core.tech.alert.store.AlertFlexRecordHelper;
import com.melritix.lanet.commons.core.tech.alert.store.TemporaryEnums;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementValueWrapper;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.routing.EIGRPNeighborState;
import com.melritix.lanet.commons.remote.dto.routing.ISISNeighborState;
import com.melritix.lanet.commons.remote.dto.routing.OSPFNeighborState;
import com.melritix.lanet.commons.syslog.SyslogSeverity;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.tech.alert.store.task.AlertStoreTask;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.core.tech.netflow.task.DefaultNbarEasyQosExporterIdMapping;
import com.melritix.lanet.server.core.tech.netflow.task.NbarEasyQosMappingRecord;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.OctetString;

/**
 * Utilities commonly used when dealing with Alerts. Ex: converting Alerts to DataRecords
 */
public class AlertStoreUtils
{
   /**
    * Shared logger used for unthrottled errors and warnings, such as per-record conversion
    * failures and missing historical info in getTriggerDescriptor.
    */
   private static final Logger LOGGER = LogManager.getLogger();
   /**
    * Warning logger for createAlert's missing-device case; the serial is substituted into the
    * format's %1$s placeholder, and repeats are throttled by the factory's last argument so a
    * device with no history cannot flood the log.
    */
   private static final MsgLogger THROTTLED_LOGGER =
      Log4jMsgLoggers.createThrottled(LOGGER, Level.WARN, "Unable to create alert, no historical info for device serial: %1$s", 1000);
   /**
    * Cached copy of the enum constants so findTrigger does not allocate the new array that
    * Triggers.values() returns on every call.
    */
   private static final Triggers[] ALL_TRIGERS = Triggers.values();

   /**
    * Key into optionsMapping for application-id name tables; because map keys compare with
    * List.equals, any lookup key must contain the same elements in the same order.
    */
   private static final List<? extends InfoElement<?>> applicationTagIdentifiers =
      Arrays.asList(SnmpInfoElements.APPLICATION_ID);

   /**
    * Key into optionsMapping for QoS policy and class name tables, read by the QOS_CLASS_* cases.
    * Element order matters for List.equals, exactly as for the application key above.
    */
   private static final List<? extends InfoElement<?>> qosIdentifiers =
      Arrays.asList(SnmpInfoElements.QOS_CONFIG_INDEX,
                    SnmpInfoElements.QOS_OBJECTS_TYPE);

   /**
    * Key into optionsMapping for IP SLA tag tables, used only by getTag. Element order must match
    * the key under which the mapping was stored.
    */
   private static final List<? extends InfoElement<?>> ipslaIdentifiers =
      Arrays.asList(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX,
                    SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);

   /**
    * Fills the given template with the alert's record fields and its trigger metadata. The
    * template must contain the five alert-specific elements, which createTemplate guarantees, so
    * the usual order is createTemplate first and then this.
    */
   public static FlowStruct createAlertRecord(Alert alert, Template template) throws InvalidDataException, NoSuchFieldException
   {
      return generateRecord(template, alert);
   }

   /**
    * Builds an Alert from an alert DataRecord, or returns null when the exporter's device has no
    * usable historical info. An unknown trigger id raises InvalidDataException. The trigger's case
    * in the switch decides which record fields are read and the order of values in alertFields,
    * which the Alert receives as-is. When templateMapping is non-null, the record is rebuilt with
    * an APPLICATION_NAME field before the Alert is created.
    */
   public static Alert createAlert(DataRecord dataRecord,
                                   AlertsManager alertsManager,
                                   HistoricalDeviceInfoService historicalInfo,
                                   Map<List<InfoElement<?>>, Map<List<Object>, String>> optionsMapping,
                                   Map<List<InfoElementId>, Pair<Template, Map<InfoElementId, InfoElement<?>>>> templateMapping,
                                   Extractor<FlexDataRecord, DerivedApplication> applicationExtractor) throws InvalidDataException, NoSuchFieldException, ParseException
   {
      // The record's alert id string is both the TriggerId used for the manager lookup and the
      // value matched against Triggers constants in findTrigger.
      String triggerName = dataRecord.readFieldValue(SnmpInfoElements.ALERT_ID);
      TriggerId triggerId = new TriggerIdImpl(triggerName);
      int syslogSeverityId = dataRecord.readFieldValue(SnmpInfoElements.ALERT_SEVERITY);
      SyslogSeverity syslogSeverity = SyslogSeverity.getEnumFromId(syslogSeverityId);
      // The record stores polarity as positive, while the Alert constructor below takes a negative
      // flag, so the value is inverted when the Alert is built.
      boolean isPositive = (boolean) dataRecord.readFieldValue(SnmpInfoElements.ALERT_POSITIVE);
      int techTypeId = dataRecord.readFieldValue(SnmpInfoElements.ALERT_TECHNOLOGY_TYPE);

      TriggerDescriptor triggerDescriptor = null;
      try {
         // A trigger unknown to the manager is rethrown as InvalidDataException, which the bulk
         // converters catch and log so that the remaining records are still processed.
         triggerDescriptor = alertsManager.getTriggerDescriptor(triggerId);
      } catch (NoSuchObjectException e) {
         throw new InvalidDataException("Couldnt map the alert type in the manager", e);
      }

      // The exporter id identifies the device; its serial keys every historical lookup below,
      // including interface names.
      DeviceSerial serial = ExporterId.toDeviceSerial(dataRecord.getExporterId());
      HistoricalDeviceInfo2 historicalDeviceInfo = historicalInfo.getHistoricalDeviceInfo(serial);
      // Address and system name are required because almost every case puts them into alertFields;
      // if either is missing, the record is dropped with a throttled warning rather than an
      // exception.
      if(historicalDeviceInfo == null || historicalDeviceInfo.getDeviceAddress() == null || historicalDeviceInfo.getDeviceSystemName() == null) {
         THROTTLED_LOGGER.log(serial.toString());
         return null;
      }

      IpAddress deviceAddress = historicalDeviceInfo.getDeviceAddress();
      String hostname = historicalDeviceInfo.getDeviceSystemName();

      // Positional values for the alert template; each case appends them in the order its trigger
      // expects, so reordering adds changes what each alert field shows.
      List<Object> alertFields = new ArrayList<>();
      // An id with no matching constant makes findTrigger return null, and switching on a null
      // enum throws NullPointerException before the default branch can run.
      Triggers findTrigger = findTrigger(triggerId);
      switch(findTrigger){
         // Uses the protocol type id to pick the protocol display name, followed by the error text
         // reported by the device.
         case ADJACENCY_POLLING_ERROR: {
            int protocolId = dataRecord.readFieldValue(SnmpInfoElements.ALERT_ROUTING_PROTOCOL_TYPE);
            TemporaryEnums.RoutingProtocolType protocol = TemporaryEnums.RoutingProtocolType.getFromId(protocolId);
            String errorMessage = dataRecord.readFieldValue(SnmpInfoElements.ALERT_ROUTING_ERROR_MESSAGE);

            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(protocol.getDisplayName());
            alertFields.add(errorMessage);
            break;
         }
         // Four branches, tried in order: an explicit protocol type field, then OSPF, IS-IS and
         // EIGRP neighbor fields. The first branch that matches decides the fields. If none
         // matches, only hostname and address are added.
         case EIGRP_OSPF_ISIS_STATE_CHANGE: {
            alertFields.add(hostname);
            alertFields.add(deviceAddress);

            // Records carrying a protocol type always report a fixed "adjacency dropped" state,
            // and the neighbor address is read from whichever protocol-specific field matches the
            // type.
            if(dataRecord.hasInfoElementId(SnmpInfoElements.ALERT_ROUTING_PROTOCOL_TYPE.getId())){
               int protocolId = dataRecord.readFieldValue(SnmpInfoElements.ALERT_ROUTING_PROTOCOL_TYPE);
               TemporaryEnums.RoutingProtocolType protocol = TemporaryEnums.RoutingProtocolType.getFromId(protocolId);
               String ipAddress = "";
               switch(protocol){
                  case EIGRP:
                     ipAddress = dataRecord.readFieldValue(SnmpInfoElements.EIGRP_PEER_ADDRESS);
                     break;
                  // IS-IS neighbor addresses are tried first as dotted IPv4, then as
                  // colon-separated hex bytes, for example "0a:00:00:01" turned into four bytes;
                  // if both parses fail, the raw string is kept unchanged.
                  case ISIS: {
                     String tempIp = dataRecord.readFieldValue(SnmpInfoElements.ISIS_NEIGHBOR_IP_ADDRESS);
                     IpAddress ipa = null;
                     try {
                        ipa = Ipv4Address.parse(tempIp);
                     } catch (ParseException e) {
                        // the address may be sent as colon separated hex bytes
                        try {
                           OctetString os = OctetString.fromHexString(tempIp, ':');
                           ipa = new Ipv4Address(os.getValue());
                        } catch (Exception ex) {
                           ipAddress = tempIp;
                        }
                     }
                     // ipa stays null whenever both parses failed, so the raw text is used;
                     // otherwise the parsed address is re-formatted for display.
                     if(ipa == null){
                        ipAddress = tempIp;
                     }else{
                        ipAddress = ipa.format();
                     }
                     break;
                  }
                  case OSPF:
                     ipAddress = dataRecord.readFieldValue(SnmpInfoElements.OSPF_NEIGHBOR_IP_ADDRESS);
                     break;
                  default:
                     break;
               }
               alertFields.add(protocol.getDisplayName());
               alertFields.add(ipAddress);
               // An empty string stands in the router-id position, which only the OSPF branch
               // fills.
               alertFields.add("");
               alertFields.add("adjacency dropped");
            }else if(dataRecord.hasInfoElementId(SnmpInfoElements.OSPF_NEIGHBOR_IP_ADDRESS.getId())){
               OSPFNeighborState currentState =
                  OSPFNeighborState.getEnumForValue(dataRecord.readFieldValue(SnmpInfoElements.OSPF_NEIGHBOR_STATE));
               OSPFNeighborState oldState =
                  OSPFNeighborState.getEnumForValue(dataRecord.readFieldValue(SnmpInfoElements.ALERT_ROUTING_OSPF_OLD_NEIGHBOR_STATE));
               // Transition text comes from old and new OSPF states: a change from DOWN reads as
               // established, a change to DOWN reads as dropped, and any other pair is shown as
               // "OLD TO NEW" using the enum names.
               String state = "";
               if(oldState == OSPFNeighborState.DOWN){
                  state = " neighbor adjacency established";
               }else if(currentState == OSPFNeighborState.DOWN){
                  state = "neighbor adjacency dropped";
               }else{
                  state = oldState.toString() + " TO " + currentState.toString();
               }
               alertFields.add(TemporaryEnums.RoutingProtocolType.OSPF.getDisplayName());
               alertFields.add(dataRecord.readFieldValue(SnmpInfoElements.OSPF_NEIGHBOR_IP_ADDRESS));
               // The router id is trimmed before it is stored; the IS-IS and EIGRP branches put an
               // empty string in this position.
               alertFields.add(dataRecord.readFieldValue(SnmpInfoElements.OSPF_NEIGHBOR_ROUTER_ID).trim());
               alertFields.add(state);
            }else if(dataRecord.hasInfoElementId(SnmpInfoElements.ISIS_NEIGHBOR_IP_ADDRESS.getId())){
               ISISNeighborState currentState =
                  ISISNeighborState.getEnumForValue(dataRecord.readFieldValue(SnmpInfoElements.ISIS_ADJ_STATE));
               ISISNeighborState oldState =
                  ISISNeighborState.getEnumForValue(dataRecord.readFieldValue(SnmpInfoElements.ALERT_ROUTING_ISIS_OLD_ADJACENCY_STATE));
               String ipAddress = "";
               String tempIp = dataRecord.readFieldValue(SnmpInfoElements.ISIS_NEIGHBOR_IP_ADDRESS);
               // Parsing is attempted only when the address type value equals 1; for any other
               // type the raw neighbor string is shown.
               int ipAddressTypeValue = dataRecord.readFieldValue(SnmpInfoElements.ISIS_IP_ADDRESS_TYPE);
               IpAddress ipa = null;
               if(ipAddressTypeValue == 1){
                  try {
                     ipa = Ipv4Address.parse(tempIp);
                  } catch (ParseException e) {
                     // the address may be sent as colon separated hex bytes
                     try {
                        OctetString os = OctetString.fromHexString(tempIp, ':');
                        ipa = new Ipv4Address(os.getValue());
                     } catch (Exception ex) {
                        ipAddress = tempIp;
                     }
                  }
               }
               if(ipa == null){
                  ipAddress = tempIp;
               }else{
                  ipAddress = ipa.format();
               }
               String state = "";
               // Established when the old state was DOWN, or when both old and new are UP;
               // otherwise dropped if the new state is DOWN, else "OLD TO NEW". For example, UP to
               // DOWN gives "neighbor adjacency dropped", and UP to UP gives established.
               if(oldState != ISISNeighborState.DOWN
                  && (oldState != ISISNeighborState.UP || currentState != ISISNeighborState.UP)){
                  if(currentState == ISISNeighborState.DOWN){
                     state = "neighbor adjacency dropped";
                  }else{
                     state = oldState.toString() + " TO " + currentState.toString();
                  }
               }else{
                  state = " neighbor adjacency established";
               }
               alertFields.add(TemporaryEnums.RoutingProtocolType.ISIS.getDisplayName());
               alertFields.add(ipAddress);
               alertFields.add("");
               alertFields.add(state);
            }else if(dataRecord.hasInfoElementId(SnmpInfoElements.EIGRP_PEER_ADDRESS.getId())){
               EIGRPNeighborState currentState =
                  EIGRPNeighborState.getEnumForValue(dataRecord.readFieldValue(SnmpInfoElements.ALERT_ROUTING_EIGRP_PEER_STATE));
               String state = "";
               // EIGRP records carry only the current peer state, so UP means established and
               // every other state counts as dropped.
               if(currentState == EIGRPNeighborState.UP){
                  state = " neighbor adjacency established";
               }else{
                  state = " neighbor adjacency dropped";
               }
               alertFields.add(TemporaryEnums.RoutingProtocolType.EIGRP.getDisplayName());
               alertFields.add(dataRecord.readFieldValue(SnmpInfoElements.EIGRP_PEER_ADDRESS));
               alertFields.add("");
               alertFields.add(state);
            }
            break;
         }
         // Threshold crossing on interface traffic; the name comes from getInterfaceName, which
         // falls back to the index as text, so index 7 with no known name shows as "7".
         case INTERFACE:
            int intIndex = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).intValue();
            String interfaceName = getInterfaceName(historicalInfo, serial, intIndex);
            InterfaceDirection direction = InterfaceDirection.INPUT;
            // Outbound octet fields are checked first, so a record carrying both in and out
            // counters is reported as OUTPUT, and a record with neither keeps the INPUT default.
            if(dataRecord.hasInfoElementId(SnmpInfoElements.IF_OUT_OCTETS.getId())||
               dataRecord.hasInfoElementId(SnmpInfoElements.IF_HC_OUT_OCTETS.getId())){
               direction=InterfaceDirection.OUTPUT;
            }else if(dataRecord.hasInfoElementId(SnmpInfoElements.IF_IN_OCTETS.getId())||
               dataRecord.hasInfoElementId(SnmpInfoElements.IF_HC_IN_OCTETS.getId())){
               direction=InterfaceDirection.INPUT;
            }
            String threshold = dataRecord.readFieldValue(SnmpInfoElements.ALERT_THRESHOLD);
            float dataRate = (float) dataRecord.readFieldValue(SnmpInfoElements.ALERT_RATE);

            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(interfaceName);
            alertFields.add(direction);
            alertFields.add(threshold);
            alertFields.add(dataRate);

            break;
         // Unlike the INTERFACE case, the interface name is read directly from the service without
         // the index fallback, so an unknown interface leaves the value null.
         case INTERFACE_ERROR:
            intIndex = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).intValue();
            interfaceName = historicalInfo.getInterfaceName(serial, intIndex);

            // The error rate defaults to 0 when the record has no ALERT_RATE field.
            float errorCount = 0;
            if(dataRecord.hasInfoElementId(SnmpInfoElements.ALERT_RATE.getId())){
               errorCount = (float) dataRecord.readFieldValueOrNull(SnmpInfoElements.ALERT_RATE);
            }

            // The presence of the outbound errors field selects OUTPUT and its counter; otherwise
            // the inbound counter is read, which may be null.
            direction = InterfaceDirection.INPUT;
            UnsignedInteger errors;
            if(dataRecord.hasInfoElementId(SnmpInfoElements.IF_OUT_ERRORS.getId())){
               direction=InterfaceDirection.OUTPUT;
               errors = dataRecord.readFieldValueOrNull(SnmpInfoElements.IF_OUT_ERRORS);
            } else {
               errors = dataRecord.readFieldValueOrNull(SnmpInfoElements.IF_IN_ERRORS);
            }

            UnsignedLong duration = dataRecord.readFieldValueOrNull(SnmpInfoElements.INTERFACE_POLLING_DURATION);

            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(interfaceName);
            alertFields.add(direction);
            alertFields.add(errorCount);

            // When either the duration or the error counter is absent, -1 (int) and -1L (long) are
            // added as placeholders, keeping the element types that the populated case adds.
            if(duration == null || errors == null){
               alertFields.add(-1);
               alertFields.add(-1l);
            }else{
               alertFields.add(errors.intValue());
               alertFields.add(duration.longValue());
            }

            break;
         // Only identifies the device and interface; as in the INTERFACE_ERROR case, the name
         // comes straight from the service with no index fallback.
         case INTERFACE_DOWN:
            intIndex = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).intValue();
            interfaceName = historicalInfo.getInterfaceName(serial, intIndex);

            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(interfaceName);
            break;
         // Reports average network delay for an application flow, combining a resolved application
         // name, flow endpoints and the response-time figures from the record.
         case NETFLOW_AVC_NETWORK_DELAY:{

            ByteBuffer appId = dataRecord.readFieldValue(SnmpInfoElements.APPLICATION_ID);

            // The application name is resolved from the options mapping keyed by [exporter id,
            // application id], then from the default NBAR mapping, and finally falls back to
            // "unknown".
            Map<List<Object>, String> map = optionsMapping.get(applicationTagIdentifiers);
            String appName = null;
            if(map != null){
               appName = map.get(Arrays.asList(dataRecord.getExporterId(), appId));
            }
            if(appName == null){
               appName = checkInDefaultMap(appId);
               if(appName == null) appName = "unknown";
            }
            // The destination port comes from L4_DST_PORT when present and otherwise from
            // SERVER_TRANSPORT_PORT, which must then exist or the read throws.
            UnsignedShort dstPortUnsignedShort = dataRecord.readFieldValueOrNull(SnmpInfoElements.L4_DST_PORT);
            if(dstPortUnsignedShort == null)
               dstPortUnsignedShort = dataRecord.readFieldValue(SnmpInfoElements.SERVER_TRANSPORT_PORT);
            int dstPort = dstPortUnsignedShort.intValue();
            IpAddress srcIp = null;
            IpAddress dstIp = null;
            // The presence of the IPv4 destination field alone decides whether both endpoints are
            // read from the IPv4 or the IPv6 fields.
            if(dataRecord.hasInfoElementId(SnmpInfoElements.IPV4_DST_ADDR.getId())){
               srcIp = (IpAddress) dataRecord.readFieldValue(SnmpInfoElements.IPV4_SRC_ADDR);
               dstIp = (IpAddress) dataRecord.readFieldValue(SnmpInfoElements.IPV4_DST_ADDR);
            }else {
               srcIp = (IpAddress) dataRecord.readFieldValue(SnmpInfoElements.IPV6_SRC_ADDR);
               dstIp = (IpAddress) dataRecord.readFieldValue(SnmpInfoElements.IPV6_DST_ADDR);
            }

            threshold = dataRecord.readFieldValue(SnmpInfoElements.ALERT_THRESHOLD);
            float avcNetworkResponseTimeSum = dataRecord.readFieldValue(SnmpInfoElements.ART_NETWORK_TIME_SUM).floatValue();
            float avcNewConnections = dataRecord.readFieldValue(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS).floatValue();

            // Average delay per new connection; for example, a sum of 1200 over 4 connections
            // gives 300. Because this is float division, zero connections yields Infinity (or NaN
            // when the sum is also 0) instead of throwing.
            float avcNetworkDelayValue = avcNetworkResponseTimeSum / avcNewConnections;

            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(appName);
            alertFields.add(srcIp);
            alertFields.add(dstIp);
            alertFields.add(dstPort);
            alertFields.add(threshold);
            alertFields.add(avcNetworkDelayValue);

            break;
         }
         // Same application, port and endpoint resolution as the network-delay case, but the
         // reported metric is the raw retransmission count as a long.
         case NETFLOW_AVC_RETRANS_COUNT:{

            ByteBuffer appId = dataRecord.readFieldValue(SnmpInfoElements.APPLICATION_ID);

            Map<List<Object>, String> map = optionsMapping.get(applicationTagIdentifiers);
            String appName = null;
            if(map != null){
               appName = map.get(Arrays.asList(dataRecord.getExporterId(), appId));
            }
            if(appName == null){
               appName = checkInDefaultMap(appId);
               if(appName == null) appName = "unknown";
            }
            UnsignedShort dstPortUnsignedShort = dataRecord.readFieldValueOrNull(SnmpInfoElements.L4_DST_PORT);
            if(dstPortUnsignedShort == null)
               dstPortUnsignedShort = dataRecord.readFieldValue(SnmpInfoElements.SERVER_TRANSPORT_PORT);
            int dstPort = dstPortUnsignedShort.intValue();
            IpAddress srcIp = null;
            IpAddress dstIp = null;
            if(dataRecord.hasInfoElementId(SnmpInfoElements.IPV4_DST_ADDR.getId())){
               srcIp = (IpAddress) dataRecord.readFieldValue(SnmpInfoElements.IPV4_SRC_ADDR);
               dstIp = (IpAddress) dataRecord.readFieldValue(SnmpInfoElements.IPV4_DST_ADDR);
            }else {
               srcIp = (IpAddress) dataRecord.readFieldValue(SnmpInfoElements.IPV6_SRC_ADDR);
               dstIp = (IpAddress) dataRecord.readFieldValue(SnmpInfoElements.IPV6_DST_ADDR);
            }

            threshold = dataRecord.readFieldValue(SnmpInfoElements.ALERT_THRESHOLD);
            long retransCount = dataRecord.readFieldValue(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS).longValue();

            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(appName);
            alertFields.add(srcIp);
            alertFields.add(dstIp);
            alertFields.add(dstPort);
            alertFields.add(threshold);
            alertFields.add(retransCount);
            break;
         }
         case NETFLOW_BLACKLISTED_ADDRESS: {

            alertFields.add(hostname);
            alertFields.add(deviceAddress);

            // The blacklisted address arrives as text in the record and is parsed here, so
            // unparseable text makes IpAddress.parse throw.
            IpAddress blackListedAddress = IpAddress.parse(dataRecord.readFieldValue(SnmpInfoElements.ALERT_BLACKLISTED_IP));
            alertFields.add(blackListedAddress);

            break;
         }
         // Firewall denied event: the extended event code and the ingress and egress ACL ids are
         // decoded to text through the flex-field classes, alongside both flow endpoints.
         case NETFLOW_NSEL_DENIED_EVENT:{

            // The event code is packed into a short-sized byte array because FFFwExtEvent decodes
            // from raw bytes.
            byte[] shortToByteArray = FFDataHelper.shortToByteArray(dataRecord.readFieldValue(SnmpInfoElements.FW_EXT_EVENT).intValue());
            String fwExt = new FFFwExtEvent(shortToByteArray).getObjectValue();
            int srcPort = dataRecord.readFieldValue(SnmpInfoElements.L4_SRC_PORT).intValue();
            int dstPort = dataRecord.readFieldValue(SnmpInfoElements.L4_DST_PORT).intValue();

            IpAddress srcIp = null;
            IpAddress dstIp = null;
            if(dataRecord.hasInfoElementId(SnmpInfoElements.IPV4_DST_ADDR.getId())){
               srcIp = (IpAddress) dataRecord.readFieldValue(SnmpInfoElements.IPV4_SRC_ADDR);
               dstIp = (IpAddress) dataRecord.readFieldValue(SnmpInfoElements.IPV4_DST_ADDR);
            }else {
               srcIp = (IpAddress) dataRecord.readFieldValue(SnmpInfoElements.IPV6_SRC_ADDR);
               dstIp = (IpAddress) dataRecord.readFieldValue(SnmpInfoElements.IPV6_DST_ADDR);
            }

            // The ACL ids are raw byte buffers, turned into display text by FFAclId.
            String ingressAclId = new FFAclId(dataRecord.readFieldValue(SnmpInfoElements.INGRESS_ACL_ID).toByteArray()).getObjectValue();
            String egressAclId = new FFAclId(dataRecord.readFieldValue(SnmpInfoElements.EGRESS_ACL_ID).toByteArray()).getObjectValue();

            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(fwExt);
            alertFields.add(srcIp);
            alertFields.add(srcPort);
            alertFields.add(dstIp);
            alertFields.add(dstPort);
            alertFields.add(ingressAclId);
            alertFields.add(egressAclId);

            break;
         }
         // QoS post-policy rate alert. The direction comes from the policy direction field, and
         // the policy and class names from the QoS options mapping.
         case QOS_CLASS_POST: {

              intIndex = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).intValue();
              interfaceName = getInterfaceName(historicalInfo, serial, intIndex);
              direction = SnmpStoreCalcUtils.getDirection(dataRecord.readFieldValue(SnmpInfoElements.POLICY_DIRECTION));

              UnsignedInteger policyConfigIndex =
                 dataRecord.readFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX);
              UnsignedInteger classConfigIndex =
                 dataRecord.readFieldValue(SnmpInfoElements.QOS_CONFIG_INDEX);
              String className = "";
              String policyName = "";
              // Lookups key on [exporter id, config index, 1] for the policy and [exporter id,
              // config index, 2] for the class. Without a QoS mapping both names stay empty, while
              // a mapping that lacks the entry yields null.
              Map<List<Object>, String> indexMap = optionsMapping.get(qosIdentifiers);

              if (indexMap != null) {
                 policyName =
                    indexMap.get(Arrays.asList(dataRecord.getExporterId(), policyConfigIndex, 1));
                 className =
                    indexMap.get(Arrays.asList(dataRecord.getExporterId(), classConfigIndex, 2));
              }

              threshold = dataRecord.readFieldValue(SnmpInfoElements.ALERT_THRESHOLD);
              dataRate = (float) dataRecord.readFieldValue(SnmpInfoElements.CB_QOS_CM_POST_POLICY_BIT_RATE);

              alertFields.add(hostname);
              alertFields.add(deviceAddress);
              alertFields.add(interfaceName);
              alertFields.add(direction);
              alertFields.add(policyName);
              alertFields.add(className);
              alertFields.add(threshold);
              alertFields.add(dataRate);
              break;
         }
         // Identical to the post-policy case except that the rate is read from the pre-policy
         // bit-rate field.
         case QOS_CLASS_PRE: {

              intIndex = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).intValue();
              interfaceName = getInterfaceName(historicalInfo, serial, intIndex);
              direction = SnmpStoreCalcUtils.getDirection(dataRecord.readFieldValue(SnmpInfoElements.POLICY_DIRECTION));

              UnsignedInteger policyConfigIndex =
                 dataRecord.readFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX);
              UnsignedInteger classConfigIndex =
                 dataRecord.readFieldValue(SnmpInfoElements.QOS_CONFIG_INDEX);
              String className = "";
              String policyName = "";
              Map<List<Object>, String> indexMap = optionsMapping.get(qosIdentifiers);

              if (indexMap != null) {
                 policyName =
                    indexMap.get(Arrays.asList(dataRecord.getExporterId(), policyConfigIndex, 1));
                 className =
                    indexMap.get(Arrays.asList(dataRecord.getExporterId(), classConfigIndex, 2));
              }

              threshold = dataRecord.readFieldValue(SnmpInfoElements.ALERT_THRESHOLD);
              dataRate = (float) dataRecord.readFieldValue(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BIT_RATE);

              alertFields.add(hostname);
              alertFields.add(deviceAddress);
              alertFields.add(interfaceName);
              alertFields.add(direction);
              alertFields.add(policyName);
              alertFields.add(className);
              alertFields.add(threshold);
              alertFields.add(dataRate);
              break;
         }
         // All three drop triggers share one branch and report the class drop bit rate with the
         // same policy and class name lookups.
         case QOS_CLASS_DROPS_RATE:
         case QOS_CLASS_DEFAULT_DROPS_RATE:
         case QOS_CLASS_DROPS_CONTEXT: {

            intIndex = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).intValue();
            interfaceName = getInterfaceName(historicalInfo, serial, intIndex);
            direction = SnmpStoreCalcUtils.getDirection(dataRecord.readFieldValue(SnmpInfoElements.POLICY_DIRECTION));

            UnsignedInteger policyConfigIndex =
               dataRecord.readFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX);
            UnsignedInteger classConfigIndex =
               dataRecord.readFieldValue(SnmpInfoElements.QOS_CONFIG_INDEX);
            String className = "";
            String policyName = "";
            Map<List<Object>, String> indexMap = optionsMapping.get(qosIdentifiers);

            if (indexMap != null) {
               policyName =
                  indexMap.get(Arrays.asList(dataRecord.getExporterId(), policyConfigIndex, 1));
               className =
                  indexMap.get(Arrays.asList(dataRecord.getExporterId(), classConfigIndex, 2));
            }

            threshold = dataRecord.readFieldValue(SnmpInfoElements.ALERT_THRESHOLD);
            dataRate = (float) dataRecord.readFieldValue(SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE);

            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(interfaceName);
            alertFields.add(direction);
            alertFields.add(policyName);
            alertFields.add(className);
            alertFields.add(threshold);
            alertFields.add(dataRate);
            break;
         }
         // Interface drop rate: the presence of the outbound discards field selects OUTPUT, and
         // otherwise INPUT is reported.
         case QOS_INTERFACE_DROPS_RATE: {

            intIndex = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).intValue();
            interfaceName = getInterfaceName(historicalInfo, serial, intIndex);
            direction = InterfaceDirection.INPUT;
            if(dataRecord.hasInfoElementId(SnmpInfoElements.IF_OUT_DISCARDS.getId())){
               direction=InterfaceDirection.OUTPUT;
            }
            threshold = dataRecord.readFieldValue(SnmpInfoElements.ALERT_THRESHOLD);
            dataRate = (float) dataRecord.readFieldValue(SnmpInfoElements.ALERT_QOS_INTERFACE_DROP_RATE);

            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(interfaceName);
            alertFields.add(direction);
            alertFields.add(threshold);
            alertFields.add(dataRate);

            break;
         }
         // This trigger puts the address before the hostname, the reverse of the other cases;
         // values are positional, so the Alert receives them in this order.
         case STP_TOPOLOGY_CHANGE:
            String description = dataRecord.readFieldValue(SnmpInfoElements.ALERT_ROUTING_CHANGE_DESCRIPTION);
            alertFields.add(deviceAddress);
            alertFields.add(hostname);
            alertFields.add(description);
            break;
         // Reports who sent a command and its text; the description variable is reused from the
         // previous case's declaration, which is legal because all cases share the switch scope.
         case MONITOR_ONLY_COMMANDS_SENT:
            String deviceUsername = dataRecord.readFieldValue(SnmpInfoElements.LIVEACTION_DEVICE_USER_NAME);
            description = dataRecord.readFieldValue(SnmpInfoElements.LIVEACTION_COMMAND_CON);
            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(deviceUsername);
            alertFields.add(description);
            break;
         case DEVICE_CONFIG_CHANGE:
            String username = dataRecord.readFieldValue(SnmpInfoElements.LIVEACTION_USER_NAME);
            description = dataRecord.readFieldValue(SnmpInfoElements.LIVEACTION_COMMAND_CON);
            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(username);
            alertFields.add(description);
            break;
         case RUNNING_CONFIG_AND_STARTUP_CONFIG_OOS:
             alertFields.add(hostname);
             alertFields.add(deviceAddress);
             break;
         // Internal test and external triggers add no values, so their alerts carry an empty field
         // list.
         case INTERNAL_TEST:
            break;
         case DEVICE_DOWN:
            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            break;
         case EXTERNAL:
            break;
         // Threshold alerts of this type use the device address carried in the record itself
         // rather than the historical address, and add neither hostname nor historical address.
         case MSI_THRESHOLD_ALERT:
            String thresholdId = dataRecord.readFieldValue(SnmpInfoElements.ALERT_MSI_THRESHOLD_ID);
            IpAddress msiDeviceAddress =
               IpAddress.parse(dataRecord.readFieldValue(SnmpInfoElements.ALERT_MSI_DEVICE_ADDRESS));
            String thresholdType = dataRecord.readFieldValue(SnmpInfoElements.ALERT_MSI_THRESHOLD_TYPE);
            String thresholdVar = dataRecord.readFieldValue(SnmpInfoElements.ALERT_MSI_THRESHOLD_VARIABLE);
            String paramNames = dataRecord.readFieldValue(SnmpInfoElements.ALERT_MSI_THRESHOLD_PARAMETERS);
            String thresholdValue = dataRecord.readFieldValue(SnmpInfoElements.ALERT_MSI_THRESHOLD_VALUE);

            alertFields.add(thresholdId);
            alertFields.add(msiDeviceAddress);
            alertFields.add(thresholdType);
            alertFields.add(thresholdVar);
            alertFields.add(paramNames);
            alertFields.add(thresholdValue);
            break;
         // The PfR threshold-crossing cases share the seven common fields from
         // addPfrTcaCommonFields and then append one or two metrics of their own.
         case NETFLOW_PFR_TCA_ONE_WAY_DELAY:
         {
            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            addPfrTcaCommonFields(dataRecord, alertFields);
            alertFields.add(dataRecord.readFieldValue(SnmpInfoElements.ONE_WAY_DELAY).intValue());
            break;
         }
         case NETFLOW_PFR_TCA_TRANS_UNREACHABILITY:
         {
            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            addPfrTcaCommonFields(dataRecord, alertFields);
            // The unreachability metric is a vendor byte buffer converted to an int.
            alertFields.add(FFDataHelper.byteBufferToInt(dataRecord.readFieldValue(SnmpInfoElements.VENDOR4)));
            break;
         }
         case NETFLOW_PFR_TCA_JITTER_INTER_ARRIVAL_MEAN:
         {
            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            addPfrTcaCommonFields(dataRecord, alertFields);
            alertFields.add(dataRecord.readFieldValue(SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN).intValue());
            break;
         }
         case NETFLOW_PFR_TCA_DROP_RATE:
         {
            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            addPfrTcaCommonFields(dataRecord, alertFields);
            // Both loss values are scaled down by 100 as floats; for example, a raw 250 becomes
            // 2.5.
            alertFields.add(dataRecord.readFieldValue(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE).floatValue()/100);
            alertFields.add(dataRecord.readFieldValue(SnmpInfoElements.FRACTION_LOST).floatValue()/100);
            break;
         }
         // Out-of-policy event: the reason id is packed as int bytes and the status as short bytes
         // before decoding, matching the byte widths the flex-field decoders are given.
         case NETFLOW_PFR_OUT_OF_POLICY_EVENT:
         {
            byte[] tempByteArray;
            tempByteArray = FFDataHelper.intToByteArray(dataRecord.readFieldValue(SnmpInfoElements.PFR_REASON_ID).intValue());
            String pfrReason = new FFPfrReason(tempByteArray).getObjectValue();
            tempByteArray = FFDataHelper.shortToByteArray(dataRecord.readFieldValue(SnmpInfoElements.PFR_STATUS).intValue());
            String pfrStatus = new FFPfrStatus(tempByteArray).getObjectValue();
            // The application id bytes are decoded into a traffic class description rather than
            // resolved through the options mapping.
            String applicationTraffic = new FFApplicationTagTrafficClass(dataRecord.readFieldValue(SnmpInfoElements.APPLICATION_ID).toByteArray()).getObjectValue();
            IpAddress srcIp = (IpAddress) dataRecord.readFieldValue(SnmpInfoElements.IPV4_BR_ADDR);

            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(srcIp.format());
            alertFields.add(pfrReason);
            alertFields.add(pfrStatus);
            alertFields.add(applicationTraffic);

            break;
         }
         // Only a "src->dst" text built from the formatted endpoints is reported, choosing IPv4 or
         // IPv6 by the presence of the IPv4 destination field.
         case NETFLOW_PERFMON_COUNTER_PACKETS_DROPPED:
         {
            IpAddress srcIp = null;
            IpAddress dstIp = null;
            if(dataRecord.hasInfoElementId(SnmpInfoElements.IPV4_DST_ADDR.getId()))
            {
               srcIp = (IpAddress) dataRecord.readFieldValue(SnmpInfoElements.IPV4_SRC_ADDR);
               dstIp = (IpAddress) dataRecord.readFieldValue(SnmpInfoElements.IPV4_DST_ADDR);
            }
            else
            {
               srcIp = (IpAddress) dataRecord.readFieldValue(SnmpInfoElements.IPV6_SRC_ADDR);
               dstIp = (IpAddress) dataRecord.readFieldValue(SnmpInfoElements.IPV6_DST_ADDR);
            }
            String message = srcIp.format() + "->" + dstIp.format();
            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(message);

            break;
         }
         // Same endpoint message as the packets-dropped case, for the loss-count event.
         case NETFLOW_PERFMON_EVENT_LOSS_COUNT:
         {
            IpAddress srcIp = null;
            IpAddress dstIp = null;
            if(dataRecord.hasInfoElementId(SnmpInfoElements.IPV4_DST_ADDR.getId()))
            {
               srcIp = (IpAddress) dataRecord.readFieldValue(SnmpInfoElements.IPV4_SRC_ADDR);
               dstIp = (IpAddress) dataRecord.readFieldValue(SnmpInfoElements.IPV4_DST_ADDR);
            }
            else
            {
               srcIp = (IpAddress) dataRecord.readFieldValue(SnmpInfoElements.IPV6_SRC_ADDR);
               dstIp = (IpAddress) dataRecord.readFieldValue(SnmpInfoElements.IPV6_DST_ADDR);
            }
            String message = srcIp.format() + "->" + dstIp.format();
            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(message);

            break;
         }
         case NETFLOW_PERFMON_JITTER_MAX:
         {
            threshold = dataRecord.readFieldValue(SnmpInfoElements.ALERT_THRESHOLD);
            int jitter = dataRecord.readFieldValue(SnmpInfoElements.INTERARRIVAL_JITTER_MAX).intValue();
            // The raw jitter is divided by 1000 as a float, so 2500 becomes 2.5; the mean and
            // minimum cases apply the same scaling.
            float result = jitter / 1000f;
            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(threshold);
            alertFields.add(result);
            break;
         }
         case NETFLOW_PERFMON_JITTER_MEAN:
         {
            threshold = dataRecord.readFieldValue(SnmpInfoElements.ALERT_THRESHOLD);
            int jitter = dataRecord.readFieldValue(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN).intValue();
            float result = jitter / 1000f;
            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(threshold);
            alertFields.add(result);
            break;
         }
         case NETFLOW_PERFMON_JITTER_MIN:
         {
            threshold = dataRecord.readFieldValue(SnmpInfoElements.ALERT_THRESHOLD);
            int jitter = dataRecord.readFieldValue(SnmpInfoElements.INTERARRIVAL_JITTER_MIN).intValue();
            float result = jitter / 1000f;
            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(threshold);
            alertFields.add(result);
            break;
         }
         case NETFLOW_PERFMON_MEDIA_BIT_RATE:
         {
           threshold = dataRecord.readFieldValue(SnmpInfoElements.ALERT_THRESHOLD);
           long value = dataRecord.readFieldValue(SnmpInfoElements.MEAN_MEDIA_BIT_RATE).longValue();
           // The mean media bit rate is converted through NFUtils.convertBytesRateToKbps and
           // stored as a double.
           double byteRate = NFUtils.convertBytesRateToKbps(value);
           alertFields.add(hostname);
           alertFields.add(deviceAddress);
           alertFields.add(threshold);
           alertFields.add(byteRate);
           break;
         }
         // The media packet rate is passed through unscaled as a long.
         case NETFLOW_PERFMON_MEDIA_PACKET_RATE:
         {
           threshold = dataRecord.readFieldValue(SnmpInfoElements.ALERT_THRESHOLD);
           long value = dataRecord.readFieldValue(SnmpInfoElements.MEDIA_PACKET_RATE).longValue();
           alertFields.add(hostname);
           alertFields.add(deviceAddress);
           alertFields.add(threshold);
           alertFields.add(value);
           break;
         }
         case NETFLOW_PERFMON_PACKET_LOSS_PERCENTAGE:
         {
            float fValue = dataRecord.readFieldValue(SnmpInfoElements.FRACTION_LOST).floatValue();
            // The fraction lost is divided by 100 as a float, so a raw 350 becomes 3.5.
            fValue = (fValue/100);
            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(fValue);
            break;
         }
         // IP SLA alerts key by test index and type; getTag resolves an optional tag from the IP
         // SLA options mapping, which may be null.
         case IPSLA_VOICE_ERROR_RATE:
         {
            Integer testId = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);
            Integer testType = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);
            String errorType = dataRecord.readFieldValue(SnmpInfoElements.ALERT_IPSLA_ERROR_DESCRIPTION);
            threshold = dataRecord.readFieldValue(SnmpInfoElements.ALERT_THRESHOLD);
            int errorRate = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_SENSE).intValue();

            String tag = getTag(dataRecord, testId, testType, optionsMapping);

            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(testId);
            alertFields.add(errorType);
            alertFields.add(threshold);
            alertFields.add(errorRate);
            alertFields.add(tag);
            break;
         }
         // Same field layout and tag lookup as the voice error rate case.
         case IPSLA_ERROR_RATE:
         {
            Integer testId = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);
            Integer testType = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);
            String errorType = dataRecord.readFieldValue(SnmpInfoElements.ALERT_IPSLA_ERROR_DESCRIPTION);
            threshold = dataRecord.readFieldValue(SnmpInfoElements.ALERT_THRESHOLD);
            int errorRate = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_SENSE).intValue();

            String tag = getTag(dataRecord, testId, testType, optionsMapping);

            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(testId);
            alertFields.add(errorType);
            alertFields.add(threshold);
            alertFields.add(errorRate);
            alertFields.add(tag);
            break;
         }
         case IPSLA_VOICE_LOW_MOS:
         {
            Integer testId = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);
            Integer testType = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);
            threshold = dataRecord.readFieldValue(SnmpInfoElements.ALERT_THRESHOLD);
            // The raw MOS value is divided by 100 as a float, so 412 becomes 4.12.
            float mosScore = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_MOS).intValue() / 100f;

            String tag = getTag(dataRecord, testId, testType, optionsMapping);

            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(testId);
            alertFields.add(threshold);
            alertFields.add(mosScore);
            alertFields.add(tag);
            break;
         }
         // Reports the latest completion time as a long, with no threshold field.
         case IPSLA_HIGH_RTT:
         {
            Integer testId = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);
            Integer testType = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);

            long rttLatency =
               dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME).longValue();

            String tag = getTag(dataRecord, testId, testType, optionsMapping);

            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(testId);
            alertFields.add(rttLatency);
            alertFields.add(tag);
            break;
         }
         case IPSLA_VOICE_JITTER_PACKET_LOSS_RATE:
         {
            Integer testId = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);
            Integer testType = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);
            float jitterLossRate = 0;
            String directionString = "Src->Dst"; //default to this value
            // The source-to-destination loss field is used when present and labels the value
            // "Src->Dst"; otherwise the destination-to-source field must exist and labels it
            // "Dst->Src".
            if(dataRecord.hasInfoElementId(SnmpInfoElements.RTT_MON_LATEST_JITTER_PACKET_LOSS_SD.getId())) //If this field exists use it
            {
               jitterLossRate =
                  dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_PACKET_LOSS_SD).floatValue();
            }
            else //if not, use the Dest->Source field
            {
               jitterLossRate =
                  dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_PACKET_LOSS_DS).floatValue();
               directionString = "Dst->Src";
            }
            threshold = dataRecord.readFieldValue(SnmpInfoElements.ALERT_THRESHOLD);

            String tag = getTag(dataRecord, testId, testType, optionsMapping);

            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(testId);
            alertFields.add(directionString);
            alertFields.add(threshold);
            alertFields.add(jitterLossRate);
            alertFields.add(tag);
            break;
         }
         // The one-way average value is reported as a long together with the threshold and tag.
         case IPSLA_VO_HIGH_ONE_WAY_AVG_LATENCY:
         {
            Integer testId = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);
            Integer testType = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);

            threshold = dataRecord.readFieldValue(SnmpInfoElements.ALERT_THRESHOLD);

            long videoJitter = dataRecord.readFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_OW_AVG_SD).longValue();

            String tag = getTag(dataRecord, testId, testType, optionsMapping);

            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(testId);
            alertFields.add(threshold);
            alertFields.add(videoJitter);
            alertFields.add(tag);

            break;
         }

         // The inter-arrival jitter is reported as a float, unscaled.
         case IPSLA_VO_IA_JITTER:
         {

            Integer testId = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);
            Integer testType = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);
            threshold = dataRecord.readFieldValue(SnmpInfoElements.ALERT_THRESHOLD);

            float iaVideoJitter =
               dataRecord.readFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_IA_JITTER_OUT).floatValue();

            String tag = getTag(dataRecord, testId, testType, optionsMapping);

            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(testId);
            alertFields.add(threshold);
            alertFields.add(iaVideoJitter);
            alertFields.add(tag);
            break;
         }
         case IPSLA_VO_PACKET_LOSS_SD_RATE:
         {
            Integer testId = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);
            Integer testType = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);

            // The direction is decoded from its unique id and shown by display name.
            TemporaryEnums.Direction dir =
               TemporaryEnums.Direction.enumFromUniqueId(dataRecord.readFieldValue(SnmpInfoElements.ALERT_DIRECTION));

            threshold = dataRecord.readFieldValue(SnmpInfoElements.ALERT_THRESHOLD);

            float videoPacketLossRate =
               dataRecord.readFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_PACKET_LOSS_SD).floatValue();

            String tag = getTag(dataRecord, testId, testType, optionsMapping);

            alertFields.add(hostname);
            alertFields.add(deviceAddress);
            alertFields.add(testId);
            alertFields.add(dir.getDisplayName());
            alertFields.add(threshold);
            alertFields.add(videoPacketLossRate);
            alertFields.add(tag);
            break;
         }
         // NBAR rate alert: the direction is decoded from the record's interface direction id, and
         // the protocol name comes from the application options mapping.
         case NBAR:
         {
           intIndex = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).intValue();
           interfaceName = getInterfaceName(historicalInfo, serial, intIndex);
           direction = InterfaceDirection.getEnumFromId(dataRecord.readFieldValue(SnmpInfoElements.ALERT_INTERFACE_DIRECTION));
           ByteBuffer appId = dataRecord.readFieldValue(SnmpInfoElements.APPLICATION_ID);
           Map<List<Object>, String> map = optionsMapping.get(applicationTagIdentifiers);
           // Without an application mapping the name stays empty; a mapping that lacks the entry
           // yields null, which is then replaced by the application id's toString text. Unlike the
           // AVC cases, the default map is not consulted.
           String protocolName = "";
           if(map != null){
              protocolName = map.get(Arrays.asList(dataRecord.getExporterId(), appId));
           }
           if(protocolName == null) protocolName = appId.toString();

           threshold = dataRecord.readFieldValue(SnmpInfoElements.ALERT_THRESHOLD);
           dataRate = (float) dataRecord.readFieldValue(SnmpInfoElements.ALERT_RATE);

           alertFields.add(hostname);
           alertFields.add(deviceAddress);
           alertFields.add(interfaceName);
           alertFields.add(direction);
           alertFields.add(protocolName);
           alertFields.add(threshold);
           alertFields.add(dataRate);
           break;
         }
         // Reached only for a Triggers constant with no case here; adding a trigger requires a
         // case, or every such record is rejected.
         default:
            throw new IllegalStateException("[AlertStoreUtil] Trigger ID does not match any trigger: " + findTrigger);
      }
      // Returns the record unchanged when templateMapping is null, as with the four-argument
      // overload; otherwise it returns a rebuilt record carrying APPLICATION_NAME, which is the
      // one stored in the Alert.
      dataRecord = injectApplicationNameIntoDataRecord(dataRecord, templateMapping, applicationExtractor);
      // The record's timestamp becomes the alert time, and the static trigger config is fetched
      // for the same id that resolved the descriptor.
      Alert alert = new Alert(!isPositive,
                              triggerDescriptor,
                              dataRecord.getTimeMillis(),
                              alertsManager.getStaticTriggerConfig(triggerId),
                              dataRecord,
                              alertFields,
                              true,
                              syslogSeverity);

      return alert;
   }

   /**
    * Converts without application-name injection; the null template cache makes
    * injectApplicationNameIntoDataRecord return the record unchanged, so the null extractor is
    * never used.
    */
   public static Alert createAlert(DataRecord dataRecord,
                                   AlertsManager alertsManager,
                                   HistoricalDeviceInfoService historicalInfo,
                                   Map<List<InfoElement<?>>, Map<List<Object>, String>> optionsMapping) throws InvalidDataException, NoSuchFieldException, ParseException{
      return createAlert(dataRecord, alertsManager, historicalInfo, optionsMapping, null, null);
   }

   /**
    * Fallback name lookup in the default NBAR mapping, using the application id bytes converted to
    * a long key; returns null when no default entry exists.
    */
   public static String checkInDefaultMap(ByteBuffer appId)
   {
      Long appLongId = FFDataHelper.byteBufferToLong(appId);

      NbarEasyQosMappingRecord nemr = DefaultNbarEasyQosExporterIdMapping.getDefaultMapping().get(appLongId);
      if(nemr != null){
         return nemr.getApplicationName();
      }

      return null;
   }

   /**
    * Resolves the trigger descriptor for a record and returns null when the exporter's device has
    * no historical info. Unlike createAlert, it only checks that the info exists, not that an
    * address and name are present.
    */
   public static TriggerDescriptor getTriggerDescriptor(DataRecord dataRecord,
                                                        AlertsManager alertsManager,
                                                        HistoricalDeviceInfoService historicalInfo) throws InvalidDataException, NoSuchFieldException
   {
      String triggerName = dataRecord.readFieldValue(SnmpInfoElements.ALERT_ID);
      TriggerId triggerId = new TriggerIdImpl(triggerName);

      TriggerDescriptor triggerDescriptor = null;
      try {
         triggerDescriptor = alertsManager.getTriggerDescriptor(triggerId);
      } catch (NoSuchObjectException e) {
         throw new InvalidDataException("Couldnt map the alert type in the manager",e);
      }

      DeviceSerial serial = ExporterId.toDeviceSerial(dataRecord.getExporterId());
      if (!historicalInfo.hasHistoricalDeviceInfo(serial)) {
         LOGGER.warn("Skipping alert. Unable to determine historical info for device serial: " + serial);
         return null;
      }
      return triggerDescriptor;
   }

   /**
    * Appends the seven common PfR threshold-crossing values in a fixed order: DSCP as a byte,
    * interface description, destination and source site ids as IPv4, border router address text,
    * VRF and interval start. Callers add their metric after these.
    */
   private static void addPfrTcaCommonFields(DataRecord dataRecord, List<Object> alertFields) throws InvalidDataException, NoSuchFieldException
   {
      alertFields.add(dataRecord.readFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS).byteValue());  //DSCP
      alertFields.add(dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_DESCRIPTION));
      alertFields.add(dataRecord.readFieldValue(SnmpInfoElements.DESTINATION_SITE_ID).getIpv4Address()); //DestSiteID
      alertFields.add(dataRecord.readFieldValue(SnmpInfoElements.SOURCE_SITE_ID).getIpv4Address()); //SourceSiteID
      alertFields.add(dataRecord.readFieldValue(SnmpInfoElements.IPV4_BR_ADDR).format());
      alertFields.add(dataRecord.readFieldValue(SnmpInfoElements.FW_DST_VRF).intValue()); //VRF
      alertFields.add(dataRecord.readFieldValue(SnmpInfoElements.TIME_ABS_MONITOR_START).longValue()); //Interval start
   }

   /**
    * Returns the service's interface name, or the index as decimal text when none is known, so the
    * result is never null.
    */
   private static String getInterfaceName(HistoricalDeviceInfoService historicalInfo, DeviceSerial serial, int intIndex)
   {
      String interfaceName = historicalInfo.getInterfaceName(serial, intIndex);
      if (interfaceName == null) {
         return "" + intIndex;
      } else {
         return interfaceName;
      }
   }

   /**
    * Looks up an IP SLA tag keyed by [exporter id, test id, test type]; returns null when no IP
    * SLA mapping exists or it has no entry for that test.
    */
   private static String getTag(DataRecord dataRecord,
                                Integer testId,
                                Integer testType,
                                Map<List<InfoElement<?>>, Map<List<Object>, String>> optionsMapping)
   {
      String tag = null;
      Map<List<Object>, String> indexMap = optionsMapping.get(ipslaIdentifiers);

      if(indexMap != null){
         tag = indexMap.get(Arrays.asList(dataRecord.getExporterId(), testId, testType));
      }
      return tag;
   }

   /**
    * Maps a display name back to its routing protocol constant by exact string equality; any other
    * name returns null.
    */
   private static TemporaryEnums.RoutingProtocolType getRoutingProtocol(String protocolName)
   {
      if(protocolName.equals(TemporaryEnums.RoutingProtocolType.EIGRP.getDisplayName())){
         return TemporaryEnums.RoutingProtocolType.EIGRP;
      }else if(protocolName.equals(TemporaryEnums.RoutingProtocolType.OSPF.getDisplayName())){
         return TemporaryEnums.RoutingProtocolType.OSPF;
      }else if(protocolName.equals(TemporaryEnums.RoutingProtocolType.ISIS.getDisplayName())){
         return TemporaryEnums.RoutingProtocolType.ISIS;
      }
      return null;
   }

   /**
    * Linear scan comparing each constant's id with the record's TriggerId by equals; returns null
    * when nothing matches.
    */
   private static Triggers findTrigger(TriggerId triggerId)
   {
      for(Triggers trigger:ALL_TRIGERS){
         if(trigger.getId().equals(triggerId)){
            return trigger;
         }
      }
      return null;
   }

   /**
    * Builds a flow struct for an alert: copies every field of the alert's record except the five
    * alert-specific ones, then writes those five from the alert itself so that record values never
    * override them.
    */
   private static FlowStruct generateRecord(Template template, Alert alert) throws InvalidDataException, NoSuchFieldException
   {

      String triggerId = alert.getTriggerDescriptor().getId().getIdString();
      int syslogSeverity = alert.getSyslogSeverity().getUniqueId();
      boolean isPositive = !alert.isNegativeAlert();
      // Both group and tech type are taken from the trigger group's unique id, so the two written
      // fields hold the same value.
      int group = alert.getTriggerDescriptor().getGroup().getUniqueId();
      int techType = alert.getTriggerDescriptor().getGroup().getUniqueId();
      DataRecord dr = alert.getDataRecord();

      Set<InfoElement<?>> infoElements = new HashSet<InfoElement<?>>();
      infoElements.addAll(getExistingInfoElements(dr));
      // Removing the alert-specific elements before copying prevents each of them being added
      // twice to the builder.
      infoElements.removeAll(getAlertSpecificInfoElements());

      DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
      appendExistingAlertFields(dataRecordBuilder, infoElements, dr);

      // A threshold is written only when the template has a threshold slot, which createTemplate
      // adds when the trigger's alert template has a field named "Threshold".
      if (template.hasInfoElementId(SnmpInfoElements.ALERT_THRESHOLD.getId()))
      {
         dataRecordBuilder.addFieldValue(SnmpInfoElements.ALERT_THRESHOLD.getId(), alert.getFieldValue("Threshold"));
      }

      dataRecordBuilder.addFieldValue(SnmpInfoElements.ALERT_TECHNOLOGY_TYPE.getId(), techType);
      dataRecordBuilder.addFieldValue(SnmpInfoElements.ALERT_SEVERITY.getId(), syslogSeverity);
      dataRecordBuilder.addFieldValue(SnmpInfoElements.ALERT_POSITIVE.getId(), isPositive);
      dataRecordBuilder.addFieldValue(SnmpInfoElements.ALERT_ID.getId(), triggerId);
      dataRecordBuilder.addFieldValue(SnmpInfoElements.ALERT_GROUP.getId(), group);

      return dataRecordBuilder.buildStruct();
   }

   /**
    * Copies each element's value from the record into the builder by id; iteration order follows
    * the set and is not fixed.
    */
   private static void appendExistingAlertFields(DataRecordBuilder dataRecordBuilder,
                                                 Set<InfoElement<?>> infoElements,
                                                 DataRecord dr) throws InvalidDataException, NoSuchFieldException
   {
      Iterator<InfoElement<?>> iterator = infoElements.iterator();
      while (iterator.hasNext()) {
         InfoElement<?> next = iterator.next();
         dataRecordBuilder.addFieldValue(next.getId(), dr.readFieldValue(next));
      }
   }

   /**
    * Maps each field id of the record to its registered SNMP info element, keeping only ids whose
    * element reports an equal id, so ids that map to an element with a different id are left out.
    */
   public static List<InfoElement<?>> getExistingInfoElements(DataRecord dr)
   {
      Set<InfoElementId> infoElementIds = dr.getInfoElementIds();
      List<InfoElement<?>> identifierInfoElements = new ArrayList<>();
      Iterator<InfoElementId> iterator = infoElementIds.iterator();
      while (iterator.hasNext()) {
         InfoElementId next = iterator.next();
         InfoElement<?> infoElement = SnmpInfoElements.getInfoElementMap().get(next);
         if (next.equals(infoElement.getId())) {
            identifierInfoElements.add(infoElement);
         }
      }
      return identifierInfoElements;
   }

   /**
    * Builds an IPFIX template for an alert: the record's own elements plus the five alert-specific
    * ones, and a threshold slot when the trigger template names a "Threshold" field.
    */
   public static Template createTemplate(int templateId, Alert alert)
   {

      DataRecord dr = alert.getDataRecord();

      // A set merges elements the record already carries with the alert-specific ones, so none
      // appears twice.
      Set<InfoElement<?>> infoElements = new HashSet<InfoElement<?>>();
      infoElements.addAll(getExistingInfoElements(dr));
      infoElements.addAll(getAlertSpecificInfoElements());

      Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
      Iterator<InfoElement<?>> iterator = infoElements.iterator();
      while (iterator.hasNext()) {
         InfoElement<?> next = iterator.next();

         // variable length types get no fixed length
         if (next.getFieldDataType().getDataType().equals(String.class)
             || next.getFieldDataType().getDataType().equals(ByteBuffer.class))
         {
            builder.addField(next.getId(), null);
         }
         else
         {
            builder.addField(next.getId(), next.getFieldDataType().getMaxLength());
         }
      }
      // The loop stops at the first "Threshold" field, so the slot is added at most once and
      // always after the other fields.
      List<AlertField> fields = alert.getTriggerDescriptor().getAlertTemplate().getFields();
      for (AlertField field : fields)
      {
         if (field.getName().equals("Threshold"))
         {
            builder.addField(SnmpInfoElements.ALERT_THRESHOLD.getId(), null);
            break;
         }
      }
      return builder.build();
   }

   private static List<InfoElement<?>> getAlertSpecificInfoElements()
   {
      List<InfoElement<?>> infoElements = new ArrayList<>();
      infoElements.add(SnmpInfoElements.ALERT_TECHNOLOGY_TYPE);
      infoElements.add(SnmpInfoElements.ALERT_SEVERITY);
      infoElements.add(SnmpInfoElements.ALERT_POSITIVE);
      infoElements.add(SnmpInfoElements.ALERT_ID);
      infoElements.add(SnmpInfoElements.ALERT_GROUP);
      return infoElements;
   }

   /**
    * Rebuilds an options template from an options record using only elements known to
    * SnmpInfoElements. Any other template id is returned as the record's existing template.
    */
   public static Template createOptionsTemplate(int templateId, DataRecord optionsRecord)
   {
      Template template = optionsRecord.getTemplate();

      // only template 4999 is rebuilt, others are returned unchanged
      if (template.getTemplateId() != 4999)
      {
         return template;
      }

      // Template ids with no registered SNMP element are dropped here, so they are absent from the
      // rebuilt template.
      Set<InfoElementId> infoElementIds = template.getInfoElementIds();
      Set<InfoElement<?>> infoElements = new HashSet<InfoElement<?>>();
      Map<InfoElementId, InfoElement<?>> infoElementMap = SnmpInfoElements.getInfoElementMap();
      for (InfoElementId infoElementId : infoElementIds)
      {
         InfoElement<?> infoElement = infoElementMap.get(infoElementId);
         if (infoElement != null)
            infoElements.add(infoElement);
      }

      // The third builder argument marks the result as an options template.
      Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId, true);

      // If the record is not an options record, no fields are added and the built template has no
      // fields.
      if (optionsRecord.isOptionsRecord())
      {

         // Tracks ids already added so scope fields are not repeated as ordinary fields.
         Set<InfoElementId> usedIds = new HashSet<>();

         //Add the fields for the optionsTemplate scopeFields
         Collection<BareTemplate.Field> scopeFields = optionsRecord.getTemplate().getScopeFields();

         // Scope fields come first, keep their original lengths and are flagged as scope; scope
         // ids without a registered element are skipped.
         for (BareTemplate.Field next : scopeFields)
         {
            InfoElementId infoElementId =
               SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, next.getInfoElementId());
            InfoElement<?> infoElement = infoElementMap.get(infoElementId);

            if (infoElement == null)
               continue;
            if (usedIds.add(infoElementId))
            {
               builder.addField(infoElementId, next.getLength(), true);
            }
         }
         //Add the fields for the optionsTemplate
         Iterator<InfoElement<?>> iterator = infoElements.iterator();
         while (iterator.hasNext())
         {
            InfoElement<?> next = iterator.next();
            // Elements already added as scope fields are skipped. The remaining ones come from a
            // HashSet, so their order is not fixed.
            if (!usedIds.add(next.getId()))
               continue;

            if (next.getFieldDataType().getDataType().equals(String.class)
                || next.getFieldDataType().getDataType().equals(ByteBuffer.class))
            {
               builder.addField(next.getId(), null);
            }
            else
            {
               builder.addField(next.getId(), next.getFieldDataType().getMaxLength());
            }
         }
      }
      return builder.build();
   }

   /**
    * Reads records until the iterator ends or numResults alerts have been built, so a numResults
    * of 0 or less returns an empty list. Non-flow records, null results and failed records do not
    * count toward the limit.
    */
   public static List<Alert> convertToAlerts(Iterator<DataRecord> iterator, int numResults,
                                             AlertsManager alertsManager, HistoricalDeviceInfoService historicalInfoService,
                                             CustomApplicationResolver customApplicationResolver,
                                             ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                                             NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                                             PortAssignmentsManager portAssignmentsManager,
                                             Map<List<InfoElement<?>>, Map<List<Object>, String>> optionsMapping)
   {
      ValidationUtils.checkNull(iterator);
      ValidationUtils.checkNull(alertsManager);
      ValidationUtils.checkNull(historicalInfoService);
      ValidationUtils.checkNull(customApplicationResolver);
      ValidationUtils.checkNull(viptelaDpiApplicationResolver);
      ValidationUtils.checkNull(dynamicCustomApplicationResolver);
      ValidationUtils.checkNull(portAssignmentsManager);
      ValidationUtils.checkNull(optionsMapping);

      List<Alert> alerts = new ArrayList<>();
      int counter = 0;
      // One template cache is shared across the whole batch, so records with the same field layout
      // reuse one rebuilt template.
      Map<List<InfoElementId>, Pair<Template, Map<InfoElementId, InfoElement<?>>>> templateMapping = new HashMap<>();
      Extractor<FlexDataRecord, DerivedApplication> applicationExtractor = null;
      while (iterator.hasNext() && counter < numResults)
      {
         DataRecord alertRecord = iterator.next();
         if (alertRecord.isFlowRecord())
         {
            try
            {
               // The extractor is built on the first flow record and reused, so a batch with no
               // flow records never builds it.
               applicationExtractor = applicationExtractor == null ?
                  getAppNameMaker(customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, portAssignmentsManager, optionsMapping) :
                  applicationExtractor;

               Alert alert =
                  createAlert(alertRecord, alertsManager, historicalInfoService, optionsMapping, templateMapping, applicationExtractor);
               if(alert != null){
                  alerts.add(alert);
                  counter++;
               }
            }
            catch (InvalidDataException | NoSuchFieldException | ParseException e)
            {
               // Conversion errors are logged per record and the loop continues with the next
               // record.
               LOGGER.error("Unable to create alert", e);
            }
         }
      }

      return alerts;
   }
   /**
    * Same loop as convertToAlerts, but each alert goes straight to the task instead of being
    * collected, and the extractor is built before the loop even when no record is a flow record.
    */
   public static void processAlerts(Iterator<DataRecord> iterator, int numResults, AlertsManager alertsManager,
      HistoricalDeviceInfoService historicalInfoService, CustomApplicationResolver customApplicationResolver,
      ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
      NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver, PortAssignmentsManager portAssignmentsManager,
      Map<List<InfoElement<?>>, Map<List<Object>, String>> optionsMapping, AlertStoreTask alertProcessingTask)
   {
      ValidationUtils.checkNull(iterator);
      ValidationUtils.checkNull(alertsManager);
      ValidationUtils.checkNull(historicalInfoService);
      ValidationUtils.checkNull(customApplicationResolver);
      ValidationUtils.checkNull(viptelaDpiApplicationResolver);
      ValidationUtils.checkNull(dynamicCustomApplicationResolver);
      ValidationUtils.checkNull(portAssignmentsManager);
      ValidationUtils.checkNull(optionsMapping);
      ValidationUtils.checkAllNull(alertProcessingTask);

      int counter = 0;
      Map<List<InfoElementId>, Pair<Template, Map<InfoElementId, InfoElement<?>>>> templateMapping = new HashMap<>();
      Extractor<FlexDataRecord, DerivedApplication> applicationExtractor = null;
      applicationExtractor = applicationExtractor == null
         ? getAppNameMaker(customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver,
            portAssignmentsManager, optionsMapping)
         : applicationExtractor;
      while (iterator.hasNext() && counter < numResults)
      {
         DataRecord alertRecord = iterator.next();
         if (alertRecord.isFlowRecord())
         {
            try
            {

               Alert alert = createAlert(alertRecord, alertsManager, historicalInfoService, optionsMapping, templateMapping,
                  applicationExtractor);
               if (alert != null)
               {
                  // Only alerts handed to the task count toward numResults.
                  alertProcessingTask.processAlert(alert);
                  counter++;
               }
            }
            catch (InvalidDataException | NoSuchFieldException | ParseException e)
            {
               LOGGER.error("Unable to create alert", e);
            }
         }
      }
   }
   /**
    * Builds the combined application extractor from the resolvers plus one NBAR id-to-name table
    * merged across all exporters.
    */
   private static Extractor<FlexDataRecord, DerivedApplication> getAppNameMaker(CustomApplicationResolver customApplicationResolver,
                                                                                ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                                                                                NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                                                                                PortAssignmentsManager portAssignmentsManager,
                                                                                Map<List<InfoElement<?>>, Map<List<Object>, String>> optionsMapping)
   {
      Map<ByteBuffer, String> combinedNbarIdIntToNameMap = combineAllDeviceNbarMappings(optionsMapping);

      return FlexDataRecordApplicationExtractors.extractCombinedApplication(customApplicationResolver,
                                                                            viptelaDpiApplicationResolver,
                                                                            dynamicCustomApplicationResolver,
                                                                            portAssignmentsManager,
                                                                            combinedNbarIdIntToNameMap, null);
   }

   /**
    * Flattens the per-exporter application table into an id-to-name map by keeping the second key
    * element, the application id, when it is a ByteBuffer. The exporter is dropped, so when two
    * exporters map the same id, the entry iterated last wins.
    */
   private static Map<ByteBuffer, String> combineAllDeviceNbarMappings(Map<List<InfoElement<?>>, Map<List<Object>, String>> optionsMapping)
   {
      Map<ByteBuffer, String> combinedNbarIdIntToNameMap = new HashMap<>();
      if (optionsMapping.containsKey(applicationTagIdentifiers))
      {
         Map<List<Object>, String> map = optionsMapping.get(applicationTagIdentifiers);
         map.entrySet().forEach(entry ->
                                {
                                   if (entry.getKey().get(1) instanceof ByteBuffer)
                                      combinedNbarIdIntToNameMap.put((ByteBuffer) entry.getKey().get(1), entry.getValue());
                                });
      }

      return combinedNbarIdIntToNameMap;
   }

   /**
    * Adds the application name to the record. Templates are cached in templateMap by the list of their
    * field ids; a new template is built when none is cached yet.
    *
    * @param dataRecord the alert record
    * @param templateMap template cache, or null to return the record unchanged
    * @param applicationExtractor resolves the application name of the record
    * @return the record with the application name added
    */
   private static DataRecord injectApplicationNameIntoDataRecord(DataRecord dataRecord,
                                                                 Map<List<InfoElementId>, Pair<Template, Map<InfoElementId, InfoElement<?>>>> templateMap,
                                                                 Extractor<FlexDataRecord, DerivedApplication> applicationExtractor) throws InvalidDataException
   {

      // A null cache means injection is off, so the record is returned untouched.
      if( templateMap == null) return dataRecord;

      Template template = dataRecord.getTemplate();
      // Every template field is wrapped with its value; a field whose read fails is logged and
      // left out of the list.
      List<InfoElementValueWrapper> wrappedInfoElements = wrapDataRecordFields(dataRecord, template);
      // The extracted application name is trimmed and appended last, so it follows all existing
      // fields in the cache key and the rebuilt record.
      wrappedInfoElements.add(new InfoElementValueWrapper(SnmpInfoElements.APPLICATION_NAME, applicationExtractor.extract(new FlexDataRecordImpl(dataRecord)).getName().trim()));
      // The cache key is the ordered list of field ids, so the same fields in a different order
      // produce a separate template.
      List<InfoElementId> infoElementIdList = determineTemplateKey(wrappedInfoElements);
      Template updatedTemplate = null;
      Map<InfoElementId, InfoElement<?>> snmpInfoMap = new HashMap<>();
      if (templateMap.containsKey(infoElementIdList))
      {
         Pair<Template, Map<InfoElementId, InfoElement<?>>> existingTemplatePair = templateMap.get(infoElementIdList);
         updatedTemplate = existingTemplatePair.getFirst();
         snmpInfoMap = existingTemplatePair.getSecond();
      }
      else
      {
         // On a cache miss, a template is built from the wrapped fields and cached with its
         // element map, so later records of the same shape skip both steps.
         updatedTemplate = createNewTemplate(template, wrappedInfoElements);
         snmpInfoMap = SnmpInfoElements.getInfoElementMap(updatedTemplate);
         templateMap.put(infoElementIdList, new ImmutablePair(updatedTemplate, snmpInfoMap));
      }

      DataRecordBuilder drb = new DataRecordBuilder(updatedTemplate, snmpInfoMap, true);
      // The rebuilt record keeps the original exporter id and timestamp; values are filled in the
      // order of the wrapped list.
      return AlertFlexRecordHelper.generateNetflowDataRecordSequential(drb, wrappedInfoElements, dataRecord.getExporterId(), dataRecord.getTimeMillis());
   }

   /**
    * Maps the wrapped values to their element ids in list order to form the template cache key.
    */
   private static List<InfoElementId> determineTemplateKey(List<InfoElementValueWrapper> wrappedInfoElements)
   {
      List<InfoElementId> infoElementIdList = wrappedInfoElements.stream().map(wrappedInfoElement -> wrappedInfoElement.getInfoElement().getId()).collect(Collectors.toList());
      return infoElementIdList;
   }

   /**
    * Wraps each template field as element plus value; absent values become null through
    * readFieldValueOrNull, and elements whose lookup throws InvalidDataException are skipped after
    * logging.
    */
   private static List<InfoElementValueWrapper> wrapDataRecordFields(DataRecord dataRecord, Template template)
   {
      List<InfoElementValueWrapper> wrappedInfoElements = new ArrayList<>();
      template.getInfoElementIds().forEach(id -> {
         try
         {
            InfoElement<?> infoElement = (InfoElement<?>) SnmpInfoElements.getInfoElement(id);
            wrappedInfoElements.add(new InfoElementValueWrapper((InfoElement) infoElement, (Object) dataRecord.readFieldValueOrNull(infoElement)));
         }
         catch (InvalidDataException e)
         {
            LOGGER.error(e.getMessage(), e);
         }
      });
      return wrappedInfoElements;
   }

   /**
    * Builds an IPFIX template with the original template id and options flag from the wrapped
    * elements in list order. String and ByteBuffer types get variable length and the others their
    * maximum length.
    */
   private static Template createNewTemplate(Template template, List<InfoElementValueWrapper> wrappedInfoElements)
   {
      Set<InfoElementId> usedIds = new HashSet<>();

      Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, template.getTemplateId(), template.isOptionsTemplate());
      InfoElement<?> infoElement = null;
      for (InfoElementValueWrapper next : wrappedInfoElements)
      {
         infoElement = next.getInfoElement();
         // Only the first occurrence of an id is added, so a duplicate element in the list, such
         // as an APPLICATION_NAME the record already had, adds no second field.
         if (!usedIds.add(infoElement.getId()))
            continue;

         if (infoElement.getFieldDataType().getDataType().equals(String.class) ||
             infoElement.getFieldDataType().getDataType().equals(ByteBuffer.class))
         {
            builder.addField(infoElement.getId(), null);
         }
         else
         {
            builder.addField(infoElement.getId(), infoElement.getFieldDataType().getMaxLength());
         }
      }
      template = builder.build();
      return template;
   }
}
