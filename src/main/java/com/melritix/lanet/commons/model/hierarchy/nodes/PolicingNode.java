/*
 * Wraps a policing configuration entity as a node of the QoS hierarchy tree. Each getter for the
 * committed rate, rate unit, burst sizes, burst times and conform, exceed and violate actions
 * delegates to that entity. A node comes from the entity constructor, from
 * HierarchyNodeFactory.getNode followed by setPolicing, or from deepCopy. Equality, hashing and
 * copying cover the inherited name and index fields, the entity and the ordered children. Every
 * delegating getter and toString dereference the entity, so it must be set first.
 */
package com.melritix.lanet.commons.model.hierarchy.nodes;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PolicingAction;
import com.melritix.lanet.commons.monitormodel.GenericQosNode;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class PolicingNode extends GenericQosNode {

    private Policing policing;

    public PolicingNode(final Policing policing) {
        super();
        // Null is refused here and in setPolicing, so only the no-argument constructor leaves the
        // field unset.
        if (policing == null) {
            throw new IllegalArgumentException("policing is null");
        }
        this.policing = policing;
    }

    public PolicingNode() {
        super();
    }

    /**
     * Only deepCopy calls this.
     */
    private PolicingNode(final String name, final String objectIndex, final String configIndex, final String policyIndex, final String parentIndex) {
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
        if (!(obj instanceof PolicingNode)) {
            return false;
        }
        final PolicingNode other = (PolicingNode) obj;

        // Children are compared in order, each through its own equals.
        return Objects.equals(name, other.name)
            && Objects.equals(objectIndex, other.objectIndex)
            && Objects.equals(configIndex, other.configIndex)
            && Objects.equals(policyIndex, other.policyIndex)
            && Objects.equals(parentIndex, other.parentIndex)
            && Objects.equals(policing, other.policing)
            && Objects.equals(Collections.list(children()), Collections.list(other.children()));
    }

    @Override
    public int hashCode() {
        // Combines with XOR the same values that equals compares.
        return Objects.hashCode(name) ^ Objects.hashCode(objectIndex) ^ Objects.hashCode(configIndex)
            ^ Objects.hashCode(policyIndex) ^ Objects.hashCode(parentIndex) ^ Objects.hashCode(policing)
            ^ Objects.hashCode(Collections.list(children()));
    }

    @Override
    public PolicingNode deepCopy() {
        final PolicingNode result = new PolicingNode(name, objectIndex, configIndex, policyIndex, parentIndex);
        // The copy shares the same Policing instance as the original.
        result.policing = policing;

        // Duplicates the subtree child by child, keeping the original order.
        final List<GenericQosNode> children = Collections.list(children());
        for (final GenericQosNode child : children) {
            result.add(child.deepCopy());
        }

        return result;
    }

    public void setPolicing(final Policing policing) {
        if (policing == null) {
            throw new IllegalArgumentException("policing is null");
        }
        this.policing = policing;
    }

    public Policing getPolicing() {
        return policing;
    }

    public long getRate() {
        // Reports the committed information rate; getRateUnit supplies its unit separately.
        return policing.getCirRate();
    }

    public Policing.RateUnit getRateUnit() {
        return policing.getCirRateUnit();
    }

    @Override
    public String toString() {
        String ret;
        ret = super.toString();
        // Both the entity and its rate unit must be non-null; otherwise a NullPointerException is
        // thrown while the text is built.
        ret += " Policing Rate: " + this.getRate() + " Units: " + this.getRateUnit().getDisplayName();
        return ret;
    }

    /**
     * Passes on the entity's value unchanged; the boxed return type allows it to be null.
     */
    public Long getBurstSize() {
        return this.policing.getBurstSize();
    }

    public Long getExcessBurstSize() {
        return this.policing.getExcessBurstSize();
    }

    public Integer getBurstTime() {
        return this.policing.getBurstTime();
    }

    public Integer getExcessBurstTime() {
        return this.policing.getExcessBurstTime();
    }

    public PolicingAction getConformAction() {
        return this.policing.getConformAction();
    }

    public PolicingAction getExceedAction() {
        return this.policing.getExceedAction();
    }

    public PolicingAction getViolateAction() {
        return this.policing.getViolateAction();
    }

}
