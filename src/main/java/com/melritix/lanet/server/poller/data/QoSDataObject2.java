/*
 * Turns polled class-based QoS counters into stored data records and alerts. For Cisco devices it
 * reads class-map and match-statement statistics from the Cisco QoS MIB; for Viptela devices it
 * reads the interface queue table. The constructor and updatePolicies walk the policy-map trees
 * and fill lookup maps keyed by policy index, object index and config index. makeNodeFlowStructs
 * compares each poll's counters with the previous poll's to get rates, groups the values per class
 * and per match statement, and then uses those maps to attach interface, direction and parent
 * indexes to each record. Options records and policy-removed records are queued as they arise and
 * handed over on the next enabled makeNodeFlowStructs call. Each template is emitted once, ahead
 * of the first records that use it.
 */
package com.melritix.lanet.server.poller.data;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.epic.Path;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.core.alerts.alert.ContextualAlertData;
import com.melritix.lanet.commons.core.alerts.trigger.InterfaceDirectionTriggerContext;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.tech.alert.store.AlertFlexRecordHelper;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordStruct;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.model.hierarchy.nodes.ClassmapNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.MatchStatementNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.PolicymapNode;
import com.melritix.lanet.commons.monitormodel.GenericQosNode;
import com.melritix.lanet.commons.poller.util.DataUtil;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreRecordUtil;
import com.melritix.lanet.server.poller.ContextualAlertsHelper;
import com.melritix.lanet.server.poller.domain.PollStats;
import com.melritix.lanet.server.poller.domain.StatObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.collection.CollectionUtils.toImmutableSet;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.commons.core.alerts.trigger.Triggers.QOS_CLASS_DEFAULT_DROPS_RATE;
import static com.melritix.lanet.commons.core.alerts.trigger.Triggers.QOS_CLASS_DROPS_CONTEXT;
import static com.melritix.lanet.commons.core.alerts.trigger.Triggers.QOS_CLASS_DROPS_RATE;
import static com.melritix.lanet.commons.core.alerts.trigger.Triggers.QOS_CLASS_POST;
import static com.melritix.lanet.commons.core.alerts.trigger.Triggers.QOS_CLASS_PRE;
import static com.melritix.lanet.commons.core.qos.QosStrings.NO_POLICY;
import static com.melritix.lanet.commons.core.snmp.OidUtils.parseOidOctetsToString;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates.MATCH_STATEMENT64_DATA_TEMPLATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates.POLICY_REMOVED_TEMPLATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates.QOS_CLASS64_DATA_TEMPLATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates.QOS_CONFIG_INDEX_OPTIONS_TEMPLATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates.QOS_POLL_ERROR_TEMPLATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates.QOS_POLL_START_STOP_TEMPLATE;
import static com.melritix.lanet.commons.domain.device.InterfaceDirection.INPUT;
import static com.melritix.lanet.commons.domain.device.InterfaceDirection.OUTPUT;
import static com.melritix.lanet.commons.mib.CiscoClassBasedQosMib.cbQosCMDropByte64;
import static com.melritix.lanet.commons.mib.CiscoClassBasedQosMib.cbQosCMDropPkt64;
import static com.melritix.lanet.commons.mib.CiscoClassBasedQosMib.cbQosCMPostPolicyByte64;
import static com.melritix.lanet.commons.mib.CiscoClassBasedQosMib.cbQosCMPrePolicyByte64;
import static com.melritix.lanet.commons.mib.CiscoClassBasedQosMib.cbQosCMPrePolicyPkt64;
import static com.melritix.lanet.commons.mib.CiscoClassBasedQosMib.cbQosCMStatsEntry;
import static com.melritix.lanet.commons.mib.CiscoClassBasedQosMib.cbQosMatchStmtStatsEntry;
import static com.melritix.lanet.commons.mib.ViptelaOperVpnMib.interfaceQueueEntry;
import static com.melritix.lanet.commons.mib.ViptelaOperVpnMib.interfaceQueueQueuedBytes;
import static com.melritix.lanet.commons.mib.ViptelaOperVpnMib.interfaceQueueQueuedPackets;
import static com.melritix.lanet.commons.mib.ViptelaOperVpnMib.interfaceQueueRedDropBytes;
import static com.melritix.lanet.commons.mib.ViptelaOperVpnMib.interfaceQueueRedDropPackets;
import static com.melritix.lanet.commons.mib.ViptelaOperVpnMib.interfaceQueueTailDropBytes;
import static com.melritix.lanet.commons.mib.ViptelaOperVpnMib.interfaceQueueTailDropPackets;
import static com.melritix.lanet.commons.mib.ViptelaOperVpnMib.interfaceQueueTxBytes;
import static com.melritix.lanet.commons.poller.util.DataUtil.POLLING_LIST;
import static com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils.getSettings;
import static java.util.stream.Collectors.toMap;

/**
 * Per-device QoS poller state that lives across polls. It keeps the previous poll's stats for rate
 * calculation, the index maps built from the policy trees, and the queues of records still to be
 * handed over. Equality and hash use only the device serial, so two instances for the same device
 * compare equal.
 */
public class QoSDataObject2 extends DataObject {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * In a Viptela queue OID the second-to-last part must equal this value, or
     * populateViptelaClassStatsMap ignores the row.
     */
    private static final int IPV4_INDICATOR = 0;
    /**
     * Queue 0 takes its drop counters only from the tail-drop columns.
     */
    private static final ImmutableSet<Integer> TAIL_DROPS_Q_NUMS = toImmutableSet(0);
    /**
     * Queues 1 to 7 take their drop counters only from the RED-drop columns; queues outside both
     * sets get no drop values.
     */
    private static final ImmutableSet<Integer> RED_DROPS_Q_NUMS = toImmutableSet(1, 2, 3, 4, 5, 6, 7);


    private final ContextualAlertsHelper contextualAlertsHelper;
    /**
     * The data and options templates below are created per instance and are added to the root
     * structs on the first enabled makeNodeFlowStructs call. The poll start/stop template is added
     * on the first createStartPoll or createStopPoll call instead.
     */
    private final Template classDataTemplate = QOS_CLASS64_DATA_TEMPLATE.createTemplate(436);
    private final Template matchStatementDataTemplate = MATCH_STATEMENT64_DATA_TEMPLATE.createTemplate(437);
    private final Template configIndexOptionTemplate = QOS_CONFIG_INDEX_OPTIONS_TEMPLATE.createTemplate(432);
    private final Template policyRemovedDataTemplate = POLICY_REMOVED_TEMPLATE.createTemplate(433);
    private final Template qosPollErrorTemplate = QOS_POLL_ERROR_TEMPLATE.createTemplate(434);
    private final Template qosPollStartTemplate = QOS_POLL_START_STOP_TEMPLATE.createTemplate(435);
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final ServerToNodeSettingsService serverToNodeSettingsService;

