/*
 * Holds SNMP interface counters and per-queue statistics for a switch port, and builds the task
 * that refreshes them. The task first reads twelve standard interface counters in one get. It then
 * walks the Cisco queue drop column and the CoS-to-queue tables for this ifIndex on the same
 * target. Both queue reads fill the rx and tx maps keyed by (queue, threshold), so the drops and
 * mapped CoS values for one queue end up in a single QueueStats entry.
 */
package com.melritix.lanet.cbqosviewer.routerimage.inter;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.SnmpException;
import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.RouterStatsObject;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpResponseProcessor;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveTask;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;
import com.melritix.lanet.server.device.vendor.CiscoSnmpOID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.TimeTicks;

public class BaseSwitchInterfaceStats extends InterfaceStats {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Each counter stays NOT_RETRIEVED until the first response is processed. After that it holds
     * either a parsed value or RETRIEVAL_ERROR.
     */
    protected MibViewerValue<TimeTicks> lastStatusChangeTime = MibViewerValue.NOT_RETRIEVED;
    protected MibViewerValue<Long> inBytes = MibViewerValue.NOT_RETRIEVED;
    protected MibViewerValue<Long> inUPkts = MibViewerValue.NOT_RETRIEVED;
    protected MibViewerValue<Long> inNUPkts = MibViewerValue.NOT_RETRIEVED;
    protected MibViewerValue<Long> inDiscards = MibViewerValue.NOT_RETRIEVED;
    protected MibViewerValue<Long> inErrors = MibViewerValue.NOT_RETRIEVED;
    protected MibViewerValue<Long> inUnknownProtocol = MibViewerValue.NOT_RETRIEVED;
    protected MibViewerValue<Long> outBytes = MibViewerValue.NOT_RETRIEVED;
    protected MibViewerValue<Long> outUPkts = MibViewerValue.NOT_RETRIEVED;
    protected MibViewerValue<Long> outNUPkts = MibViewerValue.NOT_RETRIEVED;
    protected MibViewerValue<Long> outDiscards = MibViewerValue.NOT_RETRIEVED;
    protected MibViewerValue<Long> outQueueLength = MibViewerValue.NOT_RETRIEVED;

    /**
     * Both maps are keyed by (queue, threshold) and stay null until getRefreshStatsTask is first
     * called.
     */
    protected Map<Pair<Integer, Integer>, QueueStats> txQueueStats;
    protected Map<Pair<Integer, Integer>, QueueStats> rxQueueStats;

    public BaseSwitchInterfaceStats(InstanceIdentifier identifier) {
        super(identifier);
    }

    public MibViewerValue<TimeTicks> getLastStatusChangeTime() {
        return lastStatusChangeTime;
    }

    public MibViewerValue<Long> getInBytes() {
        return inBytes;
    }

    public MibViewerValue<Long> getInDiscards() {
        return inDiscards;
    }

    public MibViewerValue<Long> getInErrors() {
        return inErrors;
    }

    public MibViewerValue<Long> getInNUPkts() {
        return inNUPkts;
    }

    public MibViewerValue<Long> getInUnknownProtocol() {
        return inUnknownProtocol;
    }

    public MibViewerValue<Long> getInUPkts() {
        return inUPkts;
    }

    public MibViewerValue<Long> getOutBytes() {
        return outBytes;
    }

    public MibViewerValue<Long> getOutDiscards() {
        return outDiscards;
    }

    public MibViewerValue<Long> getOutNUPkts() {
        return outNUPkts;
    }

    public MibViewerValue<Long> getOutQueueLength() {
        return outQueueLength;
    }

    public MibViewerValue<Long> getOutUPkts() {
        return outUPkts;
    }

    public Map<Pair<Integer, Integer>, QueueStats> getTxQueueStats() {
        return txQueueStats;
    }

    public Map<Pair<Integer, Integer>, QueueStats> getRxQueueStats() {
        return rxQueueStats;
    }

