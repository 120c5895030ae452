package com.melritix.lanet.server.core.configmanager;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.PropNodeImpl;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.EnumStringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.cli.CliConnectionType;
import com.melritix.lanet.commons.core.configmanager.RouterConfig;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.Ipv4AddressStringer;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.snmp.SnmpAuthProtocol;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpEncProtocol;
import com.melritix.lanet.commons.core.snmp.SnmpVersion;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.device.vendor.technology.flow.NetflowTechnology;
import com.melritix.lanet.commons.device.vendor.technology.ipsla.IpslaTechnology;
import com.melritix.lanet.commons.device.vendor.technology.polling.QosTechnology;
import com.melritix.lanet.commons.device.vendor.technology.routing.RoutingTechnology;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.NetflowPollingType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.configmanager.NodeConfig;
import com.melritix.lanet.commons.topology.persistence.format.GenericNetworkObjectsFormat;
import com.melritix.lanet.server.management.backup.ConfigBackupVersions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that write Config and NodeConfig into a PropNode tree and read them back.
 */
public final class ConfigPropNodeUtils {
   private static final Logger LOGGER = LogManager.getLogger();
   private static final Stringer<CliConnectionType> CLI_CONNECTION_TYPE_STRINGER = new EnumStringer<>(CliConnectionType.class);
   private static final Stringer<SnmpVersion> SNMP_VERSION_STRINGER = new EnumStringer<>(SnmpVersion.class);
   private static final Stringer<SnmpAuthProtocol> SNMP_AUTH_PROTOCOL_STRINGER = new EnumStringer<>(SnmpAuthProtocol.class);
   private static final Stringer<SnmpEncProtocol> SNMP_ENC_PROTOCOL_STRINGER = new EnumStringer<>(SnmpEncProtocol.class);
   private static final Stringer<IpSlaCommandType> IPSLA_COMMAND_TYPE_STRINGER = new EnumStringer<>(IpSlaCommandType.class);
   private static final Stringer<FnfConfigType> FNF_CONFIG_TYPE_STRINGER = new EnumStringer<>(FnfConfigType.class);
   private static final Stringer<NetflowPollingType> NETFLOW_POLLING_TYPE = new EnumStringer<>(NetflowPollingType.class);

   private static final GenericNetworkObjectsFormat GNO_FORMAT = new GenericNetworkObjectsFormat();

   public static final Stringer<TotalDataSortBy> TOTAL_DATA_SORT_BY_STRINGER = new EnumStringer<>(TotalDataSortBy.class);
   public static final Stringer<FlexAggregationAlgorithms> FLEX_AGGREGATION_ALGORITHMS_STRINGER = new EnumStringer<>(FlexAggregationAlgorithms.class);
   public static final Stringer<FlexIntervalDataType> FLEX_INTERVAL_DATA_TYPE_STRINGER = new EnumStringer<>(FlexIntervalDataType.class);
   public static final Stringer<DataDirection> DATA_DIRECTION_STRINGER = new EnumStringer<>(DataDirection.class);
   public static final Stringer<ChartType> CHART_TYPE_STRINGER = new EnumStringer<>(ChartType.class);

   /**
    * The raw cast adapts Ipv4AddressStringer to Stringer<Ipv4Address>; the unchecked warning is
    * suppressed for this cast only.
    */
   @SuppressWarnings({"unchecked", "rawtypes"})
   private static final Stringer<Ipv4Address> IPV4_ADDRESS_STRINGER = (Stringer) new Ipv4AddressStringer();

   private static final String PREFERENCES_NODE_NAME = "Preferences";

   private static final String INVALID_IF_SPEED_MULTIPLIER_PROPERTY_NAME = "invalidIfSpeedMultiplier";
   private static final String DEFAULT_SNMP_CONNECTION_SETTING_NODE = "defaultSnmpConnectionSettings";

   //Suppresses default constructor, ensuring non-instantiability.
   private ConfigPropNodeUtils()
   {
   }


