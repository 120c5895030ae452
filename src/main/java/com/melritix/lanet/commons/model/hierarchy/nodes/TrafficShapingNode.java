/*
 * Holds a Shaping as a node of the QoS tree and exposes its rate, rate unit and burst values. The
 * rate getters and toString fall back to defaults when no shaping is set, whereas the burst
 * getters read the shaping directly. Equality and hashing cover the name, the four inherited
 * indices, the shaping and the ordered children.
 */
package com.melritix.lanet.commons.model.hierarchy.nodes;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.monitormodel.GenericQosNode;

import java.util.Collections;
import java.util.Objects;

public final class TrafficShapingNode extends GenericQosNode {
    private Shaping shaping;

    public TrafficShapingNode(final Shaping shaping) {
        if (shaping == null) {
            throw new IllegalArgumentException("shaping is null");
        }
        this.shaping = shaping;
    }

    private TrafficShapingNode(final String name, final String objectIndex, final String configIndex, final String policyIndex, final String parentIndex) {
        super(name, objectIndex, configIndex, policyIndex, parentIndex);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TrafficShapingNode)) {
            return false;
        }

        final TrafficShapingNode trafficShapingNode = (TrafficShapingNode) obj;
        return Objects.equals(this.name, trafficShapingNode.name)
                && Objects.equals(this.objectIndex, trafficShapingNode.objectIndex)
                && Objects.equals(this.configIndex, trafficShapingNode.configIndex)
                && Objects.equals(this.policyIndex, trafficShapingNode.policyIndex)
                && Objects.equals(this.parentIndex, trafficShapingNode.parentIndex)
                && Objects.equals(this.shaping, trafficShapingNode.shaping)
                && Objects.equals(Collections.list(this.children()), Collections.list(trafficShapingNode.children()));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.name)
                ^ Objects.hashCode(this.objectIndex)
                ^ Objects.hashCode(this.configIndex)
                ^ Objects.hashCode(this.policyIndex)
                ^ Objects.hashCode(this.parentIndex)
                ^ Objects.hashCode(this.shaping)
                ^ Objects.hashCode(Collections.list(this.children()));
    }

    @Override
    public TrafficShapingNode deepCopy() {
        // The private constructor and the direct field assignment skip the null check, so a node
        // with null shaping is copied as it is; the Shaping object is shared by reference.
        final TrafficShapingNode trafficShapingNode = new TrafficShapingNode(this.name, this.objectIndex, this.configIndex, this.policyIndex, this.parentIndex);
        trafficShapingNode.shaping = this.shaping;
        for (final GenericQosNode child : Collections.list(this.children())) {
            trafficShapingNode.add(child.deepCopy());
        }
        return trafficShapingNode;
    }

    /**
     * Leaves shaping null until setShaping is called; until then getRate reports -1 and
     * getRateUnit reports BPS.
     */
    public TrafficShapingNode() {
    }

    public Shaping getShaping() {
        return this.shaping;
    }

    public void setShaping(final Shaping shaping) {
        if (shaping == null) {
            throw new IllegalArgumentException("shaping is null");
        }
        this.shaping = shaping;
    }

    public long getRate() {
        if (this.shaping != null) {
            return this.shaping.getRate();
        }

        // -1 is returned when no shaping is set, which lets callers tell that case apart from a
        // rate of zero.
        return -1;
    }

    public Shaping.RateUnit getRateUnit() {
        if (this.shaping != null) {
            return this.shaping.getRateUnit();
        }

        return Shaping.RateUnit.BPS;
    }

    @Override
    public String toString() {
        // Builds on getRate and getRateUnit, so it also works with null shaping and then prints a
        // rate of -1 with the display name of BPS.
        return super.toString() + " Rate: " + this.getRate() + " Units: " + this.getRateUnit().getDisplayName();
    }

    /**
     * Unlike getRate, the burst getters have no fallback: with null shaping they throw
     * NullPointerException. The boxed value comes straight from Shaping and is returned unchanged.
     */
    public Long getBurstSize() {
        return this.shaping.getBurstSize();
    }

    public Long getExcessBurstSize() {
        return this.shaping.getExcessBurstSize();
    }

    public Integer getBurstTime() {
        return this.shaping.getBurstTime();
    }

    public Integer getExcessBurstTime() {
        return this.shaping.getExcessBurstTime();
    }
}
