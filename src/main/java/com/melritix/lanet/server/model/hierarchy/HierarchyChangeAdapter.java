package com.melritix.lanet.server.model.hierarchy;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.model.hierarchy.nodes.PolicymapNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.RouterNode;
import com.melritix.lanet.commons.monitormodel.InterfaceNode;

import java.util.List;

/**
 * Adapter for the {@link HierarchyChangeListener interface}
 */

public abstract class HierarchyChangeAdapter implements HierarchyChangeListener {
    /** Default constructor. */
    public HierarchyChangeAdapter() {
        // no-op
    }


    /** {@inheritDoc} */
    @Override
    public void interfaceRemoved(RouterNode router, InterfaceNode interfaceNode) {
        // no-op
    }


    /** {@inheritDoc} */
    @Override
    public void interfaceAdded(DeviceSerial router, List<InterfaceNode> interfacesAdded) {
        // no-op
    }


    /** {@inheritDoc} */
    @Override
    public void interfaceStatusChanged(RouterNode router, InterfaceNode interfaceNode, QosNodeStatus newAdminStatus,
            QosNodeStatus newOpStatus) {
        // no-op
    }


    /** {@inheritDoc} */
    @Override
    public void interfaceInfoChanged(RouterNode router, InterfaceNode interfaceNode) {
        // no-op
    }


    /** {@inheritDoc} */
    @Override
    public void servicePolicyChanged(RouterNode router, InterfaceNode interfaceNode, PolicymapNode policymapNode) {
        // no-op
    }


    /** {@inheritDoc} */
    @Override
    public void servicePolicyNameChanged(RouterNode router, InterfaceNode interfaceNode, PolicymapNode policymapNode) {
        // no-op
    }


    /** {@inheritDoc} */
    @Override
    public void hierarchyStatusChanged(RouterNode router, QosNodeStatus status) {
        // no-op
    }
}