    @Override
    public SnmpRetrieveTask<RouterStatsObject> getRefreshStatsTask() {
        // The object index holds the ifIndex as text, so a non-numeric value throws
        // NumberFormatException here, before any task exists.
        int index = Integer.parseInt(instanceIdentifier.getObjectIndex().getValue());
        // New maps are made when a task is built, not on each run, so a task that runs twice adds
        // into the same maps.
        txQueueStats = new HashMap<>();
        rxQueueStats = new HashMap<>();

        // This order fixes the positions read in processResponse: ifLastChange is result 0 and
        // ifOutQLen is result 11. Each column OID gets the ifIndex appended, so for index 10 the
        // ifInOctets request ends in .10.
        List<Oid> requestList = Arrays.asList(
                SnmpValues.ifLastChange.getOid().append(index),
                SnmpValues.ifInOctets.getOid().append(index),
                SnmpValues.ifInUcastPkts.getOid().append(index),
                SnmpValues.ifInNUcastPkts.getOid().append(index),
                SnmpValues.ifInDiscards.getOid().append(index),
                SnmpValues.ifInErrors.getOid().append(index),
                SnmpValues.ifInUnknownProtos.getOid().append(index),
                SnmpValues.ifOutOctets.getOid().append(index),
                SnmpValues.ifOutUcastPkts.getOid().append(index),
                SnmpValues.ifOutNUcastPkts.getOid().append(index),
                SnmpValues.ifOutDiscards.getOid().append(index),
                SnmpValues.ifOutQLen.getOid().append(index)
        );

        // The request list and ifIndex are captured when the task is built and reused on every
        // run.
        return new SnmpRetrieveTask<RouterStatsObject>(this) {
            @Override
            public void run(SnmpTarget target) throws Exception {
                SnmpResponseProcessor responseProcessor = new SnmpResponseProcessor() {
                    @Override
                    public void processResponse(List<SnmpVarBind> result) {
                        // Every counter is first marked RETRIEVAL_ERROR so that earlier values are
                        // not shown as current. A null result means the whole get failed.
                        lastStatusChangeTime = MibViewerValue.RETRIEVAL_ERROR;
                        inBytes = MibViewerValue.RETRIEVAL_ERROR;
                        inUPkts = MibViewerValue.RETRIEVAL_ERROR;
                        inNUPkts = MibViewerValue.RETRIEVAL_ERROR;
                        inDiscards = MibViewerValue.RETRIEVAL_ERROR;
                        inErrors = MibViewerValue.RETRIEVAL_ERROR;
                        inUnknownProtocol = MibViewerValue.RETRIEVAL_ERROR;
                        outBytes = MibViewerValue.RETRIEVAL_ERROR;
                        outUPkts = MibViewerValue.RETRIEVAL_ERROR;
                        outNUPkts = MibViewerValue.RETRIEVAL_ERROR;
                        outDiscards = MibViewerValue.RETRIEVAL_ERROR;
                        outQueueLength = MibViewerValue.RETRIEVAL_ERROR;
                        if (result == null) {
                            return;
                        }
                        // Parsing stops at the first failing entry. Fields before it keep their
                        // new values, fields after it stay RETRIEVAL_ERROR, and the failure is
                        // logged.
                        try {
                            lastStatusChangeTime = MibViewerValue.parseTimeTicks(result.get(0));
                            inBytes = MibViewerValue.parseLong(result.get(1));
                            inUPkts = MibViewerValue.parseLong(result.get(2));
                            inNUPkts = MibViewerValue.parseLong(result.get(3));
                            inDiscards = MibViewerValue.parseLong(result.get(4));
                            inErrors = MibViewerValue.parseLong(result.get(5));
                            inUnknownProtocol = MibViewerValue.parseLong(result.get(6));
                            outBytes = MibViewerValue.parseLong(result.get(7));
                            outUPkts = MibViewerValue.parseLong(result.get(8));
                            outNUPkts = MibViewerValue.parseLong(result.get(9));
                            outDiscards = MibViewerValue.parseLong(result.get(10));
                            outQueueLength = MibViewerValue.parseLong(result.get(11));
                        } catch (Exception e) {
                            // The empty message leaves only the exception's own text and stack
                            // trace in the log.
                            LOGGER.error("", e);
                        }
                    }
                };
                // The scalar get must be read first, because each queue walk below sets its own
                // OIDs on the same target.
                target.setOids(requestList);
                responseProcessor.processResponse(target.getVarBinds());
                // Drops are collected before the CoS map. Both steps create missing map entries,
                // so this order does not change which keys end up in the maps.
                retrieveHwQueueDrops(target);
                retrieveCosToQueueMap(target);
            }
        };
    }

