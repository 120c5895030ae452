/*
 * Keeps the set of flow ids selected through topology item events and passes each change on to the
 * topology controller, the topology highlighting and the system controller's view subscribers.
 * Selecting or deselecting a flow segment or endpoint adds or removes every flow id related to it,
 * and only ids whose membership actually changed trigger an update. It also serves as an
 * ItemSelectable that reports the selected ids, but it refuses listener registration.
 */
package com.melritix.lanet.client.ui.netflow.system;

import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.ui.topology.NetflowTopology;
import com.melritix.lanet.client.ui.topology.system.NetflowSystemTopologyController;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;

import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class NFSystemSelectionListener implements ItemListener, ItemSelectable {

    private final NetflowTopology netflowTopology;

    private final NetflowSystemTopologyController netflowSystemTopologyController;

    private final NFSystemController netflowSystemController;

    /**
     * Local record of selected flow ids, and the source of the full selection given to the
     * controller.
     */
    private Set<UUID> selectedFlows = new HashSet<UUID>();

    public NFSystemSelectionListener(final NetflowTopology netflowTopology,
                                     final NetflowSystemTopologyController netflowSystemTopologyController,
                                     final NFSystemController netflowSystemController) {
        this.netflowTopology = netflowTopology;
        this.netflowSystemTopologyController = netflowSystemTopologyController;
        this.netflowSystemController = netflowSystemController;
    }

    @Override
    public void itemStateChanged(final ItemEvent e) {
        // Items other than flow segments and endpoints leave relatedFlowIds null and are ignored.
        Object item = e.getItem();
        Set<UUID> relatedFlowIds = null;
        if (item instanceof FlowSegment) {
            FlowSegment flowSegment = (FlowSegment) item;
            relatedFlowIds = flowSegment.getRelatedFlowIds();
        } else if (item instanceof FlowEndPoint) {
            FlowEndPoint endPoint = (FlowEndPoint) item;
            relatedFlowIds = endPoint.getRelatedFlowIds();
        }

        if (relatedFlowIds != null) {
            final int stateChange = e.getStateChange();
            final boolean selected = stateChange == ItemEvent.SELECTED;
            List<UUID> changedFlowIds = new ArrayList<UUID>(relatedFlowIds.size());
            // Collects only the ids whose state changed. For example, selecting a segment related
            // to {a, b} while a is already selected adds only b.
            for (UUID relatedFlowId : relatedFlowIds) {
                if (selected) {
                    if (selectedFlows.add(relatedFlowId)) {
                        changedFlowIds.add(relatedFlowId);
                    }
                } else {
                    if (selectedFlows.remove(relatedFlowId)) {
                        changedFlowIds.add(relatedFlowId);
                    }
                }
            }

            // An event that changes nothing, such as selecting an already selected segment, sends
            // no update.
            if (!changedFlowIds.isEmpty()) {
                netflowSystemTopologyController.clearSelectedFlows();
                // The controller gets this listener's whole selection back, which already holds
                // the change. A deselect then removes the segments no selected flow keeps.
                netflowSystemTopologyController.addEndPointSegments(new ArrayList<UUID>(selectedFlows));
                if (!selected) {
                    netflowSystemTopologyController.removeEndPointSegments(changedFlowIds);
                }


                netflowTopology.clearHighlighting();
                // Highlighting uses the controller's selection after the rebuild, not this
                // listener's set.
                final List<UUID> flowIds = new ArrayList<>(netflowSystemTopologyController.getSelectedFlows());
                netflowSystemTopologyController.highlightFlows(flowIds);

                netflowSystemController.updateViewSubscribers(new SystemFlowsHighlightViewEvent(netflowSystemTopologyController,
                        flowIds, selected, false));
            }
        }

    }

    @Override
    public Object[] getSelectedObjects() {
        return selectedFlows.toArray();
    }

    @Override
    public void addItemListener(final ItemListener l) {
        // Registration is not supported; only getSelectedObjects from ItemSelectable is usable.
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeItemListener(final ItemListener l) {
        throw new UnsupportedOperationException();
    }

    /**
     * Clears only the local set, without updating the controller or sending an event.
     */
    public void clearSelectedFlows() {
        selectedFlows.clear();
    }
}
