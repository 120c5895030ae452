package com.melritix.lanet.server.model.hierarchy;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.model.hierarchy.nodes.PolicymapNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.RouterNode;
import com.melritix.lanet.commons.monitormodel.InterfaceNode;

import java.util.List;

/**
 * Listener interface for changes in a model tree.
 */

public interface HierarchyChangeListener {
    /**
     * A Interface was removed from an interface monitor manager.
     * <p>
     * The routerNode has a reference to the object returned by <code>RouterNode.getUserObject()</code>
     * <p>
     * The interfaceNode has a reference to the object returned by <code>InterfaceNode.getUserObject()</code>
     * 
     * @param routerNode The router node that the interface node was removed from.
     * @param interfaceNode The interface node that was removed from the router node.
     */
    public void interfaceRemoved(RouterNode routerNode, InterfaceNode interfaceNode);


    /**
     * Interfaces were added to a router node.
     * <p>
     * The serial has a reference to the object returned by <code>RouterNode.getUserObject()</code>
     * <p>
     * Note that if an interface is removed and then added under the same node that it was removed from,
     * the node passed to this method is the same object passed to <code>interfaceRemoved()</code>.
     * 
     * @param serial The parent router serial that the interface nodes were added to.
     * @param interfaceNodes A list of new interface nodes added to the router node.
     */
    public void interfaceAdded(DeviceSerial serial, List<InterfaceNode> interfaceNodes);


    /**
     * The interface changed its admin and op status.
     * <p>
     * The routerNode has a reference to the object returned by <code>RouterNode.getUserObject()</code>.
     * <p>
     * The interfaceNode has a reference to the object returned by <code>InterfaceNode.getUserObject()</code>.
     * 
     * @param routerNode The router node that was updated.
     * @param interfaceNode The interface node that was updated.
     * @param adminStatus The new administrative status.
     * @param operStatus The new operational status.
     */
    public void interfaceStatusChanged(RouterNode routerNode, InterfaceNode interfaceNode,
            QosNodeStatus adminStatus, QosNodeStatus operStatus);


    /**
     * The interface info changed - aka InterfaceDescr
     * <p>
     * The routerNode has a reference to the object returned by <code>RouterNode.getUserObject()</code>.
     * <p>
     * The interfaceNode has a reference to the object returned by <code>InterfaceNode.getUserObject()</code>.
     * 
     * @param routerNode The router node that was updated.
     * @param interfaceNode The interface node that was updated.
     */
    public void interfaceInfoChanged(RouterNode routerNode, InterfaceNode interfaceNode);


    /**
     * An interface's service policy changed.
     * <p>
     * The routerNode has a reference to the object returned by <code>RouterNode.getUserObject()</code>.
     * <p>
     * The interfaceNode has a reference to the object returned by <code>InterfaceNode.getUserObject()</code>.
     * 
     * @param routerNode The router node that was updated.
     * @param interfaceNode The interface node that was updated.
     * @param policymapNode The policy node that was updated.
     */
    public void servicePolicyChanged(RouterNode routerNode, InterfaceNode interfaceNode,
            PolicymapNode policymapNode);


    /**
     * An interface's service policy name changed.
     * <p>
     * The routerNode has a reference to the object returned by <code>RouterNode.getUserObject()</code>.
     * <p>
     * The interfaceNode has a reference to the object returned by <code>InterfaceNode.getUserObject()</code>.
     * 
     * @param routerNode The router node that was updated.
     * @param interfaceNode The interface node that was updated.
     * @param policymapNode The policymap node that was updated.
     */
    public void servicePolicyNameChanged(RouterNode routerNode, InterfaceNode interfaceNode, PolicymapNode policymapNode);


    /**
     * A Router changed its status.
     * <p>
     * The routerNode has a reference to the object returned by <code>RouterNode.getUserObject()</code>.
     * 
     * @param status The new status.
     */
    public void hierarchyStatusChanged(RouterNode routerNode, QosNodeStatus status);
}