    protected void retrieveHwQueueDrops(SnmpTarget target) throws Exception {
        SnmpRetrieveTask<RouterStatsObject> retrieveTask = new SnmpRetrieveTask<RouterStatsObject>(this) {
            @Override
            public void run(SnmpTarget target) {
                int index = Integer.parseInt(instanceIdentifier.getObjectIndex().getValue());
                List<Oid> baseOids = Arrays.asList(
                        CiscoSnmpOID.csqIfStatsDropPkts.getOid()
                );
                // The walk starts at the drop column for this ifIndex.
                List<Oid> requestOids = Arrays.asList(
                        CiscoSnmpOID.csqIfStatsDropPkts.getOid().append(index)
                );

                target.setOids(requestOids);
                // Each bulk request asks for up to 50 rows and has no non-repeating OIDs.
                target.setMaxRepetitions(50);
                target.setNonRepeaters(0);

                try {
                    List<SnmpVarBind> varBinds = target.getColumn();
                    for (SnmpVarBind queueVarBind : varBinds) {
                        // The walk stops at the first entry that has no value.
                        if (queueVarBind.getVariable() == null)
                            break;
                        Oid oid = queueVarBind.getOid();
                        // The OID components read from the end, at positions 0 to 3, give the
                        // threshold, queue, direction and ifIndex of the row.
                        int threshold = oid.getLast(0);
                        int queue = oid.getLast(1);
                        int direction = oid.getLast(2);  //1 - Rx, 2 - Tx
                        int ifIndex = oid.getLast(3);
                        float queueDrop = Float.parseFloat(queueVarBind.getVariableString());

                        // For example, queue 2 with threshold 1 in direction 2 stores its drops in
                        // txQueueStats under (2, 1), replacing any earlier drop count for that
                        // key.
                        Pair<Integer, Integer> queueKey = new ImmutablePair<>(queue, threshold);
                        switch (direction) {
                            case 1: //Rx
                                QueueStats rxStats = rxQueueStats.get(queueKey);
                                if (rxStats == null) {
                                    rxStats = new QueueStats();
                                    rxQueueStats.put(queueKey, rxStats);
                                }
                                rxStats.queueDrops = queueDrop;
                                break;
                            case 2: // Tx
                                QueueStats txStats = txQueueStats.get(queueKey);
                                if (txStats == null) {
                                    txStats = new QueueStats();
                                    txQueueStats.put(queueKey, txStats);

                                }
                                txStats.queueDrops = queueDrop;
                                break;
                            // Directions other than 1 and 2 are ignored.
                            default:
                                break;
                        }
                    }
                } catch (SnmpException se) {
                    // An SNMP failure is logged, and entries already stored in the maps stay in
                    // place.
                    LOGGER.error("", se);
                }
            }
        };
        // Runs the inner task at once on the caller's target, so the drops are filled in before
        // this method returns.
        retrieveTask.run(target);
    }

