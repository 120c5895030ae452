/*
 * Holds the settings of one random-detect element of a QoS hierarchy tree: a drop mechanism, an
 * ECN flag, thresholds with a unit, and a drop probability, all stored as given with no parsing or
 * checks. Equality, hashing and copying combine these settings with the name and four index fields
 * inherited from GenericQosNode and with the node's children. As a result, two nodes match only
 * when their whole subtrees match, and a copy duplicates the subtree below it.
 */
package com.melritix.lanet.commons.model.hierarchy.nodes;

import com.melritix.lanet.commons.domain.QosUnits;
import com.melritix.lanet.commons.domain.RedMechanism;
import com.melritix.lanet.commons.monitormodel.GenericQosNode;

import java.util.Collections;
import java.util.Objects;

public final class RandomDetectNode extends GenericQosNode {
    private RedMechanism dscpPrec;
    private boolean ecnEnabled;
    private String redValue;
    /**
     * The probability and both thresholds are kept as text, so equals compares them as strings:
     * "10" and "10.0" count as different values even if they mean the same number.
     */
    private String packetDropProbability;
    private QosUnits thresholdUnit;
    private String minThreshold;
    private String maxThreshold;

    /**
     * Leaves every field at its default, which is null for the objects and false for ecnEnabled;
     * callers fill them in through the setters.
     */
    public RandomDetectNode() {
    }

    /**
     * Used only by deepCopy, to carry over the inherited name and indices in a single call.
     */
    private RandomDetectNode(final String name, final String objectIndex, final String configIndex, final String policyIndex, final String parentIndex) {
        super(name, objectIndex, configIndex, policyIndex, parentIndex);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RandomDetectNode)) {
            return false;
        }

        final RandomDetectNode randomDetectNode = (RandomDetectNode) obj;
        // Children are compared as ordered lists, so each child's own equals runs and the
        // comparison recurses down the subtree; the same children in a different order make the
        // nodes unequal. ecnEnabled is boxed here, which gives the same result as ==.
        return Objects.equals(this.name, randomDetectNode.name)
                && Objects.equals(this.objectIndex, randomDetectNode.objectIndex)
                && Objects.equals(this.configIndex, randomDetectNode.configIndex)
                && Objects.equals(this.policyIndex, randomDetectNode.policyIndex)
                && Objects.equals(this.parentIndex, randomDetectNode.parentIndex)
                && Objects.equals(this.dscpPrec, randomDetectNode.dscpPrec)
                && Objects.equals(this.ecnEnabled, randomDetectNode.ecnEnabled)
                && Objects.equals(this.redValue, randomDetectNode.redValue)
                && Objects.equals(this.packetDropProbability, randomDetectNode.packetDropProbability)
                && Objects.equals(this.thresholdUnit, randomDetectNode.thresholdUnit)
                && Objects.equals(this.minThreshold, randomDetectNode.minThreshold)
                && Objects.equals(this.maxThreshold, randomDetectNode.maxThreshold)
                && Objects.equals(Collections.list(this.children()), Collections.list(randomDetectNode.children()));
    }

    @Override
    public int hashCode() {
        // XORs the hashes of exactly the fields that equals uses, so equal nodes hash alike. Null
        // fields contribute 0, and the boxed ecnEnabled contributes 1231 for true or 1237 for
        // false. The children list adds a value built from each child's hashCode in order.
        return Objects.hashCode(this.name)
                ^ Objects.hashCode(this.objectIndex)
                ^ Objects.hashCode(this.configIndex)
                ^ Objects.hashCode(this.policyIndex)
                ^ Objects.hashCode(this.parentIndex)
                ^ Objects.hashCode(this.dscpPrec)
                ^ Objects.hashCode(this.ecnEnabled)
                ^ Objects.hashCode(this.redValue)
                ^ Objects.hashCode(this.packetDropProbability)
                ^ Objects.hashCode(this.thresholdUnit)
                ^ Objects.hashCode(this.minThreshold)
                ^ Objects.hashCode(this.maxThreshold)
                ^ Objects.hashCode(Collections.list(this.children()));
    }

    @Override
    public RandomDetectNode deepCopy() {
        // The field values are assigned by reference, so the copy shares the RedMechanism and
        // QosUnits objects, and the immutable strings, with this node.
        final RandomDetectNode randomDetectNode = new RandomDetectNode(this.name, this.objectIndex, this.configIndex, this.policyIndex, this.parentIndex);
        randomDetectNode.dscpPrec = this.dscpPrec;
        randomDetectNode.ecnEnabled = this.ecnEnabled;
        randomDetectNode.redValue = this.redValue;
        randomDetectNode.packetDropProbability = this.packetDropProbability;
        randomDetectNode.thresholdUnit = this.thresholdUnit;
        randomDetectNode.minThreshold = this.minThreshold;
        randomDetectNode.maxThreshold = this.maxThreshold;

        // Collections.list first snapshots the children; each one is then copied through its own
        // deepCopy before being added, so the new subtree holds none of the old nodes.
        for (final GenericQosNode child : Collections.list(this.children())) {
            randomDetectNode.add(child.deepCopy());
        }

        return randomDetectNode;
    }

    public RedMechanism getDscpPrec() {
        return this.dscpPrec;
    }

    public void setDscpPrec(final RedMechanism dscpPrec) {
        this.dscpPrec = dscpPrec;
    }

    public boolean isEcnEnabled() {
        return this.ecnEnabled;
    }

    public void setEcnEnabled(final boolean ecnEnabled) {
        this.ecnEnabled = ecnEnabled;
    }

    public String getRedValue() {
        return this.redValue;
    }

    public void setRedValue(final String redValue) {
        this.redValue = redValue;
    }

    public String getPacketDropProbability() {
        return this.packetDropProbability;
    }

    public void setPacketDropProbability(final String packetDropProbability) {
        this.packetDropProbability = packetDropProbability;
    }

    public QosUnits getThresholdUnit() {
        return this.thresholdUnit;
    }

    public void setThresholdUnit(final QosUnits thresholdUnit) {
        this.thresholdUnit = thresholdUnit;
    }

    public String getMinThreshold() {
        return this.minThreshold;
    }

    public void setMinThreshold(final String minThreshold) {
        this.minThreshold = minThreshold;
    }

    public String getMaxThreshold() {
        return this.maxThreshold;
    }

    public void setMaxThreshold(final String maxThreshold) {
        this.maxThreshold = maxThreshold;
    }
}
