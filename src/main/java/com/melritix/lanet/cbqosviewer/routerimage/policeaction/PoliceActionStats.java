/*
 * Holds the conform, exceed and violate counters of one police-action instance and builds the SNMP
 * task that refreshes them. getRefreshStatsTask appends the instance's object index to nine OIDs
 * and returns a list task without submitting it. When the replies reach the task's processor, the
 * nine fields are overwritten in request order. An empty reply marks every counter as
 * RETRIEVAL_ERROR, while a parse failure is logged and leaves the remaining fields as they were.
 */
package com.melritix.lanet.cbqosviewer.routerimage.policeaction;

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

public class PoliceActionStats extends RouterStatsObject {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These nine fields have no initializer, so every getter returns null until the first refresh
     * response has been processed.
     */
    private MibViewerValue<Long> conformedPkt;
    private MibViewerValue<Long> conformedByte;
    private MibViewerValue<Long> conformedBitRate;
    private MibViewerValue<Long> exceededPkt;
    private MibViewerValue<Long> exceededByte;
    private MibViewerValue<Long> exceededBitRate;
    private MibViewerValue<Long> violatedPkt;
    private MibViewerValue<Long> violatedByte;
    private MibViewerValue<Long> violatedBitRate;

    public PoliceActionStats(InstanceIdentifier instanceIdentifier) {
        super(instanceIdentifier);
    }

    public MibViewerValue<Long> getConformedBitRate() {
        return conformedBitRate;
    }

    public MibViewerValue<Long> getConformedByte() {
        return conformedByte;
    }

    public MibViewerValue<Long> getConformedPkt() {
        return conformedPkt;
    }

    public MibViewerValue<Long> getExceededBitRate() {
        return exceededBitRate;
    }

    public MibViewerValue<Long> getExceededByte() {
        return exceededByte;
    }

    public MibViewerValue<Long> getExceededPkt() {
        return exceededPkt;
    }

    public MibViewerValue<Long> getViolatedBitRate() {
        return violatedBitRate;
    }

    public MibViewerValue<Long> getViolatedByte() {
        return violatedByte;
    }

    public MibViewerValue<Long> getViolatedPkt() {
        return violatedPkt;
    }

    @Override
    public SnmpRetrieveTask<RouterStatsObject> getRefreshStatsTask() {
        // The object index value gets a leading dot before it is parsed, so an index of "7" gives
        // new Oid(".7"), and that suffix is appended to every OID below.
        Oid index = new Oid("." + instanceIdentifier.getObjectIndex().getValue());
        // The processor reads the replies by position: entries one to three go to the conformed
        // fields, four to six to the exceeded fields and seven to nine to the violated fields.
        // Reordering this list therefore means changing the indices below as well.
        List<Oid> requestList = Arrays.asList(new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 17, 1, 1, 3).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 17, 1, 1, 6).append(index), new Oid(1, 3, 6, 1, 4, 1, 9, 9,
                        166, 1, 17, 1, 1, 7).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 17, 1, 1, 10).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 17, 1, 1, 13).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 17, 1, 1, 14).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 17, 1, 1, 17).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 17, 1, 1, 20).append(index), new Oid(1, 3, 6, 1, 4, 1, 9, 9,
                        166, 1, 17, 1, 1, 21).append(index));
        // The task is returned, not submitted, so the caller decides when it runs. The processor
        // is an inner class and writes straight into this object's fields.
        return new SnmpRetrieveListTask<RouterStatsObject>(this, requestList, new SnmpResponseProcessor() {
            @Override
            public void processResponse(List<SnmpVarBind> result) throws Exception {
                // An empty list is treated as a failed retrieval: all nine counters are set to
                // RETRIEVAL_ERROR and parsing is skipped.
                if (result.isEmpty()) {
                    conformedPkt = MibViewerValue.RETRIEVAL_ERROR;
                    conformedByte = MibViewerValue.RETRIEVAL_ERROR;
                    conformedBitRate = MibViewerValue.RETRIEVAL_ERROR;
                    exceededPkt = MibViewerValue.RETRIEVAL_ERROR;
                    exceededByte = MibViewerValue.RETRIEVAL_ERROR;
                    exceededBitRate = MibViewerValue.RETRIEVAL_ERROR;
                    violatedPkt = MibViewerValue.RETRIEVAL_ERROR;
                    violatedByte = MibViewerValue.RETRIEVAL_ERROR;
                    violatedBitRate = MibViewerValue.RETRIEVAL_ERROR;
                    return;
                }
                try {
                    conformedPkt = MibViewerValue.parseLong(result.get(0));
                    conformedByte = MibViewerValue.parseLong(result.get(1));
                    conformedBitRate = MibViewerValue.parseLong(result.get(2));
                    exceededPkt = MibViewerValue.parseLong(result.get(3));
                    exceededByte = MibViewerValue.parseLong(result.get(4));
                    exceededBitRate = MibViewerValue.parseLong(result.get(5));
                    violatedPkt = MibViewerValue.parseLong(result.get(6));
                    violatedByte = MibViewerValue.parseLong(result.get(7));
                    violatedBitRate = MibViewerValue.parseLong(result.get(8));
                } catch (Exception ex) {
                    LOGGER.error("", ex);
                }
            }
        });
    }

}
