/*
 * Turns each poll of the ISIS adjacency table into flow-store records, and raises alerts when a
 * neighbor changes state, drops out or appears between two polls. makeNodeFlowStructs splits the
 * flat polled stats into one map per table column, builds one routing record per complete
 * adjacency, and keys each neighbor by its formatted IP address. Neighbor states are carried
 * across calls in currentStateList and prevStateList: the first successful poll only seeds
 * prevStateList, and each later poll is compared against it. A poll error produces an error record
 * and alert instead, and leaves the stored states as they were.
 */
package com.melritix.lanet.server.poller.data;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.ParseException;
import com.melritix.epic.Path;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.tech.alert.store.AlertFlexRecordHelper;
import com.melritix.lanet.commons.core.tech.alert.store.TemporaryEnums;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.mib.CiscoIetfIsisMib;
import com.melritix.lanet.commons.remote.dto.routing.ISISNeighborState;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
import com.melritix.lanet.server.core.tech.routing.RoutingNeighborsChangeCalculator;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreRecordUtil;
import com.melritix.lanet.server.poller.domain.StatObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.OctetString;

/**
 * Equality and hashing use only the device serial, so two instances for the same device are equal
 * whatever neighbor state they hold.
 */
public class ISISDataObject2 extends DataObject {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Filled during one successful call and emptied at its end; prevStateList keeps the pairs from
     * the last successful poll for the next comparison.
     */
    private List<Pair<String, ISISNeighborState>> currentStateList = new ArrayList<>();
    private List<Pair<String, ISISNeighborState>> prevStateList = new ArrayList<>();
    /**
     * Stays false until one successful, non-error poll has been stored, so the first poll never
     * raises added-neighbor alerts for every existing adjacency.
     */
    private boolean firstSampleComplete = false;
    private final Template isisRoutingTemplate = SnmpStoreTemplates.ISIS_ROUTING_TEMPLATE.createTemplate(491);
    private final Template isisPollErrorTemplate = SnmpStoreTemplates.ISIS_ROUTING_POLL_ERROR_TEMPLATE.createTemplate(492);
    /**
     * The two templates go into the root list only once, on the first enabled call, ahead of any
     * record built from them; later calls send records only.
     */
    private boolean first = true;
    private static final List<Oid> isisNeighborList;

    static {
        // Column prefixes of the adjacency tables; the loop in makeNodeFlowStructs files every
        // polled OID under the first of these it starts with, one map per column.
        isisNeighborList = new ArrayList<>(Arrays.asList(new Oid[] {
            CiscoIetfIsisMib.ciiISAdjNeighSysType.getOid(),
            CiscoIetfIsisMib.ciiISAdjState.getOid(),
            CiscoIetfIsisMib.ciiISAdjHoldTimer.getOid(),
            CiscoIetfIsisMib.ciiISAdjLastUpTime.getOid(),
            CiscoIetfIsisMib.ciiISAdjNeighSysID.getOid(),
            CiscoIetfIsisMib.ciiISAdjUsage.getOid(),
            CiscoIetfIsisMib.ciiISAdjNeighSNPAAddress.getOid(),
            CiscoIetfIsisMib.ciiISAdjIPAddrAddress.getOid(),
            CiscoIetfIsisMib.ciiISAdjIPAddrType.getOid()
        }));
    }

    /**
     * Assigned only when a poll is compared with the previous one, so all three stay null until
     * the second successful poll; volatile so a getter on another thread sees the latest
     * assignment.
     */
    private volatile ImmutableList<Pair<String, Pair<ISISNeighborState, ISISNeighborState>>> changedList;
    private volatile ImmutableList<Pair<String, ISISNeighborState>> missingList;
    private volatile ImmutableList<Pair<String, ISISNeighborState>> addedList;

