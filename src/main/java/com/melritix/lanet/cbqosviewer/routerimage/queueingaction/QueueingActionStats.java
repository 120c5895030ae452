/*
 * Holds the live counters of one queueing action instance (current and maximum queue depth,
 * discarded bytes and discarded packets) and builds the SNMP task that refreshes them.
 * getRefreshStatsTask appends the instance's object index to four column OIDs. It returns a list
 * task whose processor first marks all four counters as retrieval errors and then overwrites them
 * in order from the response.
 */
package com.melritix.lanet.cbqosviewer.routerimage.queueingaction;

import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.RouterStatsObject;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpResponseProcessor;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveListTask;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveTask;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QueueingActionStats extends RouterStatsObject {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Only the response processor writes these four fields; they have getters but no setters.
     */
    private MibViewerValue<Long> currentQDepth = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> maxQDepth = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> discardByte = MibViewerValue.NOT_RETRIEVED;
    private MibViewerValue<Long> discardPkt = MibViewerValue.NOT_RETRIEVED;

    public QueueingActionStats(InstanceIdentifier identifier) {
        super(identifier);
    }

    public MibViewerValue<Long> getCurrentQDepth() {
        return currentQDepth;
    }

    public MibViewerValue<Long> getDiscardByte() {
        return discardByte;
    }

    public MibViewerValue<Long> getDiscardPkt() {
        return discardPkt;
    }

    public MibViewerValue<Long> getMaxQDepth() {
        return maxQDepth;
    }

    @Override
    public SnmpRetrieveTask<RouterStatsObject> getRefreshStatsTask() {

        // Built from a string with a leading dot, so an index value of 12 gives ".12", which is
        // appended to each column OID.
        Oid index = new Oid("." + instanceIdentifier.getObjectIndex().getValue());

        // Response positions 0 to 3 fill currentQDepth, maxQDepth, discardByte and discardPkt, so
        // this order must match the reads below.
        List<Oid> requestList = Arrays.asList(
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 18, 1, 1, 1).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 18, 1, 1, 2).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 18, 1, 1, 5).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 18, 1, 1, 8).append(index)
        );

        // The task is returned, not submitted, so the counters change only after the caller runs
        // it.
        return new SnmpRetrieveListTask<>(this, requestList, new SnmpResponseProcessor() {
            @Override
            public void processResponse(List<SnmpVarBind> result) throws Exception {
                try {
                    // A null result marks all four as errors. An empty list makes get(0)
                    // throw, and the inner catch logs it.
                    currentQDepth = MibViewerValue.RETRIEVAL_ERROR;
                    maxQDepth = MibViewerValue.RETRIEVAL_ERROR;
                    discardByte = MibViewerValue.RETRIEVAL_ERROR;
                    discardPkt = MibViewerValue.RETRIEVAL_ERROR;
                    if (result != null) {
                        // On a parse failure, fields before it are updated and later ones stay
                        // marked as retrieval errors.
                        try {
                            currentQDepth = MibViewerValue.parseLong(result.get(0));
                            maxQDepth = MibViewerValue.parseLong(result.get(1));
                            discardByte = MibViewerValue.parseLong(result.get(2));
                            discardPkt = MibViewerValue.parseLong(result.get(3));
                        } catch (Exception ex) {
                            // Logged with an empty message and not rethrown, so a partial update
                            // is kept.
                            LOGGER.error("", ex);
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.error("", ex);
                }
            }
        });
    }
}