    /**
     * Stats of the last successful poll; the Cisco and Viptela branches need it to turn counters
     * into rates.
     */
    private PollStats previousStats;
    /**
     * After a successful poll this holds the stats from the poll before it, so
     * calculateQoSClassDropBitRate can compare the same pair of polls that makeNodeFlowStructs
     * just used.
     */
    private PollStats previousStatsForAlerting;
    /**
     * Cleared only on an enabled makeNodeFlowStructs call, so the data templates go out before any
     * record that needs them.
     */
    private boolean first = true;
    /**
     * Shared by start and stop, so the start/stop template is emitted once, whichever of the two
     * runs first.
     */
    private boolean firstStartStop = true;
    /**
     * Key is (policy index, config index) of a root policy; value is (ifIndex, direction), where
     * direction 0 means input and 1 means output.
     */
    private Map<Pair<Integer, Integer>, Pair<Integer, Integer>> policyIdMap = new HashMap<>();
    /**
     * Key is (policy index, object index) of a policy, class or match-statement node; value is
     * (config index, parent object index). Following parent object indexes through this map gives
     * the parent and grandparent of a node.
     */
    private Map<Pair<Integer, Integer>, Pair<Integer, Integer>> objectIndexMap = new HashMap<>();
    /**
     * Config index mapped to (name, type), where type 1 is a policy, 2 a class and 3 a match
     * statement. An index is recorded here only after its options record has been built.
     */
    private Map<Integer, Pair<String, Integer>> configIndexMap = new HashMap<>();
    /**
     * Tunnel destination last seen for each root-level policy's config index. A change in this
     * value forces a new options record.
     */
    private final Map<Integer, String> indexToTunnelDstIPMap = new HashMap<>();
    /**
     * Policy index mapped to the object index of its root policy node. This is the first step in
     * resolving a stat OID's interface and direction.
     */
    private Map<Integer, Integer> policyIdToRootPolicyObjectIndexMap = new HashMap<>();
    /**
     * Options records waiting to be handed over by makeNodeFlowStructs.
     */
    private final List<FlowStruct> configIndexStructs = new ArrayList<>();
    /**
     * Policy added/removed records queued by updatePolicies until the next enabled
     * makeNodeFlowStructs call.
     */
    private final List<FlowStruct> policyRemovedStructs = new ArrayList<>();
    /**
     * Result of refreshCheck from the last successful poll, reported through needsRefreshing().
     */
    private boolean needsRefreshing = false;
    /**
     * ifIndex mapped to interface name, used for alert text and for the reverse lookup below.
     */
    private Map<Integer, String> polledInterfaceMap;
    /**
     * Interface name mapped to ifIndex. Viptela queue rows identify their interface by name, and
     * this map turns that name into an ifIndex.
     */
    private Map<String, Integer> ifNameToIfIndexMap;

    /**
     * Null-checks the collaborators, then walks both policy lists before storing them. Field
     * initializers have already run at this point, so the options template is available to
     * putObjectInfoInMap during the walk.
     */
    public QoSDataObject2(final DeviceInfo deviceInfo,
                          List<PolicymapNode> inboundPolicies,
                          List<PolicymapNode> outboundPolices,
                          Map<Integer, String> polledInterfaceMap,
                          ContextualAlertsHelper contextualAlertsHelper,
                          HistoricalDeviceInfoService historicalDeviceInfoService,
                          ServerToNodeSettingsService serverToNodeSettingsService) {
        super(deviceInfo);
        checkNull(polledInterfaceMap);
        checkNull(contextualAlertsHelper);
        checkNull(historicalDeviceInfoService);
        checkNull(serverToNodeSettingsService);
        initPolicyIdMap(inboundPolicies);
        initPolicyIdMap(outboundPolices);
        this.contextualAlertsHelper = contextualAlertsHelper;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
        this.polledInterfaceMap = polledInterfaceMap;
        ifNameToIfIndexMap = getIfNameToIfIndexMap(polledInterfaceMap);
    }

    /**
     * Records each real root policy and then walks its subtree. Nodes named NO_POLICY are skipped
     * along with their children. The index strings are parsed as ints, so a non-numeric value
     * throws NumberFormatException. A repeated (policy index, config index) key overwrites the
     * earlier interface and direction.
     */
    private void initPolicyIdMap(List<PolicymapNode> policies) {
        for (PolicymapNode node : policies) {
            if (!NO_POLICY.equals(node.getName())) {
                int policyIndex = Integer.parseInt(node.getPolicyIndex());
                int configIndex = Integer.parseInt(node.getConfigIndex());
                int rootPolicyObjectIndex = Integer.parseInt(node.getObjectIndex());
                policyIdToRootPolicyObjectIndexMap.put(policyIndex, rootPolicyObjectIndex);
                Pair<Integer, Integer> key = new ImmutablePair<>(policyIndex, configIndex);
                // Only INPUT maps to 0; every other direction is stored as 1 (output).
                Integer direction = node.getDirection() == INPUT ? 0 : 1;
                Pair<Integer, Integer> value = new ImmutablePair<>(Integer.parseInt(node.getIfIndex()), direction);
                policyIdMap.put(key, value);
                initObjectMap(node);
            }
        }
    }

    /**
     * Depth-first, parent before children, so each node's entry is stored before the entries of
     * its descendants.
     */
    private void initObjectMap(GenericQosNode node) {
        putObjectInfoInMap(node);
        List<GenericQosNode> childList = Collections.list(node.children());
        for(GenericQosNode child : childList) {
            initObjectMap(child);
        }
    }

    /**
     * Registers one node in objectIndexMap and, when its config index is new or its tunnel
     * destination changed, builds an options record for it. Nodes that are not policy, class or
     * match-statement nodes are ignored entirely.
     */
    private void putObjectInfoInMap(GenericQosNode child) {
        boolean tunnelDstChanged = false;
        if (child instanceof PolicymapNode ||
            (Object) child instanceof ClassmapNode ||
            (Object) child instanceof MatchStatementNode) {
            Integer configIndex = Integer.parseInt(child.getConfigIndex());
            Integer parentIndex = Integer.parseInt(child.getParentIndex());
            Integer policyIndex = Integer.parseInt(child.getPolicyIndex());
            Integer objectIndex = Integer.parseInt(child.getObjectIndex());
            // Only policy nodes supply a tunnel address; class and match-statement nodes keep the
            // empty string, so the tunnel check below never applies to them.
            String tunnelDstAddr = "";
            Integer type;
            if (child instanceof PolicymapNode) {
                type = 1;
                tunnelDstAddr = ((PolicymapNode)child).getTunnelDstAddr();
            } else if ((Object) child instanceof ClassmapNode) {
                type = 2;
            } else {
                type = 3;
            }

            // Only a root-level policy (parent index 0) with a non-empty address is tracked. For
            // example, config 7 with no stored address and address A sets the flag; seeing A again
            // leaves it false; seeing B later replaces A and sets it again.
            if (!tunnelDstAddr.isEmpty() && parentIndex == 0) {
                String currentTunnelDstAddr = indexToTunnelDstIPMap.get(configIndex);
                if (currentTunnelDstAddr == null || currentTunnelDstAddr.isEmpty()) {
                    indexToTunnelDstIPMap.put(configIndex, tunnelDstAddr);
                    tunnelDstChanged = true;
                } else if (!currentTunnelDstAddr.equals(tunnelDstAddr)) {
                    indexToTunnelDstIPMap.put(configIndex, tunnelDstAddr);
                    tunnelDstChanged = true;
                }
            }

            String name = child.getName();
            if (name == null) {
                name = "";
            }

            // A tunnel change re-emits the options record even when the config index is already
            // known. Because configIndexMap is never cleared, a policy tree walked again by
            // updatePolicies adds records only for new or changed nodes.
            if (!configIndexMap.containsKey(configIndex) || tunnelDstChanged) {
                // The map is updated only after the record is built. If building the record fails, a
                // new config index is retried on later calls.
                try {
                    DataRecordStruct record = SnmpStoreRecordUtil.createQosConfigOptionsRecord(configIndexOptionTemplate, policyIndex, configIndex, name, type, tunnelDstAddr);
                    configIndexMap.put(configIndex, new ImmutablePair<>(name, type));
                    configIndexStructs.add(record);
                    // Besides being queued for the next makeNodeFlowStructs, the record is also
                    // passed on at once as a data record stamped with the current wall-clock time.
                    addOptionsRecord(record.createDataRecord(getBandPath(), System.currentTimeMillis()));
                } catch (InvalidDataException e) {
                    LOGGER.error("Unable to save QoS options record", e);
                }
            }
            // Updated on every walk, whether or not the options record succeeded, so later polls
            // can resolve parents for this node.
            objectIndexMap.put(new ImmutablePair<>(policyIndex, objectIndex), new ImmutablePair<>(configIndex, parentIndex));
        }
    }

