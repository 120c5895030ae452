/*
 * Builds a QoS hierarchy tree for one device by polling it over SNMP: router node, then the
 * selected interfaces sorted by name, then input and output direction nodes, then policy maps with
 * their classes, match statements and queueing, policing or shaping actions.
 * createHierarchyForInterfaces checks that the device answers, reads its name and uptime, and gets
 * the interface configuration from its argument or from a VendorInfoFactory. It then picks one of
 * two QoS builders by vendor name. Each builder fills a flat map keyed "policyIndex.objectIndex"
 * plus an ordered key list, and buildTree links those nodes by parent index and hangs root policy
 * maps under interface direction nodes. Every step reconfigures the single SnmpTarget taken from
 * the messenger (timeout, retries, OID), so the steps share that target's state. Per-device
 * warnings about missing or odd MIB data go to batching loggers instead of being logged one by
 * one.
 */
package com.melritix.lanet.server.model.hierarchy;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.log.KeyedBatchingItemLoggers;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMapTypeQueuings;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FairQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.lan.ServerInterfaceConfiguration;
import com.melritix.lanet.commons.core.qos.QosStrings;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.OidUtils;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.domain.MatchInfo;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.DeviceSerialConfigFilePredicate;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.mib.CiscoClassBasedQosMib;
import com.melritix.lanet.commons.mib.CiscoNbarProtocolDiscoveryMib;
import com.melritix.lanet.commons.mib.ViptelaPolicyMib;
import com.melritix.lanet.commons.model.hierarchy.nodes.ClassmapNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.HierarchyNodeFactory;
import com.melritix.lanet.commons.model.hierarchy.nodes.MatchStatementNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.PolicingNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.PolicymapNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.QueueingNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.RouterNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.ServerRouterNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.TrafficShapingNode;
import com.melritix.lanet.commons.monitormodel.GenericQosNode;
import com.melritix.lanet.commons.monitormodel.InterfaceDirectionNode;
import com.melritix.lanet.commons.monitormodel.InterfaceNode;
import com.melritix.lanet.server.core.messenger.SnmpMessenger;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.setup.SnmpEngine;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;
import com.melritix.lanet.server.core.vendorfactory.SnmpSystemObjects;
import com.melritix.lanet.server.core.vendorfactory.VendorInfoFactory;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;
import com.melritix.lanet.server.poller.poller.Snmp4jPollerUtils;
import com.melritix.lanet.server.telemetry.aws.BinaryUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

public class HierarchyEngine {

    /**
     * Used only by InterfaceComparator to order interface nodes by name.
     */
    private static final Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();

    private static final Logger LOGGER = LogManager.getLogger();
    private static final Logger CONFIG_LOGGER = SDFLoggerUtil.getConfigLogger();

    /**
     * Batching window for the loggers fed with device addresses, so reports from several devices
     * in a burst are merged into one line.
     */
    private static final long MULTI_DEVICE_BATCHING_MILLIS = Duration.ofSeconds(5).toMillis();
    /**
     * Shorter window used only by the classmap-name logger, whose items are config indexes of a
     * single device.
     */
    private static final long BATCHING_MILLIS = Duration.ofSeconds(1).toMillis();

    /**
     * The order matters: getRouterInfo reads result 0 as sysName and result 1 as sysUpTime.
     */
    private static final ImmutableList<Oid> BASIC_ROUTER_OIDS = CollectionUtils.toImmutableList(
            SnmpValues.sysName.getOid(), SnmpValues.sysUpTime.getOid());

    /**
     * Fixed OID suffix stripped from a scheduler name OID in buildViptelaQosHierarchy before the
     * remaining components are turned into the class name.
     */
    private static final Oid VIPTELA_SCHEDULER_NAME_OID_TO_BE_REMOVED = new Oid(".45.115.99.104.101.100.117.108.101.114");

    /**
     * Each of these loggers collects distinct device addresses and writes them in one WARN or INFO
     * line per batching window; the message says the affected nodes keep default or error values.
     */
    private final BatchingItemLogger corruptedMibPolicyMapBatchingLogger = new BatchingItemLogger(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(CONFIG_LOGGER, Level.WARN, "Corrupted Mib in PolicyMap node retrieval. Using defaults for {}", MULTI_DEVICE_BATCHING_MILLIS)
                    .withDistinctItems(true).build());
    private final BatchingItemLogger corruptedMibClassmapBatchingLogger = new BatchingItemLogger(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(CONFIG_LOGGER, Level.WARN, "Corrupted Mib in Classmap node retrieval. Using defaults for {}", MULTI_DEVICE_BATCHING_MILLIS)
                    .withDistinctItems(true).build());
    private final BatchingItemLogger corruptedMibMatchStatementBatchingLogger = new BatchingItemLogger(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(CONFIG_LOGGER, Level.WARN, "Corrupted Mib in MatchStatement node retrieval. Using defaults for {}", MULTI_DEVICE_BATCHING_MILLIS)
                    .withDistinctItems(true).build());
    private final BatchingItemLogger corruptedMibQueueingNodeBatchingLogger = new BatchingItemLogger(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(CONFIG_LOGGER, Level.WARN, "Corrupted Mib in Queueing node retrieval. Using defaults for {}", MULTI_DEVICE_BATCHING_MILLIS)
                    .withDistinctItems(true).build());
    private final BatchingItemLogger corruptedMibPolicingNodeBatchingLogger = new BatchingItemLogger(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(CONFIG_LOGGER, Level.WARN, "Corrupted Mib in PolicingNode node retrieval. Using defaults for {}", MULTI_DEVICE_BATCHING_MILLIS)
                    .withDistinctItems(true).build());
    private final BatchingItemLogger corruptedMibTrafficShapingNodeBatchingLogger = new BatchingItemLogger(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(CONFIG_LOGGER, Level.WARN, "Corrupted Mib in TrafficShaping node retrieval. Using defaults for {}", MULTI_DEVICE_BATCHING_MILLIS)
                    .withDistinctItems(true).build());
    /**
     * Keyed by device address; items are the config indexes whose class map name was not found.
     */
    private final KeyedBatchingItemLoggers classmapNameNullForConfigIdxKeyedBatchingLoggers = new KeyedBatchingItemLoggers(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(CONFIG_LOGGER, Level.WARN, "Classmap name is null for config indexes {}", BATCHING_MILLIS)
                    .withDistinctItems(true).build());
    /**
     * Keyed by the unsupported unit value read from the device; items are device addresses.
     */
    private final KeyedBatchingItemLoggers unsupportedPriorityQueueingUnitTypeKeyedBatchingLoggers = new KeyedBatchingItemLoggers(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(CONFIG_LOGGER, Level.WARN, "Unsupported PriorityQueueing bandwidth unit type %s. Defaulting to kbps for {}", MULTI_DEVICE_BATCHING_MILLIS)
                    .withDistinctItems(true).build());
    private final BatchingItemLogger nullBandwidthOrUnitsForPriorityQueueingBatchingLogger = new BatchingItemLogger(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(CONFIG_LOGGER, Level.INFO, "Bandwidth or units was null for PriorityQueueing. Not setting queue for {}", MULTI_DEVICE_BATCHING_MILLIS)
                    .withDistinctItems(true).build());
    private final KeyedBatchingItemLoggers unsupportedClassBasedQueueingUnitTypeKeyedBatchingLoggers = new KeyedBatchingItemLoggers(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(CONFIG_LOGGER, Level.WARN, "Unsupported ClassBasedQueueing bandwidth unit type %s. Defaulting to bps for {}", MULTI_DEVICE_BATCHING_MILLIS)
                    .withDistinctItems(true).build());
    private final BatchingItemLogger nullBandwidthOrUnitsForClassBasedQueueingBatchingLogger = new BatchingItemLogger(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(CONFIG_LOGGER, Level.INFO, "Bandwidth or units was null for ClassBasedQueueing. Not setting queue for {}", MULTI_DEVICE_BATCHING_MILLIS)
                    .withDistinctItems(true).build());

