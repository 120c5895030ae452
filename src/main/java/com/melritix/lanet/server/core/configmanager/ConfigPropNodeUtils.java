/*
 * Converts the server configuration between in-memory objects and a PropNode tree, in both
 * directions. writeConfig and readConfig cover the whole tree: devices keyed by serial under
 * devices, the four sample-base store settings, default CLI credentials, custom reports grouped by
 * technology, the report schedule, IP SLA system tests, preferences, subnet overrides and per-node
 * configs under nodeSamplebaseConfigs. readNodeConfig and writeNodeConfig do the same for one
 * node's subtree. The device-level setters look the device up under devices, so addDevice must
 * create the device node and its address before device info, settings, CLI and SNMP data are
 * written. Most entry points rethrow PropNodeStoreException unchanged and wrap every other
 * exception in one.
 */
package com.melritix.lanet.server.core.configmanager;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.lang.UnsignedShortRange;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.PropNodeImpl;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.EnumStringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.BaseFilterConversionUtils;
import com.melritix.lanet.common.core.netflow.report.DatasetDefinition;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.NetFlowTimeSeriesReport;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.report.ReportScheduleUtils;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.cli.CliConnectionType;
import com.melritix.lanet.commons.core.configmanager.ConfigPropNodeEncryptionUtils;
import com.melritix.lanet.commons.core.configmanager.ImmutableSubnetOverrideSettings;
import com.melritix.lanet.commons.core.configmanager.RouterConfig;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DhcpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DnsIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FtpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IcmpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MiscMibPollingItem;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.VideoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.Ipv4AddressStringer;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ipsla.IpSlaDeviceConfigurationStatus;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestConnection;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestDirection;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestEndPoint;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestGenericTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestImpl;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestResources;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestTestId;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestTopologyType;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestType;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaOverallHealthReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSingleTestTimeSeriesReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSingleTypeHealthReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSystemHealthReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaVideoOperationTSReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaVideoOperationThresholdReport;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.lan.reporting.AbstractLanReport;
import com.melritix.lanet.commons.core.lan.reporting.LanReport;
import com.melritix.lanet.commons.core.lan.reporting.LanReportParams;
import com.melritix.lanet.commons.core.lan.reporting.LanReportType;
import com.melritix.lanet.commons.core.lan.reporting.StpStateReport;
import com.melritix.lanet.commons.core.lan.reporting.StpStateReportParams;
import com.melritix.lanet.commons.core.msi.MsiAuthenticationProperties;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.DateTimeUtils;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.qos.QosClassQueryType;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportType;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.report.WeeklyReportType;
import com.melritix.lanet.commons.core.routing.report.RoutingReport;
import com.melritix.lanet.commons.core.routing.report.RoutingReportParams;
import com.melritix.lanet.commons.core.routing.report.RoutingReportType;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.DefaultSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.ExplicitSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.ProfileSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionSettings;
import com.melritix.lanet.commons.core.snmp.Snmp3ConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpAuthProtocol;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpecUtils;
import com.melritix.lanet.commons.core.snmp.SnmpCredentialStoreConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpCredentialType;
import com.melritix.lanet.commons.core.snmp.SnmpEncProtocol;
import com.melritix.lanet.commons.core.snmp.SnmpType;
import com.melritix.lanet.commons.core.snmp.SnmpVersion;
import com.melritix.lanet.commons.core.snmp.UnspecifiedSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.reporting.CollationGroup;
import com.melritix.lanet.commons.core.tech.reporting.ScheduledReportCollationType;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.device.vendor.os.BaseOS;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.device.vendor.technology.Technology;
import com.melritix.lanet.commons.device.vendor.technology.TechnologyPropNodeUtils;
import com.melritix.lanet.commons.device.vendor.technology.flow.NetflowTechnology;
import com.melritix.lanet.commons.device.vendor.technology.ipsla.IpslaTechnology;
import com.melritix.lanet.commons.device.vendor.technology.polling.QosTechnology;
import com.melritix.lanet.commons.device.vendor.technology.routing.RoutingTechnology;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.NetflowPollingType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.IfNodeForVirtualDeviceDto;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.configmanager.NodeConfig;
import com.melritix.lanet.commons.topology.persistence.format.GenericNetworkObjectsFormat;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.DerivedKeyFieldFlexDataRecordExtractors;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.settings.ServerToNodeSettings;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.device.vendor.os.OsPropNodeUtils;
import com.melritix.lanet.server.device.vendor.product.VendorProductPropNodeUtils;
import com.melritix.lanet.server.management.backup.ConfigBackupVersions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every member is static, and each method reads or changes only the PropNode it is handed; the
 * converters declared below are built once when the class loads and are shared by all calls.
 */
public final class ConfigPropNodeUtils {
   private static final Logger LOGGER = LogManager.getLogger();
   /**
    * Each EnumStringer turns an enum constant into the text stored in the tree and parses that
    * text back. The CLI and SNMP converters serve the connection settings readers and writers, and
    * the IP SLA and FNF converters serve the deviceInfo node, so text already in a stored tree is
    * read back through the same conversion that wrote it.
    */
   private static final Stringer<CliConnectionType> CLI_CONNECTION_TYPE_STRINGER = new EnumStringer<>(CliConnectionType.class);
   private static final Stringer<SnmpVersion> SNMP_VERSION_STRINGER = new EnumStringer<>(SnmpVersion.class);
   private static final Stringer<SnmpAuthProtocol> SNMP_AUTH_PROTOCOL_STRINGER = new EnumStringer<>(SnmpAuthProtocol.class);
   private static final Stringer<SnmpEncProtocol> SNMP_ENC_PROTOCOL_STRINGER = new EnumStringer<>(SnmpEncProtocol.class);
   private static final Stringer<IpSlaCommandType> IPSLA_COMMAND_TYPE_STRINGER = new EnumStringer<>(IpSlaCommandType.class);
   private static final Stringer<FnfConfigType> FNF_CONFIG_TYPE_STRINGER = new EnumStringer<>(FnfConfigType.class);
   /**
    * Used only by setDeviceSettings, to write the netflowPollingType key as text.
    */
   private static final Stringer<NetflowPollingType> NETFLOW_POLLING_TYPE = new EnumStringer<>(NetflowPollingType.class);

   /**
    * Shared reader and writer for the generic network objects branch. writeConfig always writes
    * through it, and readConfig reads through it only when root has a genericNetworkObjects child.
    */
   private static final GenericNetworkObjectsFormat GNO_FORMAT = new GenericNetworkObjectsFormat();

   /**
    * These five converters are public. Inside this class they are used by getCustomReports and its
    * helper getFlexAggregationDefinition when rebuilding dynamic flow report definitions: sort
    * options, aggregation algorithms, interval data type, data direction and chart types.
    */
   public static final Stringer<TotalDataSortBy> TOTAL_DATA_SORT_BY_STRINGER = new EnumStringer<>(TotalDataSortBy.class);
   public static final Stringer<FlexAggregationAlgorithms> FLEX_AGGREGATION_ALGORITHMS_STRINGER = new EnumStringer<>(FlexAggregationAlgorithms.class);
   public static final Stringer<FlexIntervalDataType> FLEX_INTERVAL_DATA_TYPE_STRINGER = new EnumStringer<>(FlexIntervalDataType.class);
   public static final Stringer<DataDirection> DATA_DIRECTION_STRINGER = new EnumStringer<>(DataDirection.class);
   public static final Stringer<ChartType> CHART_TYPE_STRINGER = new EnumStringer<>(ChartType.class);

   /**
    * Formats and parses the IPv4 text kept in each device's address key, in the deviceInfo
    * clientIp key and in the deviceSettings probeAddress key. setDeviceInfo compares its output
    * with the stored address text, so both sides must go through this one converter for the
    * comparison to hold.
    */
   private static final Stringer<Ipv4Address> IPV4_ADDRESS_STRINGER = new Ipv4AddressStringer();

   private static final String PREFERENCES_NODE_NAME = "Preferences";

   private static final String INVALID_IF_SPEED_MULTIPLIER_PROPERTY_NAME = "invalidIfSpeedMultiplier";
   private static final String DEFAULT_SNMP_CONNECTION_SETTING_NODE = "defaultSnmpConnectionSettings";

   //Suppresses default constructor, ensuring non-instantiability.
   private ConfigPropNodeUtils()
   {
   }


   /**
    * Writes a whole Config into root in a fixed order. The devices branch is rebuilt first,
    * followed by generic network objects, the four store settings, default CLI credentials, IP SLA
    * system tests, custom reports, threshold settings, report schedule, preferences, subnet
    * overrides and finally the per-node configs. Branches that none of these setters touch keep
    * whatever root already held.
    */
   public static void writeConfig(PropNode root, Config config) throws PropNodeStoreException {
      if (root == null) {
         throw new IllegalArgumentException("root is null");
      }
      if (config == null) {
         throw new IllegalArgumentException("config is null");
      }
      try {
         // Replacing the devices child discards every device written earlier, so a router that is
         // no longer in the map disappears from the tree. This step must come before the loop
         // because addDevice looks this child up and cannot work without it.
         root.addOrReplaceChild("devices");
         for (final RouterConfig router : config.getRouterMap().values()) {
            // Each router keeps its own node id here, whereas writeNodeConfig stores one fixed id
            // for all of its routers. addDevice also rewrites that device's entry under the
            // root-level miscMibPolling node.
            addDevice(root, router.getNodeId(), router.getDeviceInfo(), router.getDeviceSettings(), router.getCliConnectionSettings(), router.getSnmpConnectionSettingsSpec());
         }

         GNO_FORMAT.write(null, root, config.getGenericNetworkObjects());

         // Each store setter replaces its own child node and throws IllegalArgumentException on a
         // null config. The general catch turns that into a PropNodeStoreException, so a Config
         // lacking any store config stops the write partway, after devices and generic objects
         // have already been written.
         setSnmpStoreConfig(root, config.getSnmpStoreConfig());
         setFlowStoreConfig(root, config.getFlowStoreConfig());
         setAlertStoreConfig(root, config.getAlertStoreConfig());
         setLongTermFlowStoreConfig(root, config.getLongTermFlowStoreConfig());
         // A null default CLI setting removes the defaultCliConnectionSettings child instead of
         // failing.
         setDefaultCliConnectionSettings(root, config.getDefaultCliConnectionSettings());

         // The IP SLA, custom report, threshold and schedule setters all treat null as a request
         // to remove their branch. setCustomReports receives only the values of the report map;
         // the map keys are not written separately.
         setIpSlaSystemTestsConfig(root, config.getIpSlaSystemTests());
         setCustomReports(root, config.getCustomReportMap().values());
         setIpslaThresholdSettings(root, config.getIpslaThresholdSettings());
         setReportSchedule(root, config.getReportSchedule());
         setUseDeviceNames(root, config.isUseDeviceNames());
         // setSubnetOverrideSettings removes its branch when the settings equal the empty
         // instance, so an empty override configuration leaves no node in the tree.
         setSubnetOverrideSettings(root, config.getSubnetOverrideSettings());

         // Runs last and throws IllegalArgumentException for a null map, which the catch wraps.
         // Existing per-node children whose ids are not in the map are kept, because
         // setNodeConfigs reuses the parent node instead of replacing it.
         setNodeConfigs(root, config.getNodeConfigs());
      }
      catch (final PropNodeStoreException pnse) {
         throw pnse;
      }
      catch (final Exception e) {
         throw new PropNodeStoreException(e);
      }
   }

   /**
    * Builds a Config from root. Store settings are read first because getNodeConfigs copies them
    * into node configs that follow the all-nodes settings. Reports are read before the schedule
    * because the schedule refers to reports by name. Devices without a node key fall back to
    * defaultNodeId, and nodeNameMap supplies the suffix for copied archive directories.
    */
   public static Config readConfig(final PropNode root, final NodeId defaultNodeId, Map<NodeId, String> nodeNameMap) throws PropNodeStoreException {
      if (root == null) {
         throw new IllegalArgumentException("root is null");
      }
      if (defaultNodeId == null) {
         throw new IllegalArgumentException("defaultNodeId is null");
      }
      try {
         final SampleBaseConfig flowStoreConfig = getFlowStoreConfig(root);
         final SampleBaseConfig snmpStoreConfig = getSnmpStoreConfig(root);
         final SampleBaseConfig alertStoreConfig = getAlertStoreConfig(root);
         final SampleBaseConfig longTermStoreConfig = getLongTermStoreConfig(root);

         Config config = new Config();
         config = config.setFlowStoreConfig(flowStoreConfig);
         config = config.setSnmpStoreConfig(snmpStoreConfig);
         config = config.setAlertStoreConfig(alertStoreConfig);
         config = config.setLongTermFlowStoreConfig(longTermStoreConfig);
         config = config.setDefaultCliConnectionSettings(getDefaultCliConnectionSettings(root));
         // getNodeConfigs receives the four store configs just read. nodeNameMap is consulted only
         // for node configs whose useAllNodesConfig flag is set, and a name missing from it is
         // replaced by the node's UUID text.
         config = config.setNodeConfigs(getNodeConfigs(root, flowStoreConfig, snmpStoreConfig, alertStoreConfig, longTermStoreConfig, nodeNameMap));

         final Collection<CustomReport> reports = getCustomReports(root);
         // Reports are keyed by name in a plain HashMap, so two stored reports with the same name
         // collapse to the one read last. The full list, not the map, is what gets passed to
         // getReportSchedule below.
         final Map<String, CustomReport> reportMap = new HashMap<>();
         for (final CustomReport customReport : reports) {
            reportMap.put(customReport.getName(), customReport);
         }
         config = config.setCustomReportMap(reportMap);
         config = config.setIpSlaSystemTests(getIpSlaSystemTestsConfig(root));
         config = config.setIpslaThresholdSettings(getIpslaThresholdSettings(root));
         // getReportSchedule matches scheduled entries to these reports by name, and entries that
         // name no loaded report are dropped.
         config = config.setReportSchedule(getReportSchedule(root, reports));
         // isUseDeviceNames adds an empty Preferences child to root if one is missing, so this is
         // one of the ways reading changes the tree.
         config = config.setUseDeviceNames(isUseDeviceNames(root));
         config = config.setSubnetOverrideSettings(getSubnetOverrideSettings(root));

         // Reset any MISC polling for non-existent devices
         resetMiscPolling(root);

         // resetMiscPolling, just above, has already removed every miscMibPolling entry whose
         // serial is not under devices when both branches exist, so readConfig is not read-only.
         // When devices is absent, the router map keeps the Config default.
         if (root.hasChild("devices")) {
            final ImmutableMapBuilder<DeviceSerial, RouterConfig> routerMap = new ImmutableMapBuilder<>();
            for (final PropNode deviceNode : root.getChild("devices")) {
               // multivendor has three states: null when the key is absent, otherwise the stored
               // boolean. Only an explicit false triggers the technology reset below.
               Boolean isMultivendor = null;
               if (deviceNode.hasBoolean("multivendor")) {
                  isMultivendor = deviceNode.getBoolean("multivendor", false);
               }
               final DeviceSerial serial = new DeviceSerial(deviceNode.getName());
               final String nodeUuid = deviceNode.getString("node", null);
               // A device without a node key belongs to defaultNodeId. A key that is present must
               // be valid UUID text; otherwise UUID.fromString throws and the whole read ends in
               // PropNodeStoreException.
               final NodeId nodeId = (nodeUuid != null ? new NodeId(UUID.fromString(nodeUuid)) : defaultNodeId);
               DeviceInfo deviceInfo = getDeviceInfo(root, serial);
               DeviceSettings deviceSettings = getDeviceSettings(root, serial);
               // A virtual device is always given the non-SNMP vendor product, whatever its
               // vendorProduct child holds, and it also gets the unspecified SNMP spec below.
               if (deviceSettings.isVirtualDevice()) {
                  deviceInfo = deviceInfo.setVendorProduct(VendorProduct.NON_SNMP_VENDOR);
               }
               // Example: multivendor=false replaces the QOS, ROUTING, IPSLA and FLOW entries with
               // fresh technology objects, and the FLOW one is seeded with the device's client IP.
               // multivendor=true, or no key at all, keeps the technologies that getDeviceSettings
               // read.
               if (isMultivendor != null && !isMultivendor) {
                  deviceSettings = deviceSettings.setTechnology(TechnologyType.QOS, new QosTechnology());
                  deviceSettings = deviceSettings.setTechnology(TechnologyType.ROUTING, new RoutingTechnology());
                  deviceSettings = deviceSettings.setTechnology(TechnologyType.IPSLA, new IpslaTechnology());
                  deviceSettings = deviceSettings.setTechnology(TechnologyType.FLOW, new NetflowTechnology(deviceInfo.getClientIp()));
               }
               final CliConnectionSettings cliSettings = getCliConnectionSettings(root, serial);
               // The virtual flag decides whether the stored snmpConnectionSettings node is read
               // at all. For a virtual device, getSnmpConnectionSettingsSpec returns the
               // unspecified spec without looking at the tree.
               final SnmpConnectionSettingsSpec snmpSettingsSpec = getSnmpConnectionSettingsSpec(root, serial, deviceSettings.isVirtualDevice());
               routerMap.put(serial, new RouterConfig(nodeId, deviceInfo, deviceSettings, cliSettings, snmpSettingsSpec));
            }
            // freeze turns the builder into the immutable map stored in the Config.
            config = config.setRouterMap(routerMap.freeze());
         }

         // Generic network objects are read only when their branch exists; otherwise the Config
         // keeps its default list.
         if (root.hasChild("genericNetworkObjects")) {
            final List<GenericNetworkObject> gnos = GNO_FORMAT.read(null, root);
            config = config.setGenericNetworkObjects(gnos);
         }


         return config;
      }
      catch (final PropNodeStoreException pnse) {
         throw pnse;
      }
      catch (final Exception e) {
         throw new PropNodeStoreException(e);
      }
   }

   /**
    * Lists DeviceInfo per node id without building full router configs. Devices whose node key is
    * missing are grouped under defaultNodeId, and within each list devices keep the order in which
    * the devices branch yields them. A root without devices gives an empty map.
    */
   public static Map<NodeId, List<DeviceInfo>> readDeviceInfos(final PropNode root, final NodeId defaultNodeId) throws PropNodeStoreException {
      ValidationUtils.checkNull(root);
      final Map<NodeId, List<DeviceInfo>> deviceInfoMap = new HashMap<>();
      if (root.hasChild("devices")) {
         for (final PropNode deviceNode : root.getChild("devices")) {
            final String nodeUuid = deviceNode.getString("node", null);
            final NodeId nodeId = (nodeUuid != null ? new NodeId(UUID.fromString(nodeUuid)) : defaultNodeId);
            final DeviceSerial serial = new DeviceSerial(deviceNode.getName());
            final DeviceInfo deviceInfo = getDeviceInfo(root, serial);
            if (!deviceInfoMap.containsKey(nodeId)) {
               final List<DeviceInfo> deviceInfos = new ArrayList<>();
               deviceInfos.add(deviceInfo);
               deviceInfoMap.put(nodeId, deviceInfos);
            }
            else {
               deviceInfoMap.get(nodeId).add(deviceInfo);
            }
         }
      }
      return deviceInfoMap;
   }

   /**
    * Reads one node's config subtree, the same shape that writeNodeConfig produces; getNodeConfigs
    * calls it on each child of nodeSamplebaseConfigs. Unlike readConfig, it reads the default SNMP
    * settings, ignores each device's node key and the multivendor flag, and does not prune misc
    * polling entries.
    */
   public static NodeConfig readNodeConfig(final PropNode root) throws PropNodeStoreException {
      if (root == null) {
         throw new IllegalArgumentException("root is null");
      }
      // Every router in the returned config gets this same NodeId, parsed from a fixed UUID
      // constant, instead of a per-device node id.
      final NodeId nodeId = new NodeId(UUID.fromString ("00000000-0000-0000-0000-000000000000"));
      try {
         // The default SNMP and CLI settings are each null when their child is missing, and the
         // NodeConfig constructor receives them as read.
         NodeConfig config = new NodeConfig(getDefaultSnmpConnectionSettings(root), getDefaultCliConnectionSettings(root));
         config = config.setFlowStoreSampleBaseConfig(getFlowStoreConfig(root));
         config = config.setSnmpStoreSampleBaseConfig(getSnmpStoreConfig(root));
         config = config.setAlertStoreSampleBaseConfig(getAlertStoreConfig(root));
         config = config.setLongTermFlowStoreConfig(getLongTermStoreConfig(root));
         // useAllNodesConfig defaults to true, so a node subtree without the key follows the
         // all-nodes store settings in getNodeConfigs.
         config = config.setUseAllNodesConfig(root.getBoolean("useAllNodesConfig", true));

         // Uses the same per-device steps as readConfig: a virtual device gets the non-SNMP vendor
         // product and the unspecified SNMP spec.
         if (root.hasChild("devices")) {
            final ImmutableMapBuilder<DeviceSerial, RouterConfig> routerMap = new ImmutableMapBuilder<>();
            for (final PropNode deviceNode : root.getChild("devices")) {
               final DeviceSerial serial = new DeviceSerial(deviceNode.getName());
               DeviceInfo deviceInfo = getDeviceInfo(root, serial);
               DeviceSettings deviceSettings = getDeviceSettings(root, serial);
               if (deviceSettings.isVirtualDevice()) {
                  deviceInfo = deviceInfo.setVendorProduct(VendorProduct.NON_SNMP_VENDOR);
               }
               final CliConnectionSettings cliSettings = getCliConnectionSettings(root, serial);
               final SnmpConnectionSettingsSpec snmpSettingsSpec = getSnmpConnectionSettingsSpec(root, serial, deviceSettings.isVirtualDevice());
               routerMap.put(serial, new RouterConfig(nodeId, deviceInfo, deviceSettings, cliSettings, snmpSettingsSpec));
            }
            config = config.setRouterConfigMap(routerMap.freeze());
         }
         return config;
      }
      catch (final PropNodeStoreException pnse) {
         throw pnse;
      }
      catch (final Exception e) {
         throw new PropNodeStoreException(e);
      }
   }

   /**
    * Writes one node config into root, as the counterpart of readNodeConfig. setNodeConfigs calls
    * it on a child it has just replaced under nodeSamplebaseConfigs.
    */
   public static void writeNodeConfig(final PropNode root, NodeConfig config) throws PropNodeStoreException {
      if (root == null) {
         throw new IllegalArgumentException("root is null");
      }
      if (config == null) {
         throw new IllegalArgumentException("config is null");
      }
      try {
         // The same fixed NodeId is stored in every device's node key, and readNodeConfig does not
         // read that key back.
         final NodeId nodeId = new NodeId(UUID.fromString ("00000000-0000-0000-0000-000000000000"));

         // As in writeConfig, the devices child is replaced first because addDevice looks it up.
         root.addOrReplaceChild("devices");
         for (final RouterConfig router : config.getRouterConfigMap().values()) {
            addDevice(root, nodeId, router.getDeviceInfo(), router.getDeviceSettings(), router.getCliConnectionSettings(), router.getSnmpConnectionSettingsSpec());
         }

         setSnmpStoreConfig(root, config.getSnmpStoreSampleBaseConfig());
         setFlowStoreConfig(root, config.getFlowStoreSampleBaseConfig());
         setAlertStoreConfig(root, config.getAlertStoreSampleBaseConfig());
         setLongTermFlowStoreConfig(root, config.getLongTermFlowStoreConfig());
         setDefaultCliConnectionSettings(root, config.getDefaultCliConnectionSettings());
         // Unlike writeConfig, a node config also carries default SNMP settings here; a null value
         // removes that child.
         setDefaultSnmpConnectionSettings(root, config.getDefaultSnmpConnectionSettings());

         // readNodeConfig reads this back with true as the default when the key is absent.
         root.putBoolean("useAllNodesConfig", config.isUseAllNodesConfig());
      }
      catch (final PropNodeStoreException pnse) {
         throw pnse;
      }
      catch (final Exception e) {
         throw new PropNodeStoreException(e);
      }
   }