   public static void writeConfig(PropNode root, Config config) throws PropNodeStoreException {
      if (root == null) {
         throw new IllegalArgumentException("root is null");
      }
      if (config == null) {
         throw new IllegalArgumentException("config is null");
      }
      try {
         // Replacing "devices" drops devices missing from config. Their miscMibPolling entries
         // stay until resetMiscPolling runs in readConfig.
         root.addOrReplaceChild("devices");
         for (final RouterConfig router : config.getRouterMap().values()) {
            addDevice(root, router.getNodeId(), router.getDeviceInfo(), router.getDeviceSettings(), router.getCliConnectionSettings(), router.getSnmpConnectionSettingsSpec());
         }

         GNO_FORMAT.write(null, root, config.getGenericNetworkObjects());

         setSnmpStoreConfig(root, config.getSnmpStoreConfig());
         setFlowStoreConfig(root, config.getFlowStoreConfig());
         setAlertStoreConfig(root, config.getAlertStoreConfig());
         setLongTermFlowStoreConfig(root, config.getLongTermFlowStoreConfig());
         setDefaultCliConnectionSettings(root, config.getDefaultCliConnectionSettings());

         setIpSlaSystemTestsConfig(root, config.getIpSlaSystemTests());
         setCustomReports(root, config.getCustomReportMap().values());
         setIpslaThresholdSettings(root, config.getIpslaThresholdSettings());
         setReportSchedule(root, config.getReportSchedule());
         setUseDeviceNames(root, config.isUseDeviceNames());
         setSubnetOverrideSettings(root, config.getSubnetOverrideSettings());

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
    * defaultNodeId is required because it is the node for every device stored without a "node"
    * entry.
    */
   public static Config readConfig(final PropNode root, final NodeId defaultNodeId, Map<NodeId, String> nodeNameMap) throws PropNodeStoreException {
      if (root == null) {
         throw new IllegalArgumentException("root is null");
      }
      if (defaultNodeId == null) {
         throw new IllegalArgumentException("defaultNodeId is null");
      }
      try {
         // The four store configs are read first because getNodeConfigs needs them all.
         final SampleBaseConfig flowStoreConfig = getFlowStoreConfig(root);
         final SampleBaseConfig snmpStoreConfig = getSnmpStoreConfig(root);
         final SampleBaseConfig alertStoreConfig = getAlertStoreConfig(root);
         final SampleBaseConfig longTermStoreConfig = getLongTermStoreConfig(root);

         // Each setter returns the config to use from then on, so every result is reassigned.
         Config config = new Config();
         config = config.setFlowStoreConfig(flowStoreConfig);
         config = config.setSnmpStoreConfig(snmpStoreConfig);
         config = config.setAlertStoreConfig(alertStoreConfig);
         config = config.setLongTermFlowStoreConfig(longTermStoreConfig);
         config = config.setDefaultCliConnectionSettings(getDefaultCliConnectionSettings(root));
         config = config.setNodeConfigs(getNodeConfigs(root, flowStoreConfig, snmpStoreConfig, alertStoreConfig, longTermStoreConfig, nodeNameMap));

         final Collection<CustomReport> reports = getCustomReports(root);
         // If two reports share a name, the later one wins. The full collection, duplicates
         // included, still goes to getReportSchedule.
         final Map<String, CustomReport> reportMap = new HashMap<>();
         for (final CustomReport customReport : reports) {
            reportMap.put(customReport.getName(), customReport);
         }
         config = config.setCustomReportMap(reportMap);
         config = config.setIpSlaSystemTests(getIpSlaSystemTestsConfig(root));
         config = config.setIpslaThresholdSettings(getIpslaThresholdSettings(root));
         config = config.setReportSchedule(getReportSchedule(root, reports));
         config = config.setUseDeviceNames(isUseDeviceNames(root));
         config = config.setSubnetOverrideSettings(getSubnetOverrideSettings(root));

         // Reset any MISC polling for non-existent devices
         resetMiscPolling(root);

         // Without a "devices" child the router map stays as the new Config holds it.
         if (root.hasChild("devices")) {
            final ImmutableMapBuilder<DeviceSerial, RouterConfig> routerMap = new ImmutableMapBuilder<>();
            for (final PropNode deviceNode : root.getChild("devices")) {
               // Tri-state: null when "multivendor" is absent, so only an explicit false triggers
               // the technology reset below. The false default is never used because hasBoolean
               // was checked first.
               Boolean isMultivendor = null;
               if (deviceNode.hasBoolean("multivendor")) {
                  isMultivendor = deviceNode.getBoolean("multivendor", false);
               }
               final DeviceSerial serial = new DeviceSerial(deviceNode.getName());
               final String nodeUuid = deviceNode.getString("node", null);
               // Devices without a "node" entry fall back to defaultNodeId. A malformed UUID
               // throws IllegalArgumentException, which is wrapped in PropNodeStoreException
               // below.
               final NodeId nodeId = (nodeUuid != null ? new NodeId(UUID.fromString(nodeUuid)) : defaultNodeId);
               DeviceInfo deviceInfo = getDeviceInfo(root, serial);
               DeviceSettings deviceSettings = getDeviceSettings(root, serial);
               // A virtual device is always read with NON_SNMP_VENDOR, whatever vendor product was
               // stored.
               if (deviceSettings.isVirtualDevice()) {
                  deviceInfo = deviceInfo.setVendorProduct(VendorProduct.NON_SNMP_VENDOR);
               }
               // An explicit non-multivendor device gets fresh QoS, routing, IP SLA and flow
               // technologies, replacing whatever was stored. The flow technology takes the client
               // IP from deviceInfo after any virtual-device override.
               if (isMultivendor != null && !isMultivendor) {
                  deviceSettings = deviceSettings.setTechnology(TechnologyType.QOS, new QosTechnology());
                  deviceSettings = deviceSettings.setTechnology(TechnologyType.ROUTING, new RoutingTechnology());
                  deviceSettings = deviceSettings.setTechnology(TechnologyType.IPSLA, new IpslaTechnology());
                  deviceSettings = deviceSettings.setTechnology(TechnologyType.FLOW, new NetflowTechnology(deviceInfo.getClientIp()));
               }
               final CliConnectionSettings cliSettings = getCliConnectionSettings(root, serial);
               final SnmpConnectionSettingsSpec snmpSettingsSpec = getSnmpConnectionSettingsSpec(root, serial, deviceSettings.isVirtualDevice());
               routerMap.put(serial, new RouterConfig(nodeId, deviceInfo, deviceSettings, cliSettings, snmpSettingsSpec));
            }
            config = config.setRouterMap(routerMap.freeze());
         }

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
    * Groups device infos by owning node. Only root is validated, so with a null defaultNodeId,
    * devices lacking a "node" entry land under the null key that HashMap allows.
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

   public static NodeConfig readNodeConfig(final PropNode root) throws PropNodeStoreException {
      if (root == null) {
         throw new IllegalArgumentException("root is null");
      }
      // Every router read here gets this same fixed node id; any per-device "node" entry is
      // ignored.
      final NodeId nodeId = new NodeId(UUID.fromString ("00000000-0000-0000-0000-000000000000"));
      try {
         NodeConfig config = new NodeConfig(getDefaultSnmpConnectionSettings(root), getDefaultCliConnectionSettings(root));
         config = config.setFlowStoreSampleBaseConfig(getFlowStoreConfig(root));
         config = config.setSnmpStoreSampleBaseConfig(getSnmpStoreConfig(root));
         config = config.setAlertStoreSampleBaseConfig(getAlertStoreConfig(root));
         config = config.setLongTermFlowStoreConfig(getLongTermStoreConfig(root));
         // A root without "useAllNodesConfig" reads as true.
         config = config.setUseAllNodesConfig(root.getBoolean("useAllNodesConfig", true));

         // Unlike readConfig, stored technologies are kept as they are; "multivendor" is not
         // consulted here.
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

   public static void writeNodeConfig(final PropNode root, NodeConfig config) throws PropNodeStoreException {
      if (root == null) {
         throw new IllegalArgumentException("root is null");
      }
      if (config == null) {
         throw new IllegalArgumentException("config is null");
      }
      try {
         // Every router is written with the same fixed id that readNodeConfig assigns, whatever
         // node id the RouterConfig carries.
         final NodeId nodeId = new NodeId(UUID.fromString ("00000000-0000-0000-0000-000000000000"));

         root.addOrReplaceChild("devices");
         for (final RouterConfig router : config.getRouterConfigMap().values()) {
            addDevice(root, nodeId, router.getDeviceInfo(), router.getDeviceSettings(), router.getCliConnectionSettings(), router.getSnmpConnectionSettingsSpec());
         }

         setSnmpStoreConfig(root, config.getSnmpStoreSampleBaseConfig());
         setFlowStoreConfig(root, config.getFlowStoreSampleBaseConfig());
         setAlertStoreConfig(root, config.getAlertStoreSampleBaseConfig());
         setLongTermFlowStoreConfig(root, config.getLongTermFlowStoreConfig());
         setDefaultCliConnectionSettings(root, config.getDefaultCliConnectionSettings());
         setDefaultSnmpConnectionSettings(root, config.getDefaultSnmpConnectionSettings());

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
    * Builds an empty tree stamped with the current backup version. "devices" must exist because
    * addDevice reads it with getChild.
    */
   public static PropNode createRoot() throws PropNodeStoreException {
      try {
         final PropNode root = new PropNodeImpl("config");

         root.putString("version", ConfigBackupVersions.CURRENT.getVersionName());

         root.addChild("devices");
         root.addChild("genericNetworkObjects");

         setSnmpStoreConfig(root, new SampleBaseConfig());
         setFlowStoreConfig(root, new SampleBaseConfig());
         setAlertStoreConfig(root, new SampleBaseConfig());
         // Multiplying left to right keeps each int product in range before the long factor joins
         // in: 365*24*60*60 = 31,536,000 (int) * 1000l = 31,536,000,000, the milliseconds in 365
         // days. 500*1024 = 512,000 * 1024l = 524,288,000 (500 MiB). 10l must come first because
         // 10*1024*1024*1024 = 10,737,418,240 overflows int.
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
    * Requires an existing "devices" child, as createRoot or writeConfig provide. cliSettings and
    * snmpSettingsSpec are not null-checked here and are passed on as given.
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
         final PropNode devices = root.getChild("devices");
         final DeviceSerial serial = deviceInfo.getSerial();
         final PropNode device = devices.addChild(serial.getSerialString());
         device.putString("node", nodeId.getUuid().toString());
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
    * Removes the device node and its misc polling entry together so no orphan polling config
    * remains.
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
         root.getChild("devices").removeChild(serial.getSerialString());
         // also remove misc polling config
         removeDeviceMiscPolling(root, serial);
      }
      catch (final Exception e) {
         throw new PropNodeStoreException(e);
      }
   }

   /**
    * Keeps miscMibPolling limited to serials that still have a device node.
    */
   private static void resetMiscPolling(PropNode root) throws PropNodeStoreException {
      ArrayList<String> unusedPollingSerials = new ArrayList<>();
      // Nothing is pruned unless both children exist; a root without "devices" keeps all its misc
      // polling entries.
      if (root.hasChild("miscMibPolling") && root.hasChild("devices")) {
         PropNode miscPolling = root.getOrAddChild("miscMibPolling");
         PropNode devices = root.getOrAddChild("devices");

         // Serials are collected first and removed afterwards, so miscPolling's children are not
         // changed while being iterated.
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
}
