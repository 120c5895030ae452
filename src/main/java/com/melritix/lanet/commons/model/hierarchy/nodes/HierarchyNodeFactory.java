/*
 * Creates empty QoS hierarchy nodes from integer type codes and builds the default subtree for an
 * interface direction. getNode maps each code from 1 to 9 to a new node of the matching class. The
 * node has no configuration entity yet, so callers must fill it in through that node's setter.
 * createDefaultInterfaceDirectionNode pairs an interface direction node with a placeholder
 * policy-map child that has no Policy behind it.
 */
package com.melritix.lanet.commons.model.hierarchy.nodes;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.monitormodel.GenericQosNode;
import com.melritix.lanet.commons.monitormodel.InterfaceDirectionNode;

public class HierarchyNodeFactory {

//------------------------------------------------------------------------------
//    Public constants
//------------------------------------------------------------------------------

    public static final int POLICY = 1;
    public static final int CLASS = 2;
    public static final int MATCH_STATEMENT = 3;
    public static final int QUEUE = 4;
    public static final int RANDOM_DETECT = 5;
    public static final int TRAFFIC_SHAPING = 6;
    public static final int POLICE = 7;
    public static final int SET = 8;
    public static final int COMPRESSION = 9;

    private HierarchyNodeFactory() {
        // Utility class with only static methods
    }

//------------------------------------------------------------------------------
//    Public methods
//------------------------------------------------------------------------------

    public static GenericQosNode getNode(final int nodeType) {
        // Check arguments
        ValidationUtils.checkNull(nodeType);

        // Return the expected node
        switch (nodeType) {
            // Each call returns a new instance. For example, QUEUE (4) yields an empty
            // QueueingNode whose getQueueing returns null until setQueueing is called.
            case POLICY:
                return new PolicymapNode();
            case CLASS:
                return new ClassmapNode();
            case MATCH_STATEMENT:
                return new MatchStatementNode();
            case QUEUE:
                return new QueueingNode();
            case RANDOM_DETECT:
                return new RandomDetectNode();
            case TRAFFIC_SHAPING:
                return new TrafficShapingNode();
            case POLICE:
                return new PolicingNode();
            case SET:
                return new SetNode();
            case COMPRESSION:
                return new CompressionNode();
            // A code outside 1 to 9, such as 0 or 10, gives null rather than an exception, so
            // callers must check the result.
            default:
                return null;
        }
    }

    public static InterfaceDirectionNode createDefaultInterfaceDirectionNode(final int ifIndex, final InterfaceDirection ifDirection) {
        // Check parameters
        ValidationUtils.checkNull(ifDirection);

        // Create node
        final InterfaceDirectionNode ifDirectionNode = new InterfaceDirectionNode(ifIndex, ifDirection);
        // The child is a PolicymapNode named with the no-policy text, and it carries the interface
        // index as a string: for example, ifIndex 7 is stored as "7". It has no Policy entity, so
        // its getName falls back to that no-policy name.
        final PolicymapNode defaultPolicy = new PolicymapNode(String.valueOf(ifIndex), ifDirection);
        ifDirectionNode.add(defaultPolicy);

        return ifDirectionNode;
    }
}