   /**
    * Creates a fresh tree named config. It carries the current backup version name, empty devices
    * and genericNetworkObjects branches, and settings for all four stores.
    */
   public static PropNode createRoot() throws PropNodeStoreException {
      try {
         final PropNode root = new PropNodeImpl("config");

         // The version name comes from ConfigBackupVersions.CURRENT, so a new tree is tagged with
         // the version in force when it was created.
         root.putString("version", ConfigBackupVersions.CURRENT.getVersionName());

         root.addChild("devices");
         root.addChild("genericNetworkObjects");

         // The SNMP, flow and alert stores get the SampleBaseConfig defaults, while the long-term
         // store below gets explicit values.
         setSnmpStoreConfig(root, new SampleBaseConfig());
         setFlowStoreConfig(root, new SampleBaseConfig());
         setAlertStoreConfig(root, new SampleBaseConfig());
         // In the parameter order that getSnmpStoreConfig uses, the arguments are as follows. The
         // purge age is 365*24*60*60*1000 = 31,536,000,000 ms; the int product 31,536,000 is
         // widened by the long literal before the final multiplication could overflow. Automatic
         // purge is on. The bytes-used warning is set at 500*1024*1024 = 524,288,000 bytes and
         // enabled. The bytes-free warning is set at 10*1024^3 = 10,737,418,240 bytes and enabled.
         // Archiving is off, with no archive directory.
         setLongTermFlowStoreConfig(root, new SampleBaseConfig(365 * 24 * 60 * 60 * 1000l, true, 500 * 1024 * 1024l, true, 10l * 1024 * 1024 * 1024, true, false, null));
         return root;
      }
      catch (final PropNodeStoreException pnse) {
         throw pnse;
      }
      catch (final Exception e) {
         throw new PropNodeStoreException(e);
      }
   }


   /**
    * Creates the device child named by the serial and fills it. The node and address keys are
    * written first because setDeviceInfo reads the stored address to check that it is unchanged.
    * Device info, settings, CLI and SNMP spec follow. Finally, the device's misc polling items go
    * under the root-level miscMibPolling node, not under the device. A null cliSettings or
    * snmpSettingsSpec leaves that child out.
    */
   public static void addDevice(final PropNode root, final NodeId nodeId, final DeviceInfo deviceInfo, final DeviceSettings deviceSettings, CliConnectionSettings cliSettings, final SnmpConnectionSettingsSpec snmpSettingsSpec) throws PropNodeStoreException {
      if (root == null) {
         throw new IllegalArgumentException("root is null");
      }
      if (nodeId == null) {
         throw new IllegalArgumentException("nodeId is null");
      }
      if (deviceInfo == null) {
         throw new IllegalArgumentException("deviceInfo is null");
      }
      if (deviceSettings == null) {
         throw new IllegalArgumentException("settings is null");
      }
      try {
         // Works only when root already has a devices child; writeConfig, writeNodeConfig and
         // createRoot each create it before any device is added.
         final PropNode devices = root.getChild("devices");
         final DeviceSerial serial = deviceInfo.getSerial();
         final PropNode device = devices.addChild(serial.getSerialString());
         device.putString("node", nodeId.getUuid().toString());
         // The address is stored here and nowhere else in this class. getDeviceInfo parses it
         // back, and setDeviceInfo refuses any change to it.
         device.putString("address", IPV4_ADDRESS_STRINGER.toString(deviceInfo.getAddress()));

         setDeviceInfo(root, serial, deviceInfo);
         setDeviceSettings(root, serial, deviceSettings);
         setCliConnectionSettings(root, serial, cliSettings);
         setSnmpConnectionSettingsSpec(root, serial, snmpSettingsSpec);

         // set misc polling config
         setDeviceMiscPolling(root.getOrAddChild("miscMibPolling"), serial, deviceSettings);
      }
      catch(final Exception e){
         LOGGER.error("", e);
         throw new PropNodeStoreException(e);
      }
   }

   /**
    * Removes a device and then its misc polling items. Both removals are needed because the misc
    * items live outside the device node; otherwise they would only be cleaned up by
    * resetMiscPolling on the next readConfig.
    */
   public static void removeDevice(final PropNode root, final DeviceSerial serial) throws PropNodeStoreException {
      if (root == null) {
         throw new IllegalArgumentException("root is null");
      }
      if (serial == null) {
         throw new IllegalArgumentException("serial is null");
      }
      try {
         LOGGER.info("REMOVE DEVICE");
         // The device child is removed first. If root has no miscMibPolling node, getOrAddChild
         // creates an empty one, so removing a device can add that branch.
         root.getChild("devices").removeChild(serial.getSerialString());
         // also remove misc polling config
         removeDeviceMiscPolling(root.getOrAddChild("miscMibPolling"), serial);
      }
      catch (final Exception e) {
         throw new PropNodeStoreException(e);
      }
   }

   /**
    * Deletes miscMibPolling children whose name matches no child of devices, keeping the two
    * branches in step. It does nothing unless both branches exist.
    */
   private static void resetMiscPolling(PropNode root) throws PropNodeStoreException {
      ArrayList<String> unusedPollingSerials = new ArrayList<>();
      if (root.hasChild("miscMibPolling") && root.hasChild("devices")) {
         // getOrAddChild cannot add anything here, because the guard has just confirmed that both
         // children exist.
         PropNode miscPolling = root.getOrAddChild("miscMibPolling");
         PropNode devices = root.getOrAddChild("devices");

         // Names are gathered first and removed in a second loop, so the children of miscPolling
         // are not changed while this loop walks them.
         for (PropNode miscSerial : miscPolling.getChildren()) {
            String serial = miscSerial.getName();
            if (!devices.hasChild(serial)) {
               unusedPollingSerials.add(serial);
            }
         }

         for (String serial : unusedPollingSerials) {
            miscPolling.removeChild(serial);
         }
      }
   }

    /**
     * Deletes one generic network object, whose child under genericNetworkObjects is named by its
     * UUID text. Any exception from the lookup or the removal is wrapped in
     * PropNodeStoreException.
     */
    public static void removeGenericNetworkObject(PropNode root, GenericNetworkObjectId gnoId) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (gnoId == null) {
            throw new IllegalArgumentException("gnoId is null");
        }

