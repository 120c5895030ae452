/*
 * Represents a compression step in the QoS hierarchy tree. Unlike the other node types, it holds
 * no configuration entity, only the inherited name and index fields plus its children. Equality,
 * hashing and deepCopy therefore cover just those five fields and the ordered child list, and the
 * children are compared and copied recursively.
 */
package com.melritix.lanet.commons.model.hierarchy.nodes;

import com.melritix.lanet.commons.monitormodel.GenericQosNode;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class CompressionNode extends GenericQosNode {

//------------------------------------------------------------------------------
//    Public methods
//------------------------------------------------------------------------------

    public CompressionNode() {
        // HierarchyNodeFactory.getNode uses this constructor for the COMPRESSION code.
        super();
    }

    /**
     * Used only by deepCopy to carry the inherited fields over to the new node.
     */
    private CompressionNode(final String name, final String objectIndex, final String configIndex, final String policyIndex, final String parentIndex) {
        super(name, objectIndex, configIndex, policyIndex, parentIndex);
    }

//------------------------------------------------------------------------------
//    Overriden API
//------------------------------------------------------------------------------

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CompressionNode)) {
            return false;
        }
        final CompressionNode other = (CompressionNode) obj;

        // Children are compared as ordered lists, so both their order and their content must
        // match.
        return Objects.equals(name, other.name)
            && Objects.equals(objectIndex, other.objectIndex)
            && Objects.equals(configIndex, other.configIndex)
            && Objects.equals(policyIndex, other.policyIndex)
            && Objects.equals(parentIndex, other.parentIndex)
            && Objects.equals(Collections.list(children()), Collections.list(other.children()));
    }

    @Override
    public int hashCode() {
        // XOR over the same values that equals compares keeps hashCode consistent with equals.
        return Objects.hashCode(name) ^ Objects.hashCode(objectIndex) ^ Objects.hashCode(configIndex)
            ^ Objects.hashCode(policyIndex) ^ Objects.hashCode(parentIndex)
            ^ Objects.hashCode(Collections.list(children()));
    }

    @Override
    public CompressionNode deepCopy() {
        // Builds a separate tree: each child's own deepCopy duplicates its subtree, and the copies
        // are appended in the original order.
        final CompressionNode result = new CompressionNode(name, objectIndex, configIndex, policyIndex, parentIndex);

        final List<GenericQosNode> children = Collections.list(children());
        for (final GenericQosNode child : children) {
            result.add(child.deepCopy());
        }

        return result;
    }

}
