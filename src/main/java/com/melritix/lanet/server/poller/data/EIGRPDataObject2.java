/*
 * Turns one SNMP poll of a device's EIGRP peer table into flow-store records and neighbor up/down
 * alerts. makeNodeFlowStructs takes the inherited polled stats and groups their values by
 * peer-table column. It joins the columns by row index and emits one routing record for each
 * complete row. It then compares this poll's peer addresses with the previous successful poll's to
 * raise established and dropped alerts. A failed poll instead yields an error record and a
 * polling-error alert, and leaves the neighbor baseline as it was. The neighbor lists and the
 * first-sample flag persist between calls, so each call builds on the one before.
 */
package com.melritix.lanet.server.poller.data;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ParseException;
import com.melritix.epic.Path;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.IpAddressStringParser;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.tech.alert.store.AlertFlexRecordHelper;
import com.melritix.lanet.commons.core.tech.alert.store.TemporaryEnums;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.mib.CiscoEigrpMib;
import com.melritix.lanet.commons.remote.dto.routing.EIGRPNeighborState;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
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

public class EIGRPDataObject2 extends DataObject {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Peer addresses from the last successful poll, used as the baseline for the added and dropped
     * set differences.
     */
    private List<String> prevNeighborList = new ArrayList<>();
    /**
     * Filled while walking the rows of the current poll, then copied into prevNeighborList and
     * cleared, so it is empty between calls.
     */
    private List<String> currentNeighborList = new ArrayList<>();

    /**
     * Stays false until one successful poll has set the baseline. Until then no add or drop alerts
     * are raised, because every peer would look newly added.
     */
    private boolean firstSampleComplete = false;

    /**
     * Results of the latest comparison, exposed through the getters below. Both are null until the
     * second successful poll, and volatile makes each newly assigned set visible to other threads.
     */
    private volatile Set<String> addedNeighbors;
    private volatile Set<String> droppedNeighbors;

    /**
     * Both templates are added to the output once, on the first enabled call, and every later
     * record is built from these same instances.
     */
    private final Template eigrpRoutingTemplate = SnmpStoreTemplates.EIGRP_ROUTING_TEMPLATE.createTemplate(485);
    private final Template eigrpPollErrorTemplate = SnmpStoreTemplates.EIGRP_ROUTING_POLL_ERROR_TEMPLATE.createTemplate(486);
    /**
     * Set to false once the templates have been emitted.
     */
    private boolean first = true;

    /**
     * Peer-table column OIDs to gather. A polled OID under one of these prefixes is one cell of
     * that column, and the rest of the OID is the row index.
     */
    private static final List<Oid> eigrpNeighborList = new ArrayList<>(Arrays.asList(
            CiscoEigrpMib.cEigrpPeerAddrType.getOid(),
            CiscoEigrpMib.cEigrpPeerAddr.getOid(),
            CiscoEigrpMib.cEigrpPeerifIndex.getOid(),
            CiscoEigrpMib.cEigrpHoldTime.getOid(),
            CiscoEigrpMib.cEigrpUpTime.getOid(),
            CiscoEigrpMib.cEirgpSrtt.getOid(),
            CiscoEigrpMib.cEirgpRto.getOid(),
            CiscoEigrpMib.cEirgPktsEnqueued.getOid()));