    /**
     * Clears earlier alerts, then builds this poll's records under the root path. When the object
     * is disabled nothing is added and no poll state moves forward.
     */
    @Override
    public Map<Path<String>, List<FlowStruct>> makeNodeFlowStructs() {
        clearAlerts();

        Map<Path<String>, List<FlowStruct>> structMap = new HashMap<>();
        final List<FlowStruct> rootStructs = getOrCreate(structMap, Path.root());

        if (super.isEnabled()) {
            // The templates go first in the list so that they precede every record built from them
            // in this same call.
            if (first) {
                rootStructs.add(matchStatementDataTemplate);
                rootStructs.add(classDataTemplate);
                rootStructs.add(policyRemovedDataTemplate);
                rootStructs.add(qosPollErrorTemplate);
                rootStructs.add(configIndexOptionTemplate);
                first = false;
            }

            // Queued records are copied out and then cleared, so each one is handed over exactly
            // once.
            rootStructs.addAll(configIndexStructs);
            rootStructs.addAll(policyRemovedStructs);
            configIndexStructs.clear();
            policyRemovedStructs.clear();

            // On a poll error only an error record with code 1 is added. previousStats is not
            // advanced, so the next successful poll computes its rates against the last good poll.
            if (hasError()) {
                int errorCode = 1;
                String pollErrorMessage = stats.getErrorMessage();
                try {
                    rootStructs.add(SnmpStoreRecordUtil.createQosPollErrorRecord(qosPollErrorTemplate, errorCode, pollErrorMessage));
                } catch (InvalidDataException ide) {
                    LOGGER.error("", ide);
                }
            } else {
                // The first successful poll only stores its stats; rates need two polls.
                if (previousStats != null && stats != null) {
                    String deviceVendorName = getVendor().getVendorName();
                    // The vendor name is compared without regard to case. Any other vendor
                    // produces no class records, but its stats still become previousStats below.
                    if (deviceVendorName.equalsIgnoreCase("Cisco")) {
                        Map<Integer, Map<Integer, ClassStat>> classStatMap = new HashMap<>();
                        Map<Integer, Map<Integer, MatchStatementStat>> matchStatMap = new HashMap<>();
                        for(Map.Entry<Oid, StatObject> entry : stats.entrySet()) {
                            Oid oid = entry.getKey();
                            if (isClassStatOid(oid) || isMatchStatementStatOid(oid)) {
                                StatObject current = entry.getValue();
                                // The counter value is cast to Long, so a stat of any other type
                                // here throws ClassCastException.
                                long longValue = (Long)current.getValue();
                                if (isClassStatOid(oid)) {
                                    StatObject previous = previousStats.get(oid);
                                    final float rate;
                                    // Packet columns give a plain rate. Byte columns become a bit
                                    // rate, and only post-policy bytes are checked against the
                                    // interface speed threshold, because only they get an
                                    // InterfaceIndexId.
                                    if (isPrePolicyPackets64(oid) || isDropsPackets64(oid)) {
                                        rate = calculateRate(current, previous);
                                    } else {
                                        InterfaceIndexId interfaceIndexId = null;
                                        if (isPostPolicyBytes64(oid)) {
                                            Integer ifIndex = getIfIndex(oid);
                                            if (ifIndex != null) {
                                                interfaceIndexId = new InterfaceIndexId(getDeviceSerial(), ifIndex);
                                            }
                                        }
                                        rate = calculateBitRateFromBytes(current, previous, interfaceIndexId);
                                    }
                                    populateClassStatsMap(classStatMap, oid, rate, longValue, current.getUptime());
                                } else {
                                    populateMatchStatementStatsMap(matchStatMap, oid, longValue, current.getUptime());
                                }
                            }
                        }
                        // Cisco class stats are keyed by policy index, which is the key
                        // createRecords looks up.
                        createRecords(rootStructs, classStatMap, matchStatMap);
                    } else if (deviceVendorName.equalsIgnoreCase("Viptela")) {
                        Map<Integer, Map<Integer, ClassStat>> classStatMap = new HashMap<>();
                        for(Map.Entry<Oid, StatObject> entry : stats.entrySet()) {
                            Oid oid = entry.getKey();
                            if (isViptelaClassStatOid(oid)) {
                                StatObject current = entry.getValue();
                                long longValue = (Long)current.getValue();
                                final float rate;
                                StatObject previous = previousStats.get(oid);

                                // The interface name octets sit between the first two and the last two OID parts
                                Oid ifNameOctets = oid.dropN(2).dropLastN(2);
                                // Yields null when the decoded name is not among the polled
                                // interfaces; populateViptelaClassStatsMap then drops the row.
                                Integer ifIndex = getViptelaIfIndexFromIfNameOctets(ifNameOctets);

                                // Queued packets and both drop-packet columns give plain rates;
                                // queued, transmitted and drop byte columns go through the
                                // bit-rate path.
                                if (isViptelaPrePolicyPackets(oid) || isViptelaRedDropPackets(oid) || isViptelaTailDropPackets(oid)) {
                                    rate = calculateRate(current, previous);
                                } else {
                                    InterfaceIndexId interfaceIndexId = null;
                                    if (isViptelaPostPolicyBytes(oid) && ifIndex != null) {
                                        interfaceIndexId = new InterfaceIndexId(getDeviceSerial(), ifIndex);
                                    }
                                    rate = calculateBitRateFromBytes(current, previous, interfaceIndexId);
                                }
                                populateViptelaClassStatsMap(ifIndex, classStatMap, oid, rate, longValue, current.getUptime());
                            }
                        }
                        // Viptela stats are keyed by ifIndex, but createRecords looks them up by
                        // root policy index. A row therefore reaches a record only where
                        // policyIdMap holds a policy index equal to that ifIndex. Viptela has no
                        // match-statement records.
                        createRecords(rootStructs, classStatMap, CollectionUtils.emptyImmutableMap());
                    }
                }

                // refreshCheck must run before previousStats is overwritten, because it compares
                // previousStats with stats.
                needsRefreshing = refreshCheck();
                // The older poll moves down a slot before the current one takes its place.
                previousStatsForAlerting = previousStats;
                previousStats = stats;
            }
        }
        return structMap;
    }

    /**
     * Emits records for each known root policy that has class stats in this poll. Match statements
     * are passed only with that policy's first class entry and replaced by an empty map
     * afterwards, so match records are built once per policyIdMap entry rather than once per
     * class.
     */
    private void createRecords(List<FlowStruct> structs, Map<Integer, Map<Integer, ClassStat>> classStatMap, Map<Integer, Map<Integer, MatchStatementStat>> matchStatMap) {
        checkNull(structs);
        checkNull(classStatMap);
        checkNull(matchStatMap);
        for(Map.Entry<Pair<Integer, Integer>, Pair<Integer, Integer>> entry : policyIdMap.entrySet()) {
            Pair<Integer, Integer> key = entry.getKey();
            Pair<Integer, Integer> value = entry.getValue();
            Integer rootPolicyId = key.getFirst();
            Integer rootPolicyConfigIndex = key.getSecond();
            Integer ifIndex = value.getFirst();
            // The 0/1 direction stored by initPolicyIdMap, narrowed to a byte for the record.
            Byte direction = value.getSecond().byteValue();
            if (classStatMap.containsKey(rootPolicyId)) {
                Map<Integer, Map<Integer, MatchStatementStat>> pendingMatchStatMap = matchStatMap;
                for (Map.Entry<Integer, ClassStat> classEntry : classStatMap.get(rootPolicyId).entrySet()) {
                    createRecords(
                            classEntry.getKey(),
                            classEntry.getValue(),
                            rootPolicyId,
                            rootPolicyConfigIndex,
                            structs,
                            ifIndex,
                            direction,
                            pendingMatchStatMap);
                    pendingMatchStatMap = CollectionUtils.emptyImmutableMap();
                }
            }
        }
    }