        try {
            root.getChild("genericNetworkObjects").removeChild(gnoId.getUuid().toString());
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Rebuilds a DeviceInfo from the device's address key and its deviceInfo child. Text fields,
     * vendor, OS, IP SLA type, FNF type and capability flags fall back to defaults when absent, so
     * trees written without some keys still load. The address and the deviceInfo child itself are
     * read without fallback.
     */
    public static DeviceInfo getDeviceInfo(PropNode root, DeviceSerial serial) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        try {
            PropNode device = root.getChild("devices").getChild(serial.getSerialString());
            PropNode infoNode = device.getChild("deviceInfo");
            Ipv4Address address = IPV4_ADDRESS_STRINGER.fromString(device.getString("address"));

            String systemName = "";
            String systemLocation = "";
            String systemDescription = "";

            // all of those values can be empty so manage inexisting string
            if (infoNode.hasString("systemName")) {
                systemName = infoNode.getString("systemName");
            }
            if (infoNode.hasString("systemLocation")) {
                systemLocation = infoNode.getString("systemLocation");
            }
            if (infoNode.hasString("systemDescription")) {
                systemDescription = infoNode.getString("systemDescription");
            }

            // A device without a vendorProduct child gets UNKNOWN_VENDOR. The vendor product has
            // to be read before the OS, because the OS parser below receives the vendor taken from
            // it.
            VendorProduct vendorProduct = VendorProduct.UNKNOWN_VENDOR;
            if (infoNode.hasChild("vendorProduct")) {
                vendorProduct = VendorProductPropNodeUtils.getVendorProduct(serial, infoNode.getChild("vendorProduct"));
            }

            // BaseOS is used when no osVersion child exists; otherwise OsPropNodeUtils.getOS
            // parses the child using the vendor read just above.
            OS osVersion = new BaseOS();
            if (infoNode.hasChild("osVersion")) {
                osVersion = OsPropNodeUtils.getOS(infoNode.getChild("osVersion"), vendorProduct.getVendor());
            }

            // A missing ipSlaType reads as UNSUPPORTED. Text that is present but cannot be parsed
            // is not caught locally and ends the whole read in PropNodeStoreException, unlike
            // fnfConfigType below, which keeps its default on a ConversionException.
            IpSlaCommandType ipSlaType = IPSLA_COMMAND_TYPE_STRINGER.fromString(infoNode.getString("ipSlaType", IpSlaCommandType.UNSUPPORTED.name()));
            FnfConfigType fnfConfigType = FnfConfigType.defaultType();
            if (infoNode.hasString("fnfConfigType")) {
                try {
                    fnfConfigType = FNF_CONFIG_TYPE_STRINGER.fromString(infoNode.getString("fnfConfigType"));
                } catch (ConversionException ce) {
                    // unreadable value: keep the default type
                }
            }
            // netflowCollectorCapable is the only capability flag that defaults to true; every
            // other flag read here defaults to false when its key is absent.
            boolean netflowCollectorCapable = infoNode.getBoolean("netflowCollectorCapable", true);
            boolean mediatraceCapable = infoNode.getBoolean("mediatraceCapable", false);
            boolean nbarCapable = infoNode.getBoolean("nbarCapable", false);
            boolean extendedTraceRouteCapable = infoNode.getBoolean("extendedTraceRouteCapable", false);
            boolean hqfSupportDetected = infoNode.getBoolean("hqfSupportDetected", false);
            boolean nbar2Capable = infoNode.getBoolean("nbar2Capable", false);
            boolean flexibleNetflowCapable = infoNode.getBoolean("flexibleNetflowCapable", false);
            boolean perfmonCapable = infoNode.getBoolean("perfmonCapable", false);
            boolean avcCapable = infoNode.getBoolean("avcCapable", false);
            boolean unifiedPerfmonCapable = infoNode.getBoolean("unifiedPerfmonCapable", false);


            return new DeviceInfo(serial, address, null, systemName, systemLocation,
                    systemDescription, osVersion, vendorProduct, nbarCapable, netflowCollectorCapable,
                    mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected,
                    nbar2Capable, flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Replaces the deviceInfo child of an existing device. It refuses a DeviceInfo whose serial
     * differs from the serial argument, or whose formatted address differs from the stored address
     * text, so serial and address can only be set through addDevice.
     */
    public static void setDeviceInfo(PropNode root, DeviceSerial serial, DeviceInfo deviceInfo) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (deviceInfo == null) {
            throw new IllegalArgumentException("deviceInfo is null");
        }
        if (!serial.equals(deviceInfo.getSerial())) {
            throw new PropNodeStoreException("can't change device serial");
        }

        try {
            PropNode device = root.getChild("devices").getChild(serial.getSerialString());
            if (!device.getString("address").equals(IPV4_ADDRESS_STRINGER.toString(deviceInfo.getAddress()))) {
                throw new PropNodeStoreException("can't change device address");
            }

            // addOrReplaceChild drops the previous deviceInfo subtree, so the vendorProduct and
            // osVersion children below can be added with addChild into a fresh node.
            PropNode infoNode = device.addOrReplaceChild("deviceInfo");
            infoNode.putString("systemName", deviceInfo.getSystemName());
            infoNode.putString("systemLocation", deviceInfo.getSystemLocation());
            infoNode.putString("systemDescription", deviceInfo.getSystemDescription());
            infoNode.putString("hostName", deviceInfo.getHostName());

            // clientIp is optional, so the key is written only when the device has one.
            Ipv4Address clientIp = deviceInfo.getClientIp();
            if (clientIp != null) {
                infoNode.putString("clientIp", IPV4_ADDRESS_STRINGER.toString(clientIp));
            }

            // Vendor product and OS are nested nodes filled by their own utility classes,
            // mirroring the hasChild checks in getDeviceInfo.
            PropNode vendorProduct = infoNode.addChild("vendorProduct");
            VendorProductPropNodeUtils.setVendorProduct(deviceInfo.getVendorProduct(), vendorProduct);

            PropNode osNode = infoNode.addChild("osVersion");
            OsPropNodeUtils.setOS(deviceInfo.getIosVersion(), osNode);

            // Enum fields are stored as stringer text, and the flags as booleans, under the same
            // keys getDeviceInfo reads; a new capability flag needs a matching key on both sides.
            infoNode.putString("ipSlaType", IPSLA_COMMAND_TYPE_STRINGER.toString(deviceInfo.getIpSlaType()));
            infoNode.putString("fnfConfigType", FNF_CONFIG_TYPE_STRINGER.toString(deviceInfo.getFnfConfigType()));
            infoNode.putBoolean("nbarCapable", deviceInfo.isNbarCapable());
            infoNode.putBoolean("extendedTraceRouteCapable", deviceInfo.isExtendedTraceRouteCapable());
            infoNode.putBoolean("netflowCollectorCapable", deviceInfo.isNetflowCollectorCapable());
            infoNode.putBoolean("mediatraceCapable", deviceInfo.isMediatraceCapable());
            infoNode.putBoolean("hqfSupportDetected", deviceInfo.isHqfSupportDetected());
            infoNode.putBoolean("nbar2Capable", deviceInfo.isNbar2Capable());
            infoNode.putBoolean("flexibleNetflowCapable", deviceInfo.isFlexibleNetflowCapable());
            infoNode.putBoolean("perfmonCapable", deviceInfo.isPerfmonCapable());
            infoNode.putBoolean("avcCapable", deviceInfo.isAvcCapable());
            infoNode.putBoolean("unifiedPerfmonCapable", deviceInfo.isUnifiedPerfmonCapable());

        } catch (PropNodeStoreException pnse) {
            throw pnse;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Rebuilds DeviceSettings from several sources: the device's deviceSettings child, its
     * selectedInterfaceNames, selectedVlanIndexes, technologies and manualIfNodeDtoMap children,
     * and the device's entry under the root-level miscMibPolling node. enablePoll, pollInterval
     * and selectedInterfaceNames are read without fallback; everything else has a default or may
     * be absent.
     */
    public static DeviceSettings getDeviceSettings(PropNode root, DeviceSerial serial) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        try {
            PropNode device = root.getChild("devices").getChild(serial.getSerialString());
            PropNode settingsNode = device.getChild("deviceSettings");
            // getBoolean and getLong are called here without defaults, so a tree lacking either
            // key makes the whole read end in PropNodeStoreException.
            boolean enablePoll = settingsNode.getBoolean("enablePoll");
            long pollInterval = settingsNode.getLong("pollInterval");
            // enableQosPoll defaults to true. The other poll switches and the virtual and
            // live-sensor flags default to false, and analyticsNode defaults to null.
            boolean enableQosPoll = settingsNode.getBoolean("enableQosPoll", true);
            boolean enableNetflowPoll = settingsNode.getBoolean("enableNetflowPoll", false);
            boolean enableIpslaPoll = settingsNode.getBoolean("enableIpslaPoll", false);
            boolean enableLanPoll = settingsNode.getBoolean("enableLanPoll", false);
            boolean isVirtualDevice = settingsNode.getBoolean("isVirtualDevice", false);
            boolean isLiveSensor = settingsNode.getBoolean("isLiveSensor", false);
            String analyticsNode = settingsNode.getString("analyticsNode", null);
            // setDeviceSettings stores an empty string when there is no probe address. That text
            // fails checkIsFormatted, so probeAddress stays null and the round trip preserves
            // null.
            String probeAddressString = settingsNode.getString("probeAddress", "");
            Ipv4Address probeAddress = null;
            if (Ipv4Address.checkIsFormatted(probeAddressString)) {
                probeAddress = IPV4_ADDRESS_STRINGER.fromString(probeAddressString);
            }

            PropNode interfaceNamesNode = device.getChild("selectedInterfaceNames");
            // Interface names are the child node names, copied into a HashSet, so their stored
            // order is not kept.
            Set<String> interfaceNames = new HashSet<>(interfaceNamesNode.getChildNames());

            Set<Integer> vlanIndexes = new HashSet<>();
            if (device.hasChild("selectedVlanIndexes")) {
                PropNode vlanNamesNode = device.getChild("selectedVlanIndexes");
                // Each child name is parsed as a decimal VLAN index. A name that is not a number
                // is logged and skipped, so one bad entry does not fail the device. Example:
                // children 10, 20 and x give {10, 20}.
                for (String indexString : vlanNamesNode.getChildNames()) {
                    try {
                        vlanIndexes.add(Integer.parseInt(indexString));
                    } catch (NumberFormatException e) {
                        LOGGER.error("", e);
                    }
                }
            }

            Map<TechnologyType, Technology> technologies = new HashMap<>();
            if (device.hasChild("technologies")) {
                PropNode technologiesPropNode = device.getChild("technologies");
                // Without a technologies child the map stays empty; readConfig may afterwards put
                // default technologies into it for a device whose multivendor flag is false.
                technologies = TechnologyPropNodeUtils.getTechnologyMap(technologiesPropNode);
            }

            Map<String, IfNodeForVirtualDeviceDto> manualIfNodeDtoMap = new HashMap<>();
            if (device.hasChild("manualIfNodeDtoMap")) {
                PropNode aManualIfIndexMap = device.getChild("manualIfNodeDtoMap");
                // Each child is named by the key it had in the settings map, and that same name
                // becomes the key again in the map built here.
                Set<String> ifIndexNames = aManualIfIndexMap.getChildNames();
                for (String ifIndexName : ifIndexNames) {
                    if (aManualIfIndexMap.hasChild(ifIndexName)) {
                        PropNode aManualIfProps = aManualIfIndexMap.getChild(ifIndexName);
                        String name = aManualIfProps.getString("name", "");
                        String abbreviatedName = aManualIfProps.getString("abbreviatedName", "");
                        String description = aManualIfProps.getString("description", "");
                        Integer ifIndex = Integer.valueOf(aManualIfIndexMap.getChild(ifIndexName).getInt("ifIndex", null));
                        String ipAddress = aManualIfProps.getString("ipAddress", "");
                        String subnetMask = aManualIfProps.getString("subnetMask", "");
                        IfNodeForVirtualDeviceDto ifDto = new IfNodeForVirtualDeviceDto(name, abbreviatedName, ifIndex, ipAddress, subnetMask, description);
                        manualIfNodeDtoMap.put(ifIndexName, ifDto);
                    }
                }
            }

            ImmutableSetBuilder<MiscMibPollingItem> miscPollingItems = new ImmutableSetBuilder<>();
            // Misc polling items live under root/miscMibPolling/<serial>, outside the device node.
            // setDeviceMiscPolling writes them there when addDevice runs.
            if (root.hasChild("miscMibPolling")) {
                PropNode miscNode = root.getChild("miscMibPolling");
                if (miscNode.hasChild(serial.getSerialString())) {
                    PropNode deviceMiscPollingNode = miscNode.getChild(serial.getSerialString());
                    // Each child is named by an OID text, and only children carrying both a name
                    // and a units string become items.
                    for (PropNode miscOidNode : deviceMiscPollingNode) {
                        String oidString = miscOidNode.getName();
                        if (miscOidNode.hasString("name") && miscOidNode.hasString("units")) {
                            try {
                                Oid oid = Oid.parse(oidString);
                                // The stored type string feeds two arguments: once as is, and once
                                // upper-cased into SnmpType.valueOf. An unknown type throws
                                // IllegalArgumentException, which the ParseException handler does
                                // not catch, so it ends the whole read.
                                MiscMibPollingItem item = new MiscMibPollingItem(oid,
                                        miscOidNode.getString("name"),
                                        miscOidNode.getString("units"),
                                        miscOidNode.getString("type"),
                                        SnmpType.valueOf(miscOidNode.getString("type").toUpperCase()),
                                        MiscMibPollingItem.GenericPollingCategory.MISCELLANEOUS);
                                miscPollingItems.add(item);
                            } catch (ParseException pe) {
                                // An OID that does not parse is only logged, and that item is left
                                // out of the set.
                                LOGGER.warn("failed to parse oid: " + oidString);
                            }
                        }
                    }
                }
            }

            // enableAdjacencyPoll defaults to false when the key is absent.
            boolean enableAdjacencyPoll = settingsNode.getBoolean("enableAdjacencyPoll", false);

            // The ninth argument is derived rather than stored: it is true exactly when at least
            // one item was read, e.g. one parsable OID with name and units gives true. The single
            // stored enableAdjacencyPoll value is passed for the four arguments that follow it.
            return new DeviceSettings(interfaceNames, vlanIndexes, pollInterval,
                    enablePoll, enableQosPoll, enableNetflowPoll, enableIpslaPoll, enableLanPoll,
                    miscPollingItems.size() > 0,
                    enableAdjacencyPoll,
                    enableAdjacencyPoll,
                    enableAdjacencyPoll,
                    enableAdjacencyPoll,
                    isVirtualDevice, isLiveSensor, probeAddress, miscPollingItems, technologies, manualIfNodeDtoMap, analyticsNode);

        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Rewrites the settings of an existing device. The deviceSettings child is replaced, and the
     * selection, manual interface and technology children are added beside it. Misc polling items
     * are not written here; addDevice writes them separately through setDeviceMiscPolling.
     */
    public static void setDeviceSettings(PropNode root, DeviceSerial serial, DeviceSettings settings) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (settings == null) {
            throw new IllegalArgumentException("settings is null");
        }

        try {
            PropNode device = root.getChild("devices").getChild(serial.getSerialString());
            PropNode settingsNode = device.addOrReplaceChild("deviceSettings");
            settingsNode.putBoolean("enablePoll", settings.isEnablePoll());
            settingsNode.putLong("pollInterval", settings.getPollInterval());
            settingsNode.putString("netflowPollingType", NETFLOW_POLLING_TYPE.toString(settings.getNetflowPollingType()));
            settingsNode.putBoolean("enableInterfacePoll", settings.isEnableInterfacePoll());
            settingsNode.putBoolean("enableQosPoll", settings.isEnableQosPoll());
            settingsNode.putBoolean("enableNetflowPoll", settings.isEnableNetflowPoll());
            settingsNode.putBoolean("enableIpslaPoll", settings.isEnableIpslaPoll());
            settingsNode.putBoolean("enableLanPoll", settings.isEnableLanPoll());
            settingsNode.putBoolean("enableAdjacencyPoll", settings.isEnableAdjacencyPoll());
            settingsNode.putBoolean("isVirtualDevice", settings.isVirtualDevice());
            settingsNode.putBoolean("isLiveSensor", settings.isLiveSensor());
            // A null probe address is written as an empty string, which getDeviceSettings turns
            // back into null.
            String probeAddressString = settings.getProbeAddress() != null ? IPV4_ADDRESS_STRINGER.toString(settings.getProbeAddress()) : "";
            settingsNode.putString("probeAddress", probeAddressString);
            settingsNode.putString("analyticsNode", settings.getAnalyticsNode());

            // Each selected interface name becomes an empty child named after it. A null name set
            // leaves this child empty, which reads back as an empty set.
            PropNode interfaceNamesNode = device.addChild("selectedInterfaceNames");
            if (settings.getSelectedInterfaceNames() != null) {
                for (String name : settings.getSelectedInterfaceNames()) {
                    interfaceNamesNode.addChild(name);
                }
            }

            // VLAN indexes are stored as decimal child names, e.g. 10 becomes a child named 10,
            // which is parsed back with Integer.parseInt.
            PropNode selectedVlanNamesNode = device.addChild("selectedVlanIndexes");
            if (settings.getSelectedVlanIndexes() != null) {
                for (Integer index : settings.getSelectedVlanIndexes()) {
                    selectedVlanNamesNode.addChild(String.valueOf(index));
                }
            }

            Map<String, IfNodeForVirtualDeviceDto> manualIfNodeDtoMap = settings.getManualIfNodeDtoMap();
            // The child is created only for a non-empty map; getDeviceSettings checks hasChild and
            // yields an empty map when the child is absent.
            if (manualIfNodeDtoMap != null && !manualIfNodeDtoMap.isEmpty()) {
                PropNode manualIfNodeDtoMapProp = device.addChild("manualIfNodeDtoMap");
                for (Map.Entry<String, IfNodeForVirtualDeviceDto> ifNameToIfDto
                        : manualIfNodeDtoMap.entrySet()) {
                    String interfaceName = ifNameToIfDto.getKey();
                    IfNodeForVirtualDeviceDto ifDto = ifNameToIfDto.getValue();
                    // The child is named by the map key, and getDeviceSettings uses that same
                    // child name as the key when rebuilding the map.
                    PropNode anInterface = manualIfNodeDtoMapProp.addOrReplaceChild(interfaceName);
                    anInterface.putString("name", ifDto.getName());
                    anInterface.putString("abbreviatedName", ifDto.getAbbreviatedName());
                    anInterface.putString("description", ifDto.getDescription());
                    anInterface.putInt("ifIndex", ifDto.getIfIndex());
                    anInterface.putString("ipAddress", ifDto.getIpAddress());
                    anInterface.putString("subnetMask", ifDto.getSubnetMask());
                }
            }

            // The technologies child is always added, even when the settings hold no technologies
            // map, in which case it stays empty.
            PropNode technologiesProp = device.addChild("technologies");
            if (settings.getTechnologies() != null) {
                Map<TechnologyType, Technology> technologies = settings.getTechnologies();
                TechnologyPropNodeUtils.setTechnologyMap(technologiesProp, technologies);
            }
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Callback that fills a settings node which writeOrRemoveSettingsNode has just created. Unlike
     * java.util.function.BiConsumer, its accept may throw PropNodeStoreException, which lets the
     * two private SNMP writers be passed as method references.
     */
    @FunctionalInterface
    public interface SettingsNodeWriter<T> {
        void accept(PropNode settingsNode, T settings) throws PropNodeStoreException;
    }

    /**
     * Adds the misc polling list information to the device configuration node of the config tree
     *
     * @param root the config tree
     * @param serial the device serial
     * @param settings the device settings
     *
     * @throws PropNodeStoreException if the config tree cannot be updated
     */
    public static void setDeviceMiscPolling(PropNode root, DeviceSerial serial, DeviceSettings settings) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (settings == null) {
            throw new IllegalArgumentException("settings is null");
        }

        try {
            // Here root is the miscMibPolling node that addDevice passes in, not the config root.
            // The device's child, named by its serial, is replaced as a whole, so items dropped
            // from the settings vanish from the tree.
            PropNode deviceMibPollingNode = root.addOrReplaceChild(serial.getSerialString());

            Iterator<MiscMibPollingItem> itr = settings.getMiscPollingList().iterator();
            while (itr.hasNext()) {
                MiscMibPollingItem item = itr.next();
                // Only MISCELLANEOUS items are stored; items of any other category are skipped,
                // and getDeviceSettings reads every stored item back as MISCELLANEOUS.
                if (item.getCategory() == MiscMibPollingItem.GenericPollingCategory.MISCELLANEOUS) {
                    Oid oid = item.getOid();
                    // Each item becomes a child named by its formatted OID, so a second item with
                    // the same OID replaces the first. The SNMP type is stored by enum name, which
                    // getDeviceSettings upper-cases and parses back.
                    PropNode oidNode = deviceMibPollingNode.addOrReplaceChild(oid.format());
                    oidNode.putString("name", item.getName());
                    oidNode.putString("units", item.getUnit());
                    oidNode.putString("type", item.getSnmpType().name());
                }
            }
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }

    }

    /**
     * Removes the miscellaneous polling list information from the device configuration node of the config tree
     *
     * @param root the config tree
     * @param serial the device serial
     *
     * @throws PropNodeStoreException if the config tree cannot be updated
     */
    public static void removeDeviceMiscPolling(PropNode root, DeviceSerial serial) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        try {
            // root is the miscMibPolling node, as in setDeviceMiscPolling, so this removes the
            // whole entry for the serial.
            root.removeChild(serial.getSerialString());
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Extracts and returns all interface configurations from the devices branch of the specified prop node.
     *
     * @param root The prop node from which to extract interface configurations
     *
     * @return Map containing the entity ids labeled by each interface configuration tag
     */
    public static Map<EntityTag, Set<EntityId>> extractLegacyInterfaceConfigurations(PropNode root) {

        // Turns the selectedInterfaceConfigurations children into tag assignments. A destination
        // property becomes a label tag, and a capacity property becomes both an input and an
        // output capacity tag. Each tag maps to the set of interface ids that carry it, and root
        // is only read, never changed.
        Map<EntityTag, Set<EntityId>> interfaceConfigurations = new HashMap<>();

        // Without a devices branch, the result is an empty map.
        if (root.hasChild("devices")) {

            for (PropNode deviceNode : root.getChild("devices")) {

                // Get device serial
                DeviceSerial serial = new DeviceSerial(deviceNode.getName());

                // Get the selectedInterfaceConfigurations propNode
                if (deviceNode.hasChild("selectedInterfaceConfigurations")) {
                    PropNode interfaceConfigPropNode = deviceNode.getChild("selectedInterfaceConfigurations");

                    if (interfaceConfigPropNode != null) {
                        for (PropNode interfaceConfPropNode : interfaceConfigPropNode.getChildren()) {

                            // Get interfaceId
                            String interfaceName = interfaceConfPropNode.getName();
                            // The interface id is built from the device serial and the child node
                            // name, which holds the interface name.
                            EntityId interfaceId = new InterfaceEntityId(serial, interfaceName);

                            if (interfaceConfPropNode.hasProperty("destination")) {
                                // Create label entity tag
                                String destination = interfaceConfPropNode.getString("destination");
                                EntityTag labelTag = EntityTag.newLabelInstance(destination);

                                // Set label to the interfaceId
                                Set<EntityId> ids = interfaceConfigurations.get(labelTag);
                                // An existing set for the tag is reused; otherwise a new one is
                                // created. The put afterwards stores a new set and is harmless for
                                // a reused one.
                                if (ids == null) {
                                    ids = new HashSet<>();
                                }
                                ids.add(interfaceId);
                                interfaceConfigurations.put(labelTag, ids);
                            }

                            // Save capacity for input and output
                            if (interfaceConfPropNode.hasProperty("capacity")) {

                                // The legacy capacity is read as a float
                                Long capacity = Float.valueOf(interfaceConfPropNode.getFloat("capacity")).longValue();

                                // longValue() above drops any fraction of the float, e.g. 2.7
                                // becomes 2 and 1.0E8 becomes 100,000,000. The one value feeds
                                // both an input tag and an output tag, each with its own id set.
                                EntityTag inputCapacityTag = EntityTag.newInputCapacityInstance(capacity);
                                EntityTag outputCapacityTag = EntityTag.newOutputCapacityInstance(capacity);

                                Set<EntityId> inputCapacityIds = interfaceConfigurations.get(inputCapacityTag);
                                if (inputCapacityIds == null) {
                                    inputCapacityIds = new HashSet<>();
                                }
                                inputCapacityIds.add(interfaceId);

                                Set<EntityId> outputCapacityIds = interfaceConfigurations.get(outputCapacityTag);
                                if (outputCapacityIds == null) {
                                    outputCapacityIds = new HashSet<>();
                                }
                                outputCapacityIds.add(interfaceId);

                                interfaceConfigurations.put(inputCapacityTag, inputCapacityIds);
                                interfaceConfigurations.put(outputCapacityTag, outputCapacityIds);
                            }

                        }

                    }
                }
            }
        }
        return interfaceConfigurations;
    }

    /**
     * Reads CLI credentials stored under parent/nodeName, or returns null when that child is
     * missing. port, type, username and password are read without defaults, and password is
     * decrypted; enablePassword may be absent. isMonitorOnly and laUsername are not stored in the
     * tree; the caller supplies them.
     */
    private static CliConnectionSettings readCliConnectionSettingsNode(PropNode parent, String nodeName, boolean isMonitorOnly, String laUsername) throws PropNodeStoreException {
        if (parent == null) {
            throw new IllegalArgumentException("parent is null");
        }
        if (nodeName == null) {
            throw new IllegalArgumentException("nodeName is null");
        }

        try {
            if (!parent.hasChild(nodeName)) {
                return null;
            }
            PropNode settingsNode = parent.getChild(nodeName);
            int port = settingsNode.getInt("port");
            CliConnectionType type = CLI_CONNECTION_TYPE_STRINGER.fromString(settingsNode.getString("type"));
            String username = settingsNode.getString("username");
            String password = ConfigPropNodeEncryptionUtils.decryptString(settingsNode.getString("password"));
            String enablePassword = ConfigPropNodeEncryptionUtils.decryptStringOrNull(settingsNode.getString("enablePassword", null));
            return new CliConnectionSettings(port, type, username, password, enablePassword, isMonitorOnly, laUsername);
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Counterpart of readCliConnectionSettingsNode. Null settings remove the child, and anything
     * else replaces it, so no key from an earlier write survives. Both passwords pass through
     * ConfigPropNodeEncryptionUtils before storage; the monitor-only flag and the laUsername value
     * that the reader takes are not written.
     */
    private static void writeCliConnectionSettingsNode(PropNode parent, String nodeName, CliConnectionSettings settings) throws PropNodeStoreException {
        if (parent == null) {
            throw new IllegalArgumentException("parent is null");
        }
        if (nodeName == null) {
            throw new IllegalArgumentException("nodeName is null");
        }

        if (settings == null) {
            if (parent.hasChild(nodeName)) {
                parent.removeChild(nodeName);
            }
        } else {
            PropNode settingsNode = parent.addOrReplaceChild(nodeName);
            settingsNode.putInt("port", settings.getPort());
            settingsNode.putString("type", CLI_CONNECTION_TYPE_STRINGER.toString(settings.getType()));
            settingsNode.putString("username", settings.getUsername());
            settingsNode.putString("password", ConfigPropNodeEncryptionUtils.encryptString(settings.getPassword()));
            String enablePassword = ConfigPropNodeEncryptionUtils.encryptStringOrNull(settings.getEnablePassword());
            settingsNode.putString("enablePassword", enablePassword);
        }
    }

    /**
     * A parent without the named child yields the default spec, not null. Any failure while
     * reading the child is wrapped in PropNodeStoreException.
     */
    private static SnmpConnectionSettingsSpec readSnmpConnectionSettingsSpecNode(PropNode parent, String settingsNodeName) throws PropNodeStoreException {
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(settingsNodeName);

        try {
            if (!parent.hasChild(settingsNodeName)) {
                return DefaultSnmpConnectionSettingsSpec.getInstance();
            }
            final PropNode settingsNode = parent.getChild(settingsNodeName);
            return readSnmpConnectionSettingsSpecNode(settingsNode);
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Decodes one SNMP settings spec node. A node without a type key holds explicit settings
     * directly; a node with a type key is dispatched on that key. A type that cannot be used falls
     * back to the default spec with a warning instead of failing.
     */
    private static SnmpConnectionSettingsSpec readSnmpConnectionSettingsSpecNode(PropNode settingsNode) throws PropNodeStoreException {

        ValidationUtils.checkNull(settingsNode);

        try {
            // Attempt to read the type string
            final String typeString = settingsNode.getString("type", null);

            if (typeString == null) {
                // Unspecified old-style settings spec
                final SnmpConnectionSettings snmpConnectionSettings = readSnmpConnectionSettingsNode(settingsNode);
                // The second argument to convertConnectionSettingsToSpec differs between this
                // untyped case, which passes the unspecified spec, and the EXPLICIT case below,
                // which passes the default spec.
                return SnmpConnectionSettingsSpecUtils.convertConnectionSettingsToSpec(snmpConnectionSettings, UnspecifiedSnmpConnectionSettingsSpec.getInstance());
            }

            // Parse specified type string
            final SnmpCredentialType type = SnmpCredentialType.getEnumFromName(typeString);

            // getEnumFromName returns null for an unrecognised name, which the else branch
            // handles; the switch is reached only for a known type.
            if (type != null) {
                switch (type) {
                case DEFAULT:
                    return DefaultSnmpConnectionSettingsSpec.getInstance();
                case EXPLICIT:
                    final SnmpConnectionSettings snmpConnectionSettings = readSnmpConnectionSettingsNode(settingsNode);
                    return SnmpConnectionSettingsSpecUtils.convertConnectionSettingsToSpec(snmpConnectionSettings, DefaultSnmpConnectionSettingsSpec.getInstance());
                // A profile spec needs a non-empty profileId. An empty or null id breaks out of
                // the switch and ends in the default spec at the bottom.
                case SNMP_CREDENTIALS_STORE_PROFILE:
                    final String id = settingsNode.getString("profileId");
                    if (!StringUtils.isNullOrEmptyString(id)) {
                        return new ProfileSnmpConnectionSettingsSpec(id);
                    }
                    break;
                case SNMP_CREDENTIALS_STORE:
                    return SnmpCredentialStoreConnectionSettingsSpec.getInstance();
                // Any known type without its own case logs a warning and ends in the default spec
                // at the bottom.
                default:
                    LOGGER.warn("Unsupported SNMP connection settings specification type \"{}\". Using default SNMP credentials", typeString);
                    break;
                }
            } else {
                LOGGER.warn("Unrecognized SNMP connection settings specification type \"{}\". Using default SNMP credentials", typeString);
            }

        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }

        // Reached only after a break: an empty profile id, an unhandled known type or an
        // unrecognised name.
        return DefaultSnmpConnectionSettingsSpec.getInstance();
    }

    /**
     * Returns null when the child is absent, unlike the spec reader, which returns the default
     * spec; getDefaultSnmpConnectionSettings passes that null on to its caller.
     */
    private static SnmpConnectionSettings readSnmpConnectionSettingsNode(PropNode parent, String nodeName) throws PropNodeStoreException {
        if (parent == null) {
            throw new IllegalArgumentException("parent is null");
        }
        if (nodeName == null) {
            throw new IllegalArgumentException("nodeName is null");
        }

        try {
            if (!parent.hasChild(nodeName)) {
                return null;
            }
            PropNode settingsNode = parent.getChild(nodeName);

            return readSnmpConnectionSettingsNode(settingsNode);
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Reads SNMP v2c or v3 settings from keys in this node. snmpVersion and port are always read;
     * then v2c reads communityString, and v3 reads security name, both protocols and optional
     * encrypted passwords. Any other version throws, and that exception is wrapped like every
     * other failure.
     */
    private static SnmpConnectionSettings readSnmpConnectionSettingsNode(PropNode settingsNode) throws PropNodeStoreException {

        ValidationUtils.checkNull(settingsNode);

        try {
            SnmpVersion snmpVersion = SNMP_VERSION_STRINGER.fromString(settingsNode.getString("snmpVersion"));
            int port = settingsNode.getInt("port");
            SnmpConnectionSettings settings;
            // Example: snmpVersion V2C with port 161 yields Snmp2ConnectionSettings(161,
            // communityString), while V3 reads a security name, two protocols and two passwords.
            switch (snmpVersion) {
            case V2C:
                String communityString = settingsNode.getString("communityString");
                settings = new Snmp2ConnectionSettings(port, communityString);
                break;
            case V3:
                String securityName = settingsNode.getString("securityName");
                SnmpAuthProtocol authProtocol = SNMP_AUTH_PROTOCOL_STRINGER.fromString(settingsNode.getString("authProtocol"));
                SnmpEncProtocol encProtocol = SNMP_ENC_PROTOCOL_STRINGER.fromString(settingsNode.getString("encProtocol"));
                // Absent passwords reach decryptStringOrNull as null instead of failing the read.
                String authPassword = ConfigPropNodeEncryptionUtils.decryptStringOrNull(settingsNode.getString("authPassword", null));
                String encPassword = ConfigPropNodeEncryptionUtils.decryptStringOrNull(settingsNode.getString("encPassword", null));
                settings = new Snmp3ConnectionSettings(port, securityName, authProtocol, encProtocol, authPassword, encPassword);
                break;
            default:
                throw new RuntimeException("unhandled snmp version: " + snmpVersion);
            }
            return settings;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Writes or removes a spec child under parent through writeOrRemoveSettingsNode.
     * settingsNodeName must be non-empty, and a null spec removes the child.
     */
    private static void writeOrRemoveSnmpConnectionSettingsSpecNode(PropNode parent, String settingsNodeName, SnmpConnectionSettingsSpec settingsSpec) throws PropNodeStoreException {

        ValidationUtils.checkNull(parent);
        ValidationUtils.checkEmptyString(settingsNodeName);

        writeOrRemoveSettingsNode(parent, settingsNodeName, settingsSpec, ConfigPropNodeUtils::writeSnmpConnectionSettingsSpecNode);
    }

    private static void writeSnmpConnectionSettingsSpecNode(PropNode settingsNode, SnmpConnectionSettingsSpec settingsSpec) throws PropNodeStoreException {

        ValidationUtils.checkNull(settingsNode);
        ValidationUtils.checkNull(settingsSpec);

        try {

            // The type name goes into the same node as the per-type keys, so the reader can
            // dispatch on it. DEFAULT, SNMP_CREDENTIALS_STORE and UNSPECIFIED store nothing else.
            settingsNode.putString("type", settingsSpec.getType().name());

            switch (settingsSpec.getType()) {
            case DEFAULT:
            case SNMP_CREDENTIALS_STORE:
            case UNSPECIFIED:
                break;
            // EXPLICIT settings are written into this same node beside type, which is exactly the
            // layout readSnmpConnectionSettingsSpecNode reads for that case.
            case EXPLICIT:
                final SnmpConnectionSettings snmpConnectionSettings = ((ExplicitSnmpConnectionSettingsSpec) settingsSpec).getSnmpConnectionSettings();
                writeSnmpConnectionSettingsNode(settingsNode, snmpConnectionSettings);
                break;
            // For a profile spec, only the profile id is stored.
            case SNMP_CREDENTIALS_STORE_PROFILE:
                settingsNode.putString("profileId", ((ProfileSnmpConnectionSettingsSpec) settingsSpec).getId());
                break;
            default:
                throw new IllegalArgumentException("Unhandled SNMP connection settings type " + settingsSpec.getType().name());
            }

        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Writes raw SNMP settings, not a spec, through the same write-or-remove helper; here it
     * serves the root-level default SNMP settings.
     */
    private static void writeOrRemoveSnmpConnectionSettingsNode(PropNode parent, String settingsNodeName, SnmpConnectionSettings settings) throws PropNodeStoreException {

        ValidationUtils.checkNull(parent);
        ValidationUtils.checkEmptyString(settingsNodeName);

        writeOrRemoveSettingsNode(parent, settingsNodeName, settings, ConfigPropNodeUtils::writeSnmpConnectionSettingsNode);
    }

    /**
     * Puts the version, port and version-specific keys into a node it does not clear. Its callers
     * pass a node just created by addOrReplaceChild, so keys from earlier writes cannot linger.
     * Passwords are encrypted with encryptStringOrNull.
     */
    private static void writeSnmpConnectionSettingsNode(PropNode settingsNode, SnmpConnectionSettings settings) throws PropNodeStoreException {

        ValidationUtils.checkNull(settingsNode);
        ValidationUtils.checkNull(settings);

        try {

            // Each case casts to the matching settings class, so a settings object whose reported
            // version disagrees with its class throws ClassCastException, which is wrapped.
            switch (settings.getSnmpVersion()) {
            case V2C:
                settingsNode.putString("snmpVersion", SNMP_VERSION_STRINGER.toString(settings.getSnmpVersion()));
                settingsNode.putInt("port", settings.getPort());
                Snmp2ConnectionSettings snmp2ConnectionSettings = (Snmp2ConnectionSettings) settings;
                settingsNode.putString("communityString", snmp2ConnectionSettings.getCommunityString());
                break;
            case V3:
                settingsNode.putString("snmpVersion", SNMP_VERSION_STRINGER.toString(settings.getSnmpVersion()));
                settingsNode.putInt("port", settings.getPort());
                Snmp3ConnectionSettings snmp3ConnectionSettings = (Snmp3ConnectionSettings) settings;
                settingsNode.putString("securityName", snmp3ConnectionSettings.getSecurityName());
                settingsNode.putString("authProtocol", SNMP_AUTH_PROTOCOL_STRINGER.toString(snmp3ConnectionSettings.getAuthProtocol()));
                settingsNode.putString("encProtocol", SNMP_ENC_PROTOCOL_STRINGER.toString(snmp3ConnectionSettings.getEncProtocol()));
                String authPassword = ConfigPropNodeEncryptionUtils.encryptStringOrNull(snmp3ConnectionSettings.getAuthPassword());
                settingsNode.putString("authPassword", authPassword);
                String encPassword = ConfigPropNodeEncryptionUtils.encryptStringOrNull(snmp3ConnectionSettings.getEncPassword());
                settingsNode.putString("encPassword", encPassword);
                break;
            default:
                throw new IllegalArgumentException("Unsupported SNMP version " + settings.getSnmpVersion());
            }

        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Shared write-or-remove step. A null value deletes the named child if it is present;
     * otherwise the child is replaced by a fresh node and handed to the writer, so each write
     * starts from an empty node.
     */
    private static <T> void writeOrRemoveSettingsNode(PropNode parent, String settingsNodeName, T settings, SettingsNodeWriter<T> settingsNodeWriter) throws PropNodeStoreException {
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkEmptyString(settingsNodeName);
        ValidationUtils.checkNull(settingsNodeWriter);

        try {
            if (settings == null) {
                if (parent.hasChild(settingsNodeName)) {
                    parent.removeChild(settingsNodeName);
                }
            } else {
                final PropNode settingsNode = parent.addOrReplaceChild(settingsNodeName);
                settingsNodeWriter.accept(settingsNode, settings);
            }

        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Reads the specified SNMP connection settings profile node from
     * within the specified parent node.
     * @param parent        The parent config node.
     * @param nodeName      The name of the SNMP connection settings node.
     * @return              The SNMP settings specified by the SNMP settings node, with the specified
     *                      name, within the specified parent node.
     * @throws PropNodeStoreException   If an error occurs in reading the specified config node
     *                                  or accessing any sub-nodes.
     */
    public static ConfiguredSnmpConnectionSettings readSnmpConnectionSettingsProfileNode(PropNode parent,
                                                                                         String nodeName)
    throws PropNodeStoreException {
        if (parent == null) {
            throw new IllegalArgumentException("parent is null");
        }
        if (nodeName == null) {
            throw new IllegalArgumentException("nodeName is null");
        }

        try {
            // No hasChild check comes before this lookup, so a missing profile child is a failure
            // that gets wrapped, not a null result.
            PropNode settingsNode = parent.getChild(nodeName);

            long rank = settingsNode.getLong("rank");
            String profileName = settingsNode.getString("profileName");
            // rank and profileName sit in the same node as the SNMP keys, as
            // writeSnmpConnectionSettingsProfileNode stores them.
            SnmpConnectionSettings snmpConnectionSettings = readSnmpConnectionSettingsNode(settingsNode);

            // nodeName is passed as the second constructor argument, next to profileName, so the
            // child name is carried into the result.
            return new ConfiguredSnmpConnectionSettings(profileName, nodeName, rank, snmpConnectionSettings);
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Writes the specified SNMP connection settings profile node within
     * the specified parent node.
     * @param parent            The parent node.
     * @param nodeName          The name to give to the SNMP connection settings profile node.
     * @param connectionProfile The SNMP connection settings profile.
     * @throws PropNodeStoreException   If an error occurs in writing the specified config node
     *                                  or accessing any sub-nodes.
     */
    public static void writeSnmpConnectionSettingsProfileNode(PropNode parent,
                                                              String nodeName,
                                                              ConfiguredSnmpConnectionSettings connectionProfile)
    throws PropNodeStoreException {
        if (parent == null) {
            throw new IllegalArgumentException("parent is null");
        }
        if (nodeName == null) {
            throw new IllegalArgumentException("nodeName is null");
        }

        try {
            // A null profile removes the child, matching the null handling of the other writers.
            if (connectionProfile == null) {
                if (parent != null && parent.hasChild(nodeName)) {
                    parent.removeChild(nodeName);
                }
            } else {
                SnmpConnectionSettings settings = connectionProfile.getSettings();
                // The node is replaced, then filled with the SNMP keys, and finally with rank and
                // profileName, so all three groups live in one node.
                PropNode settingsNode = parent.addOrReplaceChild(nodeName);
                writeSnmpConnectionSettingsNode(settingsNode, settings);
                settingsNode.putLong("rank", connectionProfile.getRank());
                settingsNode.putString("profileName", connectionProfile.getName());
            }
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Retrieves the default CLI connection settings for the specified config root node.
     * @param root                      The config root node for which to retrieve the default CLI connection settings.
     * @return                          The default CLI connection settings for the specified config root node.
     * @throws PropNodeStoreException   If an error occurs in accessing the specified config root node or any sub-nodes.
     * @throws IllegalArgumentException If the specified root argument is <code>null</code>.
     */
    public static CliConnectionSettings getDefaultCliConnectionSettings(final PropNode root)
    throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            // The default CLI settings are read with isMonitorOnly false and admin as the
            // laUsername argument. The result is null when root has no
            // defaultCliConnectionSettings child.
            return readCliConnectionSettingsNode(root, "defaultCliConnectionSettings", false, "admin");
        } catch (PropNodeStoreException pnse) {
            throw pnse;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Sets the specified CLI connection settings as the default CLI connection settings
     * for the specified config root node.
     * @param root                      The config node for which to set the default CLI connection settings.
     * @param settings                  The new default CLI connection settings.
     * @throws PropNodeStoreException   If an error occurs in writing the specified CLI connection settings
     *                                  to the specified config root node.
     * @throws IllegalArgumentException If <code>root</code> is <code>null</code>.
     */
    public static void setDefaultCliConnectionSettings(final PropNode root, final CliConnectionSettings settings)
    throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            // A null value removes the child instead of writing empty settings.
            writeCliConnectionSettingsNode(root, "defaultCliConnectionSettings", settings);
        } catch (PropNodeStoreException pnse) {
            throw pnse;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Retrieves the default SNMP connection settings
     * for the specified config root node.
     * @param root                      The config root node for which to retrieve the
     *                                  default SNMP connection settings.
     * @return                          The default SNMP connection settings for the
     *                                  specified config root node.
     * @throws PropNodeStoreException   If an error occurs in reading the specified config root
     *                                  node or accessing any sub-nodes.
     * @throws IllegalArgumentException If <code>root</code> is <code>null</code>.
     */
    public static SnmpConnectionSettings getDefaultSnmpConnectionSettings(final PropNode root)
    throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            // Returns null when root has no defaultSnmpConnectionSettings child.
            return readSnmpConnectionSettingsNode(root, "defaultSnmpConnectionSettings");
        } catch (PropNodeStoreException pnse) {
            throw pnse;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Attempts to remove the internal store of single default SNMP connection settings
     * from the specified config root node, if it exists.
     * @param root                      The config root node from which to remove the single default SNMP connection
     *                                  settings, if it exists.
     * @return                          <code>true</code> if an internal store of single default SNMP connection
     *                                  settings existed and was removed from the specified config root node,
     *                                  <code>false</code> otherwise.
     * @throws PropNodeStoreException   If an error occurs in accessing the specified config root
     *                                  node or any sub-nodes.
     * @throws IllegalArgumentException If <code>root</code> is <code>null</code>.
     */
    public static boolean removeSingleDefaultSnmpConnectionSettings(final PropNode root)
    throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            // Returns false without changing anything when the child is absent.
            if (!root.hasChild("defaultSnmpConnectionSettings")) {
                return false;
            }
            root.removeChild("defaultSnmpConnectionSettings");
            return true;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Sets the specified SNMP connection settings as the default
     * SNMP connection settings for the specified config root node.
     * @param root                      The config root node for which to set the default SNMP connection settings.
     * @param settings                  The new default SNMP connection settings or <code>null</code> to remove
     *                                  existing default SNMP connection settings.
     * @throws PropNodeStoreException   If an error occurs in writing the specified SNMP connection settings
     *                                  to the specified config root node.
     * @throws IllegalArgumentException If <code>root</code> is <code>null</code>.
     */
    public static void setDefaultSnmpConnectionSettings(final PropNode root, final SnmpConnectionSettings settings)
    throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            // The child is replaced with a fresh node, or removed when settings is null.
            writeOrRemoveSnmpConnectionSettingsNode(root, "defaultSnmpConnectionSettings", settings);
        } catch (PropNodeStoreException pnse) {
            throw pnse;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Retrieves the CLI connection settings for the specified device serial for the specified
     * config root node.
     * @param root                      The config root node for which to retrieve the CLI connection settings
     *                                  for the specified device serial.
     * @param serial                    The device serial for which to retrieve the CLI settings.
     * @return                          The CLI connection settings for the specified device serial.
     * @throws PropNodeStoreException   If an error occurs in reading in the CLI connection settings
     *                                  for the specified device serial from the config root node.
     * @throws IllegalArgumentException If <code>root</code> or <code>serial</code> is <code>null</code>.
     */
    public static CliConnectionSettings getCliConnectionSettings(PropNode root, DeviceSerial serial)
    throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        try {
            PropNode device = root.getChild("devices").getChild(serial.getSerialString());
            // Per-device CLI settings are read with isMonitorOnly true and a null laUsername, the
            // reverse of what getDefaultCliConnectionSettings passes. The result is null when the
            // device has no cliConnectionSettings child.
            return readCliConnectionSettingsNode(device, "cliConnectionSettings", true, null);
        } catch (PropNodeStoreException pnse) {
            throw pnse;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Sets the specified CLI connection settings as the internal CLI connection
     * settings for the specified device serial in the specified config root node.
     * @param root                      The config root node in which to update the CLI connection settings.
     * @param serial                    The device serial for which to set the internal CLI settings.
     * @param settings                  The new CLI settings for the specified device serial.
     * @throws PropNodeStoreException   If an error occurs in writing the specified CLI connection settings
     *                                  to the specified config root node.
     * @throws IllegalArgumentException If <code>root</code> or <code>serial</code> is <code>null</code>.
     */
    public static void setCliConnectionSettings(final PropNode root,
                                                final DeviceSerial serial,
                                                final CliConnectionSettings settings)
    throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        try {
            PropNode device = root.getChild("devices").getChild(serial.getSerialString());
            // A null value removes the device's CLI child. The device node must already exist
            // under devices.
            writeCliConnectionSettingsNode(device, "cliConnectionSettings", settings);
        } catch (PropNodeStoreException pnse) {
            throw pnse;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Stores one MSI endpoint under msiendpoints, keyed by the endpoint's IP text. The child for
     * that IP is replaced, so writing the same IP twice keeps only the last endpoint. The password
     * is encrypted, auth type and version are stored as unique ids, and nothing is wrapped in
     * PropNodeStoreException.
     */
    public static void setMsiEndpointSettings(PropNode root, MsiEndpoint endpoint, MsiAuthenticationProperties authenticationProperties) {
        ValidationUtils.checkNull(root);
        ValidationUtils.checkNull(endpoint);
        ValidationUtils.checkNull(authenticationProperties);

        PropNode endpointsNode = null;
        // The msiendpoints branch is created on first use.
        if (root.hasChild("msiendpoints")) {
            endpointsNode = root.getChild("msiendpoints");
        } else {
            endpointsNode = root.addChild("msiendpoints");
        }

        //Remove existing node, if it exists
        PropNode endpointNode = endpointsNode.addOrReplaceChild(endpoint.getIp());

        endpointNode.putInt("port", endpoint.getPort());
        endpointNode.putString("alias", endpoint.getAlias());
        endpointNode.putBoolean("isPerfMonitored", endpoint.isMonitored());
        endpointNode.putString("username", authenticationProperties.getUserName());
        endpointNode.putString("password", ConfigPropNodeEncryptionUtils.encryptString(authenticationProperties.getPassword()));
        endpointNode.putString("certificatePath", authenticationProperties.getCertificatePath());
        endpointNode.putString("certificateKeyPath", authenticationProperties.getCertificateKeyPath());
        // Enums are stored by getUniqueId rather than by name, and getMsiEndpointSettings maps
        // them back with getEnumFromUniqueId.
        endpointNode.putInt("authType", authenticationProperties.getAuthenticationType().getUniqueId());
        endpointNode.putInt("version", endpoint.getVersion().getUniqueId());
        endpointNode.putString("nodeId", endpoint.getNodeId().getUuid().toString());
        endpointNode.putString("nodeName", endpoint.getNodeName());
    }

    /**
     * Leaves root with an empty msiendpoints child whether or not one existed before: it is added
     * if missing and then emptied.
     */
    public static void clearMsiEndpointSettings(PropNode root) {
        ValidationUtils.checkNull(root);

        PropNode endpointsNode = null;
        if (root.hasChild("msiendpoints")) {
            endpointsNode = root.getChild("msiendpoints");
        } else {
            endpointsNode = root.addChild("msiendpoints");
        }

        endpointsNode.removeChildren();
    }

    /**
     * Without a caller-supplied default, a random NodeId is used, so an endpoint stored without a
     * nodeId gets a different id on each call.
     */
    public static MsiEndpoint getMsiEndpointSettings(PropNode root, String ip) throws NoSuchObjectException, Exception {
        return getMsiEndpointSettings(root, ip, new NodeId(UUID.randomUUID()));
    }

    /**
     * Reads the endpoint stored under msiendpoints/<ip>. alias, isPerfMonitored, username and
     * password are read without defaults. The rest fall back as follows: port to -1, certificate
     * paths to empty strings, auth type to CA_CERTIFICATE, version to UNKNOWN, node name to
     * Unknown and node id to defaultNodeId.
     */
    public static MsiEndpoint getMsiEndpointSettings(PropNode root, String ip, NodeId defaultNodeId) throws NoSuchObjectException, Exception {
        ValidationUtils.checkNull(root);
        ValidationUtils.checkNull(ip);

        PropNode endpointsNode = root.getChild("msiendpoints");

        PropNode endpointNode = endpointsNode.getChild(ip);

        // -1 marks an endpoint stored without a port.
        int port = -1;
        if (endpointNode.hasInt("port")) {
            port = endpointNode.getInt("port");
        }
        String alias = endpointNode.getString("alias");
        boolean isPerfMon = endpointNode.getBoolean("isPerfMonitored");
        String username = endpointNode.getString("username");
        String password = ConfigPropNodeEncryptionUtils.decryptString(endpointNode.getString("password"));
        String certPath = "";
        if (endpointNode.hasString("certificatePath")) {
            certPath = endpointNode.getString("certificatePath");
        }
        String certKeyPath = "";
        if (endpointNode.hasString("certificateKeyPath")) {
            certKeyPath = endpointNode.getString("certificateKeyPath");
        }

        MsiAuthenticationProperties.AuthenticationType authType = MsiAuthenticationProperties.AuthenticationType.CA_CERTIFICATE;
        if (endpointNode.hasInt("authType")) {
            authType = MsiAuthenticationProperties.AuthenticationType.getEnumFromUniqueId(endpointNode.getInt("authType"));
        }

        MsiEndpoint.Version version = MsiEndpoint.Version.UNKNOWN;
        if (endpointNode.hasInt("version")) {
            version = MsiEndpoint.Version.getEnumFromUniqueId(endpointNode.getInt("version"));
        }

        String nodeName = "Unknown";
        if (endpointNode.hasString("nodeName")) {
            nodeName = endpointNode.getString("nodeName");
        }

        NodeId nodeId = defaultNodeId;
        if (endpointNode.hasString("nodeId")) {
            nodeId = new NodeId(UUID.fromString(endpointNode.getString("nodeId")));
        }

        // Only USERNAME_PASSWORD builds its authentication properties from username and password.
        // Every other auth type, including the CA_CERTIFICATE fallback, uses the two certificate
        // paths, even though username and password were read above.
        if (authType == MsiAuthenticationProperties.AuthenticationType.USERNAME_PASSWORD) {
            return new MsiEndpoint(
                    ip,
                    port,
                    alias,
                    isPerfMon,
                    new MsiAuthenticationProperties(
                            ip,
                            username,
                            password,
                            authType),
                    version,
                    nodeId,
                    nodeName
            );
        } else {
            return new MsiEndpoint(
                    ip,
                    port,
                    alias,
                    isPerfMon,
                    new MsiAuthenticationProperties(
                            ip,
                            certPath,
                            certKeyPath,
                            authType),
                    version,
                    nodeId,
                    nodeName
            );
        }
    }

    /**
     * Retrieves the SNMP connection settings spec for the specified device serial
     * for the specified config root node.
     * @param root                      The config root node for which to retrieve the SNMP connection settings spec
     *                                  for the specified device serial.
     * @param serial                    The device serial for which to retrieve the SNMP settings spec.
     * @param isNonSnmpDevice           <code>true</code> if the device is known to be a non-SNMP device,
     *                                  <code>false</code> if it is not known to be a non-SNMP device.
     * @return                          The SNMP connection settings spec for the specified device serial.
     */
    public static SnmpConnectionSettingsSpec getSnmpConnectionSettingsSpec(PropNode root,
                                                                           DeviceSerial serial,
                                                                           boolean isNonSnmpDevice) {
        // Returns one of three results. A non-SNMP device gets the unspecified spec without the
        // tree being read. Otherwise the stored spec is returned, or the default spec when the
        // device has no snmpConnectionSettings child. The unspecified spec is also returned when
        // reading fails.
        ValidationUtils.checkNull(root);
        ValidationUtils.checkNull(serial);

        //If this server has a known non-SNMP device, return UnspecifiedSnmpConnectionSettingsSpec.getInstance()
        if (!isNonSnmpDevice) {
            try {
                PropNode device = root.getChild("devices").getChild(serial.getSerialString());
                return readSnmpConnectionSettingsSpecNode(device, "snmpConnectionSettings");
            } catch (Exception e) {
                // Failures are logged, not thrown, so a broken SNMP node for one device does not
                // stop readConfig or readNodeConfig from loading the other devices.
                LOGGER.warn("Exception occurred while reading in SNMP connection settings for device " +
                        serial.getSerialString(), e);
            }
        }
        return UnspecifiedSnmpConnectionSettingsSpec.getInstance();
    }

    /**
     * Sets the specified SNMP connection settings spec as the internal SNMP
     * connection settings for the specified device serial in the specified
     * config root node.
     * @param root                      The config root node in which to update the SNMP connection settings spec.
     * @param serial                    The device serial for which to set the SNMP settings spec.
     * @param settingsSpec              The new SNMP settings spec for the specified device serial or
     *                                  <code>null</code> if the internal SNMP connection settings spec
     *                                  for the specified device serial should be removed, if they exist.
     * @throws PropNodeStoreException   If an error occurs in writing the specified SNMP connection settings spec
     *                                  to the specified config root node.
     */
    public static void setSnmpConnectionSettingsSpec(PropNode root,
                                                     DeviceSerial serial,
                                                     SnmpConnectionSettingsSpec settingsSpec)
    throws PropNodeStoreException {
        // The device must already exist under devices; a null spec removes its
        // snmpConnectionSettings child.
        ValidationUtils.checkNull(root);
        ValidationUtils.checkNull(serial);

        try {
            PropNode device = root.getChild("devices").getChild(serial.getSerialString());
            writeOrRemoveSnmpConnectionSettingsSpecNode(device, "snmpConnectionSettings", settingsSpec);
        } catch (PropNodeStoreException pnse) {
            throw pnse;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Retrieves the group configuration for the specified config root node.
     * @param root      The config root node for which to retrieve the group configuration.
     * @return          A collection of the groups from the specified config root node.
     * @throws PropNodeStoreException   If an error occurs in accessing the specified config
     *                                  root node or any sub-nodes.
     * @throws IllegalArgumentException If <code>root</code> is <code>null</code>.
     */
    public static Collection<Group2> getGroupConfig(final PropNode root)
    throws PropNodeStoreException {
        // Each child of groups is one group, named by the child name. An id string is optional;
        // when it is absent, the builder is created from the name alone. description is read
        // without a default, and collapsed defaults to false.
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        try {
            List<Group2> groups = new ArrayList<>();
            if (root.hasChild("groups")) {
                PropNode configNode = root.getChild("groups");
                for (PropNode groupChild : configNode.getChildren()) {
                    //Build the group object
                    String groupName = groupChild.getName();
                    Group2.Builder group;
                    if (groupChild.hasString("id")) {
                        String idString = groupChild.getString("id");
                        GroupIdentifier groupId = new GroupIdentifier(idString);
                        group = Group2.Builder.newInstance(groupId, groupName);
                    } else {
                        group = Group2.Builder.newInstance(groupName);
                    }
                    group.setDescription(groupChild.getString("description"));
                    boolean isCollapsed = false;
                    if (groupChild.hasBoolean("collapsed")) {
                        isCollapsed = groupChild.getBoolean("collapsed");
                    }
                    group.setCollapsedState(isCollapsed);
                    // Every child of a group node is taken as a member serial; id, description and
                    // collapsed are stored as values, not children, so they are not counted as
                    // members.
                    for (PropNode memberChild : groupChild.getChildren()) {
                        String serialString = memberChild.getName();
                        DeviceSerial serial = new DeviceSerial(serialString);
                        group.addMember(serial);
                    }

                    groups.add(group.build());
                }
            }

            return groups;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Sets the group configuration for the specified config root node.
     * @param root          The config root node to which to add the group configuration.
     * @param groups        The groups to add to the specified config root node.
     * @throws PropNodeStoreException   If an error occurs in accessing / modifying the specified
     *                                  config root node or any sub-nodes.
     * @throws IllegalArgumentException If the <code>root</code> argument is <code>null</code>.
     */
    public static void setGroupConfig(PropNode root, Collection<Group2> groups)
    throws PropNodeStoreException {
        // Null groups remove the branch. Otherwise the branch is rebuilt from scratch, with each
        // group as a child named by its name, carrying its id, description and collapsed flag plus
        // one empty child per member serial.
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            if (groups == null) {
                if (root.hasChild("groups")) {
                    root.removeChild("groups");
                }
            } else {
                PropNode configNode = root.addOrReplaceChild("groups");
                for (Group2 group : groups) {
                    PropNode groupNode = configNode.addChild(group.getName());
                    groupNode.putString("id", group.getId().getIdString());
                    groupNode.putString("description", group.getDescription());
                    groupNode.putBoolean("collapsed", group.isCollapsed());
                    for (DeviceSerial memberSerial : group.getMembers()) {
                        groupNode.addChild(memberSerial.getSerialString());
                    }
                }
            }
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Sets the custom report configuration for the specified config root node.
     * @param root          The config root node to which to add the custom report configuration.
     * @param reports       The custom reports to add to the specified config root node.
     * @throws PropNodeStoreException   If an error occurs in accessing / modifying the specified
     *                                  config root node or any sub-nodes.
     * @throws IllegalArgumentException If the <code>root</code> argument is <code>null</code>.
     */
    public static void setCustomReports(final PropNode root, Collection<CustomReport> reports)
    throws PropNodeStoreException {
        // Null removes the reports branch. Otherwise the branch is rebuilt with one child per
        // technology name, shared by all reports of that technology, and each report writes its
        // own subtree through export.
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            if (reports == null) {
                if (root.hasChild("reports")) {
                    root.removeChild("reports");
                }
            } else {
                PropNode configNode = root.addOrReplaceChild("reports");
                //Iterate over a copy of the collection
                List<CustomReport> reportsCopy = new ArrayList<>(reports);
                for (CustomReport report : reportsCopy) {
                    // getOrAddChild makes the first report of a technology create the node and
                    // lets later ones reuse it; getCustomReports parses this child name back with
                    // TechnologyType.valueOf.
                    PropNode techNode = configNode.getOrAddChild(report.getTechnology().name());
                    report.export(techNode);
                }
            }
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }


    /**
     * Reads every stored custom report. Each child of reports is a technology node, and each of
     * its children is one report named by the child name. IPSLA reports build themselves from
     * their node, while LAN, QOS, ROUTING and FLOW reports are assembled field by field. Some bad
     * entries are logged and skipped; other failures end the whole read in PropNodeStoreException.
     */
    public static Collection<CustomReport> getCustomReports(final PropNode root) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        try {
            final List<CustomReport> reports = new ArrayList<>();
            if (root.hasChild("reports")) {
                final PropNode reportsNode = root.getChild("reports");
                for (final PropNode techNode : reportsNode.getChildren()) {
                    // A technology name with no TechnologyType constant makes valueOf throw, which
                    // ends the whole read rather than skipping that technology.
                    final TechnologyType technology = TechnologyType.valueOf(techNode.getName());
                    for(final PropNode reportNode : techNode) {
                        final String reportName = reportNode.getName();
                        // Any technology outside the five cases below reaches the default branch
                        // and throws IllegalArgumentException, which also ends the read.
                        switch(technology) {
                            case IPSLA: {
                                // IPSLA reports store their type by enum name, and each report
                                // class parses the rest of the node itself.
                                final IpslaReportType reportType = IpslaReportType.valueOf(reportNode.getString("reportType"));
                                switch (reportType) {
                                    case OVERALL_HEALTH:
                                        reports.add(new IpslaOverallHealthReport(reportNode));
                                        break;
                                    case SINGLE_TYPE_HEALTH:
                                        reports.add(new IpslaSingleTypeHealthReport(reportNode));
                                        break;
                                    case SYSTEM_HEALTH:
                                        reports.add(new IpslaSystemHealthReport(reportNode));
                                        break;
                                    case SINGLE_TEST_TIME_SERIES:
                                        reports.add(new IpslaSingleTestTimeSeriesReport(reportNode));
                                        break;
                                    case VIDEO_OPERATION_THRESHOLD:
                                        reports.add(new IpslaVideoOperationThresholdReport(reportNode));
                                        break;
                                    case VIDEO_OPERATION_TIME_SERIES:
                                        reports.add(new IpslaVideoOperationTSReport(reportNode));
                                        break;
                                    default:
                                        throw new IllegalArgumentException("Unsupported report type: " + reportType);
                                }
                                break;
                            }
                            case LAN: {
                                final String displayName = reportNode.getString("reportType");
                                // LAN reports store their type by display name, not by constant
                                // name, so the lookup goes through getEnumFromDisplayName.
                                final LanReportType lanReportType = LanReportType.getEnumFromDisplayName(displayName);
                                AbstractLanReport lanReport;
                                switch (lanReportType) {
                                    case BANDWIDTH:
                                    case DROPS:
                                        lanReport = new LanReport(lanReportType);
                                        // range defaults to LAST_HOUR when absent.
                                        final ReportRange reportRange = ReportRange.valueOf(reportNode.getString("range", ReportRange.LAST_HOUR.name()));
                                        lanReport.setReportRange(reportRange);
                                        DeviceSerial ds = null;
                                        if (reportNode.hasString("deviceSerial")) {
                                            final String deviceSerialString = reportNode.getString("deviceSerial");
                                            ds = new DeviceSerial(deviceSerialString);
                                            // The literal ALL_DEVICES_SERIAL maps to a null
                                            // serial, which is also the result when no
                                            // deviceSerial is stored.
                                            if (deviceSerialString.equals("ALL_DEVICES_SERIAL")) {
                                                ds = null;
                                            }
                                        }
                                        // direction defaults to the text Inbound.
                                        final String ifDirection = reportNode.getString("direction", "Inbound");
                                        LanReportParams reportParams = null;
                                        // Only a CUSTOM range reads start and end, as millisecond
                                        // timestamps, and stores them both in the params and on
                                        // the report.
                                        if (reportRange.equals(ReportRange.CUSTOM)) {
                                            final Date start = new Date(reportNode.getLong("start"));
                                            final Date end = new Date(reportNode.getLong("end"));
                                            reportParams = new LanReportParams(reportRange, ds, ifDirection, start, end);
                                            lanReport.setStartDate(start);
                                            lanReport.setEndDate(end);
                                        } else {
                                            reportParams = new LanReportParams(reportRange, ds, ifDirection);
                                        }
                                        lanReport.setReportParams(reportParams);
                                        break;
                                    case SPANNING_TREE_STATE:
                                        lanReport = new StpStateReport(lanReportType);
                                        // Spanning tree state reports hand parsing of their
                                        // parameters to the importer of StpStateReportParams.
                                        final StpStateReportParams stpReportParams = StpStateReportParams.getImporterExporter().importFromNode(reportNode);
                                        lanReport.setReportParams(stpReportParams);
                                        break;
                                    default:
                                        throw new IllegalArgumentException(lanReportType.name() + " is not a currently supported LAN report type");
                                }
                                // The report name comes from the child node name and is set after
                                // the type-specific setup.
                                lanReport.setName(reportName);
                                reports.add(lanReport);
                                break;
                            }
                            case QOS: {
                                QosReportType qosReportType = null;
                                QosReportParams qosReportParams = null;
                                long start = 0, end = 0;
                                try {
                                    // Only a NoSuchObjectException skips the report through
                                    // continue; any other exception reaches the outer catch and
                                    // ends the whole read.
                                    qosReportType = QosReportType.valueOf(reportNode.getString("reportType"));
                                    qosReportParams = null;
                                    start = 0;
                                    end = 0;
                                } catch (NoSuchObjectException e) {
                                    LOGGER.error(e.getMessage(), e);
                                    continue;
                                }
                                try {
                                    final String deviceSerial = reportNode.getString("deviceSerial", "");
                                    final String deviceInterface = reportNode.getString("deviceInterface", "");
                                    final String interfaceDirection = reportNode.getString("direction", "");
                                    InterfaceDirection directionOrNull = null;
                                    // Example: with no stored direction, directionOrNull stays
                                    // null and directionOrDefault stays INPUT; with a stored
                                    // display name, both become that constant. BURSTABLE_RATE
                                    // reports receive the nullable value, and the other types
                                    // receive the defaulted one.
                                    InterfaceDirection directionOrDefault = InterfaceDirection.INPUT;
                                    if (!interfaceDirection.isEmpty()) {
                                        directionOrNull = InterfaceDirection.getEnumForDisplayName(interfaceDirection);
                                        directionOrDefault = InterfaceDirection.getEnumForDisplayName(interfaceDirection);
                                    }
                                    // The QOS range defaults to CUSTOM, so a report stored without
                                    // a range reads start and end below, which are read without
                                    // defaults.
                                    final String range = reportNode.getString("range", ReportRange.CUSTOM.name());
                                    final String flexSearchString = reportNode.getString("flexSearchString", "");
                                    final DeviceSerial serial = new DeviceSerial(deviceSerial);
                                    // Sixteen report types share the first branch. TOP_N_CLASS and
                                    // TOP_N_CLASS_DROP also read isDefault, and TOP_N_CLASS reads
                                    // the policy as well. The four comparison types use
                                    // ComparisonReportParams, and any other type reads only
                                    // chartType.
                                    switch(qosReportType) {
                                        case BURSTABLE_RATE:
                                        case NBAR:
                                        case CLASS:
                                        case CLASS_DROP:
                                        case INTERFACE:
                                        case SITE:
                                        case TOP_N_CPU_USAGE:
                                        case TOP_N_INTERFACE:
                                        case TOP_N_INTERFACE_DROP:
                                        case TOP_N_MEMORY_USAGE:
                                        case DEVICE_CPU_MEMORY_USAGE:
                                        case WAN_SITE:
                                        case DEVICE_INTERFACE_BW:
                                        case DEVICE_INTERFACE_BANDWIDTH_UTILIZATION:
                                        case SITE_ALERT:
                                        case SITE_ALERT_DETAIL:
                                            // Each branch creates fresh QosReportParams for the
                                            // stored serial, which may be built from an empty
                                            // string because deviceSerial defaults to empty text.
                                            qosReportParams = new QosReportParams(serial);
                                            qosReportParams.setReportRange(ReportRange.valueOf(range));
                                            // SITE reports also carry a site name from siteName,
                                            // and store the isWan flag into the
                                            // exclude-default-class setting.
                                            if (qosReportType == QosReportType.SITE) {
                                                qosReportParams.setDestination(reportNode.getString("siteName"));
                                                qosReportParams.setExcludeDefaultClass(reportNode.getBoolean("isWan"));
                                            }
                                            // Building the Date from the calendar and then calling
                                            // setTime gives the same instant as new Date(start).
                                            // start and end are also kept in the locals that the
                                            // QosReport constructor receives further down.
                                            if (qosReportParams.getReportRange().equals(ReportRange.CUSTOM)) {
                                                start = reportNode.getLong("start");
                                                end = reportNode.getLong("end");
                                                final Date startDate = Calendar.getInstance().getTime();
                                                startDate.setTime(start);
                                                qosReportParams.setStartDate(startDate);
                                                final Date endDate = Calendar.getInstance().getTime();
                                                endDate.setTime(end);
                                                qosReportParams.setEndDate(endDate);
                                            }
                                            qosReportParams.setDeviceInterface(deviceInterface);
                                            qosReportParams.setFlexSearchString(flexSearchString);
                                            if (qosReportType == QosReportType.BURSTABLE_RATE) {
                                                qosReportParams.setDirection(directionOrNull);
                                                // directionExpanded defaults to the text Inbound and
                                                // Outbound Combined.
                                                final String directionExpanded = reportNode.getString("directionExpanded", "Inbound and Outbound Combined");
                                                qosReportParams.setDirectionExpanded(directionExpanded);
                                            } else {
                                                qosReportParams.setDirection(directionOrDefault);
                                            }
                                            break;
                                        case TOP_N_CLASS:
                                            qosReportParams = new QosReportParams(serial);
                                            qosReportParams.setReportRange(ReportRange.valueOf(range));
                                            if (qosReportParams.getReportRange().equals(ReportRange.CUSTOM)) {
                                                start = reportNode.getLong("start");
                                                end = reportNode.getLong("end");
                                                final Date startDate = Calendar.getInstance().getTime();
                                                startDate.setTime(start);
                                                qosReportParams.setStartDate(startDate);
                                                final Date endDate = Calendar.getInstance().getTime();
                                                endDate.setTime(end);
                                                qosReportParams.setEndDate(endDate);
                                            }
                                            qosReportParams.setDeviceInterface(deviceInterface);
                                            qosReportParams.setDirection(directionOrDefault);
                                            // isDefault has no default here, so TOP_N_CLASS
                                            // reports must have it stored.
                                            qosReportParams.setExcludeDefaultClass(reportNode.getBoolean("isDefault"));
                                            qosReportParams.setClassQueryType(QosClassQueryType.getQosClassQueryType(reportNode.getString("policy")));
                                            break;
                                        case TOP_N_CLASS_DROP:
                                            qosReportParams = new QosReportParams(serial);
                                            qosReportParams.setReportRange(ReportRange.valueOf(range));
                                            if (qosReportParams.getReportRange().equals(ReportRange.CUSTOM)) {
                                                start = reportNode.getLong("start");
                                                end = reportNode.getLong("end");
                                                final Date startDate = Calendar.getInstance().getTime();
                                                startDate.setTime(start);
                                                qosReportParams.setStartDate(startDate);
                                                final Date endDate = Calendar.getInstance().getTime();
                                                endDate.setTime(end);
                                                qosReportParams.setEndDate(endDate);
                                            }
                                            qosReportParams.setDeviceInterface(deviceInterface);
                                            qosReportParams.setDirection(directionOrDefault);
                                            qosReportParams.setExcludeDefaultClass(reportNode.getBoolean("isDefault"));
                                            break;
                                        case DEVICE_INTERFACE_BW_COMPARISON:
                                        case CLASS_COMPARISON:
                                        case NBAR_COMPARISON:
                                        case BURSTABLE_RATE_COMPARISON:
                                            // Comparison reports read startDate and endDate rather
                                            // than start and end, and read them whatever the
                                            // range. The locals start and end therefore stay 0,
                                            // and the QosReport gets the epoch for both.
                                            qosReportParams = new ComparisonReportParams(serial);
                                            qosReportParams.setReportRange(ReportRange.valueOf(range));
                                            final long startMillis = reportNode.getLong("startDate");
                                            qosReportParams.setStartDate(new Date(startMillis));
                                            final long endMillis = reportNode.getLong("endDate");
                                            qosReportParams.setEndDate(new Date(endMillis));
                                            qosReportParams.setDeviceInterface(deviceInterface);
                                            final ComparisonReportParams tempParams = (ComparisonReportParams) qosReportParams;
                                            final String compName = reportNode.getString("comparisonDeviceName");
                                            tempParams.setComparisonDeviceName(compName);
                                            final String compSerialString = reportNode.getString("comparisonDeviceSerial");
                                            tempParams.setComparisonDeviceSerial(new DeviceSerial(compSerialString));
                                            final String compInterface = reportNode.getString("comparisonInterface");
                                            tempParams.setComparisonDeviceInterface(compInterface);
                                            final String compDirectionString = reportNode.getString("comparisonDirection", "");
                                            InterfaceDirection compDirectionOrNull = null;
                                            InterfaceDirection compDirectionOrDefault = InterfaceDirection.INPUT;
                                            if (!compDirectionString.isEmpty()) {
                                                compDirectionOrNull = InterfaceDirection.getEnumForDisplayName(compDirectionString);
                                                compDirectionOrDefault = InterfaceDirection.getEnumForDisplayName(compDirectionString);
                                            }
                                            // As for the base report, only
                                            // BURSTABLE_RATE_COMPARISON passes nullable
                                            // directions; the other comparison types get INPUT
                                            // when no direction is stored.
                                            if (qosReportType == QosReportType.BURSTABLE_RATE_COMPARISON) {
                                                tempParams.setComparisonDirection(compDirectionOrNull);
                                                qosReportParams.setDirection(directionOrNull);
                                            } else {
                                                tempParams.setComparisonDirection(compDirectionOrDefault);
                                                qosReportParams.setDirection(directionOrDefault);
                                            }
                                            // comparisonRange defaults to the name of LAST_HOUR.
                                            final String reportRangeString = reportNode.getString("comparisonRange", ReportRange.LAST_HOUR.name());
                                            try {
                                                // Need to check the new definition first
                                                // In order to support old configurations, check old display name second
                                                final ReportRange compReportRange = ReportRange.valueOf(reportRangeString);
                                                // Resolution order: first the constant name, then
                                                // the old display name, then the current display
                                                // name. If all three throw IllegalArgumentException,
                                                // the comparison range becomes LAST_HOUR and an
                                                // error is logged.
                                                tempParams.setComparisonReportRange(compReportRange);
                                            } catch (IllegalArgumentException iae) {
                                                LOGGER.info("Saved conf is using old report range definition. Attempting to get range from old display name. [" + reportRangeString + "]", iae);
                                                try {
                                                    final ReportRange compReportRange = ReportRange.getRangeFromOldDisplayName(reportRangeString);
                                                    tempParams.setComparisonReportRange(compReportRange);
                                                } catch(IllegalArgumentException iae2) {
                                                    try {
                                                        final ReportRange compReportRange = ReportRange.getRangeFromDisplayName(reportRangeString);
                                                        tempParams.setComparisonReportRange(compReportRange);
                                                    } catch (IllegalArgumentException iae3) {
                                                        LOGGER.error("Unable to resolve the report range for qos reports! Setting ReportRange to LAST_HOUR", iae3);
                                                        tempParams.setComparisonReportRange(ReportRange.LAST_HOUR);
                                                    }
                                                }
                                            }
                                            // comparisonStart, comparisonEnd, comparisonType and
                                            // comparisonQueryType are read without defaults, and
                                            // the comparison type is looked up by display name.
                                            final long compStartMillis = reportNode.getLong("comparisonStart");
                                            tempParams.setComparisonStartDate(new Date(compStartMillis));
                                            final long compEndMillis = reportNode.getLong("comparisonEnd");
                                            tempParams.setComparisonEndDate(new Date(compEndMillis));
                                            final String compTypeString = reportNode.getString("comparisonType");
                                            tempParams.setComparisonType(ComparisonReportType.getTypeFromDisplayName(compTypeString));
                                            final String classTypeString = reportNode.getString("comparisonQueryType");
                                            tempParams.setComparisonClassQueryType(QosClassQueryType.getQosClassQueryType(classTypeString));
                                            if (qosReportType == QosReportType.CLASS_COMPARISON) {
                                                qosReportParams.setClassQueryType(QosClassQueryType.getQosClassQueryType(reportNode.getString("policy")));
                                            }
                                            break;
                                        default:
                                            qosReportParams = new QosReportParams(serial);
                                            // Types outside the listed cases keep only a chart
                                            // type, and chartType has no default for them.
                                            final String chartType = reportNode.getString("chartType");
                                            qosReportParams.setChartType(chartType);
                                            break;
                                    }
                                    // Runs after the switch, so it adds to the params that the
                                    // first branch built for this type.
                                    if (QosReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION.equals(qosReportType)) {
                                        final boolean isViewBandwidth = reportNode.getBoolean("isBandwidth", true);
                                        qosReportParams.setIsViewBandwidth(isViewBandwidth);

                                        final String binDurationDisplayName = reportNode.getString("binDuration", ManualBinDuration.AUTO_BIN.getDisplayName());
                                        // An unknown bin duration name gives null, which is
                                        // replaced by AUTO_BIN; the same default applies when the
                                        // key is absent.
                                        final ManualBinDuration binDuration = ManualBinDuration.getBinDurationFromDisplayName(binDurationDisplayName);
                                        if (binDuration != null) {
                                            qosReportParams.setBinDuration(binDuration);
                                        } else {
                                            qosReportParams.setBinDuration(ManualBinDuration.AUTO_BIN);
                                        }
                                    }
                                } catch (NoSuchObjectException e) {
                                    LOGGER.error(e.getMessage(), e);
                                    continue;
                                }
                                // start and end are 0 unless a CUSTOM range set them, so a
                                // non-custom report gets new Date(0) for both.
                                final QosReport qosReport = new QosReport(qosReportType, reportName, new Date(start), new Date(end), qosReportParams);
                                reports.add(qosReport);
                                break;
                            }
                            case ROUTING: {
                                // ROUTING reports follow the QOS pattern: a NoSuchObjectException
                                // while reading the type or params skips the report, and other
                                // exceptions end the read.
                                RoutingReportType routingReportType = null;
                                RoutingReportParams routingReportParams = null;
                                long routingStart = 0, routingEnd = 0;
                                try {
                                    routingReportType = RoutingReportType.valueOf(reportNode.getString("reportType"));
                                    routingReportParams = null;
                                    routingStart = 0;
                                    routingEnd = 0;
                                } catch (NoSuchObjectException e) {
                                    LOGGER.error(e.getMessage(), e);
                                    continue;
                                }
                                try {
                                    String deviceSerial = "";
                                    DeviceSerial serial = null;
                                    // A missing deviceSerial leaves a null serial in
                                    // RoutingReportParams. range has no default, and only CUSTOM
                                    // reads start and end.
                                    if (reportNode.hasString("deviceSerial")) {
                                        deviceSerial = reportNode.getString("deviceSerial");
                                        serial = new DeviceSerial(deviceSerial);
                                    }
                                    final String range = reportNode.getString("range");
                                    routingReportParams = new RoutingReportParams(serial);
                                    routingReportParams.setReportRange(ReportRange.valueOf(range));
                                    if (routingReportParams.getReportRange().equals(ReportRange.CUSTOM)) {
                                        final long start = reportNode.getLong("start");
                                        final long end = reportNode.getLong("end");
                                        final Date startDate = Calendar.getInstance().getTime();
                                        startDate.setTime(start);
                                        routingReportParams.setStartDate(startDate);
                                        final Date endDate = Calendar.getInstance().getTime();
                                        endDate.setTime(end);
                                        routingReportParams.setEndDate(endDate);
                                    }
                                } catch (NoSuchObjectException e) {
                                    LOGGER.error(e.getMessage(), e);
                                    continue;
                                }
                                // routingStart and routingEnd keep their initial 0, so the
                                // RoutingReport receives new Date(0) for both; custom dates are
                                // held only in the params.
                                final RoutingReport routingReport = new RoutingReport(routingReportType, reportName, new Date(routingStart), new Date(routingEnd), routingReportParams);
                                reports.add(routingReport);
                                break;
                            }
                            case FLOW: {
                                ReportTypeDto netFlowReportType;
                                try {
                                    final String type = reportNode.getString("reportType");
                                    // getEnumOrRemappedEnumFromName may return a constant other
                                    // than the stored name; a null result skips the report with a
                                    // warning.
                                    netFlowReportType = ReportTypeDto.getEnumOrRemappedEnumFromName(type);
                                    if(netFlowReportType == null) {
                                        LOGGER.warn("Report type {} not found for saved report \"{}\". Ignoring...", type, reportName);
                                        // Report no longer exists.
                                        continue;
                                    }
                                } catch (NoSuchObjectException e) {
                                    LOGGER.error(e.getMessage(), e);
                                    continue;
                                }
                                NetFlowReportParams netFlowReportParams = null;

                                long start = 0;
                                long end = 0;

                                ReportDefinition reportDefinition = null;
                                try {
                                    // deviceSerial, deviceInterface, direction and the display
                                    // filter fields default to empty strings. range also defaults
                                    // to an empty string, which is passed to ReportRange.valueOf
                                    // as is.
                                    String deviceSerial = reportNode.getString("deviceSerial", "");
                                    String deviceInterface = reportNode.getString("deviceInterface", "");
                                    String direction = reportNode.getString("direction", "");
                                    final String displayFilterName = reportNode.getString("displayFilterName", "");
                                    final String displayFilterUUID = reportNode.getString("displayFilterUUID", "");

                                    final String range = reportNode.getString("range", "");
                                    final String flexFilters = reportNode.getString("flexFilters", "");

                                    final DeviceSerial serial = new DeviceSerial(deviceSerial);
                                    netFlowReportParams = new NetFlowReportParams(serial);
                                    netFlowReportParams.setReportRange(ReportRange.valueOf(range));
                                    netFlowReportParams.setFlexSearchString(flexFilters);
                                    // The base filter is taken from the report node by
                                    // BaseFilterConversionUtils, using the default packet error
                                    // handler.
                                    BaseFilterConversionUtils.setBaseFilter(netFlowReportParams, reportNode, PacketErrorHandler.getDefault());
                                    // flowTechType is optional, but when present it must name a
                                    // known technology by display name; otherwise
                                    // IllegalArgumentException ends the whole read.
                                    if (reportNode.hasString("flowTechType")) {
                                        final String flowTechType = reportNode.getString("flowTechType", FlowTechnologyType.NETFLOW.getDisplayName());
                                        final FlowTechnologyType typeFromDisplayName = FlowTechnologyType.getTypeFromDisplayName(flowTechType);
                                        if (typeFromDisplayName != null) {
                                            netFlowReportParams.setFlowTechType(typeFromDisplayName);
                                        } else {
                                            throw new IllegalArgumentException("Invalid flow technology type: " + flowTechType);
                                        }
                                    }
                                    // TOP_APPS_PERF is turned into AVC_NBAR_APPLICATION after the
                                    // params are read, so the report is built under that type.
                                    if (netFlowReportType == ReportTypeDto.TOP_APPS_PERF) {
                                        netFlowReportType = ReportTypeDto.AVC_NBAR_APPLICATION;
                                    }

                                    // Only CUSTOM ranges read start and end, and here both default
                                    // to 0, unlike in the QOS reader.
                                    if(netFlowReportParams.getReportRange().equals(ReportRange.CUSTOM)) {
                                        start = reportNode.getLong("start", 0);
                                        end = reportNode.getLong("end", 0);
                                        final Date startDate = java.util.Calendar.getInstance().getTime();
                                        startDate.setTime(start);
                                        netFlowReportParams.setStartDate(startDate);
                                        final Date endDate = java.util.Calendar.getInstance().getTime();
                                        endDate.setTime(end);
                                        netFlowReportParams.setEndDate(endDate);
                                    }

                                    netFlowReportParams.setDeviceInterface(deviceInterface);
                                    netFlowReportParams.setDirection(direction);

                                    final String dataTypeToDisplay = reportNode.getString("dataTypeToDisplay", "");
                                    netFlowReportParams.setDataTypeToDisplay(dataTypeToDisplay);

                                    // chartType defaults to the display name of
                                    // ChartType.AGGREGATION.
                                    final String chartType = reportNode.getString("chartType", ChartType.AGGREGATION.getDisplayName());
                                    netFlowReportParams.setChartType(chartType);

                                    // A DYNAMIC report is rebuilt from its dynamicReportDefinition
                                    // child. A DYNAMIC report without that child leaves
                                    // reportDefinition null and is dropped further down.
                                    if (netFlowReportType == ReportTypeDto.DYNAMIC && reportNode.hasChild("dynamicReportDefinition")) {

                                        final PropNode dynamicReportNode = reportNode.getChild("dynamicReportDefinition");

                                        // The dynamic definition has its own flowTechType, which
                                        // defaults to the NETFLOW display name and is rejected
                                        // when unknown.
                                        final String flowTechTypeString = dynamicReportNode.getString("flowTechType", FlowTechnologyType.NETFLOW.getDisplayName());
                                        final FlowTechnologyType typeFromDisplayName = FlowTechnologyType.getTypeFromDisplayName(flowTechTypeString);
                                        if (typeFromDisplayName == null) {
                                            throw new IllegalArgumentException("Invalid flow technology type: " + flowTechTypeString);
                                        }

                                        // sortByOptions
                                        final List<TotalDataSortBy> sortByOptions = new ArrayList<>();
                                        // Sort options are the child names, each parsed by
                                        // TOTAL_DATA_SORT_BY_STRINGER, in child order.
                                        if (dynamicReportNode.hasChild("sortByOptions")) {
                                            final PropNode sortByOptionsNode = dynamicReportNode.getChild("sortByOptions");
                                            for (final PropNode sortByOption : sortByOptionsNode.getChildren()) {
                                                final TotalDataSortBy sortBy = TOTAL_DATA_SORT_BY_STRINGER.fromString(sortByOption.getName());
                                                sortByOptions.add(sortBy);
                                            }
                                        }

                                        // defaultSortBy
                                        final String defaultSortBy = dynamicReportNode.getString("defaultSortBy", TOTAL_DATA_SORT_BY_STRINGER.toString(TotalDataSortBy.BIT_RATE));
                                        // defaultSortBy defaults to the stringer text for
                                        // BIT_RATE, so absent and stored values go through the
                                        // same parse.
                                        final TotalDataSortBy defaultTotalDataSortBy = TOTAL_DATA_SORT_BY_STRINGER.fromString(defaultSortBy);


                                        // isAndProcessing and includeAggregationTypes both default
                                        // to true.
                                        final boolean isAndProcessing = dynamicReportNode.getBoolean("isAndProcessing", true);
                                        final boolean includeAggregationTypes = dynamicReportNode.getBoolean("includeAggregationTypes", true);


                                        // flexAggregationType
                                        final PropNode flexAggregationTypeNode = dynamicReportNode.getChild("flexAggregationType");

                                        // The key template comes from flexAggregationType, which
                                        // is looked up without a hasChild check; getTemplate
                                        // orders its fields by each child's order value.
                                        final Template keyTemplate = getTemplate(flexAggregationTypeNode);

                                        // Only the key fields that
                                        // DerivedKeyFieldFlexDataRecordExtractors supports are
                                        // passed as derived ids; e.g. a template with three ids,
                                        // one of them supported, yields a one-element set.
                                        final Set<InfoElementId> derivedInfoElementIds = CollectionUtils.setIntersection(DerivedKeyFieldFlexDataRecordExtractors.getSupportedInfoElementIds(), keyTemplate.getInfoElementIds());

                                        final FlexKeyMaker aggregationType = new FlexKeyMakerFlexibleImpl(keyTemplate, derivedInfoElementIds);

                                        // aggregatedTemplate
                                        final PropNode aggregatedTemplateNode = dynamicReportNode.getChild("aggregatedTemplate");
                                        // aggregatedTemplate, and flexAggregationDefinition after
                                        // it, are also looked up without a hasChild check.
                                        final Template aggregatedTemplate = getTemplate(aggregatedTemplateNode);

                                        // flexAggregationDefinition
                                        final PropNode flexAggregationDefinitionNode = dynamicReportNode.getChild("flexAggregationDefinition");
                                        final FlexAggregationAlgorithmDefinition flexAggregationDefinition = getFlexAggregationDefinition(flexAggregationDefinitionNode);

                                        final String flexIntervalDataTypeString = dynamicReportNode.getString("flexIntervalDataType", null);
                                        // flexIntervalDataType is optional; a null value leaves
                                        // the definition's own value untouched, because the setter
                                        // is called only when a value was stored.
                                        final FlexIntervalDataType flexIntervalDataType = flexIntervalDataTypeString != null ? FLEX_INTERVAL_DATA_TYPE_STRINGER.fromString(flexIntervalDataTypeString) : null;

                                        // useDataDirection and showTotals default to true, and the
                                        // default data direction defaults to OUTBOUND.
                                        final boolean useDataDirection = dynamicReportNode.getBoolean("useDataDirection", true);

                                        final DataDirection dataDirection = DATA_DIRECTION_STRINGER.fromString(dynamicReportNode.getString("defaultDataDirection", DATA_DIRECTION_STRINGER.toString(DataDirection.OUTBOUND)));

                                        final boolean showTotals = dynamicReportNode.getBoolean("showTotals", true);

                                        final List<ChartType> chartAggregationTypes;
                                        // Stored chart types come from child names, and a null
                                        // parse result is left out. Without the child, the list is
                                        // TIME_SERIES followed by AGGREGATION.
                                        if (dynamicReportNode.hasChild("chartAggregationTypes")) {
                                            chartAggregationTypes = new ArrayList<>();

                                            final PropNode chartAggregationTypesNode = dynamicReportNode.getChild("chartAggregationTypes");
                                            for (final PropNode chartAggregationTypeNode : chartAggregationTypesNode.getChildren()) {
                                                final ChartType aggregationChartType = CHART_TYPE_STRINGER.fromString(chartAggregationTypeNode.getName());
                                                if (aggregationChartType != null) {
                                                    chartAggregationTypes.add(aggregationChartType);
                                                }
                                            }
                                        } else {
                                            chartAggregationTypes = Arrays.asList(ChartType.TIME_SERIES, ChartType.AGGREGATION);
                                        }

                                        // displayInfoElementIds is looked up without a hasChild
                                        // check, and its children keep their order as display ids.
                                        final PropNode displayInfoElementIdsNode = dynamicReportNode.getChild("displayInfoElementIds");
                                        final List<InfoElementId> displayInfoElementIds = new ArrayList<>();

                                        for (final PropNode childNode : displayInfoElementIdsNode.getChildren()) {
                                            final InfoElementId infoElementId = getInfoElementId(childNode);

                                            displayInfoElementIds.add(infoElementId);
                                        }

                                        // getOrAddChild adds an empty displayNamesMapping child
                                        // when it is absent, so the tree gains that node during a
                                        // read. Only children with a mapping string contribute a
                                        // display name.
                                        final PropNode displayNamesMappingNode = dynamicReportNode.getOrAddChild("displayNamesMapping");
                                        final Map<InfoElementId, String> displayNames = new HashMap<>();
                                        for (final PropNode childNode : displayNamesMappingNode.getChildren()) {
                                            final InfoElementId infoElementId = getInfoElementId(childNode);
                                            if (childNode.hasString("mapping")) {
                                                final String mapping = childNode.getString("mapping");
                                                displayNames.put(infoElementId, mapping);
                                            }
                                        }


                                        // The second constructor argument is null. Type,
                                        // technology, sort and processing options go in here, and
                                        // the rest is applied through the setters below.
                                        reportDefinition = new ReportDefinition(reportName, null,
                                                netFlowReportType,
                                                typeFromDisplayName,
                                                sortByOptions,
                                                defaultTotalDataSortBy,
                                                isAndProcessing,
                                                includeAggregationTypes
                                                );

                                        reportDefinition.setDefaultDataDirection(dataDirection);
                                        reportDefinition.setUseDataDirection(useDataDirection);
                                        reportDefinition.setShowTotals(showTotals);

                                        reportDefinition.setDatasetDefinitions(new DatasetDefinition(aggregationType));
                                        reportDefinition.setAggregatedTemplate(aggregatedTemplate);
                                        reportDefinition.setAggregationDefinition(flexAggregationDefinition);
                                        reportDefinition.setChartAggregationTypes(chartAggregationTypes);
                                        reportDefinition.setDisplayInfoElementIds(displayInfoElementIds);
                                        reportDefinition.setDisplayNames(displayNames);

                                        if (flexIntervalDataType != null) {
                                            reportDefinition.setFlexIntervalDataType(flexIntervalDataType);
                                        }
                                    }

                                    // A named display filter needs a displayFilterUUID that
                                    // UUID.fromString accepts; an empty name selects a filter
                                    // named No Display Filtering.
                                    if (!displayFilterName.isEmpty()) {
                                        netFlowReportParams.setDisplayFilter(NFDisplayFilter.newInstance(displayFilterName, UUID.fromString(displayFilterUUID), new ArrayList<>(), null, false));
                                    } else {
                                        netFlowReportParams.setDisplayFilter(NFDisplayFilter.newInstance("No Display Filtering"));
                                    }
                                    // When the report node has any child at all, getOrAddChild
                                    // makes sure a TAGS child exists, adding an empty one if
                                    // needed. Tags are applied only when that child holds a tags
                                    // string.
                                    if (!reportNode.getChildren().isEmpty()) {
                                        final PropNode tagNode = reportNode.getOrAddChild("TAGS");
                                        if (tagNode.hasString("tags")) {
                                            final String tags = tagNode.getString("tags");
                                            netFlowReportParams.setTagFilters(tags);
                                        }
                                    }
                                } catch (NoSuchObjectException e) {
                                    LOGGER.error(e.getMessage(), e);
                                    continue;
                                }

                                NetFlowTimeSeriesReport report = null;

                                // Non-dynamic types build the report from the type. DYNAMIC builds
                                // it from the definition only when one was read, and otherwise no
                                // report is added.
                                if (netFlowReportType != ReportTypeDto.DYNAMIC) {
                                    report = new NetFlowTimeSeriesReport(netFlowReportType, reportName, new Date(start), new Date(end), netFlowReportParams);
                                } else if (reportDefinition != null) {
                                    report = new NetFlowTimeSeriesReport(reportDefinition, reportName, new Date(start), new Date(end), netFlowReportParams);
                                }

                                if (report != null) {
                                    // A report without a stored id gets a random UUID string, so
                                    // its id changes on each load of a tree that lacks one.
                                    final String id = reportNode.getString("id", UUID.randomUUID().toString());
                                    report.setId(id);
                                    reports.add(report);
                                }
                                break;
                            }
                            default:
                                throw new IllegalArgumentException("Unsupported technology type: " + technology);
                        }
                    }
                }
            }
            // Every report read from the tree is flagged as not canned before the list is
            // returned.
            for (final CustomReport report : reports) {
                report.setIsCannedReportFlag(Boolean.FALSE);
            }
            return reports;
        } catch (final Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Builds the aggregation method for each info element from the children of propNode. Each
     * child's algorithm defaults to MAX, and a child whose algorithm text cannot be converted is
     * logged and skipped instead of failing the report.
     */
    private static FlexAggregationAlgorithmDefinition getFlexAggregationDefinition(final PropNode propNode) {
        FlexAggregationAlgorithmDefinition.Builder flexAggDefBuilder = FlexAggregationAlgorithmDefinition.builder();
        for (PropNode childNode : propNode.getChildren()) {
            InfoElementId infoElementId = getInfoElementId(childNode);
            try {
                FlexAggregationAlgorithms algo = FLEX_AGGREGATION_ALGORITHMS_STRINGER.fromString(
                    childNode.getString("flexAggregationAlgorithm", FLEX_AGGREGATION_ALGORITHMS_STRINGER.toString(FlexAggregationAlgorithms.MAX)));
                flexAggDefBuilder.addOrUpdateAggregationMethod(infoElementId, algo);
            }
            catch (NoSuchObjectException | ConversionException e) {
                LOGGER.error("", e);
            }
        }
        return flexAggDefBuilder.build();
    }

    /**
     * Builds an IPFIX template from the children of propNode, ordering fields by each child's
     * order value (default 0) rather than by child order. Example: children with order 2, 0 and 1
     * produce fields in the order of the children marked 0, 1, 2. Two children with the same order
     * share one map slot, so only the later one survives.
     */
    private static Template getTemplate(final PropNode propNode) {
        Map<Integer, InfoElementId> ids = new HashMap<Integer, InfoElementId>();
        for (PropNode childNode : propNode.getChildren()) {
            int order = childNode.getInt("order", 0);
            InfoElementId infoElementId = getInfoElementId(childNode);
            ids.put(new Integer(order), infoElementId);
        }

        List<Integer> order = new ArrayList<Integer>(ids.keySet());
        Collections.sort(order);

        Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, 1);
        for (Integer index : order) {
            InfoElementId infoElementId = ids.get(index);
            // Each id is resolved to its element through SnmpInfoElements before being added with
            // its maximum length.
            InfoElement<?> infoElement = SnmpInfoElements.getInfoElement(infoElementId);
            builder.addFieldWithMaxLength(infoElement);
        }

        return builder.build();
    }

    /**
     * fieldId defaults to 0. An enterpriseNumber int makes the id enterprise-specific, e.g.
     * enterpriseNumber 100 and fieldId 7 give IpfixInfoElementId.create(100, 7); without that key,
     * create(fieldId) is used.
     */
    private static InfoElementId getInfoElementId(final PropNode propNode) {
        int fieldId = propNode.getInt("fieldId", 0);

        if (propNode.hasInt("enterpriseNumber")) {
            int enterpriseNumber = propNode.getInt("enterpriseNumber", 0);
            return IpfixInfoElementId.create(enterpriseNumber, fieldId);
        }
        else {
            return IpfixInfoElementId.create(fieldId);
        }
    }

    /**
     * Null removes the branch. Otherwise five float thresholds replace it, under the names
     * getIpslaThresholdSettings reads back.
     */
    public static void setIpslaThresholdSettings(final PropNode root, final IpslaThresholdSettings ipslaThresholdSettings) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        try {
            if (ipslaThresholdSettings == null) {
                /* eliminate the IPSLA threshold settings node. */
                if (root.hasChild("ipslaThresholdSettings")) {
                    root.removeChild("ipslaThresholdSettings");
                }
            }
            else {
                PropNode configNode = root.addOrReplaceChild("ipslaThresholdSettings");

                configNode.putFloat("videoLoss", ipslaThresholdSettings.getVideoLoss());
                configNode.putFloat("videoJitter", ipslaThresholdSettings.getVideoJitter());
                configNode.putFloat("videoLatency", ipslaThresholdSettings.getVideoLatency());
                configNode.putFloat("dataAppRtt", ipslaThresholdSettings.getDataAppRtt());
                configNode.putFloat("voiceMos", ipslaThresholdSettings.getVoiceMos());
            }
        }
        catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * The schedule exports itself into a freshly replaced ReportSchedule child, and null removes
     * the child.
     */
    public static void setReportSchedule(final PropNode root, final ReportSchedule reportSchedule) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        try {
            if (reportSchedule == null) {
                /* eliminate the Report Schedule */
                if (root.hasChild("ReportSchedule")) {
                    root.removeChild("ReportSchedule");
                }
            }
            else {
                PropNode reportScheduleNode = root.addOrReplaceChild("ReportSchedule");
                reportScheduleNode = reportSchedule.export(reportScheduleNode);
            }
        }
        catch (Exception caught) {
            throw new PropNodeStoreException(caught);
        }
    }

    /**
     * UseDeviceNames defaults to false. getOrAddChild creates an empty Preferences child when root
     * has none, so this read can change the tree.
     */
    public static boolean isUseDeviceNames(PropNode root) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            PropNode propertiesNode = root.getOrAddChild("Preferences");
            boolean isUseDeviceNames = propertiesNode.getBoolean("UseDeviceNames", false);
            return isUseDeviceNames;

        }
        catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Writes into the same Preferences child, creating it if needed.
     */
    public static void setUseDeviceNames(PropNode root, boolean useDeviceNames) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            PropNode propertiesNode = root.getOrAddChild("Preferences");
            propertiesNode.putBoolean("UseDeviceNames", useDeviceNames);

        }
        catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    public static Integer getInvalidIfSpeedMultiplier(PropNode root) throws PropNodeStoreException {
        ValidationUtils.checkNull(root);
        try {
            PropNode preferencesNode = root.getOrAddChild("Preferences");
            // The fallback comes from the ServerToNodeSettings defaults. Example: a stored 3
            // returns 3, while the -1 written for null, or a stored 0, returns null. As with
            // isUseDeviceNames, a missing Preferences child is created.
            Integer invalidIfSpeedMultiplier = preferencesNode.getInt("invalidIfSpeedMultiplier", ServerToNodeSettings.getDefaultSettings().getInvalidIfSpeedMultiplier());
            // this value MUST be >= 1 (other values are invalid). Treat all non-positive values as "disabled"
            return invalidIfSpeedMultiplier < 1 ? null : invalidIfSpeedMultiplier;
        }
        catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    public static void setInvalidIfSpeedMultiplier(final PropNode root, final Integer invalidIfSpeedMultiplier) throws PropNodeStoreException {
        ValidationUtils.checkNull(root);
        try {
            PropNode preferencesNode = root.getOrAddChild("Preferences");
            // value of -1 indicates "disabled" (otherwise, it MUST be >= 1)
            if (invalidIfSpeedMultiplier == null) {
                // So setInvalidIfSpeedMultiplier(root, null) followed by
                // getInvalidIfSpeedMultiplier(root) returns null again, whereas a value of 0 or
                // less is stored as given and also reads back as null.
                preferencesNode.putInt("invalidIfSpeedMultiplier", -1);
            }
            else {
                preferencesNode.putInt("invalidIfSpeedMultiplier", invalidIfSpeedMultiplier.intValue());
            }
        }
        catch (Exception caught) {
            throw new PropNodeStoreException(caught);
        }
    }

    /**
     * A missing branch yields new IpslaThresholdSettings with their defaults. A present branch is
     * read with five getFloat calls without defaults, each replacing the corresponding default.
     */
    public static IpslaThresholdSettings getIpslaThresholdSettings(final PropNode root) throws PropNodeStoreException {
        IpslaThresholdSettings settings = new IpslaThresholdSettings();

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        try {
            if (!root.hasChild("ipslaThresholdSettings")) {
                return settings;
            }
            PropNode settingsNode = root.getChild("ipslaThresholdSettings");
            settings.setVideoLoss(settingsNode.getFloat("videoLoss"));
            settings.setVideoJitter(settingsNode.getFloat("videoJitter"));
            settings.setVideoLatency(settingsNode.getFloat("videoLatency"));
            settings.setDataAppRtt(settingsNode.getFloat("dataAppRtt"));
            settings.setVoiceMos(settingsNode.getFloat("voiceMos"));

            return settings;
        }
        catch (Exception caught) {
            throw new PropNodeStoreException(caught);
        }
    }

    /**
     * Rebuilds the report schedule, resolving stored report names against the reports argument,
     * which readConfig passes from getCustomReports. Without the ReportSchedule branch or its
     * Settings child, a default ReportSchedule is returned. The report lists come from the child
     * names of HourlyReports, DailyReports, WeeklyReports, MonthlyReports and each
     * CollationReports group.
     */
    public static ReportSchedule getReportSchedule(final PropNode root, final Collection<CustomReport> reports) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            if (!root.hasChild("ReportSchedule")) {
                return new ReportSchedule();
            }
            PropNode reportScheduleNode = root.getChild("ReportSchedule");
            if (!reportScheduleNode.hasChild("Settings")) {
                return new ReportSchedule();
            }
            PropNode settingsNode = reportScheduleNode.getChild("Settings");

            Date scheduledTime;
            // Stored times are millisecond timestamps; missing ones fall back to
            // DateTimeUtils.getDate results built from fixed arguments.
            if (settingsNode.hasLong("scheduledTime")) {
                scheduledTime = new Date(settingsNode.getLong("scheduledTime"));
            }
            else {
                scheduledTime = DateTimeUtils.getDate(0, 30, 0, 0);
            }
            Date startTime;
            if (settingsNode.hasLong("startTime")) {
                startTime = new Date(settingsNode.getLong("startTime"));
            }
            else {
                startTime = DateTimeUtils.getDate(0, 0, 0, 0);
            }
            Date endTime;
            if (settingsNode.hasLong("endTime")) {
                endTime = new Date(settingsNode.getLong("endTime"));
            }
            else {
                endTime = DateTimeUtils.getDate(11, 59, 59, 1);
            }

            boolean isEmailEnabled = settingsNode.getBoolean("isEmailEnabled", false);
            // maxRows defaults to 200, and the email, attachment and collate switches default to
            // false.
            int maxRows = settingsNode.getInt("maxRows", 200);
            boolean useAttachments = settingsNode.getBoolean("useAttachments", false);
            boolean useCollate = settingsNode.getBoolean("useCollate", false);

            // The collation type is stored as its int value, defaulting to the value of ALL, and
            // is mapped back with getEnumFromValue.
            int collationTypeValue = settingsNode.getInt("collateBy", ScheduledReportCollationType.ALL.getValue());
            ScheduledReportCollationType collationType = ScheduledReportCollationType.getEnumFromValue(collationTypeValue);

            Date weeklyScheduledTime;
            if (settingsNode.hasLong("weeklyScheduledTime")) {
                weeklyScheduledTime = new Date(settingsNode.getLong("weeklyScheduledTime"));
            }
            else {
                weeklyScheduledTime = DateTimeUtils.getDate(2, 0, 0, 0);
            }

            Date monthlyScheduledTime;
            if (settingsNode.hasLong("monthlyScheduledTime")) {
                monthlyScheduledTime = new Date(settingsNode.getLong("monthlyScheduledTime"));
            }
            else {
                monthlyScheduledTime = DateTimeUtils.getDate(2, 0, 0, 0);
            }
            String type = settingsNode.getString("weeklyReportType", WeeklyReportType.MON_THRU_FRI.name());
            // An empty stored weeklyReportType is treated like a missing one: both become
            // MON_THRU_FRI.
            if (type.isEmpty()) {
                type = WeeklyReportType.MON_THRU_FRI.name();
            }
            WeeklyReportType weeklyReportType = WeeklyReportType.getWeeklyReportTypeFromName(type);

            List<CustomReport> hourlyScheduledReports = new ArrayList<CustomReport>();
            if (reportScheduleNode.hasChild("HourlyReports")) {
                PropNode hourlyReportsNode = reportScheduleNode.getChild("HourlyReports");

                // For each scheduled name, the first report with that name is taken, because the
                // break ends the search, and only if ReportScheduleUtils allows scheduling it.
                // Names with no matching report are silently dropped. The same matching repeats
                // for the daily, weekly, monthly and collation lists.
                for (PropNode scheduledReportNode : hourlyReportsNode.getChildren()) {
                    for (CustomReport report : reports) {
                        if (scheduledReportNode.getName().equals(report.getName())) {
                            if (ReportScheduleUtils.isCustomReportSchedulingAllowed(report)) {
                                hourlyScheduledReports.add(report);
                            }
                            break;
                        }
                    }
                }
            }
            List<CustomReport> dailyScheduledReports = new ArrayList<CustomReport>();
            if (reportScheduleNode.hasChild("DailyReports")) {
                PropNode dailyReportsNode = reportScheduleNode.getChild("DailyReports");

                for (PropNode scheduledReportNode : dailyReportsNode.getChildren()) {
                    for (CustomReport report : reports) {
                        if (scheduledReportNode.getName().equals(report.getName())) {
                            if (ReportScheduleUtils.isCustomReportSchedulingAllowed(report)) {
                                dailyScheduledReports.add(report);
                            }
                            break;
                        }
                    }
                }
            }
            List<CustomReport> weeklyScheduledReports = new ArrayList<CustomReport>();
            if (reportScheduleNode.hasChild("WeeklyReports")) {
                PropNode weeklyReportsNode = reportScheduleNode.getChild("WeeklyReports");

                for (PropNode scheduledReportNode : weeklyReportsNode.getChildren()) {
                    for (CustomReport report : reports) {
                        if (scheduledReportNode.getName().equals(report.getName())) {
                            if (ReportScheduleUtils.isCustomReportSchedulingAllowed(report)) {
                                weeklyScheduledReports.add(report);
                            }
                            break;
                        }
                    }
                }
            }
            List<CustomReport> monthlyScheduledReports = new ArrayList<CustomReport>();
            if (reportScheduleNode.hasChild("MonthlyReports")) {
                PropNode monthlyReportsNode = reportScheduleNode.getChild("MonthlyReports");
                for (PropNode scheduledReportNode : monthlyReportsNode.getChildren()) {
                    for (CustomReport report : reports) {
                        if (scheduledReportNode.getName().equals(report.getName())) {
                            if (ReportScheduleUtils.isCustomReportSchedulingAllowed(report)) {
                                monthlyScheduledReports.add(report);
                            }
                            break;
                        }
                    }
                }
            }

            List<CollationGroup> collationReportGroups = new ArrayList<CollationGroup>();
            if (reportScheduleNode.hasChild("CollationReports")) {
                PropNode collationReportsNode = reportScheduleNode.getChild("CollationReports");

                for (PropNode collationReportGroupNode : collationReportsNode.getChildren()) {
                    List<CustomReport> collationReports = new ArrayList<CustomReport>();

                    for (PropNode collationReport : collationReportGroupNode.getChildren()) {
                        for (CustomReport report : reports) {
                            if (collationReport.getName().equals(report.getName())) {
                                if (ReportScheduleUtils.isCustomReportSchedulingAllowed(report)) {
                                    collationReports.add(report);
                                }
                                break;
                            }
                        }
                    }
                    // A collation group keeps its node name and may end up with no reports if none
                    // of its names resolve.
                    collationReportGroups.add(new CollationGroup(collationReportGroupNode.getName(), collationReports));
                }
            }

            // Reports under "Reports" are added to the daily reports when the "isDaily" flag is set
            boolean isDailyReportsScheduled = settingsNode.getBoolean("isDaily", false);
            // Unlike the per-period lists, this loop has no break, so every report with a matching
            // name is considered; any report that ReportScheduleUtils.hasReport finds in the daily
            // list already is skipped.
            if (isDailyReportsScheduled) {
                if (reportScheduleNode.hasChild("Reports")) {
                    PropNode reportsNode = reportScheduleNode.getChild("Reports");

                    for (PropNode scheduledReportNode : reportsNode.getChildren()) {
                        for (CustomReport report : reports) {
                            if (scheduledReportNode.getName().equals(report.getName())) {
                                if (!ReportScheduleUtils.hasReport(dailyScheduledReports, report)) {
                                    if (ReportScheduleUtils.isCustomReportSchedulingAllowed(report)) {
                                        dailyScheduledReports.add(report);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            List<String> emailAddresses = new ArrayList<String>();
            if (reportScheduleNode.hasChild("EmailAddresses")) {
                PropNode addressesNode = reportScheduleNode.getChild("EmailAddresses");
                // Email addresses are the child node names, kept in child order.
                for (PropNode addressNode : addressesNode.getChildren()) {
                    emailAddresses.add(addressNode.getName());
                }
            }
            return new ReportSchedule(hourlyScheduledReports, dailyScheduledReports, weeklyScheduledReports, monthlyScheduledReports,
                    scheduledTime, startTime, endTime, isEmailEnabled, emailAddresses, maxRows, useAttachments, useCollate,
                    collationType, weeklyReportType, weeklyScheduledTime, monthlyScheduledTime, collationReportGroups);
        }
        catch (Exception caught) {
            throw new PropNodeStoreException(caught);
        }
    }

    /**
     * A root without nodes yields a one-element list holding defaultNodeId, which is not checked
     * for null. Otherwise each child name is parsed as a UUID.
     */
    public static List<NodeId> getNodes(final PropNode root, final NodeId defaultNodeId) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        List<NodeId> nodes = new ArrayList<>();
        try {
            if (!root.hasChild("nodes")) {
                nodes.add(defaultNodeId);
            }
            else {
                PropNode configNode = root.getChild("nodes");

                for (PropNode node : configNode.getChildren()) {
                    String strNodeId = node.getName();
                    node.getString("name");
                    nodes.add(new NodeId(UUID.fromString(strNodeId)));
                }
            }
        }
        catch (Exception caught) {
            throw new PropNodeStoreException(caught);
        }
        return nodes;
    }

    /**
     * @param root the config to read from
     * @param allNodesFlowStoreConfig flow store config copied into nodes that use the all-nodes config
     * @param allNodesSnmpStoreConfig snmp store config copied into nodes that use the all-nodes config
     * @param allNodesAlertStoreConfig alert store config copied into nodes that use the all-nodes config
     * @param allNodesLongTermFlowStoreConfig long term flow store config copied into nodes that use the all-nodes config
     * @param nodeNameMap node names by node id; the node's UUID is used when a name is missing
     */
    private static Map<NodeId, NodeConfig> getNodeConfigs(final PropNode root, final SampleBaseConfig allNodesFlowStoreConfig,
            final SampleBaseConfig allNodesSnmpStoreConfig, final SampleBaseConfig allNodesAlertStoreConfig,
            final SampleBaseConfig allNodesLongTermFlowStoreConfig, final Map<NodeId, String> nodeNameMap) throws PropNodeStoreException {
        // Returns an empty immutable map when nodeSamplebaseConfigs is absent. Otherwise it
        // returns a HashMap with one entry per child, each child read as a node subtree by
        // readNodeConfig.
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            if (!root.hasChild("nodeSamplebaseConfigs")) {
                return CollectionUtils.emptyImmutableMap();
            }
            else {
                PropNode configNode = root.getChild("nodeSamplebaseConfigs");
                Map<NodeId, NodeConfig> nodeConfigs = new HashMap<>();
                for (PropNode child : configNode.getChildren()) {
                    String nodeUuid = child.getName();
                    NodeId nodeId = new NodeId(UUID.fromString(nodeUuid));
                    NodeConfig config = readNodeConfig(child);
                    // Example: a node flagged useAllNodesConfig and named east in nodeNameMap
                    // receives the all-nodes purge and archive settings, with the archive
                    // directory set to the all-nodes directory followed by _east. A node missing
                    // from the map uses its UUID text instead of east. Nodes without the flag keep
                    // their own stored values.
                    if (config.isUseAllNodesConfig()) {
                        String nodeName = nodeNameMap.get(nodeId);
                        if (nodeName == null) {
                            nodeName = nodeUuid;
                        }
                        config = config.setFlowStoreSampleBaseConfig(copyFromAllNodesConfig(config.getFlowStoreSampleBaseConfig(), allNodesFlowStoreConfig, nodeName));
                        config = config.setSnmpStoreSampleBaseConfig(copyFromAllNodesConfig(config.getSnmpStoreSampleBaseConfig(), allNodesSnmpStoreConfig, nodeName));
                        config = config.setAlertStoreSampleBaseConfig(copyFromAllNodesConfig(config.getAlertStoreSampleBaseConfig(), allNodesAlertStoreConfig, nodeName));
                        config = config.setLongTermFlowStoreConfig(copyFromAllNodesConfig(config.getLongTermFlowStoreConfig(), allNodesLongTermFlowStoreConfig, nodeName));
                    }
                    nodeConfigs.put(nodeId, config);
                }
                return nodeConfigs;
            }
        }
        catch (Exception caught) {
            throw new PropNodeStoreException(caught);
        }

    }

    /**
     * Copies only the purge switch, purge age, archive switch and archive directory; the byte
     * thresholds and warning switches stay as the node stored them. Appending the node name gives
     * each node an archive directory distinct from the shared one.
     */
    private static SampleBaseConfig copyFromAllNodesConfig(SampleBaseConfig config,
                                                           SampleBaseConfig allNodesConfig,
                                                           String nodeName) {
        return config.setPurgeAutomatically(allNodesConfig.isPurgeAutomatically())
                .setPurgeAge(allNodesConfig.getPurgeAge())
                .setArchiveOnPurge(allNodesConfig.isArchiveOnPurge())
                .setArchiveDirectory(allNodesConfig.getArchiveDirectory() + "_" + nodeName);
    }

    /**
     * Each node config replaces the child named by its UUID under nodeSamplebaseConfigs. Children
     * for nodes absent from the map are kept, because the parent is reused rather than replaced.
     * Nothing is wrapped here; writeNodeConfig throws PropNodeStoreException itself.
     */
    public static void setNodeConfigs(PropNode root, Map<NodeId, NodeConfig> nodeConfigs)
            throws PropNodeStoreException {

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (nodeConfigs == null) {
            throw new IllegalArgumentException("nodeConfigs is null");
        }

        PropNode configsRoot = root.getOrAddChild("nodeSamplebaseConfigs");
        for (Map.Entry<NodeId, NodeConfig> entry : nodeConfigs.entrySet()) {
            PropNode node = configsRoot.addOrReplaceChild(entry.getKey().getUuid().toString());
            writeNodeConfig(node, entry.getValue());
        }
    }

    /**
     * Reads the SNMP store settings from sampleBaseConfig. Without that child, the
     * SampleBaseConfig defaults apply. With it, purge age, purge switch and both warning
     * thresholds and switches are read without defaults, while archiveOnPurge defaults to false
     * and archiveDirectory to null. The flow, long-term and alert readers below follow the same
     * layout under their own child names.
     */
    public static SampleBaseConfig getSnmpStoreConfig(PropNode root)
            throws PropNodeStoreException {

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            if (!root.hasChild("sampleBaseConfig")) {
                // Start with a default config (no settings previously existed)
                return new SampleBaseConfig();
            }

            PropNode configNode = root.getChild("sampleBaseConfig");

            long purgeAge = configNode.getLong("purgeAge");
            boolean purgeAutomatically = configNode.getBoolean("purgeAutomatically");

            long bytesUsedWarningThreshold = configNode.getLong("bytesUsedWarningThreshold");
            boolean enableBytesUsedWarning = configNode.getBoolean("enableBytesUsedWarning");

            long bytesFreeWarningThreshold = configNode.getLong("bytesFreeWarningThreshold");
            boolean enableBytesFreeWarning = configNode.getBoolean("enableBytesFreeWarning");

            boolean archiveOnPurge = configNode.getBoolean("archiveOnPurge", false);
            String archiveDirectory = configNode.getString("archiveDirectory", null);

            return new SampleBaseConfig(purgeAge, purgeAutomatically,
                    bytesUsedWarningThreshold, enableBytesUsedWarning,
                    bytesFreeWarningThreshold, enableBytesFreeWarning,
                    archiveOnPurge, archiveDirectory);
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Same layout as getSnmpStoreConfig, read from hdf5SampleBaseConfig, which setFlowStoreConfig
     * writes.
     */
    public static SampleBaseConfig getFlowStoreConfig(PropNode root)
            throws PropNodeStoreException {

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            if (!root.hasChild("hdf5SampleBaseConfig")) {
                // Start with a default config (no settings previously existed)
                return new SampleBaseConfig();
            }

            PropNode configNode = root.getChild("hdf5SampleBaseConfig");

            long purgeAge = configNode.getLong("purgeAge");
            boolean purgeAutomatically = configNode.getBoolean("purgeAutomatically");

            long bytesUsedWarningThreshold = configNode.getLong("bytesUsedWarningThreshold");
            boolean enableBytesUsedWarning = configNode.getBoolean("enableBytesUsedWarning");

            long bytesFreeWarningThreshold = configNode.getLong("bytesFreeWarningThreshold");
            boolean enableBytesFreeWarning = configNode.getBoolean("enableBytesFreeWarning");

            boolean archiveOnPurge = configNode.getBoolean("archiveOnPurge", false);
            String archiveDirectory = configNode.getString("archiveDirectory", null);

            return new SampleBaseConfig(purgeAge, purgeAutomatically,
                    bytesUsedWarningThreshold, enableBytesUsedWarning,
                    bytesFreeWarningThreshold, enableBytesFreeWarning,
                    archiveOnPurge, archiveDirectory);
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Same layout, read from dashboardCacheSampleBaseConfig, the child that
     * setLongTermFlowStoreConfig writes; only the default used when the child is missing differs.
     */
    public static SampleBaseConfig getLongTermStoreConfig(PropNode root)
            throws PropNodeStoreException {

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            // The fallback purge age equals the one createRoot writes: 365 × 24 × 60 × 60 × 1000 =
            // 31,536,000,000 ms. All other fields keep the SampleBaseConfig defaults.
            if (!root.hasChild("dashboardCacheSampleBaseConfig")) {
                // Start with a default config (no settings previously existed)
                SampleBaseConfig sampleBaseConfig = new SampleBaseConfig();
                // Dashboard cache defaults to one year (365 days) retention
                sampleBaseConfig = sampleBaseConfig.setPurgeAge(31536000000L);
                return sampleBaseConfig;
            }

            PropNode configNode = root.getChild("dashboardCacheSampleBaseConfig");

            long purgeAge = configNode.getLong("purgeAge");
            boolean purgeAutomatically = configNode.getBoolean("purgeAutomatically");

            long bytesUsedWarningThreshold = configNode.getLong("bytesUsedWarningThreshold");
            boolean enableBytesUsedWarning = configNode.getBoolean("enableBytesUsedWarning");

            long bytesFreeWarningThreshold = configNode.getLong("bytesFreeWarningThreshold");
            boolean enableBytesFreeWarning = configNode.getBoolean("enableBytesFreeWarning");

            boolean archiveOnPurge = configNode.getBoolean("archiveOnPurge", false);
            String archiveDirectory = configNode.getString("archiveDirectory", null);

            return new SampleBaseConfig(purgeAge, purgeAutomatically,
                    bytesUsedWarningThreshold, enableBytesUsedWarning,
                    bytesFreeWarningThreshold, enableBytesFreeWarning,
                    archiveOnPurge, archiveDirectory);
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Same layout, read from alertSampleBaseConfig, which setAlertStoreConfig writes.
     */
    public static SampleBaseConfig getAlertStoreConfig(PropNode root)
            throws PropNodeStoreException {

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            if (!root.hasChild("alertSampleBaseConfig")) {
                // Start with a default config (no settings previously existed)
                return new SampleBaseConfig();
            }

            PropNode configNode = root.getChild("alertSampleBaseConfig");

            long purgeAge = configNode.getLong("purgeAge");
            boolean purgeAutomatically = configNode.getBoolean("purgeAutomatically");

            long bytesUsedWarningThreshold = configNode.getLong("bytesUsedWarningThreshold");
            boolean enableBytesUsedWarning = configNode.getBoolean("enableBytesUsedWarning");

            long bytesFreeWarningThreshold = configNode.getLong("bytesFreeWarningThreshold");
            boolean enableBytesFreeWarning = configNode.getBoolean("enableBytesFreeWarning");

            boolean archiveOnPurge = configNode.getBoolean("archiveOnPurge", false);
            String archiveDirectory = configNode.getString("archiveDirectory", null);

            return new SampleBaseConfig(purgeAge, purgeAutomatically,
                    bytesUsedWarningThreshold, enableBytesUsedWarning,
                    bytesFreeWarningThreshold, enableBytesFreeWarning,
                    archiveOnPurge, archiveDirectory);
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Writes the eight SNMP store fields into a freshly replaced sampleBaseConfig child; a null
     * config is rejected with IllegalArgumentException before the try. The flow, long-term and
     * alert writers below do the same under the names their readers use.
     */
    public static void setSnmpStoreConfig(PropNode root, SampleBaseConfig snmpStoreConfig)
            throws PropNodeStoreException {

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (snmpStoreConfig == null) {
            throw new IllegalArgumentException("snmpStoreConfig is null");
        }

        try {
            PropNode configNode = root.addOrReplaceChild("sampleBaseConfig");
            configNode.putLong("purgeAge", snmpStoreConfig.getPurgeAge());
            configNode.putBoolean("purgeAutomatically", snmpStoreConfig.isPurgeAutomatically());
            configNode.putLong("bytesUsedWarningThreshold", snmpStoreConfig.getBytesUsedWarningThreshold());
            configNode.putBoolean("enableBytesUsedWarning", snmpStoreConfig.isEnableBytesUsedWarning());
            configNode.putLong("bytesFreeWarningThreshold", snmpStoreConfig.getBytesFreeWarningThreshold());
            configNode.putBoolean("enableBytesFreeWarning", snmpStoreConfig.isEnableBytesFreeWarning());
            configNode.putBoolean("archiveOnPurge", snmpStoreConfig.isArchiveOnPurge());
            // archiveDirectory may be null; the readers default it to null when the key is absent.
            configNode.putString("archiveDirectory", snmpStoreConfig.getArchiveDirectory());
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Same eight fields, written to hdf5SampleBaseConfig for getFlowStoreConfig.
     */
    public static void setFlowStoreConfig(PropNode root, SampleBaseConfig flowStoreConfig)
            throws PropNodeStoreException {

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (flowStoreConfig == null) {
            throw new IllegalArgumentException("flowStoreConfig is null");
        }

        try {
            PropNode configNode = root.addOrReplaceChild("hdf5SampleBaseConfig");
            configNode.putLong("purgeAge", flowStoreConfig.getPurgeAge());
            configNode.putBoolean("purgeAutomatically", flowStoreConfig.isPurgeAutomatically());
            configNode.putLong("bytesUsedWarningThreshold", flowStoreConfig.getBytesUsedWarningThreshold());
            configNode.putBoolean("enableBytesUsedWarning", flowStoreConfig.isEnableBytesUsedWarning());
            configNode.putLong("bytesFreeWarningThreshold", flowStoreConfig.getBytesFreeWarningThreshold());
            configNode.putBoolean("enableBytesFreeWarning", flowStoreConfig.isEnableBytesFreeWarning());
            configNode.putBoolean("archiveOnPurge", flowStoreConfig.isArchiveOnPurge());
            configNode.putString("archiveDirectory", flowStoreConfig.getArchiveDirectory());
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Same eight fields, written to dashboardCacheSampleBaseConfig for getLongTermStoreConfig.
     */
    public static void setLongTermFlowStoreConfig(PropNode root, SampleBaseConfig longTermFlowStoreConfig)
            throws PropNodeStoreException {

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (longTermFlowStoreConfig == null) {
            throw new IllegalArgumentException("longTermFlowStoreConfig is null");
        }

        try {
            PropNode configNode = root.addOrReplaceChild("dashboardCacheSampleBaseConfig");
            configNode.putLong("purgeAge", longTermFlowStoreConfig.getPurgeAge());
            configNode.putBoolean("purgeAutomatically", longTermFlowStoreConfig.isPurgeAutomatically());
            configNode.putLong("bytesUsedWarningThreshold", longTermFlowStoreConfig.getBytesUsedWarningThreshold());
            configNode.putBoolean("enableBytesUsedWarning", longTermFlowStoreConfig.isEnableBytesUsedWarning());
            configNode.putLong("bytesFreeWarningThreshold", longTermFlowStoreConfig.getBytesFreeWarningThreshold());
            configNode.putBoolean("enableBytesFreeWarning", longTermFlowStoreConfig.isEnableBytesFreeWarning());
            configNode.putBoolean("archiveOnPurge", longTermFlowStoreConfig.isArchiveOnPurge());
            configNode.putString("archiveDirectory", longTermFlowStoreConfig.getArchiveDirectory());
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Same eight fields, written to alertSampleBaseConfig for getAlertStoreConfig.
     */
    public static void setAlertStoreConfig(PropNode root, SampleBaseConfig alertStoreConfig)
            throws PropNodeStoreException {

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (alertStoreConfig == null) {
            throw new IllegalArgumentException("alertStoreConfig is null");
        }

        try {
            PropNode configNode = root.addOrReplaceChild("alertSampleBaseConfig");
            configNode.putLong("purgeAge", alertStoreConfig.getPurgeAge());
            configNode.putBoolean("purgeAutomatically", alertStoreConfig.isPurgeAutomatically());
            configNode.putLong("bytesUsedWarningThreshold", alertStoreConfig.getBytesUsedWarningThreshold());
            configNode.putBoolean("enableBytesUsedWarning", alertStoreConfig.isEnableBytesUsedWarning());
            configNode.putLong("bytesFreeWarningThreshold", alertStoreConfig.getBytesFreeWarningThreshold());
            configNode.putBoolean("enableBytesFreeWarning", alertStoreConfig.isEnableBytesFreeWarning());
            configNode.putBoolean("archiveOnPurge", alertStoreConfig.isArchiveOnPurge());
            configNode.putString("archiveDirectory", alertStoreConfig.getArchiveDirectory());
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Reads minPort and maxPort into a range. Any failure, whether a missing key or values that
     * UnsignedShortRange rejects, is logged and replaced by the test port range bounds from
     * IpSlaSystemTestResources.
     */
    private static UnsignedShortRange getPortRange(PropNode node) {

        UnsignedShortRange portRange = null;
        try {
            int minPort = node.getInt("minPort");
            int maxPort = node.getInt("maxPort");
            portRange = new UnsignedShortRange(minPort, maxPort);
        } catch (Exception e) {
            // Either minPort or maxPort keys were missing, or
            // they were specified with an invalid value
            LOGGER.warn("IP SLA port settings appear to be invalid. Using defaults.");
            portRange = new UnsignedShortRange(IpSlaSystemTestResources.MIN_TEST_PORT_RANGE,
                                               IpSlaSystemTestResources.MAX_TEST_PORT_RANGE);
        }

        return portRange;
    }

    /**
     * Adds one end point under parentNode, as a named child when name is non-empty and an
     * anonymous one otherwise. Hub and spoke lists use anonymous children, and connection ends use
     * source and destination. A device end point stores its serial and its IP in compressed-zeros
     * form; the other types store their text in value.
     */
    private static PropNode addIpSlaSystemTestEndPointNode(PropNode parentNode,
                                                           String name,
                                                           IpSlaSystemTestEndPoint endPoint) {

        PropNode endPointNode = (name != null && !"".equals(name)) ? parentNode.addChild(name) : parentNode.addChild();

        endPointNode.putString("type", endPoint.getType().toString());
        switch (endPoint.getType()) {
            case DEVICE:
                endPointNode.putString("deviceSerial", endPoint.getDeviceSerial().getSerialString());
                endPointNode.putString("ipAddress", endPoint.getIpAddress().format(Ipv6Address.FormatStyle.COMPRESS_ZEROS));
                break;
            case IP_ADDRESS:
            case URL:
            case HOST_OR_DOMAIN_NAME:
                // IP address, URL and host end points all store endPoint.toString(), and the
                // reader passes that text back to IpSlaSystemTestEndPoint.newInstance.
                endPointNode.putString("value", endPoint.toString());
                break;
            default:
                throw new UnsupportedOperationException(endPoint.getType() + " is not currently supported");

        }

        return endPointNode;
    }

    /**
     * Inverse of addIpSlaSystemTestEndPointNode. A device end point whose IP text does not parse
     * returns null after a warning. The hub and spoke loops drop such nulls, while the test edit
     * sequence passes them on into its connection.
     */
    private static IpSlaSystemTestEndPoint getIpSlaSystemTestEndPointFromNode(PropNode node) {

        // type must name an IpSlaSystemTestEndPoint.Type constant, as written from
        // getType().toString() by the writer.
        IpSlaSystemTestEndPoint.Type endPointType = IpSlaSystemTestEndPoint.Type.valueOf(node.getString("type"));

        switch (endPointType) {
            case DEVICE:
                DeviceSerial deviceSerial = new DeviceSerial(node.getString("deviceSerial"));
                String ipAddressString = node.getString("ipAddress");
                try {
                    IpAddress ipAddress = IpAddress.parse(ipAddressString);
                    return IpSlaSystemTestEndPoint.newDeviceInstance(deviceSerial, ipAddress);
                } catch (Exception e) {
                    LOGGER.warn("Unable to parse IP address \"" + ipAddressString + "\"");
                    return null;
                }
            case IP_ADDRESS:
            case URL:
            case HOST_OR_DOMAIN_NAME:
                String endPointString = node.getString("value");
                return IpSlaSystemTestEndPoint.newInstance(endPointString);
            default:
                throw new UnsupportedOperationException(endPointType + " is not currently supported");
        }
    }

  /**
   * Reads the IP SLA system test configuration (format version 1.0) stored under the given root node.
   */
  private static Collection<IpSlaSystemTest> getIpSlaSystemTestsConfig(final PropNode root)
      throws PropNodeStoreException {
    // Reads IP SLA system tests only from a branch in format 1.0; any other version is logged and
    // gives an empty list, as does a missing branch. Each child is one test named by its UUID.
    // Hubs, spokes, enabled types, generic test templates, generic VRF and schedule, per-device
    // configured tests and the edit sequence are read in turn and combined by
    // IpSlaSystemTestImpl.newInstance.
    if (root == null) {
      throw new IllegalArgumentException("root is null");
    }

    try {
      List<IpSlaSystemTest> ipSlaSystemTests = new ArrayList<>();

      if (root.hasChild("ipSlaSystemTests")) {
        PropNode configNode = root.getChild("ipSlaSystemTests");

        // The version key is read without a default when the branch exists, and
        // setIpSlaSystemTestsConfig writes 1.0 whenever it writes the branch.
        String formatVersion = configNode.getString("version");

        if ("1.0".equals(formatVersion)) {
          // getChildren yields only the test nodes, because version is stored as a value, not a
          // child.
          for (PropNode systemTestNode : configNode.getChildren()) {
            UUID uuid = UUID.fromString(systemTestNode.getName());
            String name = systemTestNode.getString("name");
            IpSlaSystemTestType type = IpSlaSystemTestType.valueOf(systemTestNode.getString("type"));
            IpSlaSystemTestTopologyType topologyType =
                IpSlaSystemTestTopologyType.valueOf(systemTestNode.getString("topologyType"));
            IpSlaSystemTestDirection direction = IpSlaSystemTestDirection.valueOf(systemTestNode.getString("direction"));


            List<IpSlaSystemTestEndPoint> hubs = new ArrayList<>();
            // hubEndPoints and spokeEndPoints are written only when non-empty, so an absent child
            // means an empty list.
            if (systemTestNode.hasChild("hubEndPoints")) {
              PropNode hubsNode = systemTestNode.getChild("hubEndPoints");
              for (PropNode hubNode : hubsNode.getChildren()) {
                IpSlaSystemTestEndPoint endPoint = getIpSlaSystemTestEndPointFromNode(hubNode);
                if (endPoint != null) {
                  hubs.add(endPoint);
                }
              }
            }

            List<IpSlaSystemTestEndPoint> spokes = new ArrayList<>();
            if (systemTestNode.hasChild("spokeEndPoints")) {
              PropNode spokesNode = systemTestNode.getChild("spokeEndPoints");
              for (PropNode spokeNode : spokesNode.getChildren()) {
                IpSlaSystemTestEndPoint endPoint = getIpSlaSystemTestEndPointFromNode(spokeNode);
                if (endPoint != null) {
                  spokes.add(endPoint);
                }
              }
              LOGGER.debug(() -> "***IpSlaSystemTest*** Reading test=" + name + ", spokes=" + spokes.size());
            }

            Set<IpSla.Type> enabledTestTypesSet = EnumSet.noneOf(IpSla.Type.class);
            String testTypesString = systemTestNode.getString("enabledTestTypes", "");
            // The enabled types are one comma-separated string of enum constant names. Names are
            // not trimmed, so "JITTER,ECHO" reads but "JITTER, ECHO" fails. An empty or missing
            // value means no enabled types.
            String[] testTypeParts = testTypesString.isEmpty() ? new String[0] : testTypesString.split(",");
            // Example: JITTER,ECHO yields {JITTER, ECHO}. A name with no constant makes valueOf
            // throw, which ends the whole read.
            for (String part : Arrays.asList(testTypeParts)) {
              IpSla.Type testType = IpSla.Type.valueOf(part);
              if (testType != null) {
                enabledTestTypesSet.add(testType);
              }
            }

            Map<IpSla.Type, IpSlaSystemTestGenericTest> genericTestSettingsMap = new HashMap<>();
            if (systemTestNode.hasChild("genericTestSettings")) {
              PropNode genericTestsNode = systemTestNode.getChild("genericTestSettings");
              // VIDEO and JITTER templates are built with this fixed destination text, because the
              // writer stores no destination for those two types.
              final String placeholderIp = "255.255.255.255";

              for (PropNode genericTestNode : genericTestsNode.getChildren()) {
                // There is one template per test type; a type that appears twice keeps the later
                // entry, since the map is keyed by type.
                IpSla.Type testType = IpSla.Type.valueOf(genericTestNode.getString("type"));
                int instances = genericTestNode.getInt("instances");
                IpSlaSystemTestGenericTest genericTest = null;
                IpSla test = null;
                UnsignedShortRange portRange = null;

                // Only VIDEO and JITTER carry a port range, read by getPortRange with its
                // fallback, and so use the four-argument IpSlaSystemTestGenericTest constructor.
                // The other types need a destination, and DNS also needs a name server.
                switch (testType) {
                  case VIDEO:
                    String videoProfileString = genericTestNode.getString("trafficProfile");
                    test = new VideoIpSla("", null, null, placeholderIp,
                        null, videoProfileString, null, null);
                    portRange = getPortRange(genericTestNode);
                    break;
                  case JITTER:
                    // tos may be absent, in which case it reaches setTos as null.
                    Integer tos = genericTestNode.getInt("tos", null);
                    test = new JitterIpSla("", placeholderIp);
                    test = test.setTos(tos);
                    portRange = getPortRange(genericTestNode);
                    break;
                  case DHCP:
                    String destination = genericTestNode.getString("destination");
                    test = new DhcpIpSla("", destination);
                    break;
                  case DNS:
                    destination = genericTestNode.getString("destination");
                    String nameServer = genericTestNode.getString("nameServer");
                    test = new DnsIpSla("", destination, nameServer);
                    break;
                  case ECHO:
                    destination = genericTestNode.getString("destination");
                    test = new IcmpEchoIpSla("", destination);
                    break;
                  case FTP:
                    destination = genericTestNode.getString("destination");
                    test = new FtpIpSla("", destination);
                    break;
                  case HTTP:
                    destination = genericTestNode.getString("destination");
                    test = new HttpIpSla("", destination);
                    break;
                  default:
                    throw new UnsupportedOperationException(testType + " is currently unsupported");
                }

                if (portRange != null) {
                  genericTest = new IpSlaSystemTestGenericTest(testType, instances, test, portRange);
                } else {
                  genericTest = new IpSlaSystemTestGenericTest(testType, instances, test);
                }
                genericTestSettingsMap.put(testType, genericTest);
              }
            }

            // genericVrf may be missing and is then null.
            String genericVrf = systemTestNode.getString("genericVrf", null);


            IpSlaGroupSchedule genericSchedule = null;
            // Without a genericSchedule child, the generic schedule stays null. With one, all five
            // keys are read without defaults, and the schedule gets an empty id and an empty test
            // list.
            if (systemTestNode.hasChild("genericSchedule")) {
              PropNode scheduleNode = systemTestNode.getChild("genericSchedule");

              Integer scheduledPeriod = scheduleNode.getInt("scheduledPeriod");
              String frequency = scheduleNode.getString("frequency");
              String startTime = scheduleNode.getString("startTime");
              String life = scheduleNode.getString("life");
              String ageOut = scheduleNode.getString("ageOut");

              genericSchedule =
                  new IpSlaGroupSchedule("",
                      scheduledPeriod,
                      new ArrayList<>(),
                      frequency,
                      startTime,
                      life,
                      ageOut);
            }

            Map<DeviceSerial, IpSlaDeviceConfigurationStatus> configuredTests = new HashMap<>();
            Set<DeviceSerial> responderSet = new HashSet<>();

            if (systemTestNode.hasChild("configuredTests")) {
              PropNode configuredTestsNode = systemTestNode.getChild("configuredTests");
              // Each configured-test child is keyed in the map by its deviceSerial, so a serial
              // stored twice keeps the later child; the responder flag is read without a default.
              for (PropNode configuredTestNode : configuredTestsNode.getChildren()) {
                DeviceSerial deviceSerial = new DeviceSerial(configuredTestNode.getString("deviceSerial"));

                IpSlaGroupSchedule groupSchedule = null;
                if (configuredTestNode.hasChild("schedule")) {
                  PropNode scheduleNode = configuredTestNode.getChild("schedule");

                  String scheduleId = scheduleNode.getString("id");
                  Integer scheduledPeriod = scheduleNode.getInt("scheduledPeriod");
                  String frequency = scheduleNode.getString("frequency");
                  String startTime = scheduleNode.getString("startTime");
                  String life = scheduleNode.getString("life");
                  String ageOut = scheduleNode.getString("ageOut");


                  List<IpSla> tests = new ArrayList<>();
                  if (scheduleNode.hasChild("tests")) {
                    PropNode testsNode = scheduleNode.getChild("tests");

                    for (PropNode testNode : testsNode.getChildren()) {
                      IpSla test = null;

                      String id = testNode.getString("id");
                      // Schedule test types are looked up with getEnumForName, whereas the generic
                      // settings and the edit sequence use valueOf; all three read text that the
                      // writer produced with toString.
                      IpSla.Type testType = IpSla.Type.getEnumForName(testNode.getString("type"));

                      switch (testType) {
                        case VIDEO:
                          String sourceAddress = testNode.getString("sourceAddress");
                          String destAddress = testNode.getString("destinationAddress");
                          Integer sourcePort = testNode.getInt("sourcePort");
                          Integer destPort = testNode.getInt("destinationPort");
                          String trafficProfile = testNode.getString("trafficProfile");
                          String vrf = testNode.getString("vrf", null);
                          test = new VideoIpSla(id,
                              sourceAddress, sourcePort,
                              destAddress, destPort, trafficProfile,
                              null, vrf);
                          break;
                        case JITTER:
                          sourceAddress = testNode.getString("sourceAddress");
                          destAddress = testNode.getString("destinationAddress");
                          sourcePort = testNode.getInt("sourcePort");
                          destPort = testNode.getInt("destinationPort");
                          Integer tos = testNode.getInt("tos", null);
                          vrf = testNode.getString("vrf", null);
                          // JitterIpSla takes the destination address and port before the source
                          // address and port, the reverse of the argument order used for
                          // VideoIpSla above.
                          JitterIpSla jitterTest = new JitterIpSla(id,
                              destAddress, destPort, sourceAddress, sourcePort);
                          test = jitterTest;
                          // vrf is applied only when it is stored, while tos is always passed to
                          // setTos, possibly as null.
                          if (vrf != null) {
                            test = jitterTest.setVrf(vrf);
                          }
                          test = test.setTos(tos);
                          break;
                        case DHCP:
                          sourceAddress = testNode.getString("sourceAddress");
                          destAddress = testNode.getString("destination");
                          test = new DhcpIpSla(id, destAddress, sourceAddress,
                              null, null, null);
                          break;
                        case DNS:
                          sourceAddress = testNode.getString("sourceAddress");
                          destAddress = testNode.getString("destination");
                          String nameServer = testNode.getString("nameServer");
                          test = new DnsIpSla(id, destAddress, nameServer, sourceAddress, null);
                          break;
                        case ECHO:
                          sourceAddress = testNode.getString("sourceAddress");
                          destAddress = testNode.getString("destination");
                          vrf = testNode.getString("vrf", null);
                          // Echo tests are built with IpSlaConstants.SIZE_DEFAULT. When a vrf is
                          // stored, echoTest is replaced by the object its setter returns.
                          IcmpEchoIpSla echoTest = new IcmpEchoIpSla(id, destAddress, sourceAddress, null,
                              IpSlaConstants.SIZE_DEFAULT, false);
                          if (vrf != null) {
                            echoTest = echoTest.setVrf(vrf);
                          }
                          test = echoTest;
                          break;
                        case FTP:
                          sourceAddress = testNode.getString("sourceAddress");
                          destAddress = testNode.getString("destination");
                          test = new FtpIpSla(id, destAddress, sourceAddress, false);
                          break;
                        case HTTP:
                          sourceAddress = testNode.getString("sourceAddress");
                          destAddress = testNode.getString("destination");
                          test = new HttpIpSla(id, true, destAddress, sourceAddress,
                              null, null, null, false,
                              null);
                          break;
                        default:
                          throw new IllegalArgumentException("unsupported IP SLA test type");
                      }
                      if (test != null) {
                        tests.add(test);
                      }
                    }
                  }

                  // The schedule keeps its tests in child order.
                  groupSchedule = new IpSlaGroupSchedule(
                      scheduleId,
                      scheduledPeriod,
                      tests,
                      frequency,
                      startTime,
                      life,
                      ageOut);
                }

                boolean isResponder = configuredTestNode.getBoolean("responder");

                // The device status is built from the serial, the schedule (null when none was
                // stored) and the responder flag; the remaining arguments are fixed values.
                IpSlaDeviceConfigurationStatus deviceConfigStatus = new IpSlaDeviceConfigurationStatus(deviceSerial, groupSchedule, isResponder, true, null, null, null);
                configuredTests.put(deviceSerial, deviceConfigStatus);

                // responderSet mirrors the responder flags of the configured tests.
                if (isResponder) {
                  responderSet.add(deviceSerial);
                }
              }
            }

            List<IpSlaSystemTestTestId> testEditSequence = new ArrayList<>();
            if (systemTestNode.hasChild("testEditSequence")) {
              PropNode testSequenceNode = systemTestNode.getChild("testEditSequence");
              for (PropNode systemTestTestIdNode : testSequenceNode.getChildren()) {
                // Each edit-sequence entry needs a connection child holding source and destination
                // end points and the bidirectional flag, with groupId, testType, instanceNum and
                // testId stored next to it.
                PropNode connectionNode = systemTestTestIdNode.getChild("connection");
                PropNode sourceEndPointNode = connectionNode.getChild("source");
                IpSlaSystemTestEndPoint sourceEndPoint = getIpSlaSystemTestEndPointFromNode(sourceEndPointNode);
                PropNode destEndPointNode = connectionNode.getChild("destination");
                IpSlaSystemTestEndPoint destEndPoint = getIpSlaSystemTestEndPointFromNode(destEndPointNode);
                boolean isBidirectional = connectionNode.getBoolean("bidirectional");
                IpSlaSystemTestConnection connection = new IpSlaSystemTestConnection(sourceEndPoint, destEndPoint, isBidirectional);

                String groupId = systemTestTestIdNode.getString("groupId");
                IpSla.Type testType = IpSla.Type.valueOf(systemTestTestIdNode.getString("testType"));
                int instanceNum = systemTestTestIdNode.getInt("instanceNum");
                String testId = systemTestTestIdNode.getString("testId");

                IpSlaSystemTestTestId systemTestTestId = new IpSlaSystemTestTestId(connection, groupId, testType, instanceNum, testId);
                testEditSequence.add(systemTestTestId);
              }
            }

            // Each child of the 1.0 branch adds exactly one test, combining every part read above.
            ipSlaSystemTests.add(IpSlaSystemTestImpl.newInstance(uuid,
                name, type, topologyType, direction, hubs, spokes, enabledTestTypesSet,
                genericTestSettingsMap, genericVrf, genericSchedule, configuredTests, responderSet, testEditSequence));
          }
        } else {
          LOGGER.warn("Format version " + formatVersion + " is not supported ");
        }
      }

      return ipSlaSystemTests;
    } catch (Exception e) {
      throw new PropNodeStoreException(e);
    }
  }

    /**
     * Writes every system test under a freshly replaced ipSlaSystemTests branch tagged with format
     * version 1.0, and null removes the branch. Inside each test node, keys and children use the
     * names getIpSlaSystemTestsConfig expects. Generic templates, configured tests and
     * edit-sequence entries are stored as anonymous children.
     */
    private static void setIpSlaSystemTestsConfig(
        PropNode root, Collection<IpSlaSystemTest> ipSlaSystemTests
    ) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        try {
            if (ipSlaSystemTests == null) {
                if (root.hasChild("ipSlaSystemTests")) {
                    root.removeChild("ipSlaSystemTests");
                }
            } else {
                PropNode ipSlaSystemTestsNode = root.addOrReplaceChild("ipSlaSystemTests");
                ipSlaSystemTestsNode.putString("version", "1.0");
                for (final IpSlaSystemTest ipSlaSystemTest : ipSlaSystemTests) {
                    PropNode ipSlaSystemTestNode = ipSlaSystemTestsNode.addChild(ipSlaSystemTest.getUuid().toString());
                    String key = "name";
                    ipSlaSystemTestNode.putString(key, ipSlaSystemTest.getName());
                    key = "type";
                    ipSlaSystemTestNode.putString(key, ipSlaSystemTest.getType().toString());
                    key = "topologyType";
                    ipSlaSystemTestNode.putString(key, ipSlaSystemTest.getTopologyType().toString());
                    key = "direction";
                    ipSlaSystemTestNode.putString(key, ipSlaSystemTest.getDirection().toString());
                    // Hub and spoke children are left out when empty; the reader treats a missing
                    // child as an empty list.
                    if (!ipSlaSystemTest.getHubEndPoints().isEmpty()) {
                        PropNode hubsNode = ipSlaSystemTestNode.addChild("hubEndPoints");
                        for (IpSlaSystemTestEndPoint endPoint : ipSlaSystemTest.getHubEndPoints()) {
                            addIpSlaSystemTestEndPointNode(hubsNode, null, endPoint);
                        }
                    }
                    if (!ipSlaSystemTest.getSpokeEndPoints().isEmpty()) {
                        PropNode spokesNode = ipSlaSystemTestNode.addChild("spokeEndPoints");
                        for (IpSlaSystemTestEndPoint endPoint : ipSlaSystemTest.getSpokeEndPoints()) {
                            addIpSlaSystemTestEndPointNode(spokesNode, null, endPoint);
                        }
                        LOGGER.debug(() -> "***IpSlaSystemTest*** Writing test=" + ipSlaSystemTest.getName() +
                            ", spokes=" + ipSlaSystemTest.getSpokeEndPoints().size());
                    }
                    // Example: enabled types JITTER and ECHO are joined in the set's iteration
                    // order as JITTER,ECHO. An empty set writes no key, which the reader turns
                    // into an empty set.
                    if (!ipSlaSystemTest.getEnabledTestTypesSet().isEmpty()) {
                        // stored as a comma-separated list of test types
                        StringBuilder testTypesString = new StringBuilder();
                        Iterator<IpSla.Type> iterator = ipSlaSystemTest.getEnabledTestTypesSet().iterator();
                        while (iterator.hasNext()) {
                            IpSla.Type testType = iterator.next();
                            testTypesString.append(testType.toString());
                            if (iterator.hasNext()) {
                                testTypesString.append(",");
                            }
                        }
                        key = "enabledTestTypes";
                        ipSlaSystemTestNode.putString(key, testTypesString.toString());
                    }
                    // genericTestSettings is always added, even with no templates, and each
                    // template gets an anonymous child carrying its type and instance count.
                    PropNode genericTestsNode = ipSlaSystemTestNode.addChild("genericTestSettings");
                    for (Map.Entry<IpSla.Type, IpSlaSystemTestGenericTest> entry : ipSlaSystemTest.getGenericTestSettings().entrySet()) {
                        PropNode genericTestNode = genericTestsNode.addChild();
                        IpSla.Type testType = entry.getKey();
                        IpSlaSystemTestGenericTest genericTest = entry.getValue();
                        IpSla test = genericTest.getGenericSettings();
                        key = "type";
                        genericTestNode.putString(key, testType.toString());
                        key = "instances";
                        genericTestNode.putInt(key, genericTest.getInstances());
                        switch (testType) {
                            // The VIDEO and JITTER casts expect the template object to match its
                            // map key; a mismatch throws ClassCastException, which is wrapped like
                            // any other failure.
                            case VIDEO:
                                VideoIpSla videoTest = (VideoIpSla) test;
                                key = "trafficProfile";
                                genericTestNode.putString(key, videoTest.getTrafficProfile());
                                key = "minPort";
                                // VIDEO and JITTER templates need a port range here, and
                                // getPortRange restores it on read, falling back to the resource
                                // bounds if the keys are unusable.
                                genericTestNode.putInt(key, genericTest.getAvailablePortRange().getStart());
                                key = "maxPort";
                                genericTestNode.putInt(key, genericTest.getAvailablePortRange().getEnd());
                                break;
                            case JITTER:
                                JitterIpSla jitterTest = (JitterIpSla) test;
                                key = "tos";
                                genericTestNode.putInt(key, jitterTest.getTos());
                                key = "minPort";
                                genericTestNode.putInt(key, genericTest.getAvailablePortRange().getStart());
                                key = "maxPort";
                                genericTestNode.putInt(key, genericTest.getAvailablePortRange().getEnd());
                                break;
                            case DHCP:
                                key = "destination";
                                genericTestNode.putString(key, test.getDestAddress());
                                break;
                            case DNS:
                                key = "destination";
                                genericTestNode.putString(key, test.getDestAddress());
                                DnsIpSla dnsTest = (DnsIpSla) test;
                                key = "nameServer";
                                genericTestNode.putString(key, dnsTest.getNameServerAddress());
                                break;
                            case ECHO:
                                key = "destination";
                                genericTestNode.putString(key, test.getDestAddress());
                                break;
                            case FTP:
                                key = "destination";
                                genericTestNode.putString(key, test.getDestAddress());
                                break;
                            case HTTP:
                                key = "destination";
                                genericTestNode.putString(key, test.getDestAddress());
                                break;
                            default:
                                throw new UnsupportedOperationException(testType + " is currently unsupported");
                        }
                    }
                    // genericVrf is written even when it is null, and the reader defaults it to
                    // null.
                    key = "genericVrf";
                    ipSlaSystemTestNode.putString(key, ipSlaSystemTest.getGenericVrf());
                    // The generic schedule is always written, so getGenericSchedule must return a
                    // schedule: a null one throws here, and the whole write ends in
                    // PropNodeStoreException. Its id and its tests are not stored.
                    PropNode genericScheduleNode = ipSlaSystemTestNode.addChild("genericSchedule");
                    IpSlaGroupSchedule genericSchedule = ipSlaSystemTest.getGenericSchedule();
                    key = "scheduledPeriod";
                    genericScheduleNode.putInt(key, genericSchedule.getSchedulePeriod());
                    key = "frequency";
                    genericScheduleNode.putString(key, genericSchedule.getFrequency());
                    key = "startTime";
                    genericScheduleNode.putString(key, genericSchedule.getStartTime());
                    key = "life";
                    genericScheduleNode.putString(key, genericSchedule.getLife());
                    key = "ageOut";
                    genericScheduleNode.putString(key, genericSchedule.getAgeOut());
                    PropNode configuredTestsNode = ipSlaSystemTestNode.addChild("configuredTests");
                    // Each configured device gets one anonymous child. The schedule child is
                    // written only for a non-null schedule, matching the reader's hasChild check.
                    for (IpSlaDeviceConfigurationStatus deviceConfigStatus : ipSlaSystemTest.getConfiguredTests().values()) {
                        PropNode configuredTestNode = configuredTestsNode.addChild();
                        key = "deviceSerial";
                        configuredTestNode.putString(key, deviceConfigStatus.getDeviceSerial().getSerialString());
                        IpSlaGroupSchedule groupSchedule = deviceConfigStatus.getGroupSchedule();
                        if (groupSchedule != null) {
                            PropNode scheduleNode = configuredTestNode.addChild("schedule");
                            key = "id";
                            scheduleNode.putString(key, groupSchedule.getId());
                            key = "scheduledPeriod";
                            scheduleNode.putInt(key, groupSchedule.getSchedulePeriod());
                            key = "frequency";
                            scheduleNode.putString(key, groupSchedule.getFrequency());
                            key = "startTime";
                            scheduleNode.putString(key, groupSchedule.getStartTime());
                            key = "life";
                            scheduleNode.putString(key, groupSchedule.getLife());
                            key = "ageOut";
                            scheduleNode.putString(key, groupSchedule.getAgeOut());
                            PropNode testsNode = scheduleNode.addChild("tests");
                            for (IpSla test : groupSchedule.getIpslas()) {
                                PropNode testNode = testsNode.addChild();
                                key = "id";
                                testNode.putString(key, test.getId());
                                key = "type";
                                testNode.putString(key, test.getType().toString());
                                // The per-type keys mirror the reader. VIDEO and JITTER store
                                // destinationAddress and both ports, while DHCP, FTP, HTTP, DNS
                                // and ECHO store destination; DNS adds nameServer and ECHO adds
                                // vrf.
                                switch (test.getType()) {
                                    case VIDEO:
                                        key = "sourceAddress";
                                        testNode.putString(key, test.getSourceAddress());
                                        key = "destinationAddress";
                                        testNode.putString(key, test.getDestAddress());
                                        VideoIpSla videoTest = (VideoIpSla) test;
                                        key = "sourcePort";
                                        testNode.putInt(key, videoTest.getSourcePort());
                                        key = "destinationPort";
                                        testNode.putInt(key, videoTest.getDestPort());
                                        key = "trafficProfile";
                                        testNode.putString(key, videoTest.getTrafficProfile());
                                        key = "vrf";
                                        testNode.putString(key, videoTest.getVrf());
                                        break;
                                    case JITTER:
                                        key = "sourceAddress";
                                        testNode.putString(key, test.getSourceAddress());
                                        key = "destinationAddress";
                                        testNode.putString(key, test.getDestAddress());
                                        JitterIpSla jitterTest = (JitterIpSla) test;
                                        key = "sourcePort";
                                        testNode.putInt(key, jitterTest.getSourcePort());
                                        key = "destinationPort";
                                        testNode.putInt(key, jitterTest.getDestPort());
                                        key = "tos";
                                        testNode.putInt(key, jitterTest.getTos());
                                        key = "vrf";
                                        testNode.putString(key, jitterTest.getVrf());
                                        break;
                                    case DHCP:
                                    case FTP:
                                    case HTTP:
                                        key = "sourceAddress";
                                        testNode.putString(key, test.getSourceAddress());
                                        key = "destination";
                                        testNode.putString(key, test.getDestAddress());
                                        break;
                                    case DNS:
                                        key = "sourceAddress";
                                        testNode.putString(key, test.getSourceAddress());
                                        key = "destination";
                                        testNode.putString(key, test.getDestAddress());
                                        DnsIpSla dnsTest = (DnsIpSla) test;
                                        key = "nameServer";
                                        testNode.putString(key, dnsTest.getNameServerAddress());
                                        break;
                                    case ECHO:
                                        key = "sourceAddress";
                                        testNode.putString(key, test.getSourceAddress());
                                        key = "destination";
                                        testNode.putString(key, test.getDestAddress());
                                        IcmpEchoIpSla echoTest = (IcmpEchoIpSla) test;
                                        key = "vrf";
                                        testNode.putString(key, echoTest.getVrf());
                                        break;
                                    default:
                                        throw new IllegalArgumentException(test.getType()
                                            + " is not a supported IP SLA test type");
                                }
                            }
                        }
                        key = "responder";
                        configuredTestNode.putBoolean(key, deviceConfigStatus.isResponder());
                    }
                    // The edit sequence is always written, and each entry nests its connection
                    // with named source and destination end points.
                    PropNode testSequenceNode = ipSlaSystemTestNode.addChild("testEditSequence");
                    for (IpSlaSystemTestTestId systemTestTestId : ipSlaSystemTest.getTestEditSequence()) {
                        PropNode systemTestTestIdNode = testSequenceNode.addChild();
                        IpSlaSystemTestConnection connection = systemTestTestId.getConnection();
                        PropNode connectionNode = systemTestTestIdNode.addChild("connection");
                        addIpSlaSystemTestEndPointNode(connectionNode, "source", connection.getSource());
                        addIpSlaSystemTestEndPointNode(connectionNode, "destination", connection.getDestination());
                        connectionNode.putBoolean("bidirectional", connection.isBidirectional());
                        systemTestTestIdNode.putString("groupId", systemTestTestId.getGroupId());
                        systemTestTestIdNode.putString("testType", systemTestTestId.getTestType().toString());
                        systemTestTestIdNode.putInt("instanceNum", systemTestTestId.getInstanceNum());
                        systemTestTestIdNode.putString("testId", systemTestTestId.getTestId());
                    }
                }
            }
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Removes the subnetOverrideInterfaces branch when the settings equal the empty instance.
     * Otherwise it rebuilds the branch with format version 1.0, the global flag and one child per
     * device that has override interfaces, each holding one child per interface name.
     */
    private static void setSubnetOverrideSettings(
        PropNode root, ImmutableSubnetOverrideSettings subnetOverrideSettings
    ) throws PropNodeStoreException {
        try {
            String nodeName = "subnetOverrideInterfaces";
            // The settings are dereferenced before the emptiness check, so a null argument throws
            // and is wrapped as PropNodeStoreException.
            ImmutableMap<DeviceSerial, ImmutableSet<InterfaceId>> subnetOverrideInterfacesMap =
                subnetOverrideSettings.getSubnetOverrideInterfacesMap();
            if (ImmutableSubnetOverrideSettings.emptyInstance().equals(subnetOverrideSettings)) {
                if (root.hasChild(nodeName)) {
                    root.removeChild(nodeName);
                }
            } else {
                PropNode featureRoot = root.addOrReplaceChild(nodeName);
                featureRoot.putString("version", "1.0");
                featureRoot.putBoolean("globalOverrideEnabled", subnetOverrideSettings.isGlobalSubnetOverrideEnabled());
                for (Map.Entry<DeviceSerial, ImmutableSet<InterfaceId>> entry : subnetOverrideInterfacesMap.entrySet()) {
                    DeviceSerial deviceSerial = entry.getKey();
                    Set<InterfaceId> subnetOverrideInterfaces = entry.getValue();
                    // A device whose interface set is empty gets no child, so after a round trip
                    // it is absent from the map rather than mapped to an empty set.
                    if (!subnetOverrideInterfaces.isEmpty()) {
                        nodeName = deviceSerial.getSerialString();
                        PropNode deviceNode = featureRoot.addChild(nodeName);
                        for (InterfaceId subnetOverrideInterface : subnetOverrideInterfaces) {
                            nodeName = subnetOverrideInterface.getInterfaceName();
                            deviceNode.addChild(nodeName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Reads the subnet override branch, accepting only format 1.0. A missing branch, or another
     * version (which is logged), yields the empty instance. The branch's children are devices
     * named by serial, and their children are interface names.
     */
    private static ImmutableSubnetOverrideSettings getSubnetOverrideSettings(PropNode root) throws PropNodeStoreException {
        ImmutableSubnetOverrideSettings subnetOverrideSettings = null;
        try {
            String nodeName = "subnetOverrideInterfaces";
            if (root.hasChild(nodeName)) {
                PropNode featureNode = root.getChild(nodeName);
                String formatVersion = featureNode.getString("version");
                if ("1.0".equals(formatVersion)) {
                    boolean globalOverrideEnabled = featureNode.getBoolean("globalOverrideEnabled", false);
                    Map<DeviceSerial, ImmutableSet<InterfaceId>> subnetOverrideInterfacesMap = new HashMap<>();
                    for (PropNode deviceNode : featureNode.getChildren()) {
                        String deviceSerialString = deviceNode.getName();
                        DeviceSerial deviceSerial = new DeviceSerial(deviceSerialString);
                        // A LinkedHashSet keeps the interfaces in child order before they are made
                        // immutable.
                        Set<InterfaceId> subnetOverrideInterfaces = new LinkedHashSet<>();
                        for (PropNode interfaceNode : deviceNode.getChildren()) {
                            String interfaceName = interfaceNode.getName();
                            InterfaceId interfaceId = new InterfaceId(deviceSerial, interfaceName);
                            subnetOverrideInterfaces.add(interfaceId);
                        }
                        // Devices with no interface children are left out, matching the writer,
                        // which stores none for them.
                        if (!subnetOverrideInterfaces.isEmpty()) {
                            subnetOverrideInterfacesMap.put(deviceSerial,
                                CollectionUtils.toImmutableSet(subnetOverrideInterfaces));
                        }
                    }
                    subnetOverrideSettings = new ImmutableSubnetOverrideSettings(
                        globalOverrideEnabled,
                        CollectionUtils.toImmutableMap(subnetOverrideInterfacesMap));
                } else {
                    LOGGER.warn("Format version " + formatVersion +
                        " is not supported for the subnet override interfaces");
                }
            }
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
        if (subnetOverrideSettings != null) {
            return subnetOverrideSettings;
        }
        return ImmutableSubnetOverrideSettings.emptyInstance();
    }
}