    public EIGRPDataObject2(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public Map<Path<String>, List<FlowStruct>> makeNodeFlowStructs() {
        clearAlerts();
        Map<Path<String>, List<FlowStruct>> structMap = new HashMap<>();
        // Every struct, whether template, record or error record, goes under the root path.
        List<FlowStruct> rootStructs = getOrCreate(structMap, Path.root());

        // When disabled, the root list stays empty and no notification flag is set. The neighbor
        // lists and flags are also left untouched.
        if (super.isEnabled()) {
            if (first) {
                rootStructs.add(eigrpRoutingTemplate);
                rootStructs.add(eigrpPollErrorTemplate);
                first = false;
            }

            // The neighbor lists are not touched on error, so a failed poll is not read as every
            // neighbor dropping. The next good poll is compared with the last good one.
            if (hasError()) {
                int errorCode = 1;
                String pollErrorMessage = stats.getErrorMessage();

                try {
                    rootStructs.add(SnmpStoreRecordUtil.createEigrpPollErrorRecord(
                            eigrpPollErrorTemplate, errorCode, pollErrorMessage));
                } catch (InvalidDataException ide) {
                    // A failed error record is only logged, and the polling-error alert below is
                    // still raised.
                    LOGGER.error("", ide);
                }

                long timestamp = stats.getErrorTime();
                DataRecord alertRecord = AlertFlexRecordHelper.generateAdjacencyPollingErrorRecord(getDeviceSerial(),
                        TemporaryEnums.RoutingProtocolType.EIGRP, getErrorMessage(), getDeviceHostName(), getDeviceAddress().format());
                addAlert(Triggers.ADJACENCY_POLLING_ERROR.getId(), AlertDirection.UP, timestamp, alertRecord,
                        getDeviceHostName(), getDeviceAddress(), "EIGRP", getErrorMessage());

            } else {
                // eigrp peer neighbors oids
                Map<Oid, Map<Oid, StatObject>> eigrpMap = new HashMap<>();
                // For example, if a column OID has 14 components and the polled key has 16 under
                // it, the last 2 components become the row key. Every column gets a map, even an
                // empty one, so the lookups below never return null.
                for (Oid oid : eigrpNeighborList) {
                    Map<Oid, StatObject> oidValuesMap = new HashMap<>();
                    for (Oid ioid : stats.keySet()) {
                        if (ioid.startsWith(oid)) {
                            Oid subOid = ioid.subOid(oid.size(), ioid.size());
                            oidValuesMap.put(subOid, stats.get(ioid));
                        }
                    }
                    eigrpMap.put(oid, oidValuesMap);
                }

                Map<Oid, StatObject> neighborAddrTypes = eigrpMap.get(CiscoEigrpMib.cEigrpPeerAddrType.getOid());
                Map<Oid, StatObject> neighbors = eigrpMap.get(CiscoEigrpMib.cEigrpPeerAddr.getOid());
                Map<Oid, StatObject> indexes = eigrpMap.get(CiscoEigrpMib.cEigrpPeerifIndex.getOid());
                Map<Oid, StatObject> holdTimes = eigrpMap.get(CiscoEigrpMib.cEigrpHoldTime.getOid());
                Map<Oid, StatObject> upTimes = eigrpMap.get(CiscoEigrpMib.cEigrpUpTime.getOid());
                Map<Oid, StatObject> srtts = eigrpMap.get(CiscoEigrpMib.cEirgpSrtt.getOid());
                Map<Oid, StatObject> rtos = eigrpMap.get(CiscoEigrpMib.cEirgpRto.getOid());
                Map<Oid, StatObject> pktsEnq = eigrpMap.get(CiscoEigrpMib.cEirgPktsEnqueued.getOid());

                // These are reused for each row and overwritten each time. Per-row copies go into
                // neighborRows so alerts use their own row's values, not the last row's.
                int addressType = 0;
                Long peerIfIndex = null, holdTime = null;
                String upTime = null;
                Long retransmissionTimeOut = null, packetsEnqueued = null, smoothRtt = null;
                // Keyed by formatted peer address. If two rows give the same address, the later
                // row wins, while currentNeighborList holds the address twice.
                Map<String, Object[]> neighborRows = new HashMap<>();

                // Rows are driven by the peer-address column, so a row index found only in other
                // columns is ignored.
                for (Oid rOid : neighbors.keySet()) {
                    StatObject neighborAddressTypeStat = neighborAddrTypes.get(rOid);
                    StatObject neighborAddressStat = neighbors.get(rOid);
                    StatObject indexStat = indexes.get(rOid);
                    StatObject holdTimeStat = holdTimes.get(rOid);
                    StatObject upTimeStat = upTimes.get(rOid);
                    StatObject srttStat = srtts.get(rOid);
                    StatObject rtoStat = rtos.get(rOid);
                    StatObject qCntStat = pktsEnq.get(rOid);

                    // A row missing any column is skipped entirely: no record is built and the
                    // peer is not listed. A known peer whose row comes back partial is therefore
                    // reported as dropped.
                    if (neighborAddressTypeStat == null
                            || neighborAddressStat == null
                            || indexStat == null
                            || holdTimeStat == null
                            || upTimeStat == null
                            || srttStat == null
                            || rtoStat == null
                            || qCntStat == null) {
                        LOGGER.error("EIGRP field is null: "
                                + " " + neighborAddressTypeStat
                                + " " + neighborAddressStat
                                + " " + indexStat
                                + " " + holdTimeStat
                                + " " + upTimeStat
                                + " " + srttStat
                                + " " + rtoStat
                                + " " + qCntStat);
                        continue;
                    }

                    // The numeric columns are expected to arrive as Long values, and these casts
                    // depend on that.
                    addressType = ((Long)neighborAddressTypeStat.getValue()).intValue();

                    String peerAddress;

                    String rawNeighborAddress = neighborAddressStat.getValue().toString();

                    // fall back to the raw octet string when it can't be parsed as an address
                    try {
                        // The address type chooses how the octet string is decoded.
                        IpAddress ipa = IpAddressStringParser.parseSnmpOctetString(addressType, rawNeighborAddress);
                        peerAddress = ipa.format();
                    } catch (ParseException e) {
                        LOGGER.info("unable to parse eigrp peer"
                                        + " - type: " + addressType
                                        + " address: " + rawNeighborAddress
                                        + " device: " + getDeviceSystemName() + " (" + getDeviceAddress().format() + ")");
                        // The fallback keeps the row, so the neighbor is still recorded, tracked
                        // and alerted under its raw string.
                        peerAddress = neighborAddressStat.getValue().toString();
                    }

                    peerIfIndex = (Long)indexStat.getValue();
                    holdTime = (Long)holdTimeStat.getValue();
                    upTime = upTimeStat.getValue().toString();
                    smoothRtt = (Long)srttStat.getValue();
                    retransmissionTimeOut = (Long)rtoStat.getValue();
                    packetsEnqueued = (Long)qCntStat.getValue();

                    // A record that fails validation is only logged. The neighbor is still counted
                    // below, so alerting does not depend on the record.
                    try {
                        rootStructs.add(SnmpStoreRecordUtil.createEigrpRoutingDataRecord(eigrpRoutingTemplate,
                                addressType, peerAddress, peerIfIndex.intValue(), holdTime.intValue(), upTime,
                                smoothRtt.intValue(), retransmissionTimeOut.intValue(), packetsEnqueued.intValue()));
                    } catch (InvalidDataException ide) {
                        LOGGER.error("", ide);
                    }
                    currentNeighborList.add(peerAddress);
                    neighborRows.put(peerAddress, new Object[] {addressType, peerIfIndex, holdTime, upTime,
                            smoothRtt, retransmissionTimeOut, packetsEnqueued});
                }
                if (firstSampleComplete) {
                    //alerts are  generated from values in the 'last' variables, hence currentAddress/neighbor address is used
                    addedNeighbors = CollectionUtils.setDifference(currentNeighborList, prevNeighborList);

                    for (String addedNeighborAddress : addedNeighbors) {
                        // The address type, ifIndex, hold time and other values here come from
                        // this neighbor's own row. The row exists because an added neighbor is
                        // listed only after its row passed the null check.
                        Object[] row = neighborRows.get(addedNeighborAddress);
                        // row[0] holds an Integer because addressType was an int when the array
                        // was built. The other numeric slots hold Long values.
                        DataRecord alertRecord = AlertFlexRecordHelper.generateEigrpRecord(getDeviceSerial(),
                                EIGRPNeighborState.UP, (Integer) row[0], addedNeighborAddress, ((Long) row[1]).intValue(),
                                ((Long) row[2]).intValue(), (String) row[3], ((Long) row[4]).intValue(),
                                ((Long) row[5]).intValue(), ((Long) row[6]).intValue());
                        // The alert time is the clock at evaluation, not a poll time. The error
                        // branch, by contrast, uses stats.getErrorTime().
                        addAlert(Triggers.EIGRP_OSPF_ISIS_STATE_CHANGE.getId(), AlertDirection.UP, System.currentTimeMillis(),
                                alertRecord, getDeviceHostName(), getDeviceAddress(),"EIGRP",
                                addedNeighborAddress, "", " neighbor adjacency established");
                    }

                    droppedNeighbors = CollectionUtils.setDifference(prevNeighborList, currentNeighborList);

                    for (String droppedNeighborAddress : droppedNeighbors) {
                        // A dropped neighbor has no row in this poll, so only its address goes
                        // into the record.
                        DataRecord alertRecord = AlertFlexRecordHelper.generateAdjacencyDropRecord(getDeviceSerial(),
                                TemporaryEnums.RoutingProtocolType.EIGRP, droppedNeighborAddress);
                        addAlert(Triggers.EIGRP_OSPF_ISIS_STATE_CHANGE.getId(), AlertDirection.UP, System.currentTimeMillis(),
                                alertRecord, getDeviceHostName(), getDeviceAddress(),"EIGRP", droppedNeighborAddress, "", "neighbor adjacency dropped");
                    }
                } else {
                    // The first successful poll only sets the baseline, which is copied just
                    // below.
                    firstSampleComplete = true;
                }

                // The copy must happen before the clear, because clearing first would leave an
                // empty baseline and report every neighbor as added next time.
                prevNeighborList.clear();
                prevNeighborList.addAll(currentNeighborList);
                currentNeighborList.clear();
            }
        }

        // This also holds when the list carries only templates or an error record, so the first
        // enabled call always sets the flag.
        if (!rootStructs.isEmpty()) {
            addNotificationFlag(FlowStoreInsertionEvent.Type.ROUTING_CHANGE);
        }
        return structMap;
    }

    @Override
    public boolean needsRefreshing() {
        // Always false, so this object never asks to be refreshed.
        return false;
    }

    @Override
    public Type getType() {
        return Type.ROUTING_PROCESS_EIGRP;
    }

    public Set<String> getAddedNeighbors() {
        return addedNeighbors;
    }

    public Set<String> getDroppedNeighbors() {
        return droppedNeighbors;
    }

    /**
     * Equality uses only the device serial, so two objects for the same device are equal whatever
     * their neighbor state. hashCode matches this.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EIGRPDataObject2)) {
            return false;
        }
        EIGRPDataObject2 eigrpDataObject = (EIGRPDataObject2) obj;
        return Objects.equals(getDeviceSerial(), eigrpDataObject.getDeviceSerial());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getDeviceSerial());
    }
}