    /**
     * Builds one class record and, when the map given is non-empty, the match-statement records of
     * the same root policy. A class with no objectIndexMap entry gets no record, but its match
     * statements are still processed.
     */
    private void createRecords(
        Integer objectIndex,
        ClassStat classStat,
        Integer rootPolicyId,
        Integer rootPolicyConfigIndex,
        List<FlowStruct> structs,
        Integer ifIndex,
        Byte direction,
        Map<Integer, Map<Integer, MatchStatementStat>> matchStatMap) {
        checkNull(objectIndex);
        checkNull(classStat);
        checkNull(rootPolicyId);
        checkNull(rootPolicyConfigIndex);
        checkNull(structs);
        checkNull(ifIndex);
        checkNull(direction);
        checkNull(matchStatMap);
        // Stay 0 when the class has no grandparent in objectIndexMap.
        Integer parentParentObjIndex = 0;
        Integer parentParentConfigIndex = 0;
        final Pair<Integer, Integer> parentConfigPair = objectIndexMap.get(new ImmutablePair<>(rootPolicyId, objectIndex));
        // Example with root object 1, a nested policy 3 and a class 5, mapped as (p,5)->(c5,3),
        // (p,3)->(c3,1) and (p,1)->(c1,0). Resolving class 5 gives configIndex c5, parent object
        // 3, parent config c3, grandparent object 1 and grandparent config c1.
        if (parentConfigPair != null) {
            Integer configIndex             = parentConfigPair.getFirst();
            Integer parentObjectIndex       = parentConfigPair.getSecond();
            // Falls back to the root policy's config index when the parent object is not in
            // objectIndexMap.
            Integer parentConfigIndex       = rootPolicyConfigIndex;
            Pair<Integer, Integer> tempKey  = new ImmutablePair<>(rootPolicyId, parentObjectIndex);
            if (objectIndexMap.containsKey(tempKey)) {
                Pair<Integer, Integer> parentParentObjPair = objectIndexMap.get(tempKey);
                parentConfigIndex = parentParentObjPair.getFirst();
                parentParentObjIndex = parentParentObjPair.getSecond();

                Pair<Integer, Integer> tempKey2 = new ImmutablePair<>(rootPolicyId, parentParentObjIndex);
                if (objectIndexMap.containsKey(tempKey2)) {
                    Pair<Integer, Integer> tempPair = objectIndexMap.get(tempKey2);
                    parentParentConfigIndex = tempPair.getFirst();
                }
            }

            try {
                structs.add(SnmpStoreRecordUtil.createQosClass64DataRecord(
                        classDataTemplate,
                        ifIndex,
                        direction.byteValue(),
                        rootPolicyId,
                        rootPolicyConfigIndex,
                        objectIndex,
                        configIndex,
                        parentObjectIndex,
                        parentConfigIndex,
                        parentParentObjIndex,
                        parentParentConfigIndex,
                        classStat.prePolicyByte,
                        classStat.prePolicyBytePollTime,
                        classStat.prePolicyPackets,
                        classStat.prePolicyPacketsPollTime,
                        classStat.postPolicyByte,
                        classStat.postPolicyBytePollTime,
                        classStat.dropByte,
                        classStat.dropPackets,
                        classStat.dropRate,
                        classStat.dropBytePollTime,
                        classStat.dropPacketsPollTime
                ));
            } catch (InvalidDataException ide) {
                LOGGER.error("", ide);
            }
        }

        // Match statements are resolved the same way as classes. A match statement missing from
        // objectIndexMap is skipped.
        if (matchStatMap.containsKey(rootPolicyId)) {
            for (Map.Entry<Integer, MatchStatementStat> matchEntry : matchStatMap.get(rootPolicyId).entrySet()) {
                Integer matchObjectIndex = matchEntry.getKey();
                MatchStatementStat matchStat = matchEntry.getValue();
                Pair<Integer, Integer> matchParentConfigPair = objectIndexMap.get(new ImmutablePair<>(rootPolicyId, matchObjectIndex));
                if (matchParentConfigPair != null) {
                    Integer configIndex = matchParentConfigPair.getFirst();
                    Integer parentObjectIndex = matchParentConfigPair.getSecond();
                    Integer parentConfigIndex = rootPolicyConfigIndex;
                    // Reset for each match statement, since these variables still hold the class's
                    // values or the previous match statement's.
                    parentParentObjIndex = 0;
                    parentParentConfigIndex = 0;
                    Pair<Integer, Integer> tempKey = new ImmutablePair<>(rootPolicyId, parentObjectIndex);
                    if (objectIndexMap.containsKey(tempKey)) {
                        Pair<Integer, Integer> parentParentObjPair = objectIndexMap.get(tempKey);
                        parentConfigIndex = parentParentObjPair.getFirst();
                        parentParentObjIndex = parentParentObjPair.getSecond();

                        Pair<Integer, Integer> tempKey2 = new ImmutablePair<>(rootPolicyId, parentParentObjIndex);
                        if (objectIndexMap.containsKey(tempKey2)) {
                            Pair<Integer, Integer> tempPair = objectIndexMap.get(tempKey2);
                            parentParentConfigIndex = tempPair.getFirst();
                        }
                    }

                    try {
                        structs.add(SnmpStoreRecordUtil.createQosMatchStatement64DataRecord(
                            matchStatementDataTemplate,
                            ifIndex,
                            direction.byteValue(),
                            rootPolicyId,
                            rootPolicyConfigIndex,
                            matchObjectIndex,
                            configIndex,
                            parentObjectIndex,
                            parentConfigIndex,
                            parentParentObjIndex,
                            parentParentConfigIndex,
                            matchStat.getMatchBytes(),
                            matchStat.getPollTime()
                        ));
                    } catch (InvalidDataException ide) {
                        LOGGER.error("", ide);
                    }
                }
            }
        }
    }

    /**
     * Returns the name of the node at parentObjectIndex only when that node is a policy (type 1).
     * A class directly under a policy gets that policy's name; a class under another class gets
     * null. A null policy id with a non-null parent index returns null straight away.
     */
    private String getPolicyName(Integer policyId, Integer parentObjectIndex) {
        if (policyId == null && parentObjectIndex != null) {
            return null;
        }

        ImmutablePair<Integer, Integer> policyIndexParentObjectIndex = ImmutablePair.makePair(policyId, parentObjectIndex);
        Pair<Integer, Integer> parentConfigIndexParentIndex = objectIndexMap.get(policyIndexParentObjectIndex);
        Integer configIndex = parentConfigIndexParentIndex != null ? parentConfigIndexParentIndex.getFirst() : null;
        Pair<String, Integer> policyNameTypePair = configIndexMap.get(configIndex);
        return policyNameTypePair != null && (policyNameTypePair.getSecond() == 1) ? policyNameTypePair.getFirst() : null;
    }

    /**
     * An alert is raised only when policy, class, interface name and direction are all known and
     * the rate is non-negative. A rate of -1 from calculateBitRateFromBytes therefore blocks it.
     * An empty interface name passes; only null fails.
     */
    private boolean canLogAlert(Triggers alertTrigger, String policyName, String className, String interfaceName, InterfaceDirection ifDirection, Float rate) {
        return policyName != null && className != null && interfaceName != null && ifDirection != null && rate >= 0;
    }

