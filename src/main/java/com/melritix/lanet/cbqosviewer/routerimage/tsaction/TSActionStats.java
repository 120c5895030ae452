/*
 * Holds the live counters of one traffic-shaping instance and builds the SNMP task that refreshes
 * them. The six values start as NOT_RETRIEVED. Each run of the task returned by
 * getRefreshStatsTask replaces all six together: with parsed values on success, or with
 * RETRIEVAL_ERROR when the response is null or any value fails to parse. The getters expose the
 * latest state and do not trigger a request.
 */
package com.melritix.lanet.cbqosviewer.routerimage.tsaction;

import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.RouterStatsObject;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpResponseProcessor;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveListTask;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveTask;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.TruthValueType;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TSActionStats extends RouterStatsObject {

    private static final Logger LOGGER = LogManager.getLogger();

    private MibViewerValue<Long> delayedByte;

    private MibViewerValue<Long> delayedPkt;

    private MibViewerValue<Long> dropByte;

    private MibViewerValue<Long> dropPkt;

    /**
     * A truth value parsed with parseTruthValueType rather than a count, read from result position
     * 4.
     */
    private MibViewerValue<TruthValueType> active;

    private MibViewerValue<Long> currentQSize;

    public TSActionStats(InstanceIdentifier identifier) {
        super(identifier);

        this.delayedByte = MibViewerValue.NOT_RETRIEVED;
        this.delayedPkt = MibViewerValue.NOT_RETRIEVED;
        this.dropByte = MibViewerValue.NOT_RETRIEVED;
        this.dropPkt = MibViewerValue.NOT_RETRIEVED;
        this.active = MibViewerValue.NOT_RETRIEVED;
        this.currentQSize = MibViewerValue.NOT_RETRIEVED;
    }

    public MibViewerValue<TruthValueType> getActive() {
        return active;
    }

    public MibViewerValue<Long> getCurrentQSize() {
        return currentQSize;
    }

    public MibViewerValue<Long> getDelayedByte() {
        return delayedByte;
    }

    public MibViewerValue<Long> getDelayedPkt() {
        return delayedPkt;
    }

    public MibViewerValue<Long> getDropByte() {
        return dropByte;
    }

    public MibViewerValue<Long> getDropPkt() {
        return dropPkt;
    }

    @Override
    public SnmpRetrieveTask<RouterStatsObject> getRefreshStatsTask() {
        // The object index is prefixed with a dot to form an OID suffix string. An index value of
        // 12 gives .12, which is appended to each base OID below.
        Oid index = new Oid("." + instanceIdentifier.getObjectIndex().getValue());

        // Order matters here: result positions 0 to 5 map to delayedByte, delayedPkt, dropByte,
        // dropPkt, active and currentQSize in processResponse.
        List<Oid> requestList = Arrays.asList(
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 19, 1, 1, 3).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 19, 1, 1, 6).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 19, 1, 1, 9).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 19, 1, 1, 12).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 19, 1, 1, 13).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 19, 1, 1, 14).append(index)
        );

        // The task is returned, not submitted, so the caller decides when it runs. The fields
        // change only when processResponse runs.
        return new SnmpRetrieveListTask<>(this, requestList, new SnmpResponseProcessor() {

            @Override
            public void processResponse(List<SnmpVarBind> result) throws Exception {
                // A null result is treated as a failed request, so every field is set to
                // RETRIEVAL_ERROR instead of keeping numbers from an earlier poll.
                if (result == null) {
                    delayedByte = MibViewerValue.RETRIEVAL_ERROR;
                    delayedPkt = MibViewerValue.RETRIEVAL_ERROR;
                    dropByte = MibViewerValue.RETRIEVAL_ERROR;
                    dropPkt = MibViewerValue.RETRIEVAL_ERROR;
                    active = MibViewerValue.RETRIEVAL_ERROR;
                    currentQSize = MibViewerValue.RETRIEVAL_ERROR;
                    return;
                }

                // If parsing fails partway, all six fields are marked RETRIEVAL_ERROR, so values
                // from an earlier poll are not shown as current.
                try {
                    delayedByte = MibViewerValue.parseLong(result.get(0));
                    delayedPkt = MibViewerValue.parseLong(result.get(1));
                    dropByte = MibViewerValue.parseLong(result.get(2));
                    dropPkt = MibViewerValue.parseLong(result.get(3));
                    active = MibViewerValue.parseTruthValueType(result.get(4));
                    currentQSize = MibViewerValue.parseLong(result.get(5));
                } catch (Exception ex) {
                    LOGGER.error("", ex);
                    delayedByte = MibViewerValue.RETRIEVAL_ERROR;
                    delayedPkt = MibViewerValue.RETRIEVAL_ERROR;
                    dropByte = MibViewerValue.RETRIEVAL_ERROR;
                    dropPkt = MibViewerValue.RETRIEVAL_ERROR;
                    active = MibViewerValue.RETRIEVAL_ERROR;
                    currentQSize = MibViewerValue.RETRIEVAL_ERROR;
                }
            }
        });
    }

}
