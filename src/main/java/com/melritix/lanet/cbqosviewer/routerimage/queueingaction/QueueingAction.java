/*
 * Models one queueing action configured on a router, keyed by its configuration index, and fills
 * its QueueingActionInfo from SNMP. The constructor gives the base class the router's
 * QueueingActions set and a fresh info object. retrieveInfo builds one request per setting, each
 * suffixed with the same numeric index, and submits them to the router as a single list task. The
 * anonymous processor later writes the parsed values into info, or marks the fields it handles as
 * retrieval errors when the response is empty.
 */
package com.melritix.lanet.cbqosviewer.routerimage.queueingaction;

import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterConfigurationObject;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpResponseProcessor;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveListTask;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.TruthValueType;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.mib.CiscoClassBasedQosMib;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QueueingAction extends RouterConfigurationObject<QueueingActions, QueueingActionInfo> {
    private static final long serialVersionUID = -8602316166185862468L;
    private static final Logger LOGGER = LogManager.getLogger();

    public QueueingAction(Router router, ConfigIndex index) {
        super(router, index, router.getQueueingActions(), new QueueingActionInfo());
    }

    /**
     * The instance goes into the router-wide QueueingActionInstances set, not into any list held
     * by this action, so lookups by object index must go through that set.
     */
    public void addQueueingActionInstance(QueueingActionInstance instance) {
        router.getQueueingActionInstances().add(instance);
    }

    @Override
    public void addToTable() {
        // QueueingActions.retrieveAllQueueingActions calls this right after construction, once for
        // each row it discovers.
        objectTable.add(this);
    }

    @Override
    protected void retrieveInfo() {
        // The config index is held as a string and must parse as an int, otherwise
        // NumberFormatException is thrown before anything is submitted; for example "1043" gives
        // request OIDs ending in .1043.
        int index = Integer.parseInt(configIndex.getValue());

        // Responses are read by position below, so this order fixes the mapping: positions 0 to 8
        // feed bandwidth, bandwidth units, dynamic queue number, individual queue size, flow
        // enabled, priority enabled, aggregate queue limit, priority burst size and queue-limit
        // units.
        List<Oid> requestList = Arrays.asList(
                CiscoClassBasedQosMib.cbQosQueueingCfgBandwidth.getOid().append(index),
                CiscoClassBasedQosMib.cbQosQueueingCfgBandwidthUnits.getOid().append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 9, 1, 1, 7).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 9, 1, 1, 6).append(index),
                CiscoClassBasedQosMib.cbQosQueueingCfgFlowEnabled.getOid().append(index),
                CiscoClassBasedQosMib.cbQosQueueingCfgPriorityEnabled.getOid().append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 9, 1, 1, 10).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 9, 1, 1, 8).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 9, 1, 1, 9).append(index)
        );

        // Values reach info only through this processor, so info shows the response only after the
        // submitted task has run.
        router.submitSnmpTask(new SnmpRetrieveListTask<>(this, requestList, new SnmpResponseProcessor() {
            @Override
            public void processResponse(List<SnmpVarBind> result) throws Exception {
                // An empty list counts as a failed retrieval; useFairQueue and useQueueLimit are
                // set in neither branch, so they keep whatever they held before.
                if (result.isEmpty()) {
                    info.setBandwidth(MibViewerValue.RETRIEVAL_ERROR);
                    info.setBandwidthUnits(MibViewerValue.RETRIEVAL_ERROR);
                    info.setDynamicQNumber(MibViewerValue.RETRIEVAL_ERROR);
                    info.setIndividualQSize(MibViewerValue.RETRIEVAL_ERROR);
                    info.setFlowEnabled(MibViewerValue.RETRIEVAL_ERROR);
                    info.setPriorityEnabled(MibViewerValue.RETRIEVAL_ERROR);
                    info.setUsePriority(MibViewerValue.RETRIEVAL_ERROR);
                    info.setUseBandwidth(MibViewerValue.RETRIEVAL_ERROR);
                    info.setAggregateQLimit(MibViewerValue.RETRIEVAL_ERROR);
                    info.setPrioBurstSize(MibViewerValue.RETRIEVAL_ERROR);
                    info.setQLimitUnits(MibViewerValue.RETRIEVAL_ERROR);
                } else {
                    // Fields are set in order, so if a parse throws, the fields before it are
                    // already updated and the ones after it keep their previous values.
                    try {
                        info.setBandwidth(MibViewerValue.parseLong(result.get(0)));
                        info.setBandwidthUnits(MibViewerValue.parseQueueingActionType(result.get(1)));
                        info.setDynamicQNumber(MibViewerValue.parseLong(result.get(2)));
                        info.setIndividualQSize(MibViewerValue.parseLong(result.get(3)));
                        info.setFlowEnabled(MibViewerValue.parseTruthValueType(result.get(4)));
                        // Kept in a local so usePriority and useBandwidth can be derived from it
                        // below.
                        MibViewerValue<TruthValueType> priorityEnabled = MibViewerValue.parseTruthValueType(result.get(5));
                        info.setPriorityEnabled(priorityEnabled);
                        // Exactly one of usePriority and useBandwidth is set to true, and the
                        // other is set to false. If the priority flag is an error,
                        // neither is touched.
                        if (!priorityEnabled.isError()) {
                            // Any non-error value other than TRUE, FALSE included, selects
                            // bandwidth.
                            if (priorityEnabled.getValue() == TruthValueType.TRUE) {
                                info.setUsePriority(new MibViewerValue<>(true));
                                info.setUseBandwidth(new MibViewerValue<>(false));
                            } else {
                                info.setUseBandwidth(new MibViewerValue<>(true));
                                info.setUsePriority(new MibViewerValue<>(false));
                            }
                        }

                        info.setAggregateQLimit(MibViewerValue.parseLong(result.get(6)));
                        info.setPrioBurstSize(MibViewerValue.parseLong(result.get(7)));
                        info.setQLimitUnits(MibViewerValue.parseQueueUnitType(result.get(8)));
                    } catch (Exception ex) {
                        // The exception is logged with an empty message and not rethrown, so
                        // processResponse returns normally.
                        LOGGER.error("", ex);
                    }
                }
            }
        }));
    }
}