    /**
     * Stores one Cisco class counter into classStatMap under (policy index, object index), which
     * are the OID's last two parts. It then resolves names, interface, direction and parent
     * indexes and raises the alerts tied to that counter. The ClassStat entry is created before
     * the counter kind is checked, so an entry-table OID matching none of the kinds below still
     * yields a class record with zero values.
     */
    private void populateClassStatsMap(Map<Integer, Map<Integer, ClassStat>> classStatMap, Oid oid, float rate, long value, long pollTime) {
        checkNull(classStatMap);
        checkNull(oid);
        Integer policyId = oid.getLast(1);
        Integer objectIndex = oid.last();
        Map<Integer, ClassStat> classMap = classStatMap.computeIfAbsent(policyId, pi -> new HashMap<>());
        ClassStat classStat = classMap.computeIfAbsent(objectIndex, oi -> new ClassStat());

        String hostName = getDeviceHostName();
        Pair<Integer, Integer> policyIdClassObjectIndexPair = ImmutablePair.makePair(policyId, objectIndex);
        Pair<Integer, Integer> configIndexParentIndexPair = objectIndexMap.get(policyIdClassObjectIndexPair);
        Integer classConfigIndex = configIndexParentIndexPair != null ? configIndexParentIndexPair.getFirst() : null;
        Integer parentObjIndex = configIndexParentIndexPair != null ? configIndexParentIndexPair.getSecond() : 0;
        Integer parentConfigIndex = 0;
        Integer parentParentObjIndex = 0;
        Integer parentParentConfigIndex = 0;

        Pair<String, Integer> classNameTypePair = configIndexMap.get(classConfigIndex);
        String className = classNameTypePair != null ? classNameTypePair.getFirst() : null;
        // Interface lookup chain: policy index to root object index, then objectIndexMap to the
        // root's config index, then policyIdMap with (policy index, config index) to (ifIndex,
        // direction). Any missing link leaves the interface and direction null.
        Integer policyObjectIndex = policyIdToRootPolicyObjectIndexMap.get(policyId);
        Pair<Integer, Integer> policyIdRootObjectIndexPair = ImmutablePair.makePair(policyId, policyObjectIndex);
        configIndexParentIndexPair = objectIndexMap.get(policyIdRootObjectIndexPair);
        Integer policyConfigIndex = configIndexParentIndexPair != null ? configIndexParentIndexPair.getFirst() : null;
        Pair<Integer, Integer> policyIndexConfigIndexPair = ImmutablePair.makePair(policyId, policyConfigIndex);
        Pair<Integer, Integer> ifIndexDirectionPair = policyIdMap.get(policyIndexConfigIndexPair);
        Integer interfaceIndex = ifIndexDirectionPair != null ? ifIndexDirectionPair.getFirst() : null;
        Integer directionInt = ifIndexDirectionPair != null ? ifIndexDirectionPair.getSecond() : null;
        String policyName = getPolicyName(policyId, parentObjIndex);

        ImmutablePair<Integer, Integer> tempKey = ImmutablePair.makePair(policyId, parentObjIndex);
        if (objectIndexMap.containsKey(tempKey)) {
            Pair<Integer, Integer> parentParentObjPair = objectIndexMap.get(tempKey);
            parentConfigIndex = parentParentObjPair.getFirst();
            parentParentObjIndex = parentParentObjPair.getSecond();

            Pair<Integer, Integer> tempKey2 = new ImmutablePair<>(policyId, parentParentObjIndex);
            if (objectIndexMap.containsKey(tempKey2)) {
                Pair<Integer, Integer> tempPair = objectIndexMap.get(tempKey2);
                parentParentConfigIndex = tempPair.getFirst();
            }
        }
        // A null interfaceIndex gives an empty name, which still passes canLogAlert. An index
        // missing from the polled map gives null, which blocks the alerts.
        String interfaceName = interfaceIndex != null ? polledInterfaceMap.get(interfaceIndex) : "";
        InterfaceDirection interfaceDirection = directionInt != null ? directionInt == 0 ? INPUT : OUTPUT : null;
        // Drop bytes feed three alerts: a class-default drops-rate alert with names when the class
        // is class-default, otherwise the generic class drops-rate alert, and in both cases the
        // contextual drops alert.
        if (isDropsBytes64(oid)) {
            classStat.dropByte = value;
            classStat.dropRate = rate;
            classStat.dropBytePollTime = pollTime;
            if ("class-default".equals(className)) {
                if (canLogAlert(QOS_CLASS_DEFAULT_DROPS_RATE, policyName, className, interfaceName, interfaceDirection, rate)) {
                    DataRecord alertRecord = AlertFlexRecordHelper.generateQosClassDefaultDropsRateRecord(
                            getDeviceSerial(),
                            interfaceIndex,
                            interfaceName,
                            interfaceDirection,
                            policyName,
                            policyObjectIndex,
                            policyConfigIndex,
                            className,
                            classConfigIndex,
                            objectIndex,
                            rate,
                            hostName,
                            getDeviceAddress().format(),
                            parentConfigIndex,
                            parentObjIndex,
                            parentParentObjIndex,
                            parentParentConfigIndex
                    );
                    addAlert(
                            QOS_CLASS_DEFAULT_DROPS_RATE.getId(),
                            AlertDirection.NONE,
                            pollTime,
                            alertRecord,
                            hostName,
                            getDeviceAddress(),
                            interfaceName,
                            interfaceDirection,
                            policyName,
                            className,
                            rate
                    );
                }
            } else {
                if (canLogAlert(QOS_CLASS_DROPS_RATE, policyName, className, interfaceName, interfaceDirection, rate)) {
                    DataRecord alertRecord = AlertFlexRecordHelper.generateQosClassDropsRateRecord(
                            getDeviceSerial(),
                            interfaceIndex,
                            interfaceDirection,
                            policyObjectIndex,
                            policyConfigIndex,
                            classConfigIndex,
                            objectIndex,
                            rate,
                            parentConfigIndex,
                            parentObjIndex,
                            parentParentObjIndex,
                            parentParentConfigIndex
                    );
                    addAlert(
                            QOS_CLASS_DROPS_RATE.getId(),
                            AlertDirection.NONE,
                            pollTime,
                            alertRecord,
                            hostName,
                            getDeviceAddress(),
                            interfaceName,
                            interfaceDirection,
                            policyName,
                            className,
                            rate
                    );
                }
            }
            if (canLogAlert(QOS_CLASS_DROPS_CONTEXT, policyName, className, interfaceName, interfaceDirection, rate)) {
                String type = "DROP64";
                DataRecord alertRecord = AlertFlexRecordHelper.generateQosClassContextRecord(
                    getDeviceSerial(),
                    interfaceIndex,
                    interfaceDirection,
                    policyObjectIndex,
                    policyConfigIndex,
                    classConfigIndex,
                    objectIndex,
                    rate,
                    value,
                    type,
                    parentConfigIndex,
                    parentObjIndex,
                    parentParentObjIndex,
                    parentParentConfigIndex
                );
                ContextualAlertData alertData =
                    contextualAlertsHelper.getContextualAlertOrNull(
                        QOS_CLASS_DROPS_CONTEXT.getId(),
                        new InterfaceDirectionTriggerContext(className, interfaceDirection),
                        AlertDirection.NONE,
                        alertRecord,
                        hostName,
                        getDeviceAddress(),
                        interfaceName,
                        interfaceDirection,
                        policyName,
                        className,
                        rate
                );
                // The helper may return null for this trigger and context, in which case nothing
                // is added.
                addContextualAlertIfNonNull(alertData);
            }
        } else if (isDropsPackets64(oid)) {
            classStat.dropPackets = value;
            classStat.dropPacketsPollTime = pollTime;
        } else if (isPrePolicyBytes64(oid)) {
            classStat.prePolicyByte = value;
            classStat.prePolicyBytePollTime = pollTime;
            if (canLogAlert(QOS_CLASS_PRE, policyName, className, interfaceName, interfaceDirection, rate)) {
                String type = "PRE64";
                DataRecord alertRecord = AlertFlexRecordHelper.generateQosClassContextRecord(
                    getDeviceSerial(),
                    interfaceIndex,
                    interfaceDirection,
                    policyObjectIndex,
                    policyConfigIndex,
                    classConfigIndex,
                    objectIndex,
                    rate,
                    value,
                    type,
                    parentConfigIndex,
                    parentObjIndex,
                    parentParentObjIndex,
                    parentParentConfigIndex
                );
                ContextualAlertData alertData =
                    contextualAlertsHelper.getContextualAlertOrNull(
                        QOS_CLASS_PRE.getId(),
                        new InterfaceDirectionTriggerContext(className, interfaceDirection),
                        AlertDirection.NONE,
                        alertRecord,
                        hostName,
                        getDeviceAddress(),
                        interfaceName,
                        interfaceDirection,
                        policyName,
                        className,
                        rate
                );
                addContextualAlertIfNonNull(alertData);
            }
        } else if (isPostPolicyBytes64(oid)) {
            classStat.postPolicyByte = value;
            classStat.postPolicyBytePollTime = pollTime;
            if (canLogAlert(QOS_CLASS_POST, policyName, className, interfaceName, interfaceDirection, rate)) {
                String type = "POST64";
                DataRecord alertRecord = AlertFlexRecordHelper.generateQosClassContextRecord(
                    getDeviceSerial(),
                    interfaceIndex,
                    interfaceDirection,
                    policyObjectIndex,
                    policyConfigIndex,
                    classConfigIndex,
                    objectIndex,
                    rate,
                    value,
                    type,
                    parentConfigIndex,
                    parentObjIndex,
                    parentParentObjIndex,
                    parentParentConfigIndex
                );
                ContextualAlertData alertData =
                    contextualAlertsHelper.getContextualAlertOrNull(
                        QOS_CLASS_POST.getId(),
                        new InterfaceDirectionTriggerContext(className, interfaceDirection),
                        AlertDirection.NONE,
                        alertRecord,
                        hostName,
                        getDeviceAddress(),
                        interfaceName,
                        interfaceDirection,
                        policyName,
                        className,
                        rate
                    );
                addContextualAlertIfNonNull(alertData);
            }
        } else if (isPrePolicyPackets64(oid)) {
            classStat.prePolicyPackets = value;
            classStat.prePolicyPacketsPollTime = pollTime;
        }
    }