    /**
     * Collaborators passed to every VendorInfoFactory this engine builds; all three are required.
     */
    private final SnmpManager snmpManager;
    private final ProductModelManager productModelManager;
    private final SdfConfigManager sdfConfigManager;

    public HierarchyEngine(SnmpManager snmpManager, ProductModelManager productModelManager, SdfConfigManager sdfConfigManager) {
        super();

        // Fails fast with IllegalArgumentException so a null dependency surfaces at construction
        // rather than during a poll.
        if (productModelManager == null) {
            throw new IllegalArgumentException("productModelManager is null");
        }
        if (snmpManager == null) {
            throw new IllegalArgumentException("snmpManager is null");
        }
        if (sdfConfigManager == null) {
            throw new IllegalArgumentException("sdfConfigManager is null");
        }

        this.productModelManager = productModelManager;
        this.snmpManager = snmpManager;
        this.sdfConfigManager = sdfConfigManager;
    }

    /**
     * Create a server hierarchy containing the given interfaces for the device connected with snmpMessenger.
     *
     * @param deviceInfo                       identifying info for the device we're talking to
     * @param snmpMessenger                    connection to the device
     * @param serverInterfaceConfiguration     the device's interface configuration, or null to retrieve it from the device
     * @param selectedInterfaces               names of the interfaces to add to the hierarchy
     * @param serverToNodeSettingsService      settings used when building vendor info
     * @param deviceSerialConfigFilePredicate  device config file predicate which should we use for building vendor info
     * @return the root node of the new hierarchy
     * @throws SnmpException                   if snmp comm fails
     */
    public ServerRouterNode createHierarchyForInterfaces(DeviceInfo deviceInfo, SnmpMessenger snmpMessenger, ServerInterfaceConfiguration serverInterfaceConfiguration,
                                                         Set<String> selectedInterfaces, ServerToNodeSettingsService serverToNodeSettingsService,
                                                         DeviceSerialConfigFilePredicate deviceSerialConfigFilePredicate) throws SnmpException {
        // All arguments but serverInterfaceConfiguration are required; that one may be null and is
        // then read from the device.
        ValidationUtils.checkNull(deviceInfo);
        ValidationUtils.checkNull(snmpMessenger);
        ValidationUtils.checkNull(selectedInterfaces);
        ValidationUtils.checkNull(serverToNodeSettingsService);
        ValidationUtils.checkNull(deviceSerialConfigFilePredicate);

        // The returned root; its RouterNode is filled in by getRouterInfo and receives the
        // selected interfaces below.
        final ServerRouterNode serverRouterNode = new ServerRouterNode(deviceInfo);

        // Read before the try block so the wrapping exception at the end can name the device
        // address.
        Ipv4Address destAddress = snmpMessenger.getSnmpConnectionInfo().getAddress();

        try {
            final SnmpTarget target = snmpMessenger.getTarget();
            // Short timeout for the reachability check only; getRouterInfo and the QoS builders
            // raise it to 20 seconds on the same target.
            target.setTimeoutSeconds(10);
            final Snmp4jPollerUtils.DeviceCheckResult deviceCheckResult = Snmp4jPollerUtils.checkDeviceUp(target);
            if (!deviceCheckResult.isDeviceUp()) {
                // Any failure here ends the whole build before any node data is read.
                throw deviceCheckResult.getException();
            }

            getRouterInfo(serverRouterNode, snmpMessenger);

            final RouterNode routerNode = serverRouterNode.getRouterNode();

            // Without a supplied configuration, a VendorInfoFactory is built over a fresh
            // SnmpEngine; a null result from it is turned into an SnmpException so callers never
            // get a root without interface configuration.
            if (serverInterfaceConfiguration == null) {
                // Get the information about the interface configuration.
                VendorInfoFactory vendorInfoFactory = buildVendorInfoFactory(snmpMessenger, this.snmpManager, this.productModelManager, deviceInfo.getVendorProduct().getVendor(), this.sdfConfigManager,
                        serverToNodeSettingsService, deviceInfo.getSerial());
                vendorInfoFactory.getVendorProduct();
                serverRouterNode.setServerInterfaceConfiguration(vendorInfoFactory.getServerInterfaceConfigurationNoException(deviceSerialConfigFilePredicate));
                if (serverRouterNode.getServerInterfaceConfiguration() == null) {
                    LOGGER.error("Interface configuration could not be retrieved " + snmpMessenger.getSnmpConnectionInfo().getAddress());
                    throw new SnmpException("Interface configuration could not be retrieved " + snmpMessenger.getSnmpConnectionInfo().getAddress());
                }
            } else {
                serverRouterNode.setServerInterfaceConfiguration(serverInterfaceConfiguration);
            }

            // Each selectable interface becomes a mutable copy so that direction and policy nodes
            // can be added. The map keys are used later as ifIndex strings.
            Map<String, InterfaceNode> selectableInterfaceNodes = serverRouterNode.getServerInterfaceConfiguration().getSelectableInterfaceNodeMap().entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey, entry -> entry.getValue().toMutable()
            ));

            // Add the interfaces to the hierarchy tree in a sorted order
            List<InterfaceNode> tempList = new ArrayList<>(selectableInterfaceNodes.values());
            // Orders by name through PRIMARY_COLLATOR so interfaces appear in name order under the
            // router node.
            Collections.sort(tempList, new InterfaceComparator());

            // add only the selected interfaces; whatever remains in the set was not found
            Set<String> mismatchedSelectedInterfaces = new LinkedHashSet<>(selectedInterfaces);
            for (InterfaceNode interfaceNode: tempList) {
                // remove returns true only for the first interface with a given name, so each
                // selected name adds at most one node.
                if (mismatchedSelectedInterfaces.remove(interfaceNode.getName())) {
                    routerNode.add(interfaceNode);
                }
            }
            // Suppliers defer building the serial string and joined names until the logger
            // actually writes the warning.
            if (!mismatchedSelectedInterfaces.isEmpty()) {
                CONFIG_LOGGER.warn("{} Selected interfaces not found during refresh: {}",
                        new Supplier[]{() -> deviceInfo.getSerial().getSerialString(),
                        () -> mismatchedSelectedInterfaces.stream().collect(Collectors.joining(", "))}
                );
            }