    public ISISDataObject2(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public Map<Path<String>, List<FlowStruct>> makeNodeFlowStructs() {
        clearAlerts();
        // One timestamp shared by every state-change alert of this call; the error alert uses the
        // time the error was recorded instead.
        long timestamp = System.currentTimeMillis();
        Map<Path<String>, List<FlowStruct>> structMap = new HashMap<>();
        List<FlowStruct> rootStructs = getOrCreate(structMap, Path.root());
        if (super.isEnabled()) {
            if (this.first) {
                rootStructs.add(this.isisRoutingTemplate);
                rootStructs.add(this.isisPollErrorTemplate);
                this.first = false;
            }
            if (hasError()) {
                // The error record and the alert are both built; a failure building the record is
                // only logged and the alert is still raised.
                int errorCode = 1;
                String pollErrorMessage = stats.getErrorMessage();
                try {
                    rootStructs.add(SnmpStoreRecordUtil.createIsisPollErrorRecord(this.isisPollErrorTemplate, errorCode, pollErrorMessage));
                } catch (InvalidDataException ide) {
                    LOGGER.error("", ide);
                }
                // The alert is stamped with the time held in the stats for the error, not with the
                // time of this call.
                long errorTimestamp = stats.getErrorTime();
                DataRecord alertRecord = AlertFlexRecordHelper.generateAdjacencyPollingErrorRecord(
                                getDeviceSerial(),
                                TemporaryEnums.RoutingProtocolType.ISIS,
                                getErrorMessage(),
                                getDeviceHostName(),
                                getDeviceAddress().format());
                addAlert(Triggers.ADJACENCY_POLLING_ERROR.getId(),
                        AlertDirection.UP,
                        errorTimestamp,
                        alertRecord,
                        this.getDeviceHostName(),
                        this.getDeviceAddress(),
                        "ISIS",
                        getErrorMessage());
            } else {
                //reorganize the map into something more manageable
                Map<Oid, Map<Oid, StatObject>> isisMap = new HashMap<Oid, Map<Oid, StatObject>>();
                // Each polled OID that starts with a column prefix is stored under the rest of its
                // OID, the row index: a polled OID made of the prefix followed by 3.7 lands under
                // key 3.7 in that column's map. Every stat key is scanned once per column.
                for (Oid oid : isisNeighborList) {
                    Map<Oid, StatObject> oidValuesMap = new HashMap<Oid, StatObject>();
                    for (Oid ioid : stats.keySet()) {
                        if (ioid.startsWith(oid)) {
                            Oid subOid = ioid.subOid(oid.size(), ioid.size());
                            oidValuesMap.put(subOid, stats.get(ioid));
                        }
                    }
                    // Every column gets a map, empty if nothing matched, so the lookups below
                    // never return null.
                    isisMap.put(oid, oidValuesMap);
                }

                Map<Oid, StatObject> systemType = isisMap.get(CiscoIetfIsisMib.ciiISAdjNeighSysType.getOid());
                Map<Oid, StatObject> state = isisMap.get(CiscoIetfIsisMib.ciiISAdjState.getOid());
                Map<Oid, StatObject> holdTimer = isisMap.get(CiscoIetfIsisMib.ciiISAdjHoldTimer.getOid());
                Map<Oid, StatObject> lastUpdate = isisMap.get(CiscoIetfIsisMib.ciiISAdjLastUpTime.getOid());
                Map<Oid, StatObject> systemId = isisMap.get(CiscoIetfIsisMib.ciiISAdjNeighSysID.getOid());
                Map<Oid, StatObject> systemUsage = isisMap.get(CiscoIetfIsisMib.ciiISAdjUsage.getOid());
                Map<Oid, StatObject> snpaAddress = isisMap.get(CiscoIetfIsisMib.ciiISAdjNeighSNPAAddress.getOid());
                Map<Oid, StatObject> ipAddress = isisMap.get(CiscoIetfIsisMib.ciiISAdjIPAddrAddress.getOid());
                Map<Oid, StatObject> ipAddressType = isisMap.get(CiscoIetfIsisMib.ciiISAdjIPAddrType.getOid());

                Long adjNeighSysType = null;
                Long adjState = null;
                Long adjHoldTimer = null;
                Long adjLastUpTime = null;
                String adjNeighSysId = null;
                Long adjUsage = null;
                String adjNeighSnpaAddress = null;
                Long adjIpAddrType = null;
                // Maps a neighbor's formatted address to its values in a fixed order: system type,
                // state, hold timer, last up time, system ID, usage, SNPA address, address type;
                // the alert loops read them back by these positions 0 to 7.
                Map<String, Object[]> adjValues = new HashMap<>();

                //go through all the polled adjacencies
                for (Oid rOid : systemType.keySet()) {
                    StatObject systemTypeStat = systemType.get(rOid);
                    StatObject stateStat = state.get(rOid);
                    StatObject holdTimerStat = holdTimer.get(rOid);
                    StatObject lastUpdateStat = lastUpdate.get(rOid);
                    StatObject systemIdStat = systemId.get(rOid);
                    StatObject systemUsageStat = systemUsage.get(rOid);
                    StatObject snpaAddresStats = snpaAddress.get(rOid);

                    StatObject ipAddressStats = null;
                    StatObject ipAddressTypeStats = null;
                    Set<Oid> keySet = ipAddress.keySet();
                    // The address table's keys begin with the adjacency's row index and carry more
                    // parts, so the first key starting with it is taken; with several addresses
                    // for one adjacency, which one wins depends on hash map order.
                    for (Oid oidKey : keySet) {
                        if (oidKey.startsWith(rOid)) {
                            ipAddressStats = ipAddress.get(oidKey);
                            ipAddressTypeStats = ipAddressType.get(oidKey);
                            break;
                        }
                    }

                    // A row missing any column yields no record and no state, so a neighbor that
                    // was present last time is then counted as absent in this poll.
                    if (systemTypeStat == null || stateStat == null || holdTimerStat == null
                            || lastUpdateStat == null || systemIdStat == null
                            || systemUsageStat == null || snpaAddresStats == null
                            || ipAddressStats == null || ipAddressTypeStats == null) {
                        continue;
                    }

                    // The casts expect the numeric columns as Long and system ID and SNPA as
                    // String; any other value type throws ClassCastException out of this method.
                    adjNeighSysType = (Long) systemTypeStat.getValue();
                    adjState = (Long) stateStat.getValue();
                    adjHoldTimer = (Long) holdTimerStat.getValue();
                    adjLastUpTime = (Long) lastUpdateStat.getValue();
                    adjNeighSysId = (String) systemIdStat.getValue();
                    adjUsage = (Long) systemUsageStat.getValue();
                    adjNeighSnpaAddress = (String) snpaAddresStats.getValue();
                    adjIpAddrType = (Long) ipAddressTypeStats.getValue();
                    // The address is taken through toString, so it works whatever type the address
                    // value arrived as.
                    String adjIpAddrAddress = ipAddressStats.getValue().toString();

                    try {
                        rootStructs.add(SnmpStoreRecordUtil.createIsisRoutingDataRecord(this.isisRoutingTemplate, adjNeighSysType.intValue(), adjState.intValue(),
                                        adjHoldTimer.intValue(), adjLastUpTime.intValue(), adjNeighSysId.trim(),
                                        adjUsage.intValue(), adjNeighSnpaAddress.trim(), adjIpAddrAddress.trim(),
                                        adjIpAddrType.intValue()));
                    } catch (InvalidDataException ide) {
                        // A neighbor whose record cannot be built is still tracked for state
                        // changes below.
                        LOGGER.error("", ide);
                    }

                    int stateValue = adjState.intValue();
                    ISISNeighborState isisState = ISISNeighborState.getEnumForValue(stateValue);

                    String ipAddressValue = adjIpAddrAddress;
                    Ipv4Address ipa = null;
                    // The address type is read from its text as a number; only type 1 is handled
                    // as IPv4, other types keep the raw text as the neighbor key.
                    Float ipAddressTypeValue = Float.parseFloat(ipAddressTypeStats.getValue().toString());
                    if (ipAddressTypeValue == 1) {
                        try {
                            // Dotted text is tried first; if that fails, colon-separated hex
                            // octets are tried, so "0a:00:00:01" becomes 10.0.0.1. If both fail,
                            // the raw text is kept.
                            ipa = Ipv4Address.parse(ipAddressValue);
                        } catch (ParseException e) {
                            try {
                                OctetString os = OctetString.fromHexString(ipAddressValue, ':');
                                ipa = new Ipv4Address(os.getValue());
                            } catch (Exception ex) {
                                /*
                                 * it's not really a hex string at all, it came as
                                 * good old human-readable text
                                 */
                                ipAddressValue = ipAddressStats.getValue().toString();
                            }
                        }
                    }

                    String formattedIp;
                    if (ipa == null) {
                        formattedIp = ipAddressValue;
                    } else {
                        formattedIp = ipa.format();
                    }
                    // Two adjacencies with the same formatted address both enter the state list,
                    // but adjValues keeps only the values of the later one.
                    currentStateList.add(ImmutablePair.makePair(formattedIp, isisState));
                    adjValues.put(formattedIp, new Object[] {adjNeighSysType, adjState, adjHoldTimer, adjLastUpTime,
                                    adjNeighSysId, adjUsage, adjNeighSnpaAddress, adjIpAddrType});

                }
                RoutingNeighborsChangeCalculator calculator = new RoutingNeighborsChangeCalculator();
                if (this.firstSampleComplete) {
                    // Added neighbors come from the same missing-neighbor calculation with the
                    // lists swapped: those in this poll that were absent from the previous one.
                    changedList = calculator.calculateChangedISISNeighbors(prevStateList, currentStateList);
                    missingList = calculator.calculateMissingISISNeighbors(prevStateList, currentStateList);
                    addedList = calculator.calculateMissingISISNeighbors(currentStateList, prevStateList);
                    for (Pair<String, Pair<ISISNeighborState, ISISNeighborState>> changedNeighbor : changedList) {
                        // Only the neighbor address and the states come from the changed entry.
                        // The other values are those polled for that neighbor in the loop above.
                        Object[] adj = adjValues.get(changedNeighbor.getFirst());
                        // The record gets the first state of the changed pair, while position 1 of
                        // the array carries the state polled now.
                        DataRecord alertRecord = AlertFlexRecordHelper.generateIsisRecord(
                                        getDeviceSerial(),
                                        changedNeighbor.getSecond().getFirst(),
                                        ((Long) adj[0]).intValue(),
                                        ((Long) adj[1]).intValue(),
                                        ((Long) adj[2]).intValue(),
                                        ((Long) adj[3]).intValue(),
                                        ((String) adj[4]).trim(),
                                        ((Long) adj[5]).intValue(),
                                        ((String) adj[6]).trim(),
                                        changedNeighbor.getFirst(),
                                        ((Long) adj[7]).intValue());

                        // All three kinds of change use the same trigger and direction; the last
                        // argument joins the pair's two states with " TO ".
                        addAlert(Triggers.EIGRP_OSPF_ISIS_STATE_CHANGE.getId(),
                                AlertDirection.UP,
                                timestamp,
                                alertRecord,
                                this.getDeviceHostName(),
                                this.getDeviceAddress(),
                                "ISIS",
                                changedNeighbor.getFirst(),
                                "",
                                changedNeighbor.getSecond().getFirst().toString() + " TO " + changedNeighbor.getSecond().getSecond().toString());

                    }
                    for (Pair<String, ISISNeighborState> missingNeighbor : missingList) {
                        // A dropped neighbor has no values in this poll, so only its address goes
                        // into the drop record.
                        DataRecord alertRecord = AlertFlexRecordHelper.generateAdjacencyDropRecord(
                                        getDeviceSerial(),
                                        TemporaryEnums.RoutingProtocolType.ISIS,
                                        missingNeighbor.getFirst());

                        addAlert(Triggers.EIGRP_OSPF_ISIS_STATE_CHANGE.getId(),
                                AlertDirection.UP,
                                timestamp,
                                alertRecord,
                                this.getDeviceHostName(),
                                this.getDeviceAddress(),
                                "ISIS",
                                missingNeighbor.getFirst(),
                                "",
                                "neighbor adjacency dropped");
                    }
                    for (Pair<String, ISISNeighborState> addedNeighbor : addedList) {
                        // Added neighbors are taken from this poll's state list, and every entry
                        // there also has an entry in adjValues.
                        Object[] adj = adjValues.get(addedNeighbor.getFirst());
                        DataRecord alertRecord = AlertFlexRecordHelper.generateIsisRecord(
                                        getDeviceSerial(),
                                        addedNeighbor.getSecond(),
                                        ((Long) adj[0]).intValue(),
                                        ((Long) adj[1]).intValue(),
                                        ((Long) adj[2]).intValue(),
                                        ((Long) adj[3]).intValue(),
                                        ((String) adj[4]).trim(),
                                        ((Long) adj[5]).intValue(),
                                        ((String) adj[6]).trim(),
                                        addedNeighbor.getFirst(),
                                        ((Long) adj[7]).intValue());

                        addAlert(Triggers.EIGRP_OSPF_ISIS_STATE_CHANGE.getId(),
                                AlertDirection.UP,
                                timestamp,
                                alertRecord,
                                this.getDeviceHostName(),
                                this.getDeviceAddress(),
                                "ISIS",
                                addedNeighbor.getFirst(),
                                "",
                                addedNeighbor.getFirst() + " neighbor adjacency established");
                    }
                } else {
                    //First population of series -- don't do anything but store current values
                    this.firstSampleComplete = true;
                }
                // The copy must come before the clear: prevStateList becomes this poll's list, and
                // currentStateList starts empty for the next call.
                this.prevStateList.clear();
                this.prevStateList.addAll(this.currentStateList);
                this.currentStateList.clear();
            }
        }
        // The flag is raised whenever anything was added, including the templates alone on the
        // first call or just an error record; a disabled object adds nothing and raises none.
        if (!rootStructs.isEmpty()) {
            addNotificationFlag(FlowStoreInsertionEvent.Type.ROUTING_CHANGE);
        }
        return structMap;
    }

    @Override
    public boolean needsRefreshing() {
        // Always false, whatever has been polled.
        return false;
    }

    public ImmutableList<Pair<String, Pair<ISISNeighborState, ISISNeighborState>>> getChangedList() {
        // Null until the second successful poll; afterwards the result of the latest comparison,
        // kept through later error polls.
        return changedList;
    }

    public ImmutableList<Pair<String, ISISNeighborState>> getMissingList() {
        return missingList;
    }

    public ImmutableList<Pair<String, ISISNeighborState>> getAddedList() {
        return addedList;
    }

    @Override
    public Type getType() {
        return Type.ROUTING_PROCESS_ISIS;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (! (obj instanceof ISISDataObject2)) {
            return false;
        }
        ISISDataObject2 isisDataObject = (ISISDataObject2) obj;
        // Only the device serial is compared, matching hashCode below.
        return Objects.equals(getDeviceSerial(), isisDataObject.getDeviceSerial());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getDeviceSerial());
    }
}