    /**
     * Stores one Viptela queue counter, grouped by ifIndex and then by object index. Rows are kept
     * only when the interface name resolved to an ifIndex and the IP indicator part equals
     * IPV4_INDICATOR. No alerts are raised here.
     */
    private void populateViptelaClassStatsMap(Integer ifIndex, Map<Integer, Map<Integer, ClassStat>> classStatMap, Oid oid, float rate, long value, long pollTime) {
        checkNull(classStatMap);
        checkNull(oid);
        Integer ipIndicator = oid.getLast(1);
        if (ifIndex != null && ipIndicator.equals(IPV4_INDICATOR)) {
            int qNum = oid.last();
            // For example, queue 0 becomes object 2 and queue 7 becomes object 9.
            int objectIndex = qNum + 2;  // object indexes start at 2

            if (isViptelaPrePolicyPackets(oid)) {
                Map<Integer, ClassStat> classMap = classStatMap.computeIfAbsent(ifIndex, pi -> new HashMap<>());
                ClassStat classStat = classMap.computeIfAbsent(objectIndex, oi -> new ClassStat());
                classStat.prePolicyPackets = value;
                classStat.prePolicyPacketsPollTime = pollTime;
            } else if (isViptelaPrePolicyBytes(oid)) {
                Map<Integer, ClassStat> classMap = classStatMap.computeIfAbsent(ifIndex, pi -> new HashMap<>());
                ClassStat classStat = classMap.computeIfAbsent(objectIndex, oi -> new ClassStat());
                classStat.prePolicyByte = value;
                classStat.prePolicyBytePollTime = pollTime;
            } else if (isViptelaPostPolicyBytes(oid)) {
                Map<Integer, ClassStat> classMap = classStatMap.computeIfAbsent(ifIndex, pi -> new HashMap<>());
                ClassStat classStat = classMap.computeIfAbsent(objectIndex, oi -> new ClassStat());
                classStat.postPolicyByte = value;
                classStat.postPolicyBytePollTime = pollTime;
            } else {
                Map<Integer, ClassStat> classMap = classStatMap.computeIfAbsent(ifIndex, pi -> new HashMap<>());
                ClassStat classStat = classMap.computeIfAbsent(objectIndex, oi -> new ClassStat());
                Integer currentQNum = oid.last();
                // Queues 1 to 7 ignore tail-drop columns and queue 0 ignores RED-drop columns; for
                // example, tail-drop bytes on queue 3 are dropped.
                if (RED_DROPS_Q_NUMS.contains(currentQNum)) {
                    if (isViptelaRedDropPackets(oid)) {
                        classStat.dropPackets = value;
                        classStat.dropPacketsPollTime = pollTime;
                    } else if (isViptelaRedDropBytes(oid)) {
                        classStat.dropByte = value;
                        classStat.dropBytePollTime = pollTime;
                        classStat.dropRate = rate;
                    }
                } else if (TAIL_DROPS_Q_NUMS.contains(currentQNum)) {
                    if (isViptelaTailDropPackets(oid)) {
                        classStat.dropPackets = value;
                        classStat.dropPacketsPollTime = pollTime;
                    } else if (isViptelaTailDropBytes(oid)) {
                        classStat.dropByte = value;
                        classStat.dropBytePollTime = pollTime;
                        classStat.dropRate = rate;
                    }
                }
            }
        }
    }

    /**
     * The OID's last two parts are the policy index and the match-statement object index. A later
     * OID with the same pair overwrites the bytes and poll time.
     */
    private void populateMatchStatementStatsMap(
        Map<Integer, Map<Integer, MatchStatementStat>> matchStatMap, Oid oid, long value, long pollTime) {
        checkNull(matchStatMap);
        checkNull(oid);
        int policyId = oid.getLast(1);
        int objectIndex = oid.last();
        Map<Integer, MatchStatementStat> matchMap = matchStatMap.computeIfAbsent(policyId, pi -> new HashMap<>());
        MatchStatementStat matchStatementStat = matchMap.computeIfAbsent(objectIndex, oi -> new MatchStatementStat());
        matchStatementStat.setMatchBytes(value);
        matchStatementStat.setPollTime(pollTime);
    }

    /**
     * Inverts the ifIndex-to-name map. Collectors.toMap throws IllegalStateException when two
     * interfaces share a name.
     */
    private static Map<String, Integer> getIfNameToIfIndexMap(Map<Integer, String> polledInterfaceMap) {
        checkNull(polledInterfaceMap);
        return polledInterfaceMap.entrySet().stream().collect(toMap(Map.Entry::getValue, Map.Entry::getKey));
    }

    /**
     * Converts a byte rate to bits by multiplying by 8; for example, a byte rate of 1000 gives
     * 8000. A -1 from calculateRate is passed through unchanged. When interfaceIndexId is given, a
     * byte rate rejected by that interface's threshold settings also becomes -1. Without an
     * interfaceIndexId the empty settings instance decides.
     */
    private float calculateBitRateFromBytes(
        StatObject currentBytesStat, StatObject previousBytesStat, InterfaceIndexId interfaceIndexId) {
        final float bytesRate = calculateRate(currentBytesStat, previousBytesStat);
        if (bytesRate == -1) {
            return bytesRate;
        }

        final InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings =
            interfaceIndexId != null ?
                getSettings(interfaceIndexId, historicalDeviceInfoService, serverToNodeSettingsService) :
                InvalidIfSpeedThresholdSettings.getEmptyInstance();

        return !invalidIfSpeedThresholdSettings.isInvalidRate(bytesRate) ? bytesRate * 8 : -1;
    }