            // Direction nodes are added to every selectable interface, selected or not, and must
            // exist before buildTree, which locates them by child position.
            setDefaultPolicy(selectableInterfaceNodes);
            String vendorName = deviceInfo.getVendorProduct().getVendor().getVendorName();
            // Only the two vendor names below get QoS nodes; for any other vendor the interfaces
            // keep just their default direction nodes.
            if ("Cisco".equalsIgnoreCase(vendorName)) {
                try {
                    buildQosHierarchy(snmpMessenger, selectableInterfaceNodes, vendorName);
                }catch(ConnectionUnavailableException | SnmpException e) {
                    throw e;
                }catch (Exception e) {
                    LOGGER.warn("Error loading QoS configuration information.", e);
                }
            } else if ("Viptela".equalsIgnoreCase(vendorName)) {
                try {
                    buildViptelaQosHierarchy(snmpMessenger, selectableInterfaceNodes, vendorName);
                }catch(ConnectionUnavailableException | SnmpException e) {
                    throw e;
                }catch (Exception e) {
                    LOGGER.warn("Error loading QoS configuration information.", e);
                }
            }
            return serverRouterNode;
        } catch (ConnectionUnavailableException cue) {
            throw new SnmpException("connection unavailable to " + destAddress, cue);
        }
    }

    /**
     * Raw Comparator over InterfaceNode; a ClassCastException follows if anything else is put in
     * the sorted list.
     */
    private static class InterfaceComparator implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) {
            return PRIMARY_COLLATOR.compare(((InterfaceNode) obj1).getName(), ((InterfaceNode) obj2).getName());
        }
    }

    /**
     * Reads the class-based QoS MIB column by column and rebuilds the policy tree from it. Rows of
     * the config, type and parent columns are joined by position, while the other columns are
     * looked up by index suffix through getVariableFromTable. Policy maps whose first class map
     * has a queuing type are marked QUEUING, and buildTree skips those.
     */
    private void buildQosHierarchy(SnmpMessenger snmpMessenger, Map<String, InterfaceNode> selectableInterfaceNodes, String vendorName) throws ConnectionUnavailableException, SnmpException {

            SnmpTarget target = snmpMessenger.getTarget();
            // One retry and a 20 second timeout are set on the shared target for all the bulk
            // column reads that follow.
            target.setRetries(1);
            target.setTimeoutSeconds(20);

            // Devices without this MIB populated return here, leaving only the default direction
            // nodes.
            if(!Snmp4jPollerUtils.isPopulated(CiscoClassBasedQosMib.cbQosConfigIndex.getOid(), target)) {
                return;
            }

            List<SnmpVarBind> configTable = getTableBulk(target, CiscoClassBasedQosMib.cbQosConfigIndex.getOid());
            if (configTable.isEmpty()) {
                return;
            }

            List<SnmpVarBind> typeTable = getTableBulk(target, CiscoClassBasedQosMib.cbQosObjectsType.getOid());
            if (typeTable.isEmpty()) {
                return;
            }

            List<SnmpVarBind> parentTable = getTableBulk(target, CiscoClassBasedQosMib.cbQosParentObjectsIndex.getOid());
            if (parentTable.isEmpty()) {
                return;
            }

            // Row i of the three columns must describe the same object, so they are used together
            // only when their sizes match; otherwise no QoS nodes are built at all.
            if (configTable.size() > 0 && configTable.size() == typeTable.size() && typeTable.size() == parentTable.size()) {
                String destAddressString = snmpMessenger.getSnmpConnectionInfo().getAddress().format();

                // These columns are fetched once and searched per node; an empty column marks that
                // node type as corrupted below instead of failing.
                List<SnmpVarBind> policyMapNameTable = getTableBulk(target, CiscoClassBasedQosMib.cbQosPolicyMapName.getOid());
                List<SnmpVarBind> ifIndexTable = getTableBulk(target, CiscoClassBasedQosMib.cbQosIfIndex.getOid());
                List<SnmpVarBind> qosIfTypeTable = getTableBulk(target, CiscoClassBasedQosMib.cbQosIfType.getOid());
                List<SnmpVarBind> tunnelDstAddrTable = getTableBulk(target, CiscoClassBasedQosMib.cbQosTunDstAddr.getOid());
                List<SnmpVarBind> policyDirTable = getTableBulk(target, CiscoClassBasedQosMib.cbQosPolicyDirection.getOid());

                List<SnmpVarBind> classMapNameTable = getTableBulk(target, CiscoClassBasedQosMib.cbQosCMName.getOid());
                List<SnmpVarBind> classMapInfoTable = getTableBulk(target, CiscoClassBasedQosMib.cbQosCMInfo.getOid());

                List<SnmpVarBind> matchStmtNameTable = getTableBulk(target, CiscoClassBasedQosMib.cbQosMatchStmtName.getOid());

                List<SnmpVarBind> queueBandwidthTable = getTableBulk(target, CiscoClassBasedQosMib.cbQosQueueingCfgBandwidth.getOid());
                List<SnmpVarBind> queueTypeTable = getTableBulk(target, CiscoClassBasedQosMib.cbQosQueueingCfgBandwidthUnits.getOid());
                List<SnmpVarBind> queueTypeFlowEnabledTable = getTableBulk(target, CiscoClassBasedQosMib.cbQosQueueingCfgFlowEnabled.getOid());
                List<SnmpVarBind> queuePriorityEnabledTable = getTableBulk(target, CiscoClassBasedQosMib.cbQosQueueingCfgPriorityEnabled.getOid());

                List<SnmpVarBind> tShapingRateTable = getTableBulk(target, CiscoClassBasedQosMib.cbQosTSCfgRate.getOid());
                List<SnmpVarBind> tShapingPercentRateTable = getTableBulk(target, CiscoClassBasedQosMib.cbQosTSCfgPercentRateValue.getOid());
                List<SnmpVarBind> tShapingTypeTable = getTableBulk(target, CiscoClassBasedQosMib.cbQosTSCfgRateType.getOid());

                List<SnmpVarBind> policeRateTable = getTableBulk(target, CiscoClassBasedQosMib.cbQosPoliceCfgRate.getOid());
                List<SnmpVarBind> policePercentRateTable = getTableBulk(target, CiscoClassBasedQosMib.cbQosPoliceCfgPercentRateValue.getOid());
                List<SnmpVarBind> policeTypeTable = getTableBulk(target, CiscoClassBasedQosMib.cbQosPoliceCfgRateType.getOid());

                ArrayList<String> keyList = new ArrayList<>();
                Map<String, GenericQosNode> qosMap = new HashMap<>();
                Map<String, List<GenericQosNode>> policiesClassesMap = new HashMap<>();

                // Each pass turns one config row into at most one node keyed by its policy and
                // object indexes.
                for(int i=0; i < configTable.size(); i++){

                    // The index suffix of a config OID holds two numbers; for example suffix
                    // 1045.1047 gives policymapIdx "1045", objectIdx "1047" and the key
                    // "1045.1047".
                    int[] pmObjIdxs = configTable.get(i).getOid().removeHead( CiscoClassBasedQosMib.cbQosConfigIndex.getOid()).toIntegers();

                    // This SnmpException is not caught by createHierarchyForInterfaces, so one
                    // malformed row aborts the whole hierarchy creation.
                    if (pmObjIdxs.length != 2) {
                        throw new SnmpException("Invalid data returned");
                    }

                    String policymapIdx = String.valueOf(pmObjIdxs[0]);
                    String objectIdx    = String.valueOf(pmObjIdxs[1]);

                    // The factory returns null for object types it does not model; such rows are
                    // skipped and never enter qosMap.
                    GenericQosNode node = HierarchyNodeFactory.getNode(Integer.parseInt(typeTable.get(i).getVariableString()));
                    if(node!=null) {
                        String configIdx = configTable.get(i).getVariableString();
                        String parentIdx = parentTable.get(i).getVariableString();

                        node.setConfigIndex(configIdx);
                        node.setObjectIndex(objectIdx);
                        node.setParentIndex(parentIdx);
                        node.setPolicyIndex(policymapIdx);

                        // The list is created for every policy index seen, though only policy map
                        // and class map nodes with good data are added to it.
                        if (policiesClassesMap.get(policymapIdx) == null) {
                            policiesClassesMap.put(policymapIdx, new ArrayList<>());
                        }
                        if (node instanceof PolicymapNode) {
                            // On the error path the node keeps no policy, so buildTree never
                            // attaches it under an interface.
                            if (policyMapNameTable.isEmpty() || ifIndexTable.isEmpty() || policyDirTable.isEmpty()) {
                                corruptedMibPolicyMapBatchingLogger.addItem(destAddressString);
                                node.setName("Error Policymap");
                            } else {
                                setPolicymap(configIdx, policymapIdx, policyMapNameTable, ifIndexTable, qosIfTypeTable, tunnelDstAddrTable, policyDirTable, (PolicymapNode) node);
                                policiesClassesMap.get(policymapIdx).add(node);
                            }
                        } else if (node instanceof ClassmapNode) {
                            if (classMapNameTable.isEmpty() || classMapInfoTable.isEmpty()) {
                                corruptedMibClassmapBatchingLogger.addItem(destAddressString);
                                node.setName("Error Classmap");
                            } else {
                                setClassmap(configIdx, classMapNameTable, classMapInfoTable, (ClassmapNode)node, destAddressString);
                                policiesClassesMap.get(policymapIdx).add(node);
                            }
                        } else if (node instanceof MatchStatementNode) {
                            // Default name, replaced by the table value in setMatchStatement when
                            // the column is present.
                            node.setName("Match Statement");
                            if (matchStmtNameTable.isEmpty()) {
                                corruptedMibMatchStatementBatchingLogger.addItem(destAddressString);
                                node.setName("Error MatchStatement");
                            } else {
                                setMatchStatement(configIdx, matchStmtNameTable, (MatchStatementNode) node);
                            }
                        } else if (node instanceof QueueingNode) {
                            // The generic name is set before the table check, so a node from a
                            // corrupted MIB still shows as "Queueing", just without queueing
                            // details.
                            node.setName("Queueing");

                            if (queueBandwidthTable.isEmpty() || queueTypeTable.isEmpty() || queuePriorityEnabledTable.isEmpty()) {
                                corruptedMibQueueingNodeBatchingLogger.addItem(destAddressString);
                            } else {
                                setQueue(configIdx, queueBandwidthTable, queueTypeTable, queueTypeFlowEnabledTable, queuePriorityEnabledTable, (QueueingNode) node, destAddressString);
                            }
                        } else if (node instanceof PolicingNode) {
                            node.setName("Policing");

                            if (policeRateTable.isEmpty() || policePercentRateTable.isEmpty() || policeTypeTable.isEmpty()) {
                                corruptedMibPolicingNodeBatchingLogger.addItem(destAddressString);
                            } else {
                                setPolicing(configIdx, policeRateTable, policePercentRateTable, policeTypeTable, (PolicingNode) node);
                            }
                        } else if (node instanceof TrafficShapingNode) {
                            node.setName("Traffic Shaping");

                            if (tShapingRateTable.isEmpty() || tShapingTypeTable.isEmpty() || tShapingPercentRateTable.isEmpty()) {
                                corruptedMibTrafficShapingNodeBatchingLogger.addItem(destAddressString);
                            } else {
                                setTrafficShaping(configIdx, tShapingRateTable, tShapingTypeTable, tShapingPercentRateTable, (TrafficShapingNode) node);
                            }
                        }

                        // Every modeled node is stored, error nodes included; keyList keeps the
                        // device's row order, which buildTree uses as child order.
                        qosMap.put(policymapIdx+"."+objectIdx, node);
                        keyList.add(policymapIdx+"."+objectIdx);
                    }
                }
                // For each policy index, the nodes are scanned in row order: a policy map records
                // its index and the first class map decides, by display name, whether the policy
                // is a queuing policy.
                for (Map.Entry<String, List<GenericQosNode>> entry : policiesClassesMap.entrySet()) {
                    boolean isQueuingPolicy = false;
                    String policyIdx = "";
                    for (GenericQosNode node : entry.getValue()) {
                        if (node instanceof PolicymapNode) {
                            policyIdx = ((PolicymapNode) node).getPolicyIndex();
                        } else if (node instanceof ClassmapNode) {
                            for (ClassMapTypeQueuings queuing : ClassMapTypeQueuings.values()) {
                                if (queuing.getDisplayName().equals(((ClassmapNode) node).getClazz().getName())) {
                                    isQueuingPolicy = true;
                                    break;
                                }
                            }
                            // Only the first class map of a policy is checked. If it came before
                            // the policy map row, policyIdx is still "" and no policy is marked.
                            break;
                        }
                    }
                    if (isQueuingPolicy) {
                        // Linear search for the policy map node with the recorded index; the first
                        // match is marked and the search stops.
                        for (Map.Entry<String, GenericQosNode> qosMapEntry : qosMap.entrySet()) {
                            if (qosMapEntry.getValue() instanceof PolicymapNode) {
                                if (((PolicymapNode) qosMapEntry.getValue()).getPolicyIndex().equals(policyIdx)) {
                                    PolicymapNode policyNode = (PolicymapNode) qosMapEntry.getValue();
                                    // setPolicyType's result is stored back as the node's policy;
                                    // buildTree then leaves this policy map off the interface
                                    // tree.
                                    policyNode.setPolicy(policyNode.getPolicy().setPolicyType(PolicyMapType.QUEUING));
                                    qosMapEntry.setValue(policyNode);
                                    break;
                                }
                            }
                        }
                    }
                }
                // Build tree
                buildTree(keyList, qosMap, selectableInterfaceNodes, vendorName);
        }
    }

    /**
     * For Viptela, class nodes are built from the QoS scheduler names, by associating interface names,
     * policy indexes, scheduler indexes and queue numbers.
     */
    private void buildViptelaQosHierarchy(SnmpMessenger snmpMessenger, Map<String, InterfaceNode> selectableInterfaceNodes, String vendorName)
            throws ConnectionUnavailableException, SnmpException {

        // Builds the same flat key map from the vendor policy MIB, keying every node by the
        // interface ifIndex rather than a device policy index, so an interface's policy node is
        // "ifIndex.1" and its classes are "ifIndex.(2 + queue number)".
        SnmpTarget target = snmpMessenger.getTarget();
        target.setRetries(1);
        target.setTimeoutSeconds(20);

        ArrayList<String> keyList = new ArrayList<>();
        Map<String, GenericQosNode> qosMap = new HashMap<>();

        // Maps each interface name to its policy index OID; a later row with the same interface
        // name replaces the earlier one.
        List<SnmpVarBind> interfaceNameList = getTableBulk(target, ViptelaPolicyMib.policyQosMapInfoQosMapInterfaceAssociationsInterfaceName.getOid());
        Map<String, Oid> interfaceNameToPolicyIndexOidMap = new HashMap<>();
        for (SnmpVarBind varBind : interfaceNameList) {
            Oid policyIndexPlusInterfaceIndex = varBind.getOid().removeHead(ViptelaPolicyMib.policyQosMapInfoQosMapInterfaceAssociationsInterfaceName.getOid());
            String interfaceNameString = varBind.getVariableString();
            // The OID suffix ends in six components after the policy index; dropping them leaves
            // the key used in policyIndexToPolicyNameMap.
            Oid policyIndexOid = policyIndexPlusInterfaceIndex.dropLastN(6);
            interfaceNameToPolicyIndexOidMap.put(interfaceNameString, policyIndexOid);
        }

        // Queue number per scheduler, keyed by the scheduler name OID suffix.
        List<SnmpVarBind> policyQosSchedulerQnumList = getTableBulk(target, ViptelaPolicyMib.policyQosSchedulerInfoQueue.getOid());
        Map<Oid, String> schedulerNameOidToQnumMap = new HashMap<>();
        for (SnmpVarBind varBind : policyQosSchedulerQnumList) {
            Oid schedulerNameOid = varBind.getOid().removeHead(ViptelaPolicyMib.policyQosSchedulerInfoQueue.getOid());
            schedulerNameOidToQnumMap.put(schedulerNameOid, varBind.getVariableString());
        }

        List<SnmpVarBind> policyNameList = getTableBulk(target, ViptelaPolicyMib.policyQosMapInfoQosMapName.getOid());
        Map<Oid, String> policyIndexToPolicyNameMap = new HashMap<>();
        for (SnmpVarBind varBind : policyNameList) {
            Oid policyIndex = varBind.getOid().removeHead(ViptelaPolicyMib.policyQosMapInfoQosMapName.getOid());
            policyIndexToPolicyNameMap.put(policyIndex, varBind.getVariableString());
        }

        // Suffixes here are a scheduler OID followed by a policy index OID; the value itself is
        // not used below, only the key.
        List<SnmpVarBind> policySchedulerInfoList = getTableBulk(target, ViptelaPolicyMib.policyQosSchedulerInfoQosSchedulerMapAssociationQosMapName.getOid());
        Map<Oid, String> schedulerIndexOidPlusPolicyIndexOidToPolicySchedulerInfoMap = new HashMap<>();
        for (SnmpVarBind varBind : policySchedulerInfoList) {
            Oid schedulerIndexPlusPolicyIndex = varBind.getOid().removeHead(ViptelaPolicyMib.policyQosSchedulerInfoQosSchedulerMapAssociationQosMapName.getOid());
            schedulerIndexOidPlusPolicyIndexOidToPolicySchedulerInfoMap.put(schedulerIndexPlusPolicyIndex, varBind.getVariableString());
        }

        // A suffix that ends with a policy index belongs to that policy; cutting that tail leaves
        // the scheduler OID, which must equal a key of schedulerNameOidToQnumMap to yield a queue
        // number. The double loop costs policies times associations.
        Map<Oid, List<Oid>> policyNameOidToSchedulerNameOidsMap = new HashMap<>();
        for (Oid policyNameOid : policyIndexToPolicyNameMap.keySet()) {
            for (Oid schedulerPolicyOid : schedulerIndexOidPlusPolicyIndexOidToPolicySchedulerInfoMap.keySet()) {
                if (schedulerPolicyOid.endsWith(policyNameOid)) {
                    Oid schedulerOid = schedulerPolicyOid.removeTail(policyNameOid);
                    List<Oid> schedulerOctetsOids = policyNameOidToSchedulerNameOidsMap.computeIfAbsent(policyNameOid, pno -> new ArrayList<>());
                    schedulerOctetsOids.add(schedulerOid);
                }
            }
        }

        // Reverses the selectable interface map so device interface names lead to ifIndex keys;
        // two interfaces with the same name make toMap throw IllegalStateException, which the
        // caller logs as a QoS load failure.
        Map<String, String> ifNameToIfIndexMap = selectableInterfaceNodes.entrySet().stream().collect(Collectors.toMap(
            entry -> entry.getValue().getName(), entry -> entry.getKey()
        ));

        for (Map.Entry<String, Oid> ifEntry : interfaceNameToPolicyIndexOidMap.entrySet()) {
            String interfaceName = ifEntry.getKey();
            String ifIndexString = ifNameToIfIndexMap.get(interfaceName);

            Oid policyNameOid = ifEntry.getValue();
            String policyName = policyIndexToPolicyNameMap.get(policyNameOid);

            // Interfaces without a policy name or not among the selectable interfaces get no QoS
            // nodes.
            if (policyName != null && ifIndexString != null) {
                // Only the first component of the policy index OID becomes the config index.
                String policyIndexString = String.valueOf(policyNameOid.get(0));
                // Type code 1 is cast to PolicymapNode below, so the factory must return that
                // class for it.
                GenericQosNode node = HierarchyNodeFactory.getNode(1);
                String objectIdx = "1";
                // Parent "0" makes this a root that buildTree attaches to the interface; the
                // policy index is the ifIndex so the class nodes can find it.
                node.setParentIndex("0");
                node.setObjectIndex(objectIdx);
                node.setPolicyIndex(ifIndexString);
                node.setConfigIndex(policyIndexString);

                ((PolicymapNode)node).setPolicy(new Policy(policyName, ""));
                ((PolicymapNode)node).setIfIndex(ifIndexString);
                ((PolicymapNode)node).setTunnelDstAddr("");
                ((PolicymapNode)node).setDirection(InterfaceDirection.OUTPUT);

                // Key example: ifIndex "7" gives "7.1"; the policy map is always placed under the
                // OUTPUT direction.
                qosMap.put(ifIndexString+"."+objectIdx, node);
                keyList.add(ifIndexString+"."+objectIdx);

                // Policies without associated schedulers yield a policy node with no classes.
                List<Oid> schedulerNameOids = policyNameOidToSchedulerNameOidsMap.get(policyNameOid);
                if (schedulerNameOids != null) {
                    for (Oid schedulerOctetsOid : schedulerNameOids) {
                        String qNumString = schedulerNameOidToQnumMap.get(schedulerOctetsOid);
                        // Schedulers with no queue number entry are skipped.
                        if (qNumString != null) {
                            int qNum = Integer.parseInt(qNumString);
                            // Offsetting by 2 keeps class object indexes clear of the policy's
                            // index 1; queue 0 becomes "2", so on ifIndex "7" the class key is
                            // "7.2".
                            String classObjectIdx = String.valueOf(2 + qNum);

                            // Drops the first OID component and the fixed suffix, then reads the
                            // remaining components as octets to form the class name.
                            Oid classNameAsciiOid = schedulerOctetsOid.dropN(1).removeTail(VIPTELA_SCHEDULER_NAME_OID_TO_BE_REMOVED);
                            String className = OidUtils.parseOidOctetsToString(classNameAsciiOid);

                            // Type code 2 is cast to ClassmapNode; its parent "1" plus ifIndex
                            // resolves to this interface's policy node in buildTree.
                            GenericQosNode classNode = HierarchyNodeFactory.getNode(2);
                            classNode.setParentIndex("1");
                            classNode.setObjectIndex(classObjectIdx);
                            classNode.setPolicyIndex(ifIndexString);
                            classNode.setConfigIndex(qNumString);

                           ((ClassmapNode)classNode).setClass(new com.melritix.lanet.commons.core.deviceconfig.model.entity.Class(className, "", MatchInfo.NONE));

                            // Two schedulers with the same queue number on one interface share a
                            // key, so the later one replaces the earlier node in qosMap.
                            qosMap.put(ifIndexString+"."+classObjectIdx, classNode);
                            keyList.add(ifIndexString+"."+classObjectIdx);
                        }
                    }
                }
            }
        }
        buildTree(keyList, qosMap, selectableInterfaceNodes, vendorName);
    }


    /**
     * Adds the INPUT then the OUTPUT direction node to each interface; addOrRemoveIntfDirNode
     * finds them again by position via the direction's unique id, so this order must match those
     * ids.
     */
    private static void setDefaultPolicy(Map<String, InterfaceNode> interfaceMap) {
        ValidationUtils.checkNull(interfaceMap);
        for(InterfaceNode node : interfaceMap.values()) {
            node.add(HierarchyNodeFactory.createDefaultInterfaceDirectionNode(node.getIfIndex(), InterfaceDirection.INPUT));
            node.add(HierarchyNodeFactory.createDefaultInterfaceDirectionNode(node.getIfIndex(), InterfaceDirection.OUTPUT));
        }
    }

    /**
     * Build a hierarchy in the supplied interfaceMap, based on the given qosMap and keyList.
     */
    private static Map<String, InterfaceNode> buildTree(ArrayList<String> keyList, Map<String, GenericQosNode> qosMap, Map<String, InterfaceNode> interfaceMap, String vendorName) {
        // Returns the same map it was given, now with policy maps attached under the direction
        // nodes.
        ValidationUtils.checkNull(keyList);
        ValidationUtils.checkNull(qosMap);
        ValidationUtils.checkNull(interfaceMap);
        ValidationUtils.checkNull(vendorName);

        // The parent of each node is looked up in the finished qosMap, so a child may come before
        // its parent in keyList; keyList order only sets the order of children.
        for(String key : keyList) {
            GenericQosNode node = qosMap.get(key);
            if(node!=null){
                String parentIdx = node.getParentIndex();

                // Root nodes go to an interface only when they are policy maps whose qos interface
                // type is not "5" and whose policy is set and not QUEUING; every other root is
                // just logged at INFO.
                if(parentIdx.equals("0")) {
                    if(node instanceof PolicymapNode && !"5".equals(((PolicymapNode) node).getQosIfType())) {

                        PolicymapNode policyMapNode = (PolicymapNode)node;

                        if(policyMapNode.getPolicy()!=null &&
                            policyMapNode.getPolicy().getType()!=PolicyMapType.QUEUING) {

                            addOrRemoveIntfDirNode(policyMapNode, interfaceMap);

                        }
                    }
                    else {
                        LOGGER.info(node);
                    }
                }else {

                    // Example: a node with policy index "1045" and parent "1047" is added under
                    // the node stored at "1045.1047"; when no such node exists it is silently left
                    // out of the tree.
                    GenericQosNode parentNode = qosMap.get(node.getPolicyIndex()+"."+parentIdx);

                    if(parentNode!=null){
                        parentNode.add(node);
                    }
                }
            }
        }
        return interfaceMap;
    }


    /**
     * Adds the policy map node under the direction node of the interface it belongs to, removing the
     * "No Policy" placeholder child if present. Does nothing if the interface is not in the map.
     */
    private static void addOrRemoveIntfDirNode(PolicymapNode policyMapNode, Map<String, InterfaceNode> interfaceMap) {
        ValidationUtils.checkNull(policyMapNode);
        ValidationUtils.checkNull(interfaceMap);
        // The policy's ifIndex must equal a key of interfaceMap, which holds the interface ifIndex
        // strings.
        String ifIdx = policyMapNode.getIfIndex();
        GenericQosNode interfaceNode = interfaceMap.get(ifIdx);
        if(interfaceNode != null) {
            // The direction's unique id is used as the child position of the matching direction
            // node added by setDefaultPolicy.
            int childDirectionIdx = policyMapNode.getDirection().getUniqueId();
            InterfaceDirectionNode intfDirectionNode = (InterfaceDirectionNode)interfaceNode.getChildAt(childDirectionIdx);
            // Only the first policy map on a direction replaces the NO_POLICY child; later policy
            // maps are appended after the earlier ones.
            if(QosStrings.NO_POLICY.equals(intfDirectionNode.getChildAt(0).getName())){
                intfDirectionNode.remove(0);
            }
            intfDirectionNode.add(policyMapNode);
        }
    }

    /**
     * Linear scan returning the value of the first row whose formatted OID ends in "." plus key,
     * or null when no row matches or the table is null. Each call is O(rows), so building many
     * nodes reads large tables many times.
     */
    private static String getVariableFromTable(String key, List<SnmpVarBind> table) {
        String result = null;
        for(int i=0; table!=null && i<table.size(); i++) {
            Oid oid = table.get(i).getOid();
            // match the whole last index component, so "1" does not match ".11"
            if(oid!=null && oid.format().endsWith("." + key)) {
                return table.get(i).getVariableString();
            }
        }
        return result;
    }

    private static void setPolicymap(String configIdx, String policymapIdx, List<SnmpVarBind> policyMapNameTable, List<SnmpVarBind> ifIndexTable, List<SnmpVarBind> qosIfTypeTable, List<SnmpVarBind> tunnelDstAddrTable, List<SnmpVarBind> policyDirTable, PolicymapNode node) {
        // The name is looked up by config index, while interface, type and direction are looked up
        // by the policy map index.
        String policyName    = getVariableFromTable(configIdx, policyMapNameTable);
        String ifIndex       = getVariableFromTable(policymapIdx, ifIndexTable);
        String qosIfType     = getVariableFromTable(policymapIdx, qosIfTypeTable);
        String ifDirection   = getVariableFromTable(policymapIdx, policyDirTable);

        InterfaceDirection direction;
        // Direction values 1 and 2 map to INPUT and OUTPUT; any other or missing value leaves the
        // direction null.
        if ("1".equals(ifDirection)){
            direction = InterfaceDirection.INPUT;
        }else if ("2".equals(ifDirection)){
            direction = InterfaceDirection.OUTPUT;
        }else {
            direction = null;
        }

        // A missing name becomes the literal "NULL" so the Policy always has a name.
        if(policyName == null) {
            policyName = "NULL";
        }

        node.setPolicy(new Policy(policyName, ""));
        node.setIfIndex(ifIndex);
        node.setQosIfType(qosIfType);
        node.setDirection(direction);

        // if tunnel address type
        if("8".equals(qosIfType)){
            // The tunnel address column holds hex octets, possibly separated by colons; they are
            // stripped before decoding into an Ipv4Address.
            String tunnelDstAddrHex = getVariableFromTable(policymapIdx, tunnelDstAddrTable);
            if (tunnelDstAddrHex != null && !tunnelDstAddrHex.isEmpty()) {
                try {
                    byte[] tunnelDstAddrBytes = BinaryUtils.fromHex(tunnelDstAddrHex.replaceAll(":",""));
                    final Ipv4Address tunnelDstAddr = new Ipv4Address(tunnelDstAddrBytes);
                    node.setTunnelDstAddr(tunnelDstAddr.format());
                } catch (Exception e) {
                    LOGGER.warn("Unable to parse the tunnel IP address: " + tunnelDstAddrHex, e);
                    node.setTunnelDstAddr("");
                }
            } else {
                node.setTunnelDstAddr("");
            }
        } else {
            node.setTunnelDstAddr("");
        }
    }

    /**
     * Builds the node's Class from the name and match-type columns, both looked up by config
     * index.
     */
    private void setClassmap(String configIdx, List<SnmpVarBind> classMapNameTable, List<SnmpVarBind> classMapInfoTable, ClassmapNode node, String destAddressString) {
        String name  = getVariableFromTable(configIdx, classMapNameTable);
        String match = getVariableFromTable(configIdx, classMapInfoTable);

        // A missing name becomes "NULL" and its config index is reported under the device's own
        // keyed logger.
        if(name==null) {
            name = "NULL";
            classmapNameNullForConfigIdxKeyedBatchingLoggers.getLogger(destAddressString).addItem(configIdx);
        }

        MatchInfo matchInfo;
        // Match value 1 gives NONE and 2 gives MATCH_ALL; any other value, including a missing
        // one, falls through to MATCH_ANY.
        if("1".equals(match)){
            matchInfo = MatchInfo.NONE;
        }else if ( "2".equals(match)){
            matchInfo = MatchInfo.MATCH_ALL;
        }else{
            matchInfo = MatchInfo.MATCH_ANY;
        }

        node.setClass(new com.melritix.lanet.commons.core.deviceconfig.model.entity.Class(name, "", matchInfo));
    }

    /**
     * The name replaces the "Match Statement" default and is null when no row matches the config
     * index.
     */
    private static void setMatchStatement(String configIdx, List<SnmpVarBind> matchStmtNameTable, MatchStatementNode node) {
        String name = getVariableFromTable(configIdx, matchStmtNameTable);
        node.setName(name);
    }

    /**
     * Chooses one queueing kind per node in a fixed order: flow-based fair queueing first, then
     * priority queueing, then class-based queueing; the rate comes from the bandwidth column and
     * the unit code from the units column.
     */
    private void setQueue(String configIdx, List<SnmpVarBind> queueBandwidthTable, List<SnmpVarBind> queueTypeTable, List<SnmpVarBind> queueTypeFlowEnableTable, List<SnmpVarBind> queuePriorityEnabledTable, QueueingNode node, String destAddressString) {
        String bandwidth      = getVariableFromTable(configIdx, queueBandwidthTable);
        String units          = getVariableFromTable(configIdx, queueTypeTable);
        String priorityEnabled = getVariableFromTable(configIdx, queuePriorityEnabledTable);
        // "0" is only a default for a null table; when the table is present but lacks the row, the
        // lookup returns null and fair queueing is not chosen either.
        String flowEnabled    ="0";
        if (queueTypeFlowEnableTable!=null) {flowEnabled = getVariableFromTable(configIdx, queueTypeFlowEnableTable);}

        // Fair queueing wins even when priority is also enabled, and it carries no rate.
        if("1".equals(flowEnabled)){
            node.setQueueing(new FairQueueing(null, null));
        }else if("1".equals(priorityEnabled)){
            if (bandwidth != null && units != null) {
                // A non-numeric bandwidth throws NumberFormatException, which ends the whole QoS
                // build for this device.
                long rate = Long.parseLong(bandwidth);
                PriorityQueueing.RateUnit rateUnit;

                // Unit 1 is KBPS and 2 is PERCENT; any other code falls back to KBPS and is
                // reported, keyed by that code.
                if("1".equals(units)){
                    rateUnit = PriorityQueueing.RateUnit.KBPS;
                }else if ("2".equals(units)) {
                    rateUnit = PriorityQueueing.RateUnit.PERCENT;
                }else {
                    rateUnit = PriorityQueueing.RateUnit.KBPS;
                    // When bandwidth or units is missing, the node gets no queueing object, only
                    // the device address is logged.
                    unsupportedPriorityQueueingUnitTypeKeyedBatchingLoggers.getLogger(units).addItem(destAddressString);
                }

                node.setQueueing(new PriorityQueueing(null, rate, rateUnit, null));
            } else {
                nullBandwidthOrUnitsForPriorityQueueingBatchingLogger.addItem(destAddressString);
            }
        }else { // ClassBasedQueueing (CBWFQ)
            if (bandwidth != null && units != null) {
                long rate = Long.parseLong(bandwidth);
                ClassBasedQueueing.RateUnit rateUnit;
                // Example: bandwidth "30" with units "3" yields 30 PERCENT_REMAINING; units "4"
                // would give REMAINING_RATIO, and an unknown code falls back to KBPS.
                if("1".equals(units)){
                    rateUnit = ClassBasedQueueing.RateUnit.KBPS;
                }else if ("2".equals(units)) {
                    rateUnit = ClassBasedQueueing.RateUnit.PERCENT;
                }else if ("3".equals(units)) {
                    rateUnit = ClassBasedQueueing.RateUnit.PERCENT_REMAINING;
                } else if ("4".equals(units)) {
                    rateUnit = ClassBasedQueueing.RateUnit.REMAINING_RATIO;
                } else {
                    rateUnit = ClassBasedQueueing.RateUnit.KBPS;
                    unsupportedClassBasedQueueingUnitTypeKeyedBatchingLoggers.getLogger(units).addItem(destAddressString);
                }

                // The same missing bandwidth or units handling as for priority queueing applies in
                // the else branch below.
                node.setQueueing(new ClassBasedQueueing(rate, rateUnit, null, null));
            } else {
                nullBandwidthOrUnitsForClassBasedQueueingBatchingLogger.addItem(destAddressString);
            }
        }
    }

    /**
     * Sets an AVERAGE shaping only when a rate row exists for the config index; the unit code
     * decides whether the rate or the percent column supplies the value.
     */
    private static void setTrafficShaping(String configIdx, List<SnmpVarBind> tShapingRateTable, List<SnmpVarBind> tShapingTypeTable, List<SnmpVarBind> tShapingPercentRateTable, TrafficShapingNode node) {
        String tsRate = getVariableFromTable(configIdx, tShapingRateTable);
        String tsPercentRate = getVariableFromTable(configIdx, tShapingPercentRateTable);
        String units = getVariableFromTable(configIdx, tShapingTypeTable);


        if(tsRate!=null){
            Shaping.RateUnit rateUnit;
            Long rate;
            // Unit 1 uses the rate column as BPS; unit 2 takes the value from the percent column
            // instead.
            if("1".equals(units)){
                rateUnit = Shaping.RateUnit.BPS;
                rate = Long.parseLong (tsRate);
            }else if ("2".equals(units)) {
                rateUnit = Shaping.RateUnit.PERCENT;
                rate = Long.parseLong(tsPercentRate);
            } else if ("3".equals(units)) {
                // cells per second are not supported
                rateUnit = Shaping.RateUnit.BPS;
                rate = Long.parseLong("0");
                LOGGER.error("rate unit not supported: cells per second"+ units+ "defaulting to bps");
            }else {
                rate = Long.parseLong(tsRate);
                if (rate > 100){
                    rateUnit = Shaping.RateUnit.BPS;
                }else{
                    rateUnit = Shaping.RateUnit.PERCENT;
                }
            }

            // Only the type, rate and unit are filled; all other Shaping fields stay null.
            Shaping.Type shapingType = Shaping.Type.AVERAGE;

            node.setShaping(new Shaping(shapingType, rate, rateUnit, null, null, null, null, null));
        }
    }

    /**
     * Missing rate or percent values default to 1; the unit code then picks which of the two goes
     * into the Policing object.
     */
    private static void setPolicing(String configIdx, List<SnmpVarBind> policeRateTable, List<SnmpVarBind> policePercentRateTable, List<SnmpVarBind> policeTypeTable, PolicingNode node) {
        String policeRateString = getVariableFromTable(configIdx, policeRateTable);
        String policePercentRateString = getVariableFromTable(configIdx, policePercentRateTable);
        long policeRate = policeRateString != null ? Long.parseLong(policeRateString) : 1;
        long policePercentRate = policePercentRateString != null ? Long.parseLong(policePercentRateString) : 1;
        String units = getVariableFromTable(configIdx, policeTypeTable);


        // Unit 1 gives a BPS rate and 2 a PERCENT rate; any other code, including 3 or a missing
        // one, leaves the node without a policing object.
        if ("1".equals(units)){
            node.setPolicing(new Policing(policeRate, Policing.RateUnit.BPS, null, null, null, null, null, null, null));
        }else if("2".equals(units)) {
            node.setPolicing(new Policing(policePercentRate, Policing.RateUnit.PERCENT, null, null, null, null, null, null, null));
        } else if ("3".equals(units)) {
            // cells per second are not supported
        }
    }

    /**
     * Builds a factory over a new SnmpEngine for the messenger's connection, only after SNMP
     * answers.
     */
    private static VendorInfoFactory buildVendorInfoFactory(SnmpMessenger snmpMessenger, SnmpManager snmpManager, ProductModelManager productModelManager, Vendor vendor, SdfConfigManager sdfConfigManager,
                                                            ServerToNodeSettingsService serverToNodeSettingsService, DeviceSerial deviceSerial) throws ConnectionUnavailableException {
        SnmpEngine snmpEngine = new SnmpEngine(snmpManager, snmpMessenger.getSnmpConnectionInfo());
        // A null vendor picks the constructor without one.
        if (snmpEngine.testEnabledSNMP()) {
            return vendor != null ? new VendorInfoFactory(snmpEngine, productModelManager, vendor, sdfConfigManager, serverToNodeSettingsService, deviceSerial)
                    : new VendorInfoFactory(snmpEngine, productModelManager, sdfConfigManager, serverToNodeSettingsService, deviceSerial);
        } else {
            // Thrown as ConnectionUnavailableException, which createHierarchyForInterfaces wraps
            // into an SnmpException with the device address.
            throw new ConnectionUnavailableException("Unable to connect to device via SNMP");
        }
    }

    /**
     * Polls sysName and sysUpTime from the device and sets the router node's name and time offset.
     */
    public void getRouterInfo(ServerRouterNode serverRouterNode, SnmpMessenger snmpMessenger) throws SnmpException {
        try {
            SnmpTarget target = snmpMessenger.getTarget();
            target.setRetries(1);
            target.setTimeoutSeconds(20);

            // Reads both OIDs in a single bulk request without repeaters; results come back in
            // BASIC_ROUTER_OIDS order.
            List<String> routerInfoStrings = Snmp4jPollerUtils.pollNonRepeaterBulkOidsStringValues(target, BASIC_ROUTER_OIDS);
            // The raw sysName is passed with the target to SnmpSystemObjects for adjustment before
            // it becomes the router name.
            String sysName = SnmpSystemObjects.getAdjustedSystemName(routerInfoStrings.get(0), target);
            String sysUpTime = routerInfoStrings.get(1);
            // A missing uptime is treated as "1", so the offset ends up about the current time.
            if (sysUpTime == null) {
                sysUpTime = "1";
            }
            // Example: uptime 360000 gives 3,600,000 ms, so the offset is the epoch milliseconds
            // one hour ago, the estimated device start time.
            long offsetTime = System.currentTimeMillis() - Long.parseLong(sysUpTime) * 10; //sysUpTime is in centiSeconds

            RouterNode routerNode = serverRouterNode.getRouterNode();
            routerNode.setName(sysName);
            routerNode.setTimeOffset(offsetTime);
        }
        catch(ConnectionUnavailableException cue){
            // Wraps the connection failure so callers only deal with SnmpException.
            throw new SnmpException("connection unavailable", cue);
        }
    }

    /**
     * Reads the NBAR supported protocol names from the device.
     */
    public static List<String> createProtocolList(SnmpMessenger snmpMessenger) throws SnmpException, ConnectionUnavailableException{

        ArrayList<String> protocolList = new ArrayList<>();

        SnmpTarget nbarTarget = snmpMessenger.getTarget();
        // No retries, so a device without the NBAR table answers quickly with an empty column.
        nbarTarget.setRetries(0);
        // Each row's value is one protocol name, kept in table order.
        List<SnmpVarBind> varBinds = getTableBulk(nbarTarget, CiscoNbarProtocolDiscoveryMib.cnpdSupportedProtocolsName.getOid());
        for (SnmpVarBind varBind : varBinds) {
            String protocol = varBind.getVariableString();
            protocolList.add(protocol);
        }

        // An empty list is still returned; the missing table is only logged at INFO.
        if(protocolList.isEmpty()){
            LOGGER.info("Can't initialize NBAR protocol list on " + nbarTarget.getDestinationAddress());
        }
        return protocolList;
    }

    /**
     * Sets the column OID on the shared target and reads that column; since the OID is stored on
     * the target, each call replaces the one before it.
     */
    private static List<SnmpVarBind> getTableBulk(SnmpTarget target, Oid oid) throws SnmpException {
        target.setOid(oid);
        return target.getColumn();
    }
}
