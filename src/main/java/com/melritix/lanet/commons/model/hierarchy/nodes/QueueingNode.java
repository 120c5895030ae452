/*
 * Wraps a queueing configuration entity as a node of the QoS hierarchy tree, and asks that entity
 * whether it uses fair or priority queueing. A node comes from the entity constructor, from
 * HierarchyNodeFactory.getNode followed by setQueueing, or from deepCopy. Equality, hashing and
 * copying cover the inherited name and index fields, the entity and the ordered children.
 */
package com.melritix.lanet.commons.model.hierarchy.nodes;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.monitormodel.GenericQosNode;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class QueueingNode extends GenericQosNode {

    private Queueing queueing;

    public QueueingNode(final Queueing queueing) {
        super();
        // Null is refused here and in setQueueing, so only the no-argument constructor leaves the
        // field unset.
        if (queueing == null) {
            throw new IllegalArgumentException("queueing is null");
        }
        this.queueing = queueing;
    }

    public QueueingNode() {
        super();
    }

    /**
     * Only deepCopy calls this.
     */
    private QueueingNode(final String name, final String objectIndex, final String configIndex, final String policyIndex, final String parentIndex) {
        super(name, objectIndex, configIndex, policyIndex, parentIndex);
    }

//------------------------------------------------------------------------------
//    Overridden API
//------------------------------------------------------------------------------

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof QueueingNode)) {
            return false;
        }
        final QueueingNode other = (QueueingNode) obj;

        // Children are compared in order, each through its own equals.
        return Objects.equals(name, other.name)
            && Objects.equals(objectIndex, other.objectIndex)
            && Objects.equals(configIndex, other.configIndex)
            && Objects.equals(policyIndex, other.policyIndex)
            && Objects.equals(parentIndex, other.parentIndex)
            && Objects.equals(queueing, other.queueing)
            && Objects.equals(Collections.list(children()), Collections.list(other.children()));
    }

    @Override
    public int hashCode() {
        // Combines with XOR the same values that equals compares.
        return Objects.hashCode(name) ^ Objects.hashCode(objectIndex) ^ Objects.hashCode(configIndex)
            ^ Objects.hashCode(policyIndex) ^ Objects.hashCode(parentIndex) ^ Objects.hashCode(queueing)
            ^ Objects.hashCode(Collections.list(children()));
    }

    @Override
    public QueueingNode deepCopy() {
        final QueueingNode result = new QueueingNode(name, objectIndex, configIndex, policyIndex, parentIndex);
        // The copy shares the same Queueing instance as the original.
        result.queueing = queueing;

        // Duplicates the subtree recursively, keeping the child order.
        final List<GenericQosNode> children = Collections.list(children());
        for (final GenericQosNode child : children) {
            result.add(child.deepCopy());
        }

        return result;
    }

    public Queueing getQueueing() {
        return queueing;
    }

    public void setQueueing(final Queueing queueing) {
        if (queueing == null) {
            throw new IllegalArgumentException("queueing is null");
        }
        this.queueing = queueing;
    }

    @Override
    public String toString() {
        String ret;
        ret = super.toString();
        // If no entity is set, string concatenation gives the text "null" instead of throwing,
        // unlike isFlow and isPriority.
        ret += " Queueing: " + queueing;
        return ret;
    }

    public boolean isFlow() {
        // Asks the entity whether fair queueing is used; throws NullPointerException when no
        // entity has been set.
        return this.queueing.isFairQueueing();
    }

    public boolean isPriority() {
        return this.queueing.isPriorityQueueing();
    }

}