    /**
     * Missing current or previous stats give 0, not -1, so an OID seen for the first time reports
     * a zero rate. Both values are cast to Long, and the rate itself comes from DataUtil.getRate64
     * using the uptimes.
     */
    private static float calculateRate(StatObject current, StatObject previous) {
        if (current != null && previous != null) {
            long previousValue = (Long) previous.getValue();
            long previousTime = previous.getUptime();
            long currentValue = (Long) current.getValue();
            long currentTime = current.getUptime();
            return DataUtil.getRate64(currentValue, previousValue, currentTime, previousTime);
        }

        return 0;
    }

    /**
     * Rebuilds policyIdMap from the new lists and queues a record for each change: false for a
     * policy pair that is new, true for one that disappeared. objectIndexMap, configIndexMap and
     * policyIdToRootPolicyObjectIndexMap are not cleared, so entries of removed policies stay in
     * them. The queued records go out on the next enabled makeNodeFlowStructs call.
     */
    public void updatePolicies(List<PolicymapNode> inboundPolicies, List<PolicymapNode> outboundPolicies) {
        Set<Pair<Integer, Integer>> prevPolicyIdSet = new HashSet<>(policyIdMap.keySet());
        policyIdMap.clear();
        initPolicyIdMap(inboundPolicies);
        initPolicyIdMap(outboundPolicies);

        for (Pair<Integer, Integer> policyConfigIdPair : policyIdMap.keySet()) {
            if (!prevPolicyIdSet.contains(policyConfigIdPair)) {
                try {
                    policyRemovedStructs.add(SnmpStoreRecordUtil.createQosPolicyRemovedRecord(policyRemovedDataTemplate, policyConfigIdPair.getFirst(), policyConfigIdPair.getSecond(), false));
                } catch (InvalidDataException ide) {
                    LOGGER.error("", ide);
                }
            }
        }

        for (Pair<Integer, Integer> policyConfigIdPair : prevPolicyIdSet) {
            if (!policyIdMap.containsKey(policyConfigIdPair)) {
                try {
                    policyRemovedStructs.add(SnmpStoreRecordUtil.createQosPolicyRemovedRecord(policyRemovedDataTemplate, policyConfigIdPair.getFirst(), policyConfigIdPair.getSecond(), true));
                } catch (InvalidDataException ide) {
                    LOGGER.error("", ide);
                }
            }
        }
    }

    /**
     * Replaces both interface maps together so name and index lookups stay consistent. A duplicate
     * interface name makes the reverse map fail.
     */
    public void updateInterfaceMap(Map<Integer, String> polledInterfaceMap) {
        this.polledInterfaceMap = polledInterfaceMap;
        ifNameToIfIndexMap = getIfNameToIfIndexMap(polledInterfaceMap);
    }

    /**
     * Drop bit rate for one OID between stats and previousStatsForAlerting, which after a
     * successful poll is the pair makeNodeFlowStructs used. Returns 0 until two successful polls
     * exist. Unlike makeNodeFlowStructs, the interface threshold check applies here to any OID
     * whose policy resolves to an interface.
     */
    public float calculateQoSClassDropBitRate(Oid oid) {
        checkNull(oid);
        if (previousStatsForAlerting != null && stats != null) {
            StatObject current = stats.get(oid);
            StatObject previous = previousStatsForAlerting.get(oid);
            Integer ifIndex = getIfIndex(oid);
            InterfaceIndexId interfaceIndexId = ifIndex != null ? new InterfaceIndexId(getDeviceSerial(), ifIndex) : null;
            return calculateBitRateFromBytes(current, previous, interfaceIndexId);
        }
        return 0;
    }

    /**
     * Empty string for a null index; null for an index that is not polled.
     */
    public String getInterfaceName(Integer interfaceIndex) {
        return interfaceIndex != null ? polledInterfaceMap.get(interfaceIndex) : "";
    }

    /**
     * Follows the same chain as populateClassStatsMap: policy index to root object index, then to
     * config index, then to policyIdMap. Returns null when any step is missing.
     */
    public Integer getIfIndex(Oid oid) {
        Integer policyId = getPolicyId(oid);
        Integer policyObjectIndex = policyIdToRootPolicyObjectIndexMap.get(policyId);
        Pair<Integer, Integer> policyIdRootObjectIndexPair = ImmutablePair.makePair(policyId, policyObjectIndex);
        Pair<Integer, Integer> configIndexParentIndexPair = objectIndexMap.get(policyIdRootObjectIndexPair);
        Integer policyConfigIndex = configIndexParentIndexPair != null ? configIndexParentIndexPair.getFirst() : null;
        Pair<Integer, Integer> policyIndexConfigIndexPair = ImmutablePair.makePair(policyId, policyConfigIndex);
        Pair<Integer, Integer> ifIndexDirectionPair = policyIdMap.get(policyIndexConfigIndexPair);
        return ifIndexDirectionPair != null ? ifIndexDirectionPair.getFirst() : null;
    }

    /**
     * Decodes the OID octets into a name and looks it up in the reverse map; returns null for an
     * interface that is not polled.
     */
    public Integer getViptelaIfIndexFromIfNameOctets(Oid ifNameOctets) {
        checkNull(ifNameOctets);
        String ifName = parseOidOctetsToString(ifNameOctets);
        return ifNameToIfIndexMap.get(ifName);
    }

    /**
     * Resolves the OID's last part as an object under its policy and returns that node's name, or
     * null when either lookup fails.
     */
    public String getClassName(Oid oid) {
        Pair<Integer, Integer> configIndexParentIndexPair = getConfigIndexParentIndexPair(oid);
        Integer classConfigIndex = configIndexParentIndexPair != null ? configIndexParentIndexPair.getFirst() : null;
        Pair<String, Integer> classNameTypePair = configIndexMap.get(classConfigIndex);
        return classNameTypePair != null ? classNameTypePair.getFirst() : null;
    }

    public String getPolicyNameForQoSClassDrop(Oid oid, Integer parentObjIndex) {
        Integer policyId = getPolicyId(oid);
        return getPolicyName(policyId, parentObjIndex);
    }

    /**
     * Returns 0 rather than null when the object is unknown, matching the default used in
     * populateClassStatsMap.
     */
    public Integer getParentObjIndex(Oid oid) {
        Pair<Integer, Integer> configIndexParentIndexPair = getConfigIndexParentIndexPair(oid);
        return configIndexParentIndexPair != null ? configIndexParentIndexPair.getSecond() : 0;
    }

    /**
     * Uses the same lookup chain as getIfIndex, then maps stored 0 to INPUT, 1 to OUTPUT and a
     * missing entry to null.
     */
    public InterfaceDirection getInterfaceDirection(Oid oid) {
        Integer policyId = getPolicyId(oid);
        Integer policyObjectIndex = policyIdToRootPolicyObjectIndexMap.get(policyId);
        Pair<Integer, Integer> policyIdRootObjectIndexPair = ImmutablePair.makePair(policyId, policyObjectIndex);
        Pair<Integer, Integer> configIndexParentIndexPair = objectIndexMap.get(policyIdRootObjectIndexPair);
        Integer policyConfigIndex = configIndexParentIndexPair != null ? configIndexParentIndexPair.getFirst() : null;
        Pair<Integer, Integer> policyIndexConfigIndexPair = ImmutablePair.makePair(policyId, policyConfigIndex);
        Pair<Integer, Integer> ifIndexDirectionPair = policyIdMap.get(policyIndexConfigIndexPair);
        Integer directionInt = ifIndexDirectionPair != null ? ifIndexDirectionPair.getSecond() : null;
        return directionInt != null ? directionInt == 0 ? INPUT : OUTPUT : null;
    }

