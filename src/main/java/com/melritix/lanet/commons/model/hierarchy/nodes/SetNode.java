/*
 * Holds a Marking as a node of the QoS tree. The constructor that takes a Marking and the setter
 * both reject null, while the no-argument constructor and deepCopy can leave the marking null.
 * Equality and hashing cover the name, the four inherited indices, the marking and the ordered
 * children.
 */
package com.melritix.lanet.commons.model.hierarchy.nodes;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.monitormodel.GenericQosNode;

import java.util.Collections;
import java.util.Objects;

public final class SetNode extends GenericQosNode {
    private Marking marking;

    public SetNode(final Marking marking) {
        if (marking == null) {
            throw new IllegalArgumentException("marking is null");
        }
        this.marking = marking;
    }

    /**
     * Leaves marking null until setMarking is called, so getMarking may return null.
     */
    public SetNode() {
    }

    private SetNode(final String name, final String objectIndex, final String configIndex, final String policyIndex, final String parentIndex) {
        super(name, objectIndex, configIndex, policyIndex, parentIndex);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SetNode)) {
            return false;
        }

        final SetNode setNode = (SetNode) obj;
        return Objects.equals(this.name, setNode.name)
                && Objects.equals(this.objectIndex, setNode.objectIndex)
                && Objects.equals(this.configIndex, setNode.configIndex)
                && Objects.equals(this.policyIndex, setNode.policyIndex)
                && Objects.equals(this.parentIndex, setNode.parentIndex)
                && Objects.equals(this.marking, setNode.marking)
                && Objects.equals(Collections.list(this.children()), Collections.list(setNode.children()));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.name)
                ^ Objects.hashCode(this.objectIndex)
                ^ Objects.hashCode(this.configIndex)
                ^ Objects.hashCode(this.policyIndex)
                ^ Objects.hashCode(this.parentIndex)
                ^ Objects.hashCode(this.marking)
                ^ Objects.hashCode(Collections.list(this.children()));
    }

    @Override
    public SetNode deepCopy() {
        final SetNode setNode = new SetNode(this.name, this.objectIndex, this.configIndex, this.policyIndex, this.parentIndex);
        // Assigned directly rather than through setMarking, so a null marking is copied without
        // the null check; the Marking object itself is shared, not cloned.
        setNode.marking = this.marking;
        // Each child is duplicated through its own deepCopy and appended in its original order.
        for (final GenericQosNode child : Collections.list(this.children())) {
            setNode.add(child.deepCopy());
        }
        return setNode;
    }

    public Marking getMarking() {
        return this.marking;
    }

    public void setMarking(final Marking marking) {
        if (marking == null) {
            throw new IllegalArgumentException("marking is null");
        }
        this.marking = marking;
    }
}
