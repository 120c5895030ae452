/*
 * Static helpers for the epic flow store. One is the ordered list of data handler versions. The
 * other prorates a segment's counted items to a query window, assuming the items are spread evenly
 * over the segment's time span.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.epic;

import com.melritix.epic.impl.datahandler.DataHandler;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.flow.store.FlowMessage;
import com.melritix.lanet.server.core.tech.flow.store.impl.epic.data.v1.DataHandlerV1;
import com.melritix.lanet.server.core.tech.flow.store.impl.epic.data.v2.DataHandlerV2;
import com.melritix.lanet.server.core.tech.flow.store.impl.epic.data.v2.DataHandlerV3;

import java.util.Arrays;
import java.util.List;

public class EpicFlowStoreUtils {

    /**
     * Fixed-size list in version order V1, V2, V3; because it comes from Arrays.asList, add and
     * remove throw.
     */
    public static final List<DataHandler<String, ExporterId, FlowMessage, FlowStoreMeta>> DATA_HANDLERS = Arrays.asList(
            new DataHandlerV1(),
            new DataHandlerV2(),
            new DataHandlerV3()
    );

    //CSOFF: ReturnCount

    public static int getInterpolatedCount(int observedCount,
                                           long observedStartMillis,
                                           long observedEndMillis,
                                           long queryStartMillis,
                                           long queryEndMillis) {
        // A zero count or an empty or reversed range on either side gives 0, which also keeps the
        // later divisor positive.
        if (observedCount == 0
                || queryStartMillis >= queryEndMillis
                || observedStartMillis >= observedEndMillis) {
            return 0;
        }

        // Each branch multiplies the count by the overlap length, divides by the observed length
        // and rounds up, so any nonempty overlap yields at least 1. With 10 items over 0..100,
        // query 0..25 gives ceil(2.5) = 3, query 20..30 gives 1 and query 50..200 gives 5.
        if (queryStartMillis <= observedStartMillis) {
            if (queryEndMillis <= observedStartMillis) {
                return 0;
            } else if (queryEndMillis >= observedEndMillis) {
                return observedCount;
            } else {
                return (int) Math.ceil((double) (observedCount * (queryEndMillis - observedStartMillis)) /
                        (observedEndMillis - observedStartMillis));
            }
        } else {
            if (observedEndMillis <= queryStartMillis) {
                return 0;
            } else if (queryEndMillis <= observedEndMillis) {
                return (int) Math.ceil((double) (observedCount * (queryEndMillis - queryStartMillis)) /
                        (observedEndMillis - observedStartMillis));
            } else {
                return (int) Math.ceil((double) (observedCount * (observedEndMillis - queryStartMillis)) /
                        (observedEndMillis - observedStartMillis));
            }
        }
    }

    //CSON: ReturnCount

}