    private Pair<Integer, Integer> getConfigIndexParentIndexPair(Oid oid) {
        Integer policyId = getPolicyId(oid);
        Integer objectIndex = oid.last();
        Pair<Integer, Integer> policyIdClassObjectIndexPair = ImmutablePair.makePair(policyId, objectIndex);
        return objectIndexMap.get(policyIdClassObjectIndexPair);
    }

    /**
     * Returns null for an OID of one part or fewer; the lookups built on it then find nothing.
     */
    private Integer getPolicyId(Oid oid) {
        if (oid.size() > 1) {
            return oid.getLast(1);
        }

        return null;
    }

    /**
     * Each setter keeps the passed map itself, replacing what the constructor built, so later
     * updates write into the caller's map.
     */
    public void setObjectIndexMap(Map<Pair<Integer, Integer>, Pair<Integer, Integer>> objectIndexMap) {
        this.objectIndexMap = objectIndexMap;
    }

    public void setPolicyIdMap(Map<Pair<Integer, Integer>, Pair<Integer, Integer>> policyIdMap) {
        this.policyIdMap = policyIdMap;
    }

    public void setConfigIndexMap(Map<Integer, Pair<String, Integer>> configIndexMap) {
        this.configIndexMap = configIndexMap;
    }

    public void setPreviousStatsForAlerting(PollStats previousStatsForAlerting) {
        this.previousStatsForAlerting = previousStatsForAlerting;
    }

    public void setPolicyIdToRootPolicyObjectIndexMap(Map<Integer, Integer> policyIdToRootPolicyObjectIndexMap) {
        this.policyIdToRootPolicyObjectIndexMap = policyIdToRootPolicyObjectIndexMap;
    }

    @Override
    public boolean needsRefreshing() {
        return needsRefreshing;
    }

    /**
     * Asks for a refresh when the POLLING_LIST value differs, by equals, between the previous and
     * current poll. It returns false on error, on the first poll, or when either poll lacks that
     * stat.
     */
    private boolean refreshCheck() {
        if (!hasError() && previousStats != null) {
            StatObject oldStatObject =  previousStats.get(POLLING_LIST);
            StatObject newStatObject = stats.get(POLLING_LIST);
            if (oldStatObject != null && newStatObject != null) {
                Object previousList = oldStatObject.getValue();
                Object currentList = newStatObject.getValue();

                if (!previousList.equals(currentList)) {
                    LOGGER.warn("Refresh called on QoS because current= " + currentList + " and previous= " + previousList);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void createStartPoll(Map<Path<String>, List<FlowStruct>> nodeStructsMap) {
        final List<FlowStruct> rootStructs = getOrCreate(nodeStructsMap, Path.root());
        if (firstStartStop) {
            rootStructs.add(qosPollStartTemplate);
            firstStartStop = false;
        }

        try {
            rootStructs.add(SnmpStoreRecordUtil.createQosPollStartStopRecord(qosPollStartTemplate, true));
        } catch (InvalidDataException ide) {
            LOGGER.error("", ide);
        }
    }

    @Override
    public void createStopPoll(Map<Path<String>, List<FlowStruct>> nodeStructsMap) {
        final List<FlowStruct> rootStructs = getOrCreate(nodeStructsMap, Path.root());
        if (firstStartStop) {
            rootStructs.add(qosPollStartTemplate);
            firstStartStop = false;
        }

        try {
            rootStructs.add(SnmpStoreRecordUtil.createQosPollStartStopRecord(qosPollStartTemplate, false));
        } catch (InvalidDataException ide) {
            LOGGER.error("", ide);
        }
    }

    @Override
    public DataObject.Type getType() {
        return DataObject.Type.QOS;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof QoSDataObject2)) {
            return false;
        }

        QoSDataObject2 qosObject = (QoSDataObject2) obj;
        return Objects.equals(getDeviceSerial(), qosObject.getDeviceSerial());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getDeviceSerial());
    }

    /**
     * Each check is a prefix match on a column OID, so the index parts after the column are
     * ignored.
     */
    private boolean isPrePolicyPackets64(Oid oid) {
        return oid.startsWith(cbQosCMPrePolicyPkt64.getOid());
    }

    private boolean isPrePolicyBytes64(Oid oid) {
        return oid.startsWith(cbQosCMPrePolicyByte64.getOid());
    }

    private boolean isPostPolicyBytes64(Oid oid) {
        return oid.startsWith(cbQosCMPostPolicyByte64.getOid());
    }

    private boolean isDropsBytes64(Oid oid) {
        return oid.startsWith(cbQosCMDropByte64.getOid());
    }

    private boolean isDropsPackets64(Oid oid) {
        return oid.startsWith(cbQosCMDropPkt64.getOid());
    }

    /**
     * Matches the whole class statistics entry, so it is true for every Cisco class column tested
     * above.
     */
    private boolean isClassStatOid(Oid oid) {
        return oid.startsWith(cbQosCMStatsEntry.getOid());
    }

    private boolean isMatchStatementStatOid(Oid oid) {
        return oid.startsWith(cbQosMatchStmtStatsEntry.getOid());
    }

    /**
     * Matches the whole Viptela queue entry, which makeNodeFlowStructs uses to admit rows before
     * the column checks.
     */
    private boolean isViptelaClassStatOid(Oid oid) {
        return oid.startsWith(interfaceQueueEntry.getOid());
    }

    private boolean isViptelaPrePolicyPackets(Oid oid) {
        return oid.startsWith(interfaceQueueQueuedPackets.getOid());
    }

    private boolean isViptelaPrePolicyBytes(Oid oid) {
        return oid.startsWith(interfaceQueueQueuedBytes.getOid());
    }

    private boolean isViptelaPostPolicyBytes(Oid oid) {
        return oid.startsWith(interfaceQueueTxBytes.getOid());
    }

    private boolean isViptelaRedDropBytes(Oid oid) {
        return oid.startsWith(interfaceQueueRedDropBytes.getOid());
    }

    private boolean isViptelaTailDropBytes(Oid oid) {
        return oid.startsWith(interfaceQueueTailDropBytes.getOid());
    }

    private boolean isViptelaRedDropPackets(Oid oid) {
        return oid.startsWith(interfaceQueueRedDropPackets.getOid());
    }

    private boolean isViptelaTailDropPackets(Oid oid) {
        return oid.startsWith(interfaceQueueTailDropPackets.getOid());
    }

    /**
     * Counters and uptimes for one class or queue within a single poll. Boxed fields start at 0,
     * so a column missing from the poll is written as 0 in the record.
     */
    private static class ClassStat {
        private Long prePolicyPackets = 0L;
        private Long prePolicyByte = 0L;
        private Long postPolicyByte = 0L;
        private Long dropPackets = 0L;
        private Long dropByte = 0L;
        private Float dropRate = 0F;
        private Long prePolicyPacketsPollTime = 0L;
        private Long prePolicyBytePollTime = 0L;
        private Long postPolicyBytePollTime = 0L;
        private Long dropBytePollTime = 0L;
        private Long dropPacketsPollTime = 0L;
    }

    /**
     * Matched bytes and the uptime at which they were read for one match statement. matchBytes
     * stays null until populateMatchStatementStatsMap sets it.
     */
    private static class MatchStatementStat {
        private Long matchBytes;
        private long pollTime;

        public Long getMatchBytes() {
            return matchBytes;
        }

        public void setMatchBytes(Long matchBytes) {
            this.matchBytes = matchBytes;
        }

        public long getPollTime() {
            return pollTime;
        }

        public void setPollTime(long pollTime) {
            this.pollTime = pollTime;
        }
    }

}