    /**
     * Pages through the two CoS-to-queue columns for this ifIndex with repeated bulk gets. Each
     * CoS value is added to the QueueStats of the queue and threshold it maps to.
     */
    protected void retrieveCosToQueueMap(SnmpTarget target) throws Exception {
        SnmpRetrieveTask<RouterStatsObject> retrieveTask = new SnmpRetrieveTask<RouterStatsObject>(this) {
            @Override
            public void run(SnmpTarget target) {
                ObjectIndex objectIndex = instanceIdentifier.getObjectIndex();
                int index = Integer.parseInt(objectIndex.getValue());
                // These column roots are used both to check that returned rows still belong to
                // this ifIndex and to build the start OIDs of the next page.
                List<Oid> baseOids = Arrays.asList(
                        CiscoSnmpOID.csqIfCosToQueueThresholdNumber.getOid(),
                        CiscoSnmpOID.csqIfCosToQueueQueueNumber.getOid()
                );
                // Arrays.asList gives a fixed-size list that still supports set, and the paging
                // step below relies on that.
                List<Oid> requestOids = Arrays.asList(
                        CiscoSnmpOID.csqIfCosToQueueThresholdNumber.getOid().append(index),
                        CiscoSnmpOID.csqIfCosToQueueQueueNumber.getOid().append(index)
                );

                target.setOids(requestOids);
                target.setMaxRepetitions(50);
                target.setNonRepeaters(0);

                // These hold the ifIndex, direction and CoS of the last row read. They become the
                // suffix of the next bulk request.
                int lastGoodRowIndex = 0; // cached position for next row request should be update after each bulk get
                int lastGoodDirection = 0;
                int lastGoodCos = 0;
                while (true) {
                    SnmpVarBind[][] snmpResults = null;
                    try {
                        List<SnmpVarBind> thresholds = new ArrayList<>();
                        List<SnmpVarBind> queues = new ArrayList<>();
                        // With two request OIDs the bulk reply alternates between the columns, so
                        // even positions hold thresholds and odd positions hold queues.
                        List<SnmpVarBind> varBinds = target.getBulkVarBinds();
                        for (int i = 0; i < varBinds.size(); i++) {
                            if (i % 2 == 0) {
                                thresholds.add(varBinds.get(i));
                            } else {
                                queues.add(varBinds.get(i));
                            }
                        }
                        snmpResults = new SnmpVarBind[2][];
                        snmpResults[0] = thresholds.toArray(new SnmpVarBind[thresholds.size()]);
                        snmpResults[1] = queues.toArray(new SnmpVarBind[queues.size()]);
                    } catch (SnmpException ex) {
                        // A failed bulk get is logged and ends the walk.
                        LOGGER.error("", ex);
                        snmpResults = null;
                    }
                    if (snmpResults == null || snmpResults.length < baseOids.size()) {
                        break;
                    }
                    boolean progressed = false;
                    for (int rowIndex = 0; rowIndex < snmpResults[0].length; rowIndex++) { // for each row
                        // A missing threshold or queue entry ends this page.
                        if (snmpResults[0][rowIndex] == null || snmpResults[1][rowIndex] == null) {
                            break;
                        }
                        SnmpVarBind thresholdVarBind = snmpResults[0][rowIndex];
                        SnmpVarBind queueVarBind = snmpResults[1][rowIndex];
                        // A row outside this ifIndex's part of either column ends the whole walk,
                        // because bulk replies come back in OID order.
                        if (!thresholdVarBind.getOid().startsWith(baseOids.get(0).append(index)) || !queueVarBind.getOid().startsWith(baseOids.get(1).append(index))) {
                            return;
                        }
                        Oid oid = queueVarBind.getOid();
                        // The queue OID ends with the ifIndex, direction and CoS. The threshold
                        // and queue numbers come from the two values.
                        int cos = oid.last();
                        int direction = oid.getLast(1);  //1 - Rx, 2 - Tx
                        int ifIndex = oid.getLast(2);
                        int threshold = Integer.parseInt(thresholdVarBind.getVariableString());
                        int queue = Integer.parseInt(queueVarBind.getVariableString());

                        // This is the same key the drop map uses, so a queue's drops and its CoS
                        // list share one QueueStats.
                        Pair<Integer, Integer> queueKey = new ImmutablePair<>(queue, threshold);
                        lastGoodRowIndex = ifIndex;
                        lastGoodDirection = direction;
                        lastGoodCos = cos;
                        progressed = true;
                        QueueStats qStats;
                        switch (direction) {
                            case 1: //Rx
                                qStats = rxQueueStats.get(queueKey);
                                if (qStats == null) {
                                    qStats = new QueueStats();
                                    rxQueueStats.put(queueKey, qStats);
                                }
                                qStats.mappedCosValues.add(cos);
                                break;
                            case 2: // Tx
                                qStats = txQueueStats.get(queueKey);
                                if (qStats == null) {
                                    qStats = new QueueStats();
                                    txQueueStats.put(queueKey, qStats);
                                }
                                qStats.mappedCosValues.add(cos);
                                break;
                        }
                    }
                    // A page with no usable row ends the loop, so the same request is never
                    // repeated forever.
                    if (!progressed) {
                        break;
                    }
                    // For example, if the last row was ifIndex 10, direction 2 and CoS 7, both
                    // columns restart from their roots with .10.2.7 appended. The next bulk get
                    // then returns the rows that follow that one.
                    for (int i = 0; i < baseOids.size(); i++) {
                        requestOids.set(i, baseOids.get(i).append(lastGoodRowIndex).append(lastGoodDirection).append(lastGoodCos));
                    }
                    target.setOids(requestOids);
                }
            }
        };
        retrieveTask.run(target);
    }


    /**
     * Holds the per-queue figures filled by the refresh task. mappedCosValues gains one entry per
     * CoS row read, and queueDrops holds the last drop count seen for the queue.
     */
    public static class QueueStats implements Serializable {
        private List<Integer> mappedCosValues = new ArrayList<>();
        private float queueDrops;

        public List<Integer> getMappedCosValues() {
            // Returns the field itself, so callers see later additions made by a running refresh.
            return mappedCosValues;
        }

        public float getQueueDrops() {
            return queueDrops;
        }

    }
}
