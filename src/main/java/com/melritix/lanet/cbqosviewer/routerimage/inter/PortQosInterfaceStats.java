/*
 * Collects the ordinary traffic counters and the port QoS counters for one switch interface.
 * getRefreshStatsTask builds a task that, when run against an SnmpTarget, requests thirteen OIDs
 * for this interface and parses the first twelve reply positions into the inherited counter
 * fields. On success it calls retrievePortQosStats, which copies this interface's rows from the
 * port QoS map held by the Interfaces object into the ingress and egress fields. The same run then
 * calls retrieveHwQueueDrops and retrieveCosToQueueMap on the target. Every counter starts as
 * NOT_RETRIEVED and keeps its last value until a later refresh overwrites it.
 */
package com.melritix.lanet.cbqosviewer.routerimage.inter;

import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.RouterStatsObject;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpResponseProcessor;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveTask;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PortQosInterfaceStats extends BaseSwitchInterfaceStats {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Source of the port QoS map that retrievePortQosStats reads; the constructor rejects null.
     * Because the field is transient, default Java serialization leaves it out.
     */
    private transient Interfaces interfaces;
    /**
     * Direction codes, compared with the key's getLast(1) position in retrievePortQosStats; any
     * other value is ignored.
     */
    private static final int INGRESS = 1;
    private static final int EGRESS = 2;
    /**
     * Column codes, compared with the key's getLast(3) position. The classified pair puts octets
     * (9) before packets (10), the reverse of the other pairs, so keep each constant matched to
     * its field when editing.
     */
    private static final int PREPOLICY_PKTS = 3;
    private static final int PREPOLICY_OCTS = 4;
    private static final int POSTPOLICY_PKTS = 5;
    private static final int POSTPOLICY_OCTS = 6;
    private static final int DROP_PKTS = 7;
    private static final int DROP_OCTS = 8;
    private static final int CLASSIFIED_OCTS = 9;
    private static final int CLASSIFIED_PKTS = 10;
    private static final int NOCHANGE_PKTS = 11;
    private static final int NOCHANGE_OCTS = 12;
    private static final int INPROFILE_PKTS = 13;
    private static final int OUTPROFILE_PKTS = 14;
    /**
     * Each QoS counter stays NOT_RETRIEVED until a row for this interface with the matching
     * direction and column is seen. A refresh that lacks such a row leaves the previous value in
     * place.
     */
    private MibViewerValue<Long> inPrePolicyPkts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> inPrePolicyOcts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> inPostPolicyPkts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> inPostPolicyOcts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> inDropPkts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> inDropOcts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> inClassifiedOcts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> inClassifiedPkts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> inNoChangePkts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> inNoChangeOcts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> inInProfilePkts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> inOutProfilePkts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> outPrePolicyPkts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> outPrePolicyOcts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> outPostPolicyPkts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> outPostPolicyOcts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> outDropPkts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> outDropOcts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> outClassifiedOcts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> outClassifiedPkts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> outNoChangePkts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> outNoChangeOcts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> outInProfilePkts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> outOutProfilePkts = MibViewerValue.NOT_RETRIEVED;

    /**
     * The getters below return the field as last set and do no refresh of their own, so values are
     * only current after the refresh task has run.
     */
    public MibViewerValue<Long> getInPrePolicyPkts() {
        return this.inPrePolicyPkts;
    }

    public MibViewerValue<Long> getInPrePolicyOcts() {
        return this.inPrePolicyOcts;
    }

    public MibViewerValue<Long> getInPostPolicyPkts() {
        return this.inPostPolicyPkts;
    }

    public MibViewerValue<Long> getInPostPolicyOcts() {
        return this.inPostPolicyOcts;
    }

    public MibViewerValue<Long> getInDropPkts() {
        return this.inDropPkts;
    }

    public MibViewerValue<Long> getInDropOcts() {
        return this.inDropOcts;
    }

    public MibViewerValue<Long> getInClassifiedOcts() {
        return this.inClassifiedOcts;
    }

    public MibViewerValue<Long> getInClassifiedPkts() {
        return this.inClassifiedPkts;
    }

    public MibViewerValue<Long> getInNoChangePkts() {
        return this.inNoChangePkts;
    }

    public MibViewerValue<Long> getInNoChangeOcts() {
        return this.inNoChangeOcts;
    }

    public MibViewerValue<Long> getInInProfilePkts() {
        return this.inInProfilePkts;
    }

    public MibViewerValue<Long> getInOutProfilePkts() {
        return this.inOutProfilePkts;
    }

    public MibViewerValue<Long> getOutPrePolicyPkts() {
        return this.outPrePolicyPkts;
    }

    public MibViewerValue<Long> getOutPrePolicyOcts() {
        return this.outPrePolicyOcts;
    }

    public MibViewerValue<Long> getOutPostPolicyPkts() {
        return this.outPostPolicyPkts;
    }

    public MibViewerValue<Long> getOutPostPolicyOcts() {
        return this.outPostPolicyOcts;
    }

    public MibViewerValue<Long> getOutDropPkts() {
        return this.outDropPkts;
    }

    public MibViewerValue<Long> getOutDropOcts() {
        return this.outDropOcts;
    }

    public MibViewerValue<Long> getOutClassifiedOcts() {
        return this.outClassifiedOcts;
    }

    public MibViewerValue<Long> getOutClassifiedPkts() {
        return this.outClassifiedPkts;
    }

    public MibViewerValue<Long> getOutNoChangePkts() {
        return this.outNoChangePkts;
    }

    public MibViewerValue<Long> getOutNoChangeOcts() {
        return this.outNoChangeOcts;
    }

    public MibViewerValue<Long> getOutInProfilePkts() {
        return this.outInProfilePkts;
    }

    public MibViewerValue<Long> getOutOutProfilePkts() {
        return this.outOutProfilePkts;
    }

    /**
     * Rejects a null interfaces up front because retrievePortQosStats dereferences it on every
     * successful refresh.
     */
    public PortQosInterfaceStats(InstanceIdentifier identifier, Interfaces interfaces) {
        super(identifier);
        if (interfaces == null) {
            throw new IllegalArgumentException("interfaces is null");
        }
        this.interfaces = interfaces;
    }

    /**
     * Builds the refresh task but does not run it. The interface index comes from the object index
     * string, so a non-numeric value throws NumberFormatException here, before any SNMP work. Both
     * queue stats maps are replaced with empty ones when the task is built, not when it runs.
     */
    public SnmpRetrieveTask<RouterStatsObject> getRefreshStatsTask() {
        final int index = Integer.parseInt(this.instanceIdentifier.getObjectIndex().getValue());
        this.txQueueStats = new HashMap<>();
        this.rxQueueStats = new HashMap<>();
        // Order matters: the response processor reads result positions 0 to 11 by index, so
        // reordering this list without updating those reads would put values into the wrong
        // fields. The last OID, the port QoS entry with 3 and this index appended, sits at
        // position 12 and is not parsed there.
        final List<Oid> requestList = Arrays.asList(new Oid[]{SnmpValues.ifLastChange
                .getOid().append(index), SnmpValues.ifInOctets
                .getOid().append(index), SnmpValues.ifInUcastPkts
                .getOid().append(index), SnmpValues.ifInNUcastPkts
                .getOid().append(index), SnmpValues.ifInDiscards
                .getOid().append(index), SnmpValues.ifInErrors
                .getOid().append(index), SnmpValues.ifInUnknownProtos
                .getOid().append(index), SnmpValues.ifOutOctets
                .getOid().append(index), SnmpValues.ifOutUcastPkts
                .getOid().append(index), SnmpValues.ifOutNUcastPkts
                .getOid().append(index), SnmpValues.ifOutDiscards
                .getOid().append(index), SnmpValues.ifOutQLen
                .getOid().append(index), SnmpValues.cportQosStatsEntry
                .getOid().append(3).append(index)});
        // run must call setOids before getVarBinds. The queue drop and CoS map lookups then reuse
        // the same target, and they run whether or not parsing succeeded, because the processor
        // catches its own exceptions. Failures from the target calls themselves propagate out of
        // run.
        return new SnmpRetrieveTask<RouterStatsObject>(this) {
            public void run(SnmpTarget target) throws Exception {
                SnmpResponseProcessor responseProcessor = new SnmpResponseProcessor() {
                    public void processResponse(List<SnmpVarBind> result) {
                        // An empty reply marks all twelve interface counters as RETRIEVAL_ERROR
                        // and skips the port QoS copy, so the QoS fields keep whatever they held
                        // before.
                        if (result.isEmpty()) {
                            PortQosInterfaceStats.this.lastStatusChangeTime = MibViewerValue.RETRIEVAL_ERROR;
                            PortQosInterfaceStats.this.inBytes = MibViewerValue.RETRIEVAL_ERROR;
                            PortQosInterfaceStats.this.inUPkts = MibViewerValue.RETRIEVAL_ERROR;
                            PortQosInterfaceStats.this.inNUPkts = MibViewerValue.RETRIEVAL_ERROR;
                            PortQosInterfaceStats.this.inDiscards = MibViewerValue.RETRIEVAL_ERROR;
                            PortQosInterfaceStats.this.inErrors = MibViewerValue.RETRIEVAL_ERROR;
                            PortQosInterfaceStats.this.inUnknownProtocol = MibViewerValue.RETRIEVAL_ERROR;
                            PortQosInterfaceStats.this.outBytes = MibViewerValue.RETRIEVAL_ERROR;
                            PortQosInterfaceStats.this.outUPkts = MibViewerValue.RETRIEVAL_ERROR;
                            PortQosInterfaceStats.this.outNUPkts = MibViewerValue.RETRIEVAL_ERROR;
                            PortQosInterfaceStats.this.outDiscards = MibViewerValue.RETRIEVAL_ERROR;
                            PortQosInterfaceStats.this.outQueueLength = MibViewerValue.RETRIEVAL_ERROR;
                            return;
                        }
                        // Assignments happen in order, so a short or malformed reply updates only
                        // the leading fields. For example, with only five var binds, get(5) throws
                        // IndexOutOfBoundsException after positions 0 to 4 are stored. The
                        // remaining counters and the QoS fields then keep their old values, and
                        // the error is logged.
                        try {
                            PortQosInterfaceStats.this.lastStatusChangeTime = MibViewerValue.parseTimeTicks(result.get(0));
                            PortQosInterfaceStats.this.inBytes = MibViewerValue.parseLong(result.get(1));
                            PortQosInterfaceStats.this.inUPkts = MibViewerValue.parseLong(result.get(2));
                            PortQosInterfaceStats.this.inNUPkts = MibViewerValue.parseLong(result.get(3));
                            PortQosInterfaceStats.this.inDiscards = MibViewerValue.parseLong(result.get(4));
                            PortQosInterfaceStats.this.inErrors = MibViewerValue.parseLong(result.get(5));
                            PortQosInterfaceStats.this.inUnknownProtocol = MibViewerValue.parseLong(result.get(6));
                            PortQosInterfaceStats.this.outBytes = MibViewerValue.parseLong(result.get(7));
                            PortQosInterfaceStats.this.outUPkts = MibViewerValue.parseLong(result.get(8));
                            PortQosInterfaceStats.this.outNUPkts = MibViewerValue.parseLong(result.get(9));
                            PortQosInterfaceStats.this.outDiscards = MibViewerValue.parseLong(result.get(10));
                            PortQosInterfaceStats.this.outQueueLength = MibViewerValue.parseLong(result.get(11));
                            // Reached only after all twelve parses succeed.
                            PortQosInterfaceStats.this.retrievePortQosStats();
                        } catch (Exception e) {
                            PortQosInterfaceStats.LOGGER.error("", e);
                        }
                    }
                };
                target.setOids(requestList);
                responseProcessor.processResponse(target.getVarBinds());
                PortQosInterfaceStats.this.retrieveHwQueueDrops(target);
                PortQosInterfaceStats.this.retrieveCosToQueueMap(target);
            }
        };
    }

    /**
     * Scans every entry of the shared map on each call, so the cost grows with the total rows for
     * all interfaces, not just this one.
     */
    private void retrievePortQosStats() {
        int myIfIndex = Integer.parseInt(this.instanceIdentifier.getObjectIndex().getValue());
        // The shared port QoS table holds all interfaces; keep only this interface's rows
        for (Map.Entry<Oid, Long>entry : this.interfaces.getPortQosStatsMap().entrySet()) {
            Oid oid = entry.getKey();
            // The key's three trailing positions, read with getLast(1), getLast(2) and getLast(3),
            // are taken as direction, interface index and column. For example, with myIfIndex 5, a
            // key giving 2, 5 and 7 stores its value in outDropPkts.
            int qosDirection = oid.getLast(1);
            int ifIndex = oid.getLast(2);
            int colIndex = oid.getLast(3);
            if (ifIndex != myIfIndex)
                continue;
            // A new wrapper is built for each row. If two rows map to the same direction and
            // column, the one iterated last wins.
            MibViewerValue<Long> value = new MibViewerValue<>(entry.getValue());
            if (qosDirection == INGRESS) {
                switch (colIndex) {
                    case PREPOLICY_PKTS:
                        this.inPrePolicyPkts = value;
                        continue;
                    case PREPOLICY_OCTS:
                        this.inPrePolicyOcts = value;
                        continue;
                    case POSTPOLICY_PKTS:
                        this.inPostPolicyPkts = value;
                        continue;
                    case POSTPOLICY_OCTS:
                        this.inPostPolicyOcts = value;
                        continue;
                    case DROP_PKTS:
                        this.inDropPkts = value;
                        continue;
                    case DROP_OCTS:
                        this.inDropOcts = value;
                        continue;
                    case CLASSIFIED_OCTS:
                        this.inClassifiedOcts = value;
                        continue;
                    case CLASSIFIED_PKTS:
                        this.inClassifiedPkts = value;
                        continue;
                    case NOCHANGE_PKTS:
                        this.inNoChangePkts = value;
                        continue;
                    case NOCHANGE_OCTS:
                        this.inNoChangeOcts = value;
                        continue;
                    case INPROFILE_PKTS:
                        this.inInProfilePkts = value;
                        continue;
                    case OUTPROFILE_PKTS:
                        this.inOutProfilePkts = value;
                        continue;
                }
                // An unknown ingress column leaves the switch here and moves on to the next entry
                // without checking EGRESS.
                continue;
            }
            // A direction other than INGRESS or EGRESS, or an unknown egress column, leaves every
            // field untouched.
            if (qosDirection == EGRESS)
                switch (colIndex) {
                    case PREPOLICY_PKTS:
                        this.outPrePolicyPkts = value;
                        continue;
                    case PREPOLICY_OCTS:
                        this.outPrePolicyOcts = value;
                        continue;
                    case POSTPOLICY_PKTS:
                        this.outPostPolicyPkts = value;
                        continue;
                    case POSTPOLICY_OCTS:
                        this.outPostPolicyOcts = value;
                        continue;
                    case DROP_PKTS:
                        this.outDropPkts = value;
                        continue;
                    case DROP_OCTS:
                        this.outDropOcts = value;
                        continue;
                    case CLASSIFIED_OCTS:
                        this.outClassifiedOcts = value;
                        continue;
                    case CLASSIFIED_PKTS:
                        this.outClassifiedPkts = value;
                        continue;
                    case NOCHANGE_PKTS:
                        this.outNoChangePkts = value;
                        continue;
                    case NOCHANGE_OCTS:
                        this.outNoChangeOcts = value;
                        continue;
                    case INPROFILE_PKTS:
                        this.outInProfilePkts = value;
                        continue;
                    case OUTPROFILE_PKTS:
                        this.outOutProfilePkts = value;
                        continue;
                }
        }
    }
}
