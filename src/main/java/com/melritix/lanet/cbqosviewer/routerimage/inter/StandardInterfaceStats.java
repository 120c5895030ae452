/*
 * Holds one interface's standard traffic counters and its last status change time, each wrapped in
 * a MibViewerValue that records whether it was fetched or failed. getRefreshStatsTask builds an
 * SNMP get for twelve objects suffixed with the interface index. It returns a retrieve task whose
 * response processor writes the parsed values into this object's fields. The getters expose
 * whatever the latest processed response left behind, so callers see NOT_RETRIEVED until a
 * response has been handled.
 */
package com.melritix.lanet.cbqosviewer.routerimage.inter;

import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.RouterStatsObject;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpResponseProcessor;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveListTask;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveTask;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.TimeTicks;

public class StandardInterfaceStats extends InterfaceStats {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Every counter starts as NOT_RETRIEVED. It is replaced only from inside the response
     * processor of getRefreshStatsTask, either by a parsed value or by RETRIEVAL_ERROR.
     */
    private MibViewerValue<TimeTicks> lastStatusChangeTime = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> inBytes = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> inUPkts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> inNUPkts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> inDiscards = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> inErrors = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> inUnknownProtocol= MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> outBytes = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> outUPkts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> outNUPkts = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> outDiscards = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> outQueueLength = MibViewerValue.NOT_RETRIEVED;

    public StandardInterfaceStats(InstanceIdentifier identifier) {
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

    @Override
    public SnmpRetrieveTask<RouterStatsObject> getRefreshStatsTask() {

        // The object index text must be a decimal integer, otherwise Integer.parseInt throws
        // NumberFormatException and no task is built. For an index of 3, every OID below is its
        // base object followed by 3.
        int index = Integer.parseInt(instanceIdentifier.getObjectIndex().getValue());

        // Each OID's position in this list is the position its binding is read from in
        // processResponse, so the entries here and the get(n) calls must stay in the same order;
        // for example ifInOctets is entry 1 and is read into inBytes by result.get(1).
        List<Oid> requestList =
                Arrays.asList(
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
                        SnmpValues.ifOutQLen.getOid().append(index));

        // The task receives this object and the OID list, and nothing is requested here. The
        // anonymous processor updates the enclosing instance's fields through
        // StandardInterfaceStats.this rather than returning values.
        return new SnmpRetrieveListTask<>(this, requestList, new SnmpResponseProcessor() {

            @Override
            public void processResponse(List<SnmpVarBind> result) {

                // An empty result marks all twelve values as RETRIEVAL_ERROR, so a failed poll
                // replaces any counters left by an earlier refresh.
                if (result.isEmpty()) {
                    StandardInterfaceStats.this.lastStatusChangeTime = MibViewerValue.RETRIEVAL_ERROR;
                    StandardInterfaceStats.this.inBytes = MibViewerValue.RETRIEVAL_ERROR;
                    StandardInterfaceStats.this.inUPkts = MibViewerValue.RETRIEVAL_ERROR;
                    StandardInterfaceStats.this.inNUPkts = MibViewerValue.RETRIEVAL_ERROR;
                    StandardInterfaceStats.this.inDiscards = MibViewerValue.RETRIEVAL_ERROR;
                    StandardInterfaceStats.this.inErrors = MibViewerValue.RETRIEVAL_ERROR;
                    StandardInterfaceStats.this.inUnknownProtocol = MibViewerValue.RETRIEVAL_ERROR;
                    StandardInterfaceStats.this.outBytes = MibViewerValue.RETRIEVAL_ERROR;
                    StandardInterfaceStats.this.outUPkts = MibViewerValue.RETRIEVAL_ERROR;
                    StandardInterfaceStats.this.outNUPkts = MibViewerValue.RETRIEVAL_ERROR;
                    StandardInterfaceStats.this.outDiscards = MibViewerValue.RETRIEVAL_ERROR;
                    StandardInterfaceStats.this.outQueueLength = MibViewerValue.RETRIEVAL_ERROR;
                    return;
                }

                // Bindings are read by position, with ifLastChange parsed as TimeTicks and the
                // other eleven as Long. If a binding is missing or a parse throws, the fields
                // assigned before it keep their new values and the rest keep whatever they held
                // before this response.
                try {
                    StandardInterfaceStats.this.lastStatusChangeTime = MibViewerValue.parseTimeTicks(result.get(0));
                    StandardInterfaceStats.this.inBytes = MibViewerValue.parseLong(result.get(1));
                    StandardInterfaceStats.this.inUPkts = MibViewerValue.parseLong(result.get(2));
                    StandardInterfaceStats.this.inNUPkts = MibViewerValue.parseLong(result.get(3));
                    StandardInterfaceStats.this.inDiscards = MibViewerValue.parseLong(result.get(4));
                    StandardInterfaceStats.this.inErrors = MibViewerValue.parseLong(result.get(5));
                    StandardInterfaceStats.this.inUnknownProtocol = MibViewerValue.parseLong(result.get(6));
                    StandardInterfaceStats.this.outBytes = MibViewerValue.parseLong(result.get(7));
                    StandardInterfaceStats.this.outUPkts = MibViewerValue.parseLong(result.get(8));
                    StandardInterfaceStats.this.outNUPkts = MibViewerValue.parseLong(result.get(9));
                    StandardInterfaceStats.this.outDiscards = MibViewerValue.parseLong(result.get(10));
                    StandardInterfaceStats.this.outQueueLength = MibViewerValue.parseLong(result.get(11));
                } catch (Exception e) {
                    // The failure is only logged and is not rethrown from processResponse.
                    LOGGER.error("", e);
                }
            }
        });
    }
}
